package jalsanor.conference.web;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import jalsanor.conference.Main;
import jalsanor.hamastars.ebook.EventFunction.BookEventFunction;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.bookcaseView.OpenBookOperation;
import jalsanor.hamastars.ebook.socket.MessagePackage;
import jalsanor.hamastars.ebook.socket.MessagePackageController;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

public class DownLoader {
	final String DEV="DownLoader";
	Context context;	
	String URL;
	String initialURL;
	public ProgressDialog progressDialog;
	File SDCardRoot = Environment.getExternalStorageDirectory();
	String FileName;
	String FileExtension;
	// downloadList=>存放所有須下載的eBook的資訊
	ArrayList<HashMap<String, Object>> downloadList;
	
	boolean isMultiDownloadWebService=false;
	boolean isMultiDownload=false;
	public boolean directToBookCase=true;
	String returnURL;
	private String[] ListStr;
	private String dicName;
	private Thread downloadThread;
	private String fileAbsolutePath;
	private String fileName;
	private String targetUnzipPath;
	private String absolutePath = "";
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
		
			if(msg.getData().getString("data").equals("AllBookDownload complete"))
			{
				progressDialog.dismiss();
				
				if(directToBookCase)
				{
					Main.controller.directToBookCase();
				}
				if(!Config.isExecutiveYuan&&!Config.isControlYuan)
					Main.controller.watchDownloadFiles();
				GlobalSetting.isDownloading=false;
			}
			else if(msg.getData().getString("data").equals("Unzipping complete"))
			{
				progressDialog.dismiss();
				removeURLFromQueue();
				GlobalSetting.isDownloading=false;
			}
			else if(msg.getData().getString("data").equals("Unzipping Start"))
			{
				progressDialog.setMessage("Unzipping...");
				progressDialog.setProgress(0);
				GlobalSetting.isDownloading=true;
			}
			else if(msg.getData().getString("data").equals("Downloading Start"))
			{
				progressDialog.setMessage("Downloading...");
				progressDialog.setProgress(0);
				GlobalSetting.isDownloading=true;
			}
			else if(msg.getData().getString("data").equals("Directly start"))
			{
				removeURLFromQueue();
				Log.d("DownLoader","ccc");
				if(FileExtension!=null)
				{
					if(FileExtension.equals("pdf"))
					{
						File file = new File(Config.getTargetDirectoryPath()+File.separator +FileName+".pdf");
						Log.d("DownLoader",Config.getTargetDirectoryPath()+File.separator +fileName);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file) , "application/pdf");
						context.startActivity(intent);
					}
					else
					{
						File file  = new File(Config.getTargetDirectoryPath());
						Log.d("DownLoader","aaa"+file.getAbsolutePath());
						if(file.exists())
						{	
							if(Config.screenSynchronousEnable&&(GlobalSetting.screenSynState==GlobalSetting.ScreenSynState.screenSynStateSender||GlobalSetting.screenSynObserveState==GlobalSetting.ScreenSynObserveState.screenSyncStateObservable))
							{
								String bookName=Config.getTargetDirectoryPath().substring(Config.getTargetDirectoryPath().lastIndexOf("/")+1,Config.getTargetDirectoryPath().length());
								String bookVersion=OpenBookOperation.getSelf().getBookVersion(bookName);
								Log.d("DownLoader", "open bookName = "+bookName+" "+"Version = "+bookVersion);
								MessagePackage mp=new MessagePackage();
								mp.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageOpenBook, bookName);
								mp.addMessageDataTypeBookVersion(bookVersion);
								MessagePackageController.sendMessageToServer(context, mp);
							}
							OpenBookOperation.getSelf().startBook(context,targetUnzipPath);
						}
						else
						{
							Log.d("DownLoader","bbb");
						}
					}
					GlobalSetting.isDownloading=false;
					
				}
			}
			else if(msg.getData().getString("data").equals("Downloading complete"))
			{
				try
				{
					progressDialog.dismiss();
				}
				catch(Exception e){}
				
				downloadThread.interrupt();
				downloadThread = null;
				removeURLFromQueue();
				Log.d("DownLoader","Downloading complete");
				Log.d("DownLoader","===Config.TargetFile.getAbsolutePath()=="+Config.TargetFile.getAbsolutePath());
				
				Unzipper Unzipper = new Unzipper(context);
				Unzipper.setReturnURL(returnURL);
				Unzipper.setPath(Config.TargetFile.getAbsolutePath());
				Unzipper.setTargetUnzipPath(targetUnzipPath);
				Unzipper.unZipFile();
			
			}
			//PDF下載完直接開啟
			else if(msg.getData().getString("data").equals("Downloading PDF complete"))
			{
				downloadThread.interrupt();
				downloadThread = null;
				progressDialog.dismiss();
				removeURLFromQueue();
				
				File file = new File(Config.getTargetDirectoryPath()+File.separator +FileName+".pdf");
				Log.d("DownLoader",Config.getTargetDirectoryPath()+File.separator +fileName);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file) , "application/pdf");
				context.startActivity(intent);
				GlobalSetting.isDownloading=false;
			}
			else if(msg.getData().getString("data").equals("Downloading Failed"))
			{
				removeURLFromQueue();
				downloadThread.interrupt();
				downloadThread = null;
				progressDialog.dismiss();
				GlobalSetting.isDownloading=false;
			}
				
			else if(msg.getData().getString("data").length()>4&&msg.getData().getString("data").substring(0, 3).equals("max"))
			{
				
				int max=Integer.parseInt(msg.getData().getString("data").substring(3));		
				progressDialog.setMax(max);
			}
			else
			{
				try
				{
					progressDialog.setProgress(Integer.parseInt(msg.getData().getString("data")));
				}
				catch(NumberFormatException e){}
			}
			super.handleMessage(msg);
			
		}
	};
	
	public DownLoader(Context context,String initialURL, String returnURL)
	{
		this.context = context;		
		this.initialURL = initialURL;
		this.URL = initialURL;
		this.returnURL = returnURL;
		String tmpInitialURL=URLDecoder.decode(initialURL);
		FileName = tmpInitialURL.substring(tmpInitialURL.lastIndexOf('/')+1, tmpInitialURL.lastIndexOf('.'));
		
		Config.ZipRootDriectory = new File(Config.ZipRootDirectoryPath);
		if (!Config.ZipRootDriectory.exists()) {
			Config.ZipRootDriectory.mkdirs();
		}

	}

	// 將屬性值中的 XML 特殊字元轉成實體
	private static String escapeXmlAttribute(String value)
	{
		return value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
	}

	// 檢查解壓縮後的檔案路徑是否位於目標資料夾之內
	private static boolean isInsideDirectory(String baseDirectory, File file) throws IOException
	{
		String basePath = new File(baseDirectory).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(basePrefix);
	}

	private Thread multiDownloadThread = new Thread(){
		public void run(){
			
			HashMap tmpHashMap=new HashMap();
			for(int x=0;x<downloadList.size();x++)
			{	
				try
				{
					if(downloadList.get(x).containsKey("Url"))
					{
						URL = downloadList.get(x).get("Url").toString();
					}
					else
					{
						URL = downloadList.get(x).get("eBookUrl").toString();
					}
					FileName = URL.substring(URL.lastIndexOf('/')+1, URL.lastIndexOf('.'));
				                	
					FileExtension = URL.substring(URL.lastIndexOf('.')+1,URL.length());
					
		        	Log.d("DownLoader","start download from "+URL);
		        	sendMessage("Downloading Start"); 
		        	
		        	tmpHashMap.put("RoomID", GlobalSetting.meetingRoomID);
		       	 	if(!Config.isExecutiveYuan&&!Config.isControlYuan)
		        	{	
		        		tmpHashMap.put("RoomName", GlobalSetting.meetingRoomName);
		        	}
		        	else
		        	{
		        		tmpHashMap.put("RoomName", GlobalSetting.MeetingName);
		        	}	
		       	 	tmpHashMap.put("StartTime",GlobalSetting.meetingRoomBeginTime);
		    		tmpHashMap.put("CategoryID", downloadList.get(x).get("CategoryID").toString());
					tmpHashMap.put("CategoryName", downloadList.get(x).get("CategoryName").toString());
					if(!downloadList.get(x).containsKey("FileName"))
					{
						if(!Config.isControlYuan)
							tmpHashMap.put("AttachName", downloadList.get(x).get("AttachName").toString());
						else
							tmpHashMap.put("AttachName", downloadList.get(x).get("AttachAbstract").toString());
					}
					else
					{
						if(Config.isExecutiveYuan)
						{
							tmpHashMap.put("AttachName", downloadList.get(x).get("FileName").toString());
						}
						else
						{
							tmpHashMap.put("AttachName", downloadList.get(x).get("FileAbstract").toString());
						}
					}
	
		    		URL url = new URL(URL);
		    		URLConnection conn = url.openConnection();
		    		conn.connect();
		    		
		    		if(FileExtension.equals("pdf"))
		    		{
		    			Log.d("DownLoader","is pdf");
		    			Config.TargetFile = new File(Config.BaseTargetDirectoryPath+"/"+GlobalSetting.meetingRoomID+"/PDF/"+FileName,FileName+".pdf");

		    			tmpHashMap.put("Path", Config.BaseTargetDirectoryPath+"/"+GlobalSetting.meetingRoomID+"/PDF"+FileName);
		    			targetUnzipPath = Config.BaseTargetDirectoryPath+"/"+GlobalSetting.meetingRoomID+"/PDF/"+FileName;
		    			
		    			
		    			Bitmap titlePage=LoadAssetsImage.loadBitmap("titlepage_pdf.png");
		    			try
		    			{
		    	    		File file = new File(Config.BaseTargetDirectoryPath+"/"+GlobalSetting.meetingRoomID+"/PDF/"+FileName+"/Resource/");
			    			if(!file.exists()){
			    				file.mkdirs();
			    			}
		    	    		FileOutputStream fops = new FileOutputStream(Config.BaseTargetDirectoryPath+"/"+GlobalSetting.meetingRoomID+"/PDF/"+FileName+"/Resource/TitlePage.dat");
		    	    		BufferedOutputStream bos=new BufferedOutputStream(fops);
		    	    		titlePage.compress(Bitmap.CompressFormat.PNG, 90, bos);
		    				bos.flush();	
		    				bos.close();
		    			}catch (Exception e)
		    			{
		    				Log.e("DownLoader",e.toString());
		    			}
		    			
		    			
		    		}
		    		else
		    		{
		    			Config.TargetFile = new File(Config.ZipRootDirectoryPath,FileName+ "."+ Config.FileExtension);
		    		}
		    		
					if (!Config.TargetFile.exists()) {
							Config.TargetFile.createNewFile();

					}
					

					FileOutputStream fos = new FileOutputStream(Config.TargetFile);
					Log.d("DownLoader","Config.TargetFile= "+Config.TargetFile);
				    InputStream is = conn.getInputStream();
				    int filesize = conn.getContentLength();
				    sendMessage("max"+filesize);
					byte[] buffer = new byte[1024];
					
					int len1 = 0;
					int filesizeTotal=0;
					int i = 0;
					while((len1 = is.read(buffer))>0){
						fos.write(buffer, 0, len1);
						filesizeTotal=filesizeTotal+len1;
						if(++i%10 == 0 ) sendMessage(String.valueOf(filesizeTotal));
					}
					
		    		fos.close();
		    		
					if(!FileExtension.equals("pdf"))
					{
						sendMessage("Unzipping Start");
						Log.d("DownLoader","start unzip");
						try {
				    		ZipFile zipFile = new ZipFile(Config.TargetFile.getAbsolutePath());
				    		if(!Config.meetingVersion.equals("1.1")&&!Config.meetingVersion.equals("1.2"))
				    			targetUnzipPath=Config.SDCardRoot+"/"+Config.RootDirectoryPath+"/"+FileName;
				    		else{
				    			String fileTitle = URL.substring(URL.lastIndexOf("/")+1,URL.lastIndexOf("."));				    			
				    			targetUnzipPath=Config.BaseTargetDirectoryPath+"/"+GlobalSetting.meetingRoomID+"/Books/"+fileTitle;
				    			Log.d("DownLoader","targetUnzipPath="+targetUnzipPath);
				    		}
				    		
				    		Config.TargetRootDriectory = new File(targetUnzipPath);
							Config.setTargetDirectoryPath(Config.TargetRootDriectory.getAbsolutePath());
							if(!Config.TargetRootDriectory.exists())
							{
								Config.TargetRootDriectory.mkdirs();
							}						
							Log.d("DownLoader", "unzipThread::Config.TargetDirectoryPath="+Config.getTargetDirectoryPath());
							
							tmpHashMap.put("Path", targetUnzipPath);
							
				    		Enumeration enumeration = zipFile.entries();
				    		

				    		int filesizeUnzipTotal=zipFile.size();
				    		sendMessage("max"+filesizeUnzipTotal);
				    		int filesizeUnzipCount=0;
							while (enumeration.hasMoreElements()) {
							    String path = "";
								ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
							    path = Config.getTargetDirectoryPath() + File.separator + zipEntry.getName();
							   
							    File zipPathFile = new File(path);

							    if (!isInsideDirectory(Config.getTargetDirectoryPath(), zipPathFile)) {
							    	Log.e("DownLoader","skip zip entry outside target directory: "+zipEntry.getName());
							    	filesizeUnzipCount++;
							    	sendMessage(String.valueOf(filesizeUnzipCount));
							    	continue;
							    }

							    if (zipPathFile.exists())
									zipPathFile.delete();
							    
							    if (zipEntry.isDirectory()) {
							    	
							    	zipPathFile.mkdirs();
							    	filesizeUnzipCount++;
							    	sendMessage(String.valueOf(filesizeUnzipCount));
							    } 

						    	else {
								    //將 zipEntry 的內容寫到實體檔案裡面，非 swf 的檔案改存成 .dat
									String fileType=path.substring(path.lastIndexOf('.')+1);
									if(fileType.compareTo("swf")!=0)
									{
										path = path.substring(0,path.lastIndexOf('.'))+".dat";
									}
									if(!isInsideDirectory(Config.getTargetDirectoryPath(), new File(path)))
									{
										Log.e("DownLoader","skip zip entry outside target directory: "+zipEntry.getName());
										filesizeUnzipCount++;
										sendMessage(String.valueOf(filesizeUnzipCount));
										continue;
									}
									FileOutputStream foutebook = new FileOutputStream(path);
									BufferedOutputStream bos4eBook=new BufferedOutputStream(foutebook,2048);
									InputStream is4eBook = zipFile.getInputStream(zipEntry);
									byte[] b4eBook = new byte[2048];
								    int ch = 0;
								    while ((ch = is4eBook.read(b4eBook, 0, 2048)) != -1) {
								    	bos4eBook.write(b4eBook, 0, ch);
								    }
									bos4eBook.flush();
								     
									bos4eBook.close();
									is4eBook.close();
									filesizeUnzipCount++;
									sendMessage(String.valueOf(filesizeUnzipCount));
							    }
							}
	
							if(Config.isDownloadAndImportWithDeleteApa)
		    				{
								zipFile.close();
		    					String fileName=Config.TargetFile.getAbsolutePath();
		    				       
		    					File fileApa=new File(fileName);
		    					if(fileApa.exists())
		    					{
		    						BookEventFunction.deleteBook(Config.TargetFile.getAbsolutePath());
		    						
		    					}
		    				}
					         else
					         {
					        	 zipFile.close();
					         }
						} catch (ZipException e) {
							sendMessage("Unzipping error");
							Log.e("DownLoader","ZipException "+e.toString());
						}
					}
					if(new File(Config.BaseTargetDirectoryPath+"/"+"watermark.png").exists())
						FileOperation.copyFile(Config.BaseTargetDirectoryPath+"/"+"watermark.png", Config.getTargetDirectoryPath()+"/"+"watermark.png");
					Main.controller.sortToRoomList(tmpHashMap);
					
					if(Config.conferenceBookcase&&!Config.isControlYuan)
					{
						
						StringBuffer strXML = new StringBuffer();	
						strXML.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");					    		
						strXML.append("<Book RoomName=\""+escapeXmlAttribute(tmpHashMap.get("RoomName").toString())+"\" ");
						strXML.append("CategoryName=\""+escapeXmlAttribute(tmpHashMap.get("CategoryName").toString())+"\" ");

						strXML.append("AttachName=\""+escapeXmlAttribute(tmpHashMap.get("AttachName").toString())+"\" ");
						if(GlobalSetting.downloadHash!=null&& GlobalSetting.downloadHash.containsKey(URL))
						{
							strXML.append("Position=\""+String.valueOf(GlobalSetting.downloadHash.get(URL))+"\" ");
						}
						strXML.append("/>");
						
		    			String XMLpath=targetUnzipPath+"/index2.dat";
						File XMLfile = new File(XMLpath);
						if(XMLfile.exists())
						{
							XMLfile.delete();
						}
						
						Log.d("DownLoader","XMLpath="+XMLpath);
						Log.d("DownLoader","str="+strXML.toString());
		    			byte[] txt = strXML.toString().getBytes();
		    			try {
		                	FileOutputStream fos4cnoduwebXML = new FileOutputStream(XMLpath);
		    				fos4cnoduwebXML.write(txt);
		    				fos4cnoduwebXML.close();
		    				
		                } catch (FileNotFoundException e) {
		                	e.printStackTrace();
		                } catch (IOException e) {
		                	e.printStackTrace();
		                }
					}
				}
				catch(MalformedURLException e)
				{
					Log.e("DownLoader","MalformedURLException: "+e.toString());
				}
				catch (IOException e) {
	    			Log.e("DownLoader","aaaa IOException: "+e.toString());
	    			String pathString = null;
	    			if(FileExtension.equals("pdf"))
	    			{
	    				pathString=Config.BaseTargetDirectoryPath+"/"+GlobalSetting.meetingRoomID+"/PDF/"+FileName;
	    				Log.e("DownLoader","path="+Config.BaseTargetDirectoryPath+"/"+GlobalSetting.meetingRoomID+"/PDF/"+FileName);
	    			}
	    			else if(FileExtension.equals("apa")||FileExtension.equals("aph"))
	    			{
	    				pathString=Config.BaseTargetDirectoryPath+"/"+GlobalSetting.meetingRoomID+"/Books/"+FileName;
	    				Log.e("DownLoader","path="+Config.BaseTargetDirectoryPath+"/"+GlobalSetting.meetingRoomID+"/Books/"+FileName);
	    			}
	    			FileOperation.delAllFileFromFolder(pathString);
	    		}
			}
			Log.d("DownLoader","saveFile RoomList");
			Main.controller.conferenceListXml.saveFile(Main.controller.RoomList);
			sendMessage("AllBookDownload complete"); 		
		}
	};
	
    DialogInterface.OnClickListener onSelectedCategory=new DialogInterface.OnClickListener()
    {
		@Override
		public void onClick(DialogInterface dialog, int pos) {
			Log.d("DownLoader","in onSelectedCategory");
	    	if(fileAbsolutePath != "")
	    	{
	    		deleteOriginalFile(fileAbsolutePath);
	    		Log.d("NewUnzip","booklist.dat in "+ absolutePath+"  被移除的:"+fileAbsolutePath);
	    		modifyBookListFile(absolutePath+"/booklist.dat",fileAbsolutePath);
	    	}
	    	else 
	    	{
	    		Log.d("downloadDirectoryChange","fileAbsolutePath=空 ");
	    	}
	    	Log.d("cateName", "ListStr[i]="+ListStr[pos]);
	    	dicName = ListStr[pos];
	        if(Config.isEBag&&!Config.isEBagDownloadFromDefaultFolder)
			{
				Config.RootDirectoryPath=Config.RootDirectoryPath.substring(0, Config.NewRootDirectoryPath.lastIndexOf("/"))+"/"+dicName;
				Log.d("downloadDirectoryChange","Config.RootDirectoryPath= "+Config.RootDirectoryPath);
			}
			else
			{
					Config.RootDirectoryPath=Config.RootDirectoryPath+"/"+dicName;
			}
	    	
			createUI();
			downloadThread.start();
		}    	
    };
}
