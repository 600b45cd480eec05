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
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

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
	
	final String DEV = "DownLoader";
	boolean isMultiDownloadWebService = false;
	boolean isMultiDownload = false;
	Context context;
	String	URL, FileName, FileExtension,initialURL;
	String returnURL;
	public ProgressDialog progressDialog;
	private File XmlFile;
	private Document BookListDocument;
	private Element XmlRootElement;
	private NodeList BookNodeList;
	private String targetUnzipPath;
	private Thread downloadThread;
	private String fileName;
	String fileNameWithExtension;
	private int BookNum;
	private String[] ListStr;
	private String dicName;
	private String fileAbsolutePath;
	public String Version;
	private String absolutePath="";  
	public  boolean  directToBookCase = true;

	File SDCardRoot = Environment.getExternalStorageDirectory();
	ArrayList<HashMap<String,Object>>	downloadList;

	/**
	 * Downloads every entry of downloadList in order on one thread. Each entry is saved, unzipped
	 * unless it is a PDF, and recorded in the room list. Progress and state go to the handler as
	 * text messages.
	 */
	private Thread multiDownloadThread = new Thread(){
		public void run(){
			
		    // The same map is refilled for every item. Each key is overwritten per entry, and
		    // "Path" is set on the PDF branch or after unzipping.
		    HashMap<String, Object>	itemParams = new HashMap<String, Object>();
         
		    for(int i=0; i< downloadList.size();  i++){
		    	//parse url form hash table
		    	try{
		        	if (!downloadList.get(i).containsKey("Url")) {
		        		URL = downloadList.get(i).get("eBookUrl").toString();
		        	} else {
		        		URL = downloadList.get(i).get("Url").toString(); 
		        	}
		    		// The name sits between the last '/' and the last '.', e.g.
		    		// ".../files/report.pdf" gives FileName "report" and FileExtension "pdf".
		    		FileName = URL.substring(URL.lastIndexOf('/') + 1, URL.lastIndexOf('.'));
		    		FileExtension = URL.substring(URL.lastIndexOf('.') + 1, URL.length());
		    		Log.d(DEV, "start download from " + URL);
		    		sendMessage("Downloading Start");
		    		itemParams.put("RoomID", GlobalSetting.meetingRoomID);
		    		// The room name comes from a different GlobalSetting field when either Yuan
		    		// flag is set.
		    		if (!Config.isExecutiveYuan && !Config.isControlYuan) {
		    			itemParams.put("RoomName",GlobalSetting.meetingRoomName);
		    		} else {
		    			itemParams.put("RoomName", GlobalSetting.MeetingName);
		    		}
		    		itemParams.put("StartTime", GlobalSetting.meetingRoomBeginTime);
		    		itemParams.put("CategoryID", downloadList.get(i).get("CategoryID").toString());
		    		itemParams.put("CategoryName", downloadList.get(i).get("CategoryName").toString());
		    		// Which key supplies AttachName depends on whether the entry has "FileName"
		    		// and on the Yuan flags.
		    		if (downloadList.get(i).containsKey("FileName")) {
			    		if (Config.isExecutiveYuan) {
			    		   itemParams.put("AttachName", downloadList.get(i).get("FileName").toString());
			    		} else {
			    		   itemParams.put("AttachName", downloadList.get(i).get("FileAbstract").toString());
			    		}
		    		} else {
		    			if (Config.isControlYuan) {
				    		itemParams.put("AttachName", downloadList.get(i).get("AttachAbstract").toString());
		        		} else {
		        			itemParams.put("AttachName", downloadList.get(i).get("AttachName").toString());
		        		}
		    		}		
		    		URL url =  new URL(URL);
		    		URLConnection conn = url.openConnection();
		    		conn.connect();

		    		if (FileExtension.equals("pdf"))
		    		{
		    				Log.d(DEV, "is pdf");
		    				// 下载文件
		    				 Config.TargetFile = new File(Config.BaseTargetDirectoryPath+"/"+GlobalSetting.meetingRoomID+"/PDF/"+ FileName, FileName + ".pdf");
		    				 
		    				 itemParams.put("Path", Config.BaseTargetDirectoryPath+"/"+GlobalSetting.meetingRoomID+"/PDF"+ FileName );
		        			 targetUnzipPath =Config.BaseTargetDirectoryPath+"/"+GlobalSetting.meetingRoomID+"/PDF/"+ FileName;

		    		// The PDF title page is stored as a PNG under Resource/TitlePage.dat. A
		    		// failure here is only logged and the download goes on.
		    		Bitmap pdfImage = LoadAssetsImage.loadBitmap("titlepage_pdf.png");
		    			try{
		    				 String dirPath = Config.BaseTargetDirectoryPath+ "/" + GlobalSetting.meetingRoomID + "/PDF/" + FileName + "/Resource/";
		    				 File dir = new File(dirPath);
		    				 if(!dir.exists())
		    				 	dir.mkdirs();
		  	            	String filePath =Config.BaseTargetDirectoryPath+"/"+GlobalSetting.meetingRoomID+"/PDF/"+ FileName + "/Resource/TitlePage.dat";
		  	            	FileOutputStream tptsFos = new FileOutputStream(filePath);  
		  	            	BufferedOutputStream tptsBos = new BufferedOutputStream(tptsFos);  
		  	          	
		  	            	pdfImage.compress(Bitmap.CompressFormat.PNG, 90, tptsBos);  
		  	            	tptsBos.flush();  
		  	            	tptsBos.close();  
		    			}catch(Exception e){
		    				Log.e(DEV, e.toString());
		    			}

		    		}else{
		    				// Non-PDF archives land in the zip root that the constructor creates.
		    				Config.TargetFile = new File(Config.ZipRootDirectoryPath, FileName + "."+ Config.FileExtension);
		    		}
		    		if (!Config.TargetFile.exists())
		    			Config.TargetFile.createNewFile();
		    		FileOutputStream fos = new FileOutputStream(Config.TargetFile);
		    		Log.d(DEV, "Config.TargetFile= " + Config.TargetFile);
		    		InputStream is = conn.getInputStream();
		    		
		    		int read;
		    		int bitReadSum = 0;
		    		int i1 = 0;
		    		int fileLength = conn.getContentLength();
		    		// The handler treats a "max" prefix as the bar maximum, and getContentLength()
		    		// gives -1 when the size is unknown. The handler needs more than 4 characters,
		    		// so "max7" is not taken as a maximum.
		    		sendMessage("max" + fileLength);
		    		byte[] buf = new byte[1024];
		            while ((read = is.read(buf)) > 0) {
		            	fos.write(buf,0,read);
		            	bitReadSum += read;
		            	// Progress is reported only on every tenth read of up to 1024 bytes, which
		            	// keeps the number of handler messages down.
		            	if(++i1%10 ==0){
		            		sendMessage(String.valueOf(bitReadSum));
		            	}
		            }
	    
		    		fos.close();
		    		
		    		
		    		String absolutePath;
		    		ZipFile zipFile;
		    		if(!FileExtension.equals("pdf")){

		    			sendMessage("Unzipping Start");

		    			Log.d(DEV, "start unzip");
		    			try {
		    				
		    				zipFile = new ZipFile(Config.TargetFile.getAbsolutePath());
		    			
		    				// Versions 1.1 and 1.2 unpack into the room's Books folder. Every
		    				// other version unpacks under RootDirectoryPath on the SD card root.
		    				if(!Config.meetingVersion.equals("1.1") && !Config.meetingVersion.equals("1.2"))
		    				{
		    					 targetUnzipPath = Config.SDCardRoot
			    				+ "/" + Config.RootDirectoryPath + "/" + FileName;
		    				}
		    				else {
		    					String bookName =  URL.substring(URL.lastIndexOf("/")+1,URL.lastIndexOf("."));
		    					targetUnzipPath = Config.BaseTargetDirectoryPath+"/"+GlobalSetting.meetingRoomID+"/Books/"+bookName;
		    					Log.d(DEV, "targetUnzipPath="+targetUnzipPath);
		    				}
		    		    	Config.TargetRootDriectory = new File(targetUnzipPath);
		    		    	Config.setTargetDirectoryPath(Config.TargetRootDriectory.getAbsolutePath());
		    		    	Config.TargetRootDriectory.mkdirs();
		    		    	Log.d(DEV, "unzipThread::Config.TargetDirectoryPath=" + Config.getTargetDirectoryPath());
		    		    
		    		    	itemParams.put("Path", targetUnzipPath);
		    		    	
		    				Enumeration enumeration = zipFile.entries();
		    				int size = zipFile.size(); 
		    				int index = 0;
		    				File fileTemp;
		    				sendMessage("max" + size);
		    				while (enumeration.hasMoreElements()) {
		    					ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
		    					String s = Config.getTargetDirectoryPath()
		    							+ File.separator + zipEntry.getName();
		    					fileTemp = new File(s);
		    					// Entries that resolve outside the target directory are skipped.
		    					// The progress index still advances so the bar can reach the "max"
		    					// sent from zipFile.size().
		    					if (!isInsideDirectory(Config.getTargetDirectoryPath(), fileTemp)) {
		    						index++;
		    						sendMessage(String.valueOf(index));
		    						continue;
		    					}
		    	    
		    					// Anything already at the entry's path is removed first, so a
		    					// re-download replaces the previous copy.
		    					if (fileTemp.exists()){
		    						fileTemp.delete();
		    					}
		    					if (!zipEntry.isDirectory()) {
		    						// handle file: everything except swf is stored with a .dat extension
		    						if (s.substring(s.lastIndexOf('.') + 1).compareTo("swf") != 0) {
		    							s = s.substring(0, s.lastIndexOf('.')) + ".dat";
		    						}
		    						// The containment check is repeated because the rename to .dat
		    						// produced a different path from the one checked above.
		    						if (!isInsideDirectory(Config.getTargetDirectoryPath(), new File(s))) {
		    							index++;
		    							sendMessage(String.valueOf(index));
		    							continue;
		    						}
		    						BufferedOutputStream bos = new BufferedOutputStream(
		    								new FileOutputStream(s), 2048);
		    						InputStream in = zipFile.getInputStream(zipEntry);
		    						byte[] bytesIn = new byte[2048];
		    						int read1 = 0;
		    						while ((read1 = in.read(bytesIn, 0, 2048)) != -1) {
		    							bos.write(bytesIn, 0, read1);
		    						}
		    						bos.flush();
		    						bos.close();
		    						in.close();
		    						index++;
		    						sendMessage(String.valueOf(index));
		    					} else { 
		    						// handle directory
		    						fileTemp.mkdirs(); 
		    						index++;
		    						sendMessage(String.valueOf(index));
		    					}
		    				}
		    				// The downloaded archive is deleted after unpacking only when this
		    				// flag is set. The zip is closed on both paths.
		    				if (Config.isDownloadAndImportWithDeleteApa) {
		    					zipFile.close();
		    					absolutePath = Config.TargetFile.getAbsolutePath();
		    					File apafile = new File(absolutePath);
		    					if(apafile.exists())
		    						BookEventFunction.deleteBook(Config.TargetFile.getAbsolutePath());
		    					
		    				} else {
		    					zipFile.close();
		    				}
		    	
		    			} catch (ZipException e) {
		    				sendMessage("Unzipping error");
		    				Log.e(DEV, "ZipException " + e.toString());
		    			}
		    		}
		    		File ifocusWatermarkFile = new File(Config.BaseTargetDirectoryPath + "/watermark.png");
		    		if(ifocusWatermarkFile.exists())
		    			FileOperation.copyFile(Config.BaseTargetDirectoryPath + "/watermark.png", Config.getTargetDirectoryPath() + "/watermark.png");
		    		
		    		Main.controller.sortToRoomList(itemParams);
		    		if (Config.conferenceBookcase && !Config.isControlYuan) {
		    			// write the book description next to the unzipped book
		    			StringBuffer xml = new StringBuffer();
		    			xml.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><Book RoomName=\"");
		    			// '&' is replaced first so the entities added for '<' and '"' are not
		    			// escaped a second time. These three characters are enough inside a
		    			// double-quoted attribute.
		    			xml.append(itemParams.get("RoomName").toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\" ");
		    			xml.append("CategoryName=\"" + itemParams.get("CategoryName").toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\" ");
		    			xml.append("AttachName=\"" + itemParams.get("AttachName").toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\" ");
		    			// Position is written only when downloadHash has an entry for this URL.
		    			if (GlobalSetting.downloadHash != null && GlobalSetting.downloadHash.containsKey(URL)) {
		    				xml.append("Position=\"" + String.valueOf(GlobalSetting.downloadHash.get(URL)) + "\" ");
		    			}
		    			xml.append("/>");
		    			String xmlPath = targetUnzipPath + "/index2.dat";
		    			File xmlFile = new File(xmlPath);
		    			if (xmlFile.exists())
		    				xmlFile.delete();
		    			Log.d(DEV, "XMLpath=" + xmlPath);
		    			Log.d(DEV, "str=" + xml.toString());
		    			// getBytes() uses the platform default charset, which is UTF-8 on Android
		    			// and matches the XML declaration.
		    			byte[] bytes = xml.toString().getBytes();
		    			try {
		    				FileOutputStream xmlFos = new FileOutputStream(xmlPath);
		    				xmlFos.write(bytes);
		    				xmlFos.close();
		    			} catch (FileNotFoundException e) {
		    				e.printStackTrace();
		    			} catch (IOException e) {
		    				e.printStackTrace();
		    			}
		    		}
		    	}catch (MalformedURLException e){
		    		Log.e(DEV, "MalformedURLException: " + e.toString());
		    	} catch (IOException e) {
		    		Log.e(DEV, "aaaa IOException: " + e.toString());
		    		String path = null;
		    		if (FileExtension.equals("pdf")) {
			    		path = Config.BaseTargetDirectoryPath + "/" + GlobalSetting.meetingRoomID + "/PDF/" + FileName;
			    		Log.e(DEV, "path=" + Config.BaseTargetDirectoryPath + "/" + GlobalSetting.meetingRoomID + "/PDF/" + FileName);
		    		} else if (FileExtension.equals("apa")	|| FileExtension.equals("aph")) {
			    		path = Config.BaseTargetDirectoryPath + "/" + GlobalSetting.meetingRoomID + "/Books/" + FileName;
			    		Log.e(DEV, "path=" + Config.BaseTargetDirectoryPath + "/" + GlobalSetting.meetingRoomID + "/PDF/" + FileName);
		    		}

		    		FileOperation.delAllFileFromFolder(path);
		    	}
		    
		}
		    // The room list is saved once after all items, whether each item succeeded or failed.
		    // Only then is the completion message sent.
		    Log.d(DEV, "saveFile RoomList");
		    Main.controller.conferenceListXml.saveFile(Main.controller.RoomList);
		    sendMessage("AllBookDownload complete");
			}
	};

	DialogInterface.OnClickListener onSelectedCategory = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Log.d(DEV, "in onSelectedCategory");
			if (fileAbsolutePath != "") {
				deleteOriginalFile(fileAbsolutePath);
				Log.d("NewUnzip","booklist.dat in "+absolutePath+"  被移除的:" + fileAbsolutePath); 
				modifyBookListFile(absolutePath+"/booklist.dat", fileAbsolutePath);
			} else {
				Log.d("downloadDirectoryChange", "fileAbsolutePath=空 ");
			}
			Log.d("cateName", "ListStr[i]=" + ListStr[which]);
			dicName = ListStr[which]; // dicName is category name

			if (Config.isEBag && !Config.isEBagDownloadFromDefaultFolder) {
				Config.RootDirectoryPath = Config.RootDirectoryPath.substring(0, Config.NewRootDirectoryPath.lastIndexOf("/"))+ "/" + dicName;
				Log.d("downloadDirectoryChange","Config.RootDirectoryPath= " +Config.RootDirectoryPath);
			} else {
				Config.RootDirectoryPath += "/" + dicName;
			}
			
			// The dialog must exist before the thread starts, since the handler updates
			// progressDialog for every progress message.
			createUI();
			downloadThread.start();

		}

	}; // end onSelectedCategory

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {// 在handleMessage函数里根据信息的不同控制进度条
		@Override
		public void handleMessage(Message msg) {
			if (msg.getData().getString("data").equals("AllBookDownload complete")) {
				progressDialog.dismiss();
				if(directToBookCase)
					Main.controller.directToBookCase();
				if(!(Config.isExecutiveYuan || Config.isControlYuan))
				{
					 Main.controller.watchDownloadFiles();
				}
				GlobalSetting.isDownloading = false;
			} else if (msg.getData().getString("data")
							.equals("Unzipping complete")) {
				progressDialog.dismiss();
				removeURLFromQueue();			
				GlobalSetting.isDownloading = false;
			} else if (msg.getData().getString("data").equals("Unzipping Start")) {
				progressDialog.setMessage("Unzipping...");
				progressDialog.setProgress(0);
				GlobalSetting.isDownloading = true;
			} else if (msg.getData().getString("data").equals("Downloading Start")) {
					progressDialog.setMessage("Downloading...");
					progressDialog.setProgress(0);
					GlobalSetting.isDownloading = true;
			} else if (msg.getData().getString("data").equals("Directly start")) {
					
					// Opens an already present book or PDF without downloading it. A PDF is viewed
					// through an ACTION_VIEW intent, and a book is started from targetUnzipPath.
					removeURLFromQueue();	
					Log.d("DownLoader", "ccc");
					if(FileExtension != null){
					if (FileExtension.equals("pdf")) {
					    File TargetFile = new File(Config.getTargetDirectoryPath()+ File.separator + FileName + ".pdf");
					    Log.d(DEV, Config.getTargetDirectoryPath() + File.separator + fileName);
					    Intent intent = new Intent(Intent.ACTION_VIEW);
					    intent.setDataAndType(Uri.fromFile(TargetFile), "application/pdf");
					    context.startActivity(intent);
					} else {
						File tempDirectory = new File(Config.getTargetDirectoryPath());
					    Log.d(DEV, "aaa"+tempDirectory.getAbsolutePath());
					    if(tempDirectory.exists()) {
						    
					    	//if this device is your authority, sync bookcase
					    	if(Config.screenSynchronousEnable){
					    		// The open-book message is sent to the server only when this
					    		// device sends the screen sync or can be observed.
					    		if(GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender || GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable){
						    		String BookPath = Config.getTargetDirectoryPath();
						    		String bookName = BookPath.substring(BookPath.lastIndexOf("/")+1, BookPath.length());
						    		
						    		 String bookVersion = OpenBookOperation.getSelf().getBookVersion(bookName);
						    		Log.d(DEV,"open bookName = " + bookName + " Version = " + bookVersion);
						    		MessagePackage messagePackage = new MessagePackage();
						    		messagePackage.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageOpenBook, bookName);
						    		messagePackage.addMessageDataTypeBookVersion(bookVersion);
						    		MessagePackageController.sendMessageToServer(context, messagePackage);
						    		
						    	}
							}
					    	
					    	//the above are code about sync bookcase
					    	
							OpenBookOperation.getSelf().startBook(context, targetUnzipPath);
					    } else {
						    Log.d(DEV, "bbb");
					    }
					}
					GlobalSetting.isDownloading = false;
					}
			} else if (msg.getData().getString("data").equals("Downloading complete")) {
					try{
						progressDialog.dismiss();
					}catch(Exception e){
						
					}
					// A Thread can be started only once, so the reference is dropped after the
					// download finishes.
					downloadThread.interrupt();
					downloadThread =null;
					removeURLFromQueue();
					Log.d("DownLoader", "Downloading complete");	
				    Log.d("DownLoader", "===Config.TargetFile.getAbsolutePath()==" +Config.TargetFile.getAbsolutePath());
					// The archive is handed to Unzipper along with the return URL and the unzip
					// target chosen for it.
					Unzipper unzipper = new Unzipper(context);
					unzipper.setReturnURL(returnURL);
					unzipper.setPath(Config.TargetFile.getAbsolutePath());
					unzipper.setTargetUnzipPath(targetUnzipPath);
					unzipper.unZipFile();			
			} else if (msg.getData().getString("data").equals("Downloading PDF complete")) {
				downloadThread.interrupt();
				downloadThread =null;
				progressDialog.dismiss();
				removeURLFromQueue();	
				File TargetFile = new File(Config.getTargetDirectoryPath()+ File.separator + FileName + ".pdf");
				Log.d(DEV,Config.getTargetDirectoryPath() + File.separator + fileName);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(TargetFile), "application/pdf");
				context.startActivity(intent);
				GlobalSetting.isDownloading = false;
			} else if (msg.getData().getString("data").equals("Downloading Failed")) {
				removeURLFromQueue();
				downloadThread.interrupt();
				downloadThread =null;
				progressDialog.dismiss();
				GlobalSetting.isDownloading = false;
			} else if (msg.getData().getString("data").length() > 4 && msg.getData().getString("data").substring(0, 3).equals("max")) {
				int max = Integer.parseInt(msg.getData().getString("data").substring(3));
				progressDialog.setMax(max);
			} else {
				// Any other text is taken as a progress value. Non-numeric messages such as
				// "Unzipping error" are ignored here.
				try {
					int rate = Integer.parseInt(msg.getData().getString("data"));
					progressDialog.setProgress(rate);
				} catch (NumberFormatException e) {
				}
			}
			super.handleMessage(msg);
		}

		
	};

	/**
	 * True when the file's canonical path is the base itself or lies below it. Canonical paths
	 * resolve "..", "." and symlinks first, and appending the separator keeps a sibling such as
	 * "/a/bc" from matching base "/a/b".
	 */
	private static boolean isInsideDirectory(String baseDir, File file) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.equals(base) || target.startsWith(base + File.separator);
	}

	public DownLoader(Context context) {
		this.context = context;
		// The zip root is created up front because non-PDF downloads are written straight into it.
		Config.ZipRootDriectory = new File(Config.ZipRootDirectoryPath);
		if (!Config.ZipRootDriectory.exists()) {
			Config.ZipRootDriectory.mkdirs();
		}
	}

}
