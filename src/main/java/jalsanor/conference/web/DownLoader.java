/*
 * Downloads ebook archives and PDFs over a URLConnection on background threads and saves them to
 * external storage. Progress and results go back as plain strings posted to a Handler, which
 * drives a horizontal ProgressDialog. For a single download, downloadToSDCard looks at the files
 * already present and then starts newDownloadThread, asks the user, or opens the existing book;
 * the handler then passes archives to Unzipper or opens PDFs with a view intent. For a batch,
 * setDownLoadList and multiDownloadToSDCard run one thread that downloads, unzips, registers and
 * describes each item in turn. Much state is shared through static Config and GlobalSetting fields
 * (TargetFile, the target directory, isDownloading), so the target path must be set before a
 * download starts.
 */
package jalsanor.conference.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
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

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import jalsanor.conference.Main;
import jalsanor.hamastars.ebook.EventFunction.BookEventFunction;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Web.DownloadQueue;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.bookcaseView.OpenBookOperation;
import jalsanor.hamastars.ebook.socket.MessagePackage;
import jalsanor.hamastars.ebook.socket.MessagePackageController;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.Utility;

public class DownLoader {
	
	final String DEV = "DownLoader";
	boolean isMultiDownloadWebService = false;
	boolean isMultiDownload = false;
	Context context;
	/**
	 * URL is the address actually connected to and is reassigned for each batch item. FileName is
	 * the text between the last '/' and the last '.', and FileExtension is the text after the last
	 * '.'. For example, ".../docs/a.b.pdf" gives "a.b" and "pdf". initialURL keeps the address as
	 * given, and removeURLFromQueue matches queue entries against it.
	 */
	String	URL, FileName, FileExtension,initialURL;
	/**
	 * Handed to Unzipper when an archive download completes.
	 */
	String returnURL;
	/**
	 * Created by createUI; the handler calls it on almost every message, so createUI has to run
	 * before a thread starts sending.
	 */
	public ProgressDialog progressDialog;
	private File XmlFile;
	private Document BookListDocument;
	private Element XmlRootElement;
	private NodeList BookNodeList;
	/**
	 * Directory that receives the book. It is set by setTargetUnzipPath for single downloads and
	 * recomputed per item in a batch; newDownloadThread saves PDFs directly inside it.
	 */
	private String targetUnzipPath;
	/**
	 * Built by newDownloadThread and started by its callers; the handler interrupts it and sets it
	 * to null on completion or failure.
	 */
	private Thread downloadThread;
	private String fileName;
	String fileNameWithExtension;
	private int BookNum;
	private String[] categoryNames;
	private String dicName;
	/**
	 * Path of a same-named book found by checkExistInOtherCategory, or "" once an entry did not
	 * match.
	 */
	private String fileAbsolutePath;
	/**
	 * Used as the name of an empty marker file that downloadToSDCard creates in the target
	 * directory before a fresh download.
	 */
	public String Version;
	private String absolutePath="";  
	/**
	 * When true, the batch-complete message makes Main.controller switch to the bookcase.
	 */
	public  boolean  directToBookCase = true;

	File SDCardRoot = Environment.getExternalStorageDirectory();
	/**
	 * Each map must hold CategoryID and CategoryName, a "Url" or "eBookUrl" entry, and the name
	 * keys chosen in the batch loop.
	 */
	ArrayList<HashMap<String,Object>>	downloadList;

	/**
	 * One Thread instance is created with the object, and a Java Thread can be started only once,
	 * so each DownLoader can run at most one batch.
	 */
	private Thread multiDownloadThread = new Thread(){
		public void run(){
			
		    // The same map is refilled for every item, so each put replaces the value left by the
		    // previous item.
		    HashMap<String, Object>	itemParams = new HashMap<String, Object>();
         
		    for(int i=0; i< downloadList.size();  i++){
		    	//parse url form hash table
		    	try{
		        	// "Url" is preferred; "eBookUrl" is the fallback when it is absent.
		        	if (!downloadList.get(i).containsKey("Url")) {
		        		URL = downloadList.get(i).get("eBookUrl").toString();
		        	} else {
		        		URL = downloadList.get(i).get("Url").toString(); 
		        	}
		    		// Unlike the constructors, no URL decoding is done here. For example,
		    		// ".../files/minutes.pdf" gives FileName "minutes" and FileExtension "pdf".
		    		FileName = URL.substring(URL.lastIndexOf('/') + 1, URL.lastIndexOf('.'));
		    		FileExtension = URL.substring(URL.lastIndexOf('.') + 1, URL.length());
		    		Log.d(DEV, "start download from " + URL);
		    		sendMessage("Downloading Start");
		    		itemParams.put("RoomID", GlobalSetting.meetingRoomID);
		    		// RoomName comes from meetingRoomName unless either flag is set, in which case
		    		// MeetingName is used.
		    		if (!Config.isExecutiveYuan && !Config.isControlYuan) {
		    			itemParams.put("RoomName",GlobalSetting.meetingRoomName);
		    		} else {
		    			itemParams.put("RoomName", GlobalSetting.MeetingName);
		    		}
		    		itemParams.put("StartTime", GlobalSetting.meetingRoomBeginTime);
		    		itemParams.put("CategoryID", downloadList.get(i).get("CategoryID").toString());
		    		itemParams.put("CategoryName", downloadList.get(i).get("CategoryName").toString());
		    		// AttachName depends on which keys exist and on the flags. With a "FileName"
		    		// key, the executive flag picks FileName and otherwise FileAbstract is used.
		    		// Without it, the control flag picks AttachAbstract and otherwise AttachName
		    		// is used.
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
		    		// Connecting before any target file is chosen means a connection failure lands
		    		// in the IOException handler before anything is written.
		    		URL url =  new URL(URL);
		    		URLConnection conn = url.openConnection();
		    		conn.connect();

		    		// Each PDF gets its own folder: Base/roomID/PDF/FileName/FileName.pdf. That
		    		// folder is also recorded as the item's Path.
		    		if (FileExtension.equals("pdf"))
		    		{
		    				Log.d(DEV, "is pdf");
		    				// 下载文件
		    				 Config.TargetFile = new File(Config.BaseTargetDirectoryPath+"/"+GlobalSetting.meetingRoomID+"/PDF/"+ FileName, FileName + ".pdf");
		    				 
		    				 itemParams.put("Path", Config.BaseTargetDirectoryPath+"/"+GlobalSetting.meetingRoomID+"/PDF/"+ FileName );
		        			 targetUnzipPath =Config.BaseTargetDirectoryPath+"/"+GlobalSetting.meetingRoomID+"/PDF/"+ FileName;

		    		// An asset image is stored as Resource/TitlePage.dat next to the PDF.
		    		// Bitmap.compress ignores the quality value for PNG, since PNG is lossless.
		    		Bitmap pdfImage = LoadAssetsImage.loadBitmap("titlepage_pdf.png");
		    			try{
		    				 String dirPath = Config.BaseTargetDirectoryPath+ "/" + GlobalSetting.meetingRoomID + "/PDF/" + FileName + "/Resource/";
		    				 File dir = new File(dirPath);
		    				 if(!dir.exists())
		    				 	dir.mkdirs();
		  	            	String filePath =Config.BaseTargetDirectoryPath+"/"+GlobalSetting.meetingRoomID+"/PDF/"+ FileName + "/Resource/TitlePage.dat";
		  	            	FileOutputStream titlePageFos = new FileOutputStream(filePath);  
		  	            	BufferedOutputStream titlePageBos = new BufferedOutputStream(titlePageFos);  
		  	          	
		  	            	pdfImage.compress(Bitmap.CompressFormat.PNG, 90, titlePageBos);  
		  	            	titlePageBos.flush();  
		  	            	titlePageBos.close();  
		    			}catch(Exception e){
		    				Log.e(DEV, e.toString());
		    			}

		    		}else{
		    				// Archives go to ZipRootDirectoryPath under Config.FileExtension, not
		    				// under the extension taken from the URL.
		    				Config.TargetFile = new File(Config.ZipRootDirectoryPath, FileName + "."+ Config.FileExtension);
		    		}
		    		// createNewFile only makes sure the file exists; the FileOutputStream below
		    		// truncates any old content.
		    		if (!Config.TargetFile.exists())
		    			Config.TargetFile.createNewFile();
		    		FileOutputStream fos = new FileOutputStream(Config.TargetFile);
		    		Log.d(DEV, "Config.TargetFile= " + Config.TargetFile);
		    		InputStream is = conn.getInputStream();
		    		
		    		int read;
		    		int bitReadSum = 0;
		    		int readCount = 0;
		    		// The progress maximum is the content length in bytes. A progress message goes
		    		// out after every tenth read call, with the running byte total.
		    		int fileLength = conn.getContentLength();
		    		sendMessage("max" + fileLength);
		    		byte[] buf = new byte[1024];
		            // The loop stops when read returns 0 or -1.
		            while ((read = is.read(buf)) > 0) {
		            	fos.write(buf,0,read);
		            	bitReadSum += read;
		            	if(++readCount%10 ==0){
		            		sendMessage(String.valueOf(bitReadSum));
		            	}
		            }
	    
		    		fos.close();
		    		is.close();
		    		
		    		
		    		String absolutePath;
		    		ZipFile zipFile;
		    		// Only archives are extracted; PDFs are already in their final folder.
		    		if(!FileExtension.equals("pdf")){

		    			sendMessage("Unzipping Start");

		    			Log.d(DEV, "start unzip");
		    			try {
		    				
		    				zipFile = new ZipFile(Config.TargetFile.getAbsolutePath());
		    			
		    				// For meeting versions 1.1 and 1.2, books unzip to
		    				// Base/roomID/Books/<name>. Any other version uses
		    				// SDCardRoot/RootDirectoryPath/FileName. bookName is computed the same
		    				// way as FileName.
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
		    		    	// The Config target directory must be set before extraction, because
		    		    	// each entry path below is built from getTargetDirectoryPath. The
		    		    	// watermark copy after the loop uses it as well.
		    		    	Config.TargetRootDriectory = new File(targetUnzipPath);
		    		    	Config.setTargetDirectoryPath(Config.TargetRootDriectory.getAbsolutePath());
		    		    	Config.TargetRootDriectory.mkdirs();
		    		    	Log.d(DEV, "unzipThread::Config.TargetDirectoryPath=" + Config.getTargetDirectoryPath());
		    		    
		    		    	itemParams.put("Path", targetUnzipPath);
		    		    	
		    				// The progress maximum switches from bytes to the entry count. Every
		    				// entry, whether written or skipped, advances the progress by one.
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
		    					// Canonical paths resolve "..", so an entry named "../x" resolves
		    					// outside the target directory. Such entries are skipped but still
		    					// counted.
		    					if (!isInsideDirectory(Config.getTargetDirectoryPath(), fileTemp)) {
		    						index++;
		    						sendMessage(String.valueOf(index));
		    						continue;
		    					}
		    	    
		    					// An existing file or empty directory of the same name is deleted
		    					// before it is rewritten.
		    					if (fileTemp.exists()){
		    						fileTemp.delete();
		    					}
		    					if (!zipEntry.isDirectory()) {
		    						// handle file: everything except swf is stored with a .dat extension; only a dot
		    						// in the entry's own name starts its extension
		    						int dot = s.lastIndexOf('.') > s.lastIndexOf('/') ? s.lastIndexOf('.') : s.length();
		    						// Examples: "img/p1.jpg" becomes "img/p1.dat" and "movie.swf"
		    						// is kept. "README", which has no dot, becomes "README.dat",
		    						// because substring(length) is "" and "" is not ".swf".
		    						if (s.substring(dot).compareTo(".swf") != 0) {
		    							s = s.substring(0, dot) + ".dat";
		    						}
		    						// The renamed path is checked against the target directory
		    						// again before a stream is opened on it.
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
		    				// Both branches close the ZipFile. When the flag is set, the
		    				// downloaded archive is then removed through
		    				// BookEventFunction.deleteBook.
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
		    				throw e;
		    			}
		    		}
		    		// A watermark.png in the base directory, if present, is copied into the
		    		// current target directory.
		    		File ifocusWatermarkFile = new File(Config.BaseTargetDirectoryPath + "/watermark.png");
		    		if(ifocusWatermarkFile.exists())
		    			FileOperation.copyFile(Config.BaseTargetDirectoryPath + "/watermark.png", Config.getTargetDirectoryPath() + "/watermark.png");
		    		
		    		// The item is registered with the controller only after its files are in
		    		// place.
		    		Main.controller.sortToRoomList(itemParams);
		    		// index2.dat is built by string concatenation. Each attribute value escapes
		    		// '&' first so the entities added next are not escaped twice. For example,
		    		// A&"B" becomes A&amp;&quot;B&quot;.
		    		if (Config.conferenceBookcase && !Config.isControlYuan) {
		    			// write the book description next to the unzipped book
		    			StringBuffer xml = new StringBuffer();
		    			xml.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><Book RoomName=\"");
		    			xml.append(itemParams.get("RoomName").toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\" ");
		    			xml.append("CategoryName=\"" + itemParams.get("CategoryName").toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\" ");
		    			xml.append("AttachName=\"" + itemParams.get("AttachName").toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\" ");
		    			// Position comes from downloadHash, keyed by the raw, undecoded URL.
		    			if (GlobalSetting.downloadHash != null && GlobalSetting.downloadHash.containsKey(URL)) {
		    				xml.append("Position=\"" + GlobalSetting.downloadHash.get(URL) + "\" ");
		    			}
		    			xml.append("/>");
		    			String xmlPath = targetUnzipPath + "/index2.dat";
		    			File xmlFile = new File(xmlPath);
		    			if (xmlFile.exists())
		    				xmlFile.delete();
		    			Log.d(DEV, "XMLpath=" + xmlPath);
		    			Log.d(DEV, "str=" + xml.toString());
		    			// getBytes uses the platform default charset, which is UTF-8 on Android,
		    			// matching the declared encoding.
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

		    		FileOperation.delFolder(path);
		    	}
		    
		}
		    // The room list is saved once after all items. The final message then closes the
		    // dialog in the handler.
		    Log.d(DEV, "saveFile RoomList");
		    Main.controller.conferenceListXml.saveFile(Main.controller.RoomList);
		    sendMessage("AllBookDownload complete");
			}
	};

	/**
	 * If a same-named book was recorded, it is deleted and its booklist.dat entry is removed. The
	 * chosen category is then added to RootDirectoryPath and a download starts.
	 */
	DialogInterface.OnClickListener onSelectedCategory = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Log.d(DEV, "in onSelectedCategory");
			if (fileAbsolutePath != null && !fileAbsolutePath.equals("")) {
				deleteOriginalFile(fileAbsolutePath);
				Log.d("NewUnzip","booklist.dat in "+absolutePath+"  被移除的:" + fileAbsolutePath); 
				modifyBookListFile(absolutePath+"/booklist.dat", fileAbsolutePath);
			} else {
				Log.d("downloadDirectoryChange", "fileAbsolutePath=空 ");
			}
			Log.d("cateName", "categoryNames[i]=" + categoryNames[which]);
			dicName = categoryNames[which]; // dicName is category name

			// In the EBag branch, RootDirectoryPath is cut at the index of the last '/' in
			// NewRootDirectoryPath and the category is appended. Otherwise the category becomes a
			// new segment, so "Books" and "Law" give "Books/Law".
			if (Config.isEBag && !Config.isEBagDownloadFromDefaultFolder) {
				Config.RootDirectoryPath = Config.RootDirectoryPath.substring(0, Config.NewRootDirectoryPath.lastIndexOf("/"))+ "/" + dicName;
				Log.d("downloadDirectoryChange","Config.RootDirectoryPath= " +Config.RootDirectoryPath);
			} else {
				Config.RootDirectoryPath += "/" + dicName;
			}
			
			createUI();
			newDownloadThread();
			downloadThread.start();

		}

	}; // end onSelectedCategory

	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the DownLoader, so
	 * construction has to happen on a Looper thread for the dialogs and intents here. Messages are
	 * matched against their exact "data" string.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {// 在handleMessage函数里根据信息的不同控制进度条
		@Override
		public void handleMessage(Message msg) {
			// The whole batch is done: the dialog closes and the download flag is cleared.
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
					    		// An open-book message with the book version goes to the sync
					    		// server only while this device is the sender or in the observable
					    		// state.
					    		if(GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender || GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable){
						    		String BookPath = Config.getTargetDirectoryPath();
						    		// The book name is the last segment of the target directory,
						    		// so ".../Books/Law" gives "Law".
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
					downloadThread.interrupt();
					downloadThread =null;
					removeURLFromQueue();
					Log.d("DownLoader", "Downloading complete");	
				    Log.d("DownLoader", "===Config.TargetFile.getAbsolutePath()==" +Config.TargetFile.getAbsolutePath());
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
				// Any other text that is not a number, such as "Unzipping error", fails parseInt
				// and is ignored.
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
	 * Canonical paths resolve ".." and links. Appending the separator stops a sibling such as
	 * "/books/ab" from matching the base "/books/a".
	 */
	private static boolean isInsideDirectory(String baseDir, File file) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.equals(base) || target.startsWith(base + File.separator);
	}

	/**
	 * Used for batches: only the context is stored, and the archive root directory is created if
	 * it is missing.
	 */
	public DownLoader(Context context) {
		this.context = context;
		Config.ZipRootDriectory = new File(Config.ZipRootDirectoryPath);
		if (!Config.ZipRootDriectory.exists()) {
			Config.ZipRootDriectory.mkdirs();
		}
	}

	/**
	 * URL keeps the encoded form for connecting, while FileName and FileExtension come from the
	 * decoded text, so "a%20b.apa" gives "a b" and "apa". A URL without '.' makes substring throw;
	 * that is caught and logged, and FileName stays null.
	 */
	public DownLoader(Context context, String URLInfo)
	{

		this.context = context;
		initialURL = URLInfo;
		URL = URLInfo;
		returnURL = null;
		try
		{
			URLInfo = URLDecoder.decode(URLInfo, "UTF-8");
			Log.d("saveFileDownload", "url=" + URLInfo);
		}
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
			Log.d("saveFileDownload", "UnsupportedEncodingException=" + e1.toString());
		}

		try
		{
			if (URLInfo != null && !URLInfo.equals(""))
			{
				FileName = URLInfo.substring(URLInfo.lastIndexOf('/') + 1, URLInfo.lastIndexOf('.'));
				FileExtension = URLInfo.substring(URLInfo.lastIndexOf('.') + 1, URLInfo.length());
			}

			Config.ZipRootDriectory = new File(Config.ZipRootDirectoryPath);
			if (!Config.ZipRootDriectory.exists())
			{
				Config.ZipRootDriectory.mkdirs();
			}
		}
		catch (Exception e)
		{
			Log.e("DownLoader", e.toString());
		}

	}

	/**
	 * The same as the constructor above, except it uses the single-argument URLDecoder.decode,
	 * which relies on the platform charset. Substring failures are not caught here and reach the
	 * caller.
	 */
	public DownLoader(Context context,String initialURL, String returnURL)
	{
		this.context = context;		
		this.initialURL = initialURL;
		this.URL = initialURL;
		this.returnURL = returnURL;
		String tmpInitialURL=URLDecoder.decode(initialURL);
		FileName = tmpInitialURL.substring(tmpInitialURL.lastIndexOf('/')+1, tmpInitialURL.lastIndexOf('.'));
		FileExtension = tmpInitialURL.substring(tmpInitialURL.lastIndexOf('.')+1, tmpInitialURL.length());
		
		Config.ZipRootDriectory = new File(Config.ZipRootDirectoryPath);
		if (!Config.ZipRootDriectory.exists()) {
			Config.ZipRootDriectory.mkdirs();
		}

	}

	/**
	 * The thread is only built here; callers start it. For non-PDF URLs it writes to whatever
	 * Config.TargetFile the caller set. For PDFs it writes to targetUnzipPath plus the last URL
	 * segment. It ends with "Downloading PDF complete", "Downloading complete" or "Downloading
	 * Failed".
	 */
	public void newDownloadThread() {
		// 建立Thread
		downloadThread = new Thread() {
			public void run() {
				URLConnection conn;
				try {
					Log.d("DownLoader", "start download from " + URL);

					GlobalSetting.isDownloading = true;
					URL url = new URL(URL);
					conn = url.openConnection();

					conn.connect();

					FileOutputStream fos;
					File f;

					if (null != URL) {
						if (URL.substring(URL.lastIndexOf(".") + 1, URL
								.length()).equals("pdf")) {
							fileNameWithExtension = URL.substring(URL
									.lastIndexOf("/") + 1, URL.length());
							Config.TargetFile = new File(targetUnzipPath + "/"
									+ fileNameWithExtension);
						}
					}
					// The target directory is created for archives as well, before the download
					// starts.
					f = new File(targetUnzipPath);
					if (!f.exists())
						f.mkdirs();

					Config.TargetFile.createNewFile();
					
					Log.d("DownLoader", "Config.TargetFile= " + Config.TargetFile.getAbsolutePath() );
					fos = new FileOutputStream(Config.TargetFile);

					InputStream is = conn.getInputStream();
					int filesize = conn.getContentLength();

					int count;
					int readTotal = 0;
					int sendCounter = 0;
					byte[] buffer = new byte[1024];
					
					int HINTS_SEND_COUNT = 10;
					
					// Set maximum for progressing bar.
					DownLoader.this.sendMessage("max" + filesize);
					
					try {
						// Read data and write into file.
						while ((count = is.read(buffer)) > 0)
						{
							fos.write(buffer, 0, count);
							readTotal += count;
							sendCounter++;
							if( sendCounter % HINTS_SEND_COUNT == 0 )
							{
								DownLoader.this.sendMessage(String.valueOf(readTotal));
							}
						}
					} finally {
						fos.close();
						is.close();
					}

					if (null != URL) {
						if (URL.substring(URL.lastIndexOf(".") + 1, URL
								.length()).equals("pdf")) {
							DownLoader.this.sendMessage("Downloading PDF complete");
						} else
							DownLoader.this.sendMessage("Downloading complete");
					} else
						DownLoader.this.sendMessage("Downloading complete");

				} catch (MalformedURLException e) {
					Log.e("DownLoader", "MalformedURLException: " + e.toString() );
					DownLoader.this.sendMessage("Downloading Failed");
				} catch (IOException e) {
					Log.e("DownLoader", "IOException: " + e.toString() );
					DownLoader.this.sendMessage("Downloading Failed");
				}
			}
		};
	}

	/**
	 * The dialog is attached to GlobalSetting.currentActivity, not to context. If creation fails
	 * it is only logged, and progressDialog keeps its previous value.
	 */
	public void createUI() {
		try{
		progressDialog = new ProgressDialog(GlobalSetting.currentActivity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(Utility.getString("downloadingMsg", "下載中..."));
		progressDialog.setCancelable(false);
		progressDialog.show();
		}catch(Exception e){
			DebugMessage.errorLog("DownLoader", "createUI", "Exception: " + e.toString());
		}
	}

	/**
	 * Sets the archive target to the option extension and asks for confirmation. OK starts the
	 * download; Cancel does nothing.
	 */
	public void downloadOptionToSDCard() {
		Log.d("DownLoader", "downloadOptionToSDCard");
		Config.TargetFile = new File(Config.ZipRootDirectoryPath, FileName
				+ "." + Config.OptionFileExtension);
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(Utility.getString("warningMsg", "注意"));
		dialog.setMessage(Utility.getString("warningTextMsg", "本文件適用於平板電腦，使用該文件在手機會導致應用程式不穩定。"));
		dialog.setPositiveButton(Utility.getString("okMsg", "確定"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						createUI();
						newDownloadThread();
						downloadThread.start();
					}
				});
		dialog.setNegativeButton(Utility.getString("cancelMsg", "取消"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		dialog.create().show();
	}

	/**
	 * Decision order: an existing archive in executive mode opens at once. Next, for apa/aph/pdf
	 * with a target path, index.dat or FileName.pdf decides between downloading and the duplicate
	 * handling. Otherwise a same-named book in another category is checked, and finally the
	 * archive's own size is checked.
	 */
	public void downloadToSDCard() {

		Config.TargetFile = new File(Config.ZipRootDirectoryPath, FileName
				+ "." + Config.FileExtension);
		
		Log.d("DownLoader", "downloadToSDCard===Config.TargetFile.getAbsolutePath()=="+Config.TargetFile.getAbsolutePath());
		Log.d("DownLoader", "targetUnzipPath = " + targetUnzipPath);
		Log.d("DownLoader", "FileExtension = " + FileExtension);

		//設定目標路徑
		Config.setTargetDirectoryPath(targetUnzipPath);
		if (Config.TargetFile.exists()){
			if(Config.isExecutiveYuan){
			sendMessage("Directly start");
			return;
			}
		}
		else{
			
			try {
				// The empty placeholder has length 0, so the later size check still treats the
				// archive as missing.
				Config.TargetFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (targetUnzipPath != null && !targetUnzipPath.equals("") && FileExtension != null) {
			File f = null;
			if (FileExtension.equals("apa") || FileExtension.equals("aph")) {
				f = new File(targetUnzipPath + "/index.dat");
			} else if (FileExtension.equals("pdf")) {
				f = new File(targetUnzipPath + "/" + FileName + ".pdf");
			}
			if (null != f) {
				Log.d("DownLoader", "f = " + f.getAbsolutePath());
				if (!f.exists()) {
					// An empty marker file named after Version is created before the download
					// starts.
					File versionFile = new File(targetUnzipPath + "/" + Version);
					File targetDirectory = new File(targetUnzipPath);
					if (!targetDirectory.exists())
						targetDirectory.mkdirs();
					try {
						versionFile.createNewFile();
					} catch (IOException e) {	
						Log.e("DownLoader", "aa IOException" + e.toString());
					}
					createUI();
					newDownloadThread();
					downloadThread.start();
				} else {
					if (Config.duplicateDownloadAlertMessageEnable) {
						showFileExistDialog();
					} else {
						sendMessage("Directly start");
					}
				}
				// Every apa, aph or pdf request with a target path ends here, so the category and
				// size checks below apply only to other cases.
				return;
			}
		}

		if (checkExistInOtherCategory(FileName)) {
			Log.d("DownLoader", "exist in other dir");
			return;
		}

		Log.d("DownLoader", "not exist in other dir");
		
		// A zero-length archive counts as missing, so an interrupted placeholder leads to a new
		// download.
		if (!Config.TargetFile.exists() || Config.TargetFile.length() == 0) {
			createUI();
			newDownloadThread();
			downloadThread.start();
		} else {
			if (Config.duplicateDownloadAlertMessageEnable) {
				showFileExistDialog();
			} else {
				sendMessage("Directly start");
			}
		}
	}
	
	/**
	 * OK downloads again over the existing files; Cancel opens what is already there.
	 */
	private void showFileExistDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(Utility.getString("fileAlreadyExistsMsg", "檔案已存在"));
		dialog.setMessage(Utility.getString("fileAlreadyExistsTextMsg", "是否要重新下載？"));
		dialog.setPositiveButton(Utility.getString("okMsg", "確定"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						createUI();
						newDownloadThread();
						downloadThread.start();
					}
				});
		dialog.setNegativeButton(Utility.getString("cancelMsg", "取消"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sendMessage("Directly start");
						dialog.cancel();
					}
				});
		dialog.create().show();
	}
	
	
	/**
	 * setDownLoadList must come first, because the thread reads downloadList as soon as it starts.
	 */
	public void multiDownloadToSDCard() {
		isMultiDownloadWebService = true;
		createUI();
		multiDownloadThread.start();
	}

	/**
	 * check book exist.
	 */
	private boolean checkExistInOtherCategory(String targetName) {
		// Searches each subfolder of ModifyRootDirectoryPath for an entry named exactly
		// targetName. The first match shows a dialog and returns true at once; the user's answer
		// is handled later. Listing failures return false.
		File checkTargetDirectory = new File(Environment
				.getExternalStorageDirectory()
				+ "/" + Config.ModifyRootDirectoryPath);
		if (checkTargetDirectory.exists()) {
			File filelist[] = checkTargetDirectory.listFiles();
			for (int i = 0; i < filelist.length; i++) {
				dicName = absolutePath.substring(absolutePath.lastIndexOf('/') + 1,absolutePath.length());
				if (dicName.equals("Download") && filelist[i].isDirectory()) {
					continue;
				}
				// listFiles returns null for plain files, so those are skipped.
				File fileList2[] = filelist[i].listFiles();
				if (fileList2 != null) {
					for (int j = 0; j < fileList2.length; j++) {
						fileAbsolutePath = fileList2[j].getAbsolutePath();
						fileName = fileAbsolutePath.substring(fileAbsolutePath.lastIndexOf('/') + 1,
								fileAbsolutePath.length());
						if (fileName.equals(targetName)) {
							Log.d("downloadDirectoryChange", " File:" + fileName + " Exist!");
							AlertDialog.Builder dialog = new AlertDialog.Builder(context);
							dialog.setTitle(Utility.getString("fileAlreadyExistsMsg", "檔案已存在"));
							dialog.setMessage(Utility.getString("exist2Msg", "已存在於") + dicName+" "+ Utility.getString("fileAlreadyExistsTextMsg", "是否要重新下載？"));										
							dialog.setPositiveButton(Utility.getString("okMsg", "確定"),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// OK deletes the old copy and downloads again. Cancel
											// points the target directory at the old copy and
											// opens it.
											deleteOriginalFile(fileAbsolutePath);
											createUI();
											newDownloadThread();
											downloadThread.start();
										}
									});

							dialog.setNegativeButton(Utility.getString("cancelMsg", "取消"), 
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											
											//設定目標路徑
											Config.setTargetDirectoryPath(fileAbsolutePath);
											Log.d("downloadDirectoryChange", "TargetDirectoryPath = " + Config.getTargetDirectoryPath());
											Log.d("downloadDirectoryChange", "fileAbsolutePath = " + fileAbsolutePath);
											sendMessage("Directly start");																					
											dialog.cancel();																						
										}									
										
									});
							dialog.create().show();

							return true;
						} else {
							fileAbsolutePath = "";
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Runs two passes, first counting and then filling, so the array length matches the folders
	 * kept, leaving out the two excluded names. A missing folder returns without showing a dialog.
	 */
	private void chooseCategory() {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(Utility.getString("chooseCategoryMsg", "選擇分類"));
		builder.setNeutralButton(Utility.getString("cancelMsg", "取消"), null);

		File bookcasePath = new File(SDCardRoot.toString() + "/"
				+ Config.ModifyRootDirectoryPath);
		File files[] = bookcasePath.listFiles();
		if (files == null)
			return;

		int fileCount = 0;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				String cateStr = files[i].toString();
				String cateName = cateStr.substring(cateStr.lastIndexOf("/") + 1, cateStr.length());
				// 非書架下的資料夾
				if (cateName.equals("Download") || cateName.equals("電子書籤")) {
					continue;
				}
				fileCount++;
			}
		}

		// 將書架裡目錄存在陣列裡
		categoryNames = new String[fileCount];
		int insertIndex = 0;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				String cateStr = files[i].toString();
				String cateName = cateStr.substring(cateStr.lastIndexOf("/") + 1,cateStr.length());
				if (cateName.equals("Download") || cateName.equals("電子書籤")) {
					continue;
				}
				Log.d("cateName", "cateName=" + cateName);
				categoryNames[insertIndex] = cateName;
				insertIndex++;
			}
		}

		builder.setItems(categoryNames, onSelectedCategory);
		builder.show();
	}

	/**
	 * The root is detached, the first Book whose FilePath equals ebookPath is removed, BookNum
	 * goes down by one (for example 5 to 4), and the root is reattached before the write back. A
	 * missing file leaves everything unchanged.
	 */
	protected void modifyBookListFile(String xmlPath, String ebookPath) {

		XmlFile = new File(xmlPath);
		if (XmlFile.exists() == false) {
			return;
		}

		BookListDocument = FliperBookCase.loader.LoadXML(XmlFile);

		if (BookListDocument != null) {
			// get book list xml root
			XmlRootElement = BookListDocument.getDocumentElement();

			BookListDocument.removeChild(XmlRootElement);

			// get all book be saved from parse book to book list
			BookNodeList = XmlRootElement.getElementsByTagName("Book");

			// remove the book entry with the given file path
			for (int i = 0; i < BookNodeList.getLength(); i++) {
				if (((Element) BookNodeList.item(i)).getAttribute("FilePath").equals(ebookPath)) {
					((Element) BookNodeList.item(i)).getParentNode().removeChild(BookNodeList.item(i));

					break;
				}
			}

			// get BookNum, Update BookNum and setAttribute
			BookNum = Integer
					.parseInt(XmlRootElement.getAttribute("BookNum"));
			XmlRootElement.setAttribute("BookNum", String.valueOf(BookNum - 1));

			BookListDocument.appendChild(XmlRootElement);

			WriteBackXmlFile();

		}

	}

	/**
	 * Depends on XmlFile and BookListDocument having been set by modifyBookListFile. It serializes
	 * with 4-space indentation into a string and then writes that string with FileWriter. Errors
	 * are only printed.
	 */
	public void WriteBackXmlFile() {
		try {
			// 輸出改變的 xml document
			DOMSource source = new DOMSource(BookListDocument);
			Transformer xformer = TransformerFactory.newInstance()
					.newTransformer();
			// 設定所要輸出的xml格式
			xformer.setOutputProperty(OutputKeys.METHOD, "xml");
			xformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
			xformer.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", "4");
			xformer.setOutputProperty(OutputKeys.INDENT, "yes");

			StringWriter strWtr = new StringWriter();
			StreamResult strResult = new StreamResult(strWtr);
			xformer.transform(source, strResult);

			String strXML = strWtr.toString();
			if (XmlFile.exists() == false)
				XmlFile.createNewFile();
			FileWriter fp = new FileWriter(XmlFile);
			fp.write(strXML);
			fp.close();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 刪除同名舊檔案
	private boolean deleteOriginalFile(String fileAbsolutePath) {
		// Returns exactly what BookEventFunction.deleteBook reports.
		Log.d("DownLoader", "fileAbsolutePath= " + fileAbsolutePath);
		boolean isDelete = BookEventFunction.deleteBook(fileAbsolutePath);
		if (isDelete) {
			Log.d("DownLoader", "刪除成功");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Locking the queue list object keeps the scan and the removal together. Only the first entry
	 * matching initialURL is removed, and nothing changes if none matches.
	 */
	private void removeURLFromQueue() {
		synchronized (DownloadQueue.downloadURLQueue) {
			for (int i = 0; i < DownloadQueue.downloadURLQueue.size(); i++) {
				if (DownloadQueue.downloadURLQueue.get(i).getUrlPath().equals(initialURL)) {
					DownloadQueue.downloadURLQueue.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Worker threads call this; the handler runs each update on its own thread. "type" is always
	 * empty, and only "data" is read.
	 */
	private void sendMessage(String message) {
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("type", "");
		data.putString("data", message);
		msg.setData(data);
		handler.sendMessage(msg);
	}
	
	// --------------------------------------------------------------
	/**
	 * 確認是否已經存在於資料夾
	 * 
	 * @param name
	 *            : 書名
	 * @param rootPath
	 *            : 書城路徑
	 * @param type
	 *            : 種類 : 目錄，檔案
	 * @return 存在：true，否則false
	 */
	// --------------------------------------------------------------
	public static boolean isExist(String name, String rootPath, String type) {

		// listFiles is null for a missing folder, which gives false. "Dic" matches folder names.
		// "File" compares names without their last extension, so "a.b.apa" is compared as "a.b".
		// Any other type returns false.
		File TargetRootDriectory = new File(rootPath);
		File entryFilesList[] = TargetRootDriectory.listFiles();

		Log.d("SynMain", "TargetRootDriectory= " + rootPath);

		if (type.equals("Dic") && entryFilesList != null) {
			for (int i = 0; i < entryFilesList.length; i++) {
				if (entryFilesList[i].isDirectory()) {
					String LocalName = entryFilesList[i].getName();
					Log.d("SynMain", "Local Dic Name=" + LocalName);

					if (LocalName.equals(name)) {
						Log.d("SynMain", "Local Dic Name=" + LocalName + " 重複");
						return true;
					}
				}
			}
		} else if (type.equals("File") && entryFilesList != null) {
			for (int i = 0; i < entryFilesList.length; i++) {
				if (entryFilesList[i].isFile()) {
					String fileName = entryFilesList[i].getName();
					Log.d("SynMain", "Local File Name=" + fileName);
					// files without an extension are compared by their full name
					int dotIndex = fileName.lastIndexOf(".");
					String fileNameNoExt = dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName;
					if (fileNameNoExt.equals(name)) {
						Log.d("SynMain", "Local File Name=" + fileNameNoExt
								+ " 重複");
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * 建立空檔
	 * 
	 * @param path
	 *            : 檔案路徑
	 */
	public static void createTempFile(String path) {

		// An existing file is left untouched. Otherwise the parent is taken as the text before the
		// last '/' and created first.
		File file = new File(path);
		if (!file.exists()) {
			try {
				File parentDirectory = new File(path.substring(0, path.lastIndexOf("/")));
				if (!parentDirectory.exists()) {
					parentDirectory.mkdirs();
				}
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("IOException", "createTempFile: " + e.getMessage() + "\n");
			}
		}
	}

	/**
	 * Must be set before downloadToSDCard, because its apa, aph and pdf checks and the PDF save
	 * location all depend on it.
	 */
	public void setTargetUnzipPath(String targetUnzipPath) {
		this.targetUnzipPath = targetUnzipPath;
	}

	/**
	 * Stores the given list itself; the batch thread reads it as it runs.
	 */
	public void setDownLoadList(ArrayList<HashMap<String, Object>> downLoadList) {
		this.downloadList = downLoadList;
	}

}
