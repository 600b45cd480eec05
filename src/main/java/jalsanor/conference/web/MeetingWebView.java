/*
 * An embedded browser view for conference pages that turns certain links and page alerts into app
 * actions. The WebView's client checks each link: agenda and login links open other screens, and
 * links to e-books, option files or a "download all" page start downloads on worker threads. Those
 * threads post results back to downloadHandler, which stores the reply in the shared fields
 * downloadPath and webServiceReport before acting on it. Batch downloads report progress through
 * batchDownloadHandler's dialog. Room, book and download state lives in static fields of
 * GlobalSetting, Config, DownloadQueue and Main.controller, which these paths read and update.
 */
package jalsanor.conference.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;

import jalsanor.conference.Loader.ConferenceListXml;
import jalsanor.conference.Main;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.MeetingHub.Loader.ConferenceRoomAndFilesXmlParser;
import jalsanor.hamastars.ebook.MeetingHub.Web.MeetingHubDownloader;
import jalsanor.hamastars.ebook.Web.DownloadQueue;
import jalsanor.hamastars.ebook.Web.DownloadingBook;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.bookcaseView.OpenBookOperation;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.utility.WebService;

/**
 * A RelativeLayout holding a full-size WebView with a progress spinner centred on top; the spinner
 * is visible from page start to page finish.
 */
public class MeetingWebView extends RelativeLayout {
	String DEV = "MeetingWebView";
	
	/**
	 * Each constant's ordinal is used as Message.what for downloadHandler, so reordering or
	 * inserting constants changes the codes that senders post.
	 */
	public enum DownloadMessageType {
	    NOT_USE,
	    CANCEL_DOWNLOAD,
	    DOWNLOADING,
	    OFFSET_DOWNLOADING
	}

	/**
	 * Ordinals serve as Message.what codes for batchDownloadHandler; the same reordering rule
	 * applies as for DownloadMessageType.
	 */
	public enum BatchDownloadMessageType
	{
		NOT_USE,
		DO_NOTHING,
		INITIAL_PROGRESS_DIALOG,
		SET_PROGRESS,
		DISMISS_PROGRESS_DIALOG,
		UPDATE_PROGRESS_DIALOG
	}
	
	Context context;
	DownLoader downloader;
	private ProgressDialog progressDialog;
	/**
	 * Written by urlParse and overwritten by the Bundle of each downloadHandler message; it is the
	 * link of the file being handled, with any return part removed.
	 */
	String downloadPath = null;
	/**
	 * Part after "?rurl=" in a parsed link; stays null unless urlParse found one and was asked to
	 * keep it.
	 */
	String returnUrl = null;
	WebService webService;
	String webServiceReport;
	/**
	 * Folder a book is unpacked into; set by downloadHandler or, for option files, by
	 * Main.controller.handleWebserviceStr.
	 */
	String targetUnzipPath;
	/**
	 * Last address given to updateURL, returned unchanged by getCurrentWebUrl; the link handlers
	 * do not update it.
	 */
	private String currentWebUrl;
	private ProgressBar progressCircle = null;
	
	public WebView webView = null;
	private MeetingHubDownloader meetingHubDownloader = null;

	/**
	 * Builds the view and wires its handlers. The shared download queue is created first, so later
	 * code can add to it without a null check.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public MeetingWebView(Context context) {
		super(context);
		this.context = context;

		// The queue is static and shared, so it is created only once; later views reuse any
		// entries that are still pending.
		if(DownloadQueue.downloadURLQueue == null)
			DownloadQueue.downloadURLQueue = new ArrayList<DownloadingBook>();

		// Publishes this view's downloadHandler in a static field, so code elsewhere can post
		// DownloadMessageType codes to it.
		GlobalSetting.outterHandler = downloadHandler;
		
		currentWebUrl = "";
		webService = new WebService(Config.conferenceWebServiceURL, Config.conferenceWebServiceMethod);
		
		webView = new WebView(this.context);
        addView(webView, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new WebChromeClient()
        {
        	 // Alerts raised on the check-in table page carry a JSON command, not text for the
        	 // user. Alerts from every other page return false, so the WebView shows them
        	 // normally.
        	 @Override
        	 public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        		 if(url.contains("CheckInTheTable/index.aspx"))
        		 {
	        		 // Skips messages too short to hold an object; for example "{}" has a length
	        		 // of 2 and is ignored.
	        		 if(message.length() > 2)
	        		 {
						try {
							JSONObject json = new JSONObject(message);
							String type = json.getString("Type");
							String roomId = json.getString("rid");
							
							final HashMap<String, Object> finalUserData = new HashMap<String, Object>();
							finalUserData.put("userID", GlobalSetting.Account);
							finalUserData.put("roomID", roomId);
							
							// Type "1" offers a choice among handwritten sign-in, QR code sign-in
							// and face enrolment, each passed the account and room id. Type "0"
							// goes straight to the sign-in view.
							if(type.equals("1"))
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setMessage("請選擇簽到方式");
								builder.setNegativeButton("手寫簽到", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Main.controller.showSignatureBoard(finalUserData);
									}
								});
								builder.setNeutralButton("QR Code簽到", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
									}
								});
								builder.setPositiveButton("臉部建檔", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Main.controller.showFaceImageView(finalUserData);
									}
								});
								builder.show();			
							}
							else if(type.equals("0"))
							{
								// The room id is stored globally before the sign-in view opens, so
								// that view and later downloads use the same room.
								GlobalSetting.meetingRoomID = roomId;
								Main.controller.showSignInView(roomId);
							}//end of if(type.equals("1"))
						} catch (JSONException e) {
							DebugMessage.errorLog(DEV, "onJsAlert", "JSONException: " + e.toString());
						}
	        		}//end of if(message.length() > 2)
	        		 
	                 // Cancelling the JsResult and returning true consumes the alert, so the page
	                 // sees it dismissed and no native dialog appears.
	                 result.cancel();
	                 return true;
        		 }//end of if(url.contains("CheckInTheTable/index.aspx"))
        		 
                 return false;
        	 }//end of public boolean onJsAlert(WebView view, String url, String message, JsResult result)
        });
        
        meetingHubDownloader = new MeetingHubDownloader(this.context);
        
        progressCircle = new ProgressBar(this.context,null,android.R.attr.progressBarStyleInverse);
        // The spinner is 70 units on each side, scaled by the device ratio; for a ratio of 1.5 it
        // is 105 pixels square.
        RelativeLayout.LayoutParams progressBarSetting = new RelativeLayout.LayoutParams((int)(70 * Main.scaledRatioWithDeviceSize), (int)(70 * Main.scaledRatioWithDeviceSize));
        progressBarSetting.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressCircle.setVisibility(View.GONE);
        this.addView(progressCircle,progressBarSetting);
	}

	/**
	 * Loads a page, using a POST for single sign-on links and a plain GET for everything else.
	 */
	public void updateURL(String url)
	{
		currentWebUrl = url;
		// the single sign-on's account and password go in the request body, not in the address
		int signOn = url.indexOf("singlesignon.aspx?");
		if (signOn != -1)
			webView.postUrl(url.substring(0, signOn + 17), url.substring(signOn + 18).getBytes());
		else
			webView.loadUrl(url);
	}

	public String getCurrentWebUrl()
	{
		return currentWebUrl;
	}

	/**
	 * Splits a download link into downloadPath and, optionally, returnUrl. The app's own scheme
	 * prefix is stripped first.
	 */
	public void urlParse(String url, boolean getReturnURL) {
		//eg., <urlSchemes>https://storage.example/uploads/Book1.zip?rurl=https://storage.example/uploads/Book2.zip
		Log.d(DEV, "urlParse url="+url+"  Config.urlSchemes="+Config.urlSchemes);
		// Removes the configured scheme prefix when the link starts with it; other links pass
		// through whole.
		if(url.substring(0, Config.urlSchemes.length()).equals(Config.urlSchemes))
			url = url.substring(Config.urlSchemes.length(), url.length());
		Log.d(DEV, "urlParse url="+url);
		int returnUrlIndex, returnUrlLength;
		returnUrlIndex = url.indexOf("?rurl=");
		returnUrlLength = "?rurl=".length();
		// Without "?rurl=" the whole link becomes downloadPath. With it, only the text before the
		// marker does; for ".../Book1.zip?rurl=.../Book2.zip" downloadPath is ".../Book1.zip".
		if(returnUrlIndex == -1)
			downloadPath = url.substring(0, url.length());
		else
		{
			downloadPath = url.substring(0, returnUrlIndex);
			// When getReturnURL is false, returnUrl keeps whatever value it already had.
			if(getReturnURL == true)
				returnUrl = url.substring(returnUrlIndex + returnUrlLength, url.length());
		}
		Log.d(DEV, "urlParse downloadPath = "+downloadPath);
		Log.d(DEV, "urlParse returnUrl = "+returnUrl);
	}

	/**
	 * Runs on the thread that created the view and receives the web service reply from worker
	 * threads. It handles three codes: cancel, normal download and offset (resumable) download.
	 */
	private Handler downloadHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			
			// The Bundle is applied before the code is examined, so both download branches below
			// work on the path and reply sent with this message, not older ones.
			if(msg.obj != null && msg.obj instanceof Bundle)
			{
				Bundle data = (Bundle) msg.obj;
				if(data.containsKey("webServiceReport"))
					webServiceReport = data.getString("webServiceReport");
				if(data.containsKey("downloadPath"))
					downloadPath = data.getString("downloadPath");
			}
			
			// Clears the global busy flag so another normal download can be started after a failed
			// web service call.
			if(msg.what == DownloadMessageType.CANCEL_DOWNLOAD.ordinal())
			{
				GlobalSetting.isDownloading = false;
			}
			
			if(msg.what == DownloadMessageType.DOWNLOADING.ordinal()) {
				// The book name is the last path segment without its extension; for
				// ".../uploads/Book1.zip" it is "Book1".
				String targetBookName = downloadPath.substring(downloadPath.lastIndexOf("/") + 1 , downloadPath.lastIndexOf("."));
				HashMap webserviceObject = Main.controller.handleWebserviceStr(webServiceReport);
				
				float newVersion = 0;
				
				String baseFolder;
				// Meeting versions "1.1" and "1.2" keep books per room under
				// base/RoomID/Books/name. Other versions keep them directly under the SD card root
				// folder.
				if(Config.meetingVersion.equals("1.1") || Config.meetingVersion.equals("1.2"))
				{
					baseFolder = Config.BaseTargetDirectoryPath;
					targetUnzipPath = Config.BaseTargetDirectoryPath + "/" + webserviceObject.get("RoomID").toString() + "/Books/" + targetBookName;
				}
				else
				{
					baseFolder = Config.SDCardRoot + "/" + Config.RootDirectoryPath;
					targetUnzipPath = Config.SDCardRoot + "/" + Config.RootDirectoryPath + "/" + targetBookName;
				}
				
				// Stops with the busy flag cleared when the combined path resolves outside the
				// base folder, for example a room id or book name containing "..".
				if(!isInsideFolder(baseFolder, targetUnzipPath))
				{
					GlobalSetting.isDownloading = false;
					return true;
				}
				
				// newVersion stays 0 when the reply has no Version, so an existing local copy is
				// never treated as outdated.
				if(webserviceObject.containsKey("Version"))
					newVersion = Float.parseFloat(webserviceObject.get("Version").toString());
				
				Float currentVersion = Float.parseFloat(OpenBookOperation.getSelf().getBookVersion(targetBookName));
				
				// Only a strictly newer server version deletes the unpacked folder and the
				// room-list entry, which forces a fresh download and unpack.
				if(newVersion > currentVersion)
				{
					//update book
					FileOperation.delFolder(targetUnzipPath);
					OpenBookOperation.getSelf().removeBookFromRoomList(targetBookName);
				}
				
				// The reply's room and book data are merged into the controller's room list before
				// the download starts.
				Main.controller.sortToRoomList(webserviceObject);
				// The DownLoader is a field, so the UI-thread runnable below can use it; a new
				// download replaces it.
				if(targetUnzipPath!=null && !targetUnzipPath.equals(""))
				{
					// 開始執行
					if(returnUrl==null)
						downloader = new DownLoader(context, downloadPath);
					else
						downloader = new DownLoader(context, downloadPath, returnUrl);
					downloader.setTargetUnzipPath(targetUnzipPath);
					if(webserviceObject.containsKey("Version"))
						downloader.Version = webserviceObject.get("Version").toString();
					
					// Fetches the room's file list, sorted DESC, for this device type off the UI
					// thread. Its only use here is to store the watermark opacity, which runs
					// before the actual download begins.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							Utility.showWaitingMessage(context, 1, "", true);
							
							String returnString = "";
							
							if(Config.isTablet(context))
								returnString = new WebService(Config.HOST_URL + "WebService/GetFileListService.asmx", "GetListByString")
																		.getWebServiceReportString("docString","<UserData><RoomID>"+GlobalSetting.meetingRoomID+"</RoomID><Device>AndroidPad</Device><Sort>DESC</Sort></UserData>");
							else
								returnString = new WebService(Config.HOST_URL + "WebService/GetFileListService.asmx", "GetListByString")
																		.getWebServiceReportString("docString","<UserData><RoomID>"+GlobalSetting.meetingRoomID+"</RoomID><Device>AndroidPhone</Device><Sort>DESC</Sort></UserData>");

							// A reply of "Error" or an empty reply leaves the stored watermark
							// opacity unchanged.
							if(!returnString.equals("Error") && !returnString.equals(""))
							{
								ConferenceRoomAndFilesXmlParser xmlParser = new ConferenceRoomAndFilesXmlParser(context);
								
								try {
									SAXParserFactory spf = SAXParserFactory.newInstance();
									SAXParser sp = spf.newSAXParser();
									sp.parse(new ByteArrayInputStream(returnString.getBytes()), xmlParser);
									
									// Stores the parsed watermark opacity in the app's shared
									// preferences under "WaterMarkAlpha"; commit writes it
									// synchronously.
									SharedPreferences settings = context.getSharedPreferences(Config.sharedPreferenceName, 0);
									SharedPreferences.Editor editor = settings.edit();
									editor.putFloat("WaterMarkAlpha", xmlParser.getWaterMarkAlpha());
									editor.commit();
								} catch (Exception e) {
									
								}
							}
							
							Utility.showWaitingMessage(context, 0, "", true);
							
							((Activity)context).runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// downloadToSDCard is posted back to the UI thread and only
									// runs after the waiting message has been hidden.
									downloader.downloadToSDCard();
								}
							});
						}//end of public void run()
					}).start();		
				}
			}
			
			//線上下載
			if(msg.what == DownloadMessageType.OFFSET_DOWNLOADING.ordinal()) {
				// Resumable download: prepares the folder and index file, queues the book, then
				// opens the bookcase screen while the download continues in the background.
				String targetBookName = downloadPath.substring(downloadPath.lastIndexOf("/") + 1 , downloadPath.lastIndexOf("."));
				HashMap webServiceObject = Main.controller.handleWebserviceStr(webServiceReport);
				float newVersion = 0;
				
				String baseFolder;
				if(Config.meetingVersion.equals("1.1") || Config.meetingVersion.equals("1.2"))
				{
					baseFolder = Config.BaseTargetDirectoryPath;
					targetUnzipPath = Config.BaseTargetDirectoryPath + "/" + webServiceObject.get("RoomID").toString() + "/Books/" + targetBookName;
				}
				else
				{
					baseFolder = Config.SDCardRoot + "/" + Config.RootDirectoryPath;
					targetUnzipPath = Config.SDCardRoot + "/" + Config.RootDirectoryPath + "/" + targetBookName;
				}
				
				if(!isInsideFolder(baseFolder, targetUnzipPath))
				{
					GlobalSetting.isDownloading = false;
					return true;
				}
				
				if(webServiceObject.containsKey("Version"))
					newVersion = Float.parseFloat(webServiceObject.get("Version").toString());
				
				Float currentVersion = Float.parseFloat(OpenBookOperation.getSelf().getBookVersion(targetBookName));
				
				if(newVersion > currentVersion)
				{
					//update book
					FileOperation.delFolder(targetUnzipPath);
					OpenBookOperation.getSelf().removeBookFromRoomList(targetBookName);
				}
				
				// Unlike the normal branch, this one sets the current room from the reply;
				// Config's target directory is derived from it below.
				GlobalSetting.meetingRoomID = webServiceObject.get("RoomID").toString();				
				Log.d(DEV, "downloadPath = " + downloadPath);
				Log.d(DEV, "targetUnzipPath = " + targetUnzipPath);
				Log.d(DEV, "baseTargetDirectoryPath = " + Config.BaseTargetDirectoryPath);
				Log.d(DEV, "rootDirectoryPath = " + Config.RootDirectoryPath);
				
				// The folder must exist before writeBookLocalXml creates index2.dat inside it.
				File tempFile = new File(targetUnzipPath);
				if(!tempFile.exists())
				{
					tempFile.mkdirs();
				}
				
				// Writes the book's room, category and attachment names into its folder, unless an
				// index file is already present.
				writeBookLocalXml(targetUnzipPath, webServiceObject);
				
				Main.controller.sortToRoomList(webServiceObject);
				
				// Saves the merged room list to the conference list file, so the new book is
				// listed even before its download finishes.
				Main.controller.conferenceListXml.saveFile(Main.controller.RoomList);
				
				// Adds to the shared queue under its lock, because download threads also use this
				// list.
				synchronized (DownloadQueue.downloadURLQueue) {
					DownloadQueue.downloadURLQueue.add(new DownloadingBook(downloadPath, "Books", ""));
					Log.d(DEV, DEV+".shouldOverrideUrlLoading downloadURLQueue size = " + DownloadQueue.downloadURLQueue.size());
				}
				
				jalsanor.hamastars.ebook.Web.DownLoader downloader = new jalsanor.hamastars.ebook.Web.DownLoader(context);
				// Gives the newly added last entry a download thread if it has none; the thread is
				// created here and started below.
				if(DownloadQueue.downloadURLQueue.get(DownloadQueue.downloadURLQueue.size() - 1).getDownloadThread() == null)
				{
					if(DownloadQueue.downloadURLQueue.size()>0)
						DownloadQueue.downloadURLQueue.get(DownloadQueue.downloadURLQueue.size() - 1).setDownloadThread(downloader.new MyDownloadThread(true, (DownloadQueue.downloadURLQueue.get(DownloadQueue.downloadURLQueue.size() - 1)).getUrlPath()));
				}
				
				//start the new book unless another book is still downloading
				if(DownloadQueue.downloadURLQueue.size()<2)
					DownloadQueue.downloadURLQueue.get(DownloadQueue.downloadURLQueue.size() - 1).getDownloadThread().start();
				else if(!DownloadQueue.isHaveBookDownloading())
					DownloadQueue.downloadURLQueue.get(DownloadQueue.downloadURLQueue.size() - 1).getDownloadThread().start();
				
				// When the reply names the room, that name becomes both the meeting name and the
				// bookcase title.
				if(webServiceObject.containsKey("RoomName"))
					GlobalSetting.MeetingName = GlobalSetting.bookCaseTitleName  = webServiceObject.get("RoomName").toString();
				
				// Points the target directory at base/RoomID, which the Books scan below and the
				// bookcase screen rely on.
				Config.setTargetDirectoryPath(Config.BaseTargetDirectoryPath + "/" + GlobalSetting.meetingRoomID);
				
				//已有已下載完成的Book就顯示書櫃, 反之則顯示Loading
				File path = new File(Config.getTargetDirectoryPath() + "/Books");  
				// listFiles returns null when the folder is missing, which leaves bookCount at 0.
				File[] files = path.listFiles();
				
				int bookCount = 0;
				if(files != null)
					for(int count = 0; count < files.length; count++)  
					{
				        if (files[count].isDirectory())
				        {
				        	bookCount = 1;
				        	break;
				        }
					}
				// The state is 1 when at least one book folder already exists and 0 otherwise; the
				// loop stops at the first folder it finds.
				GlobalSetting.conferenceBookCaseState = bookCount;
				
				// The bookcase screen opens right away, while the queued download keeps running in
				// its own thread.
				Intent intent = new Intent();
	            intent.setClass(context, FliperBookCase.class);
	            
	            context.startActivity(intent);
			}
			return true;
		}
	});
	
	/**
	 * Drives the batch-download progress dialog from messages whose values come in getData(), not
	 * in obj.
	 */
	private Handler batchDownloadHandler = new Handler(new Handler.Callback() 
	{
		@SuppressLint("SdCardPath")
		@SuppressWarnings("deprecation")
		@Override
		public boolean handleMessage(Message msg) 
		{
			// DO_NOTHING is consumed with no effect.
			if(msg.what == BatchDownloadMessageType.DO_NOTHING.ordinal())
			{
				return true;
			}
			
			if(msg.what == BatchDownloadMessageType.INITIAL_PROGRESS_DIALOG.ordinal())
			{
				try
				{
					// Creates a new horizontal, non-cancellable dialog with the message and
					// maximum from the data; a failure is logged and the dialog field keeps its
					// old value.
					progressDialog = new ProgressDialog(context);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setMessage(msg.getData().getString("message"));
					progressDialog.setMax(msg.getData().getInt("max"));
					progressDialog.setCancelable(false);
					progressDialog.show();
				}//END of try
				catch(Exception ex)
				{
					DebugMessage.errorLog(DEV, "batchDownloadHandler", "Exception: " + ex.toString());
				}//END of catch(Exception ex)
			}
			
			// This and the next two branches are ignored while no dialog has been created yet.
			if(msg.what == BatchDownloadMessageType.SET_PROGRESS.ordinal() && progressDialog != null)
			{
				progressDialog.setProgress(msg.getData().getInt("progress"));
			}
			
			if(msg.what == BatchDownloadMessageType.DISMISS_PROGRESS_DIALOG.ordinal() && progressDialog != null)
			{
				progressDialog.dismiss();
			}
			
			// Changes the text and resets the bar to 0 for the next stage, keeping the same
			// maximum.
			if(msg.what == BatchDownloadMessageType.UPDATE_PROGRESS_DIALOG.ordinal() && progressDialog != null)
			{
				progressDialog.setMessage(msg.getData().getString("message"));
				progressDialog.setProgress(0);
			}
			
			return true;
		}//END of public boolean handleMessage(Message msg) 
	});//END of batchDownloadHandler

	/**
	 * Returns the value of paramName from the first match of "paramName=" in the text, or "" when
	 * it is absent.
	 */
	private String getParamsByKey(String url, String paramName)
	{
		String firstCondition = paramName + "=";
    	String secondCondition = "";
    	String value = "";
    	
    	if(url.contains(firstCondition))
    	{
    		// For "a.aspx?rid=12&x=1" with "rid", the value after "rid=" is "12&x=1", and the cut
    		// at the first "&" below leaves "12".
    		value = url.substring(url.indexOf(firstCondition) + firstCondition.length(), url.length());
    		if(value.contains("&"))
    			secondCondition = "&" ;
    	}
    	
    	if(!secondCondition.equals(""))
    		value = value.substring(0, value.indexOf(secondCondition));
    	
    	return value;
	}
	
	/**
	 * Builds a room map (ID, name, times, CategoryList) for the room list from the flat file list
	 * of a batch download.
	 */
	private HashMap<String, Object> getRoomObject(String currentRoomID, String currentRoomName, String currentStartTime, String currentEndTime, ArrayList<HashMap<String, Object>> fileList)
	{
		int currentCategoryID = -1;
		HashMap<String, Object> currentCategory = null;
		ArrayList<HashMap<String, Object>> allCategoryList = new ArrayList<HashMap<String, Object>>();
		
		for(HashMap<String, Object> file: fileList)
		{
			// A new category starts whenever a file's CategoryID differs from the previous file's.
			// Files must arrive grouped by category: the IDs 1,2,1 produce three category entries.
			if(currentCategoryID != Integer.parseInt(file.get("CategoryID").toString()))
			{
				currentCategoryID = Integer.parseInt(file.get("CategoryID").toString());
				HashMap<String, Object> newCategory = new HashMap<String, Object>();
				newCategory.put("CategoryID", currentCategoryID);
				newCategory.put("CategoryName", file.get("CategoryName").toString());
				newCategory.put("BookList", new ArrayList<HashMap<String, String>>());
				allCategoryList.add(newCategory);
				
				currentCategory = allCategoryList.get(allCategoryList.size() - 1);
				
				Log.d(DEV, "New category created -> currentCategoryID = " + currentCategory.get("CategoryID") + ", currentCategoryName = " + currentCategory.get("CategoryName"));
			}//end of if(currentCategoryID != Integer.parseInt(file.get("CategoryID").toString()))
			
			// The book name comes from eBookUrl: ".../files/A.zip" gives "A", stored at
			// base/RoomID/Books/A.
			String newBookName = file.get("eBookUrl").toString().substring(file.get("eBookUrl").toString().lastIndexOf('/') + 1, file.get("eBookUrl").toString().lastIndexOf('.'));
			String newBookPath = Config.BaseTargetDirectoryPath + File.separator + currentRoomID + File.separator + "Books" + File.separator + newBookName;
			HashMap<String, String> newBook = new HashMap<String, String>();
			newBook.put("AttachName", file.get("AttachName").toString());
			newBook.put("Path", newBookPath);			
			if(file.containsKey("Version"))
				newBook.put("Version", file.get("Version").toString());
			if(file.containsKey("WaterMarkAlpha"))
				newBook.put("WaterMarkAlpha", file.get("WaterMarkAlpha").toString());
			
			Log.d(DEV, "New book created -> AttachName = " + newBook.get("AttachName").toString() + ", Path = " + newBook.get("Path").toString());
			
			// The book list is always created as an ArrayList above, so this check passes for
			// every category built here.
			if((currentCategory.get("BookList") instanceof ArrayList<?>))
				((ArrayList<HashMap<String, String>>)currentCategory.get("BookList")).add(newBook);
		}//end of for(HashMap<String, Object> file: fileList)
		
		// Keys match those the room list uses elsewhere: RoomID, RoomName, StartTime, EndTime and
		// CategoryList.
		HashMap<String, Object> newRoom = new HashMap<String, Object>();
		newRoom.put("CategoryList", allCategoryList);
		newRoom.put("RoomName", currentRoomName);
		newRoom.put("EndTime", currentEndTime);
		newRoom.put("StartTime", currentStartTime);
		newRoom.put("RoomID", currentRoomID);
		
		Log.d(DEV, "New room created -> RoomID = " + currentRoomID + ", RoomName = " + currentRoomName 
				+ ", StartTime = " + currentStartTime + ", EndTime = " + currentEndTime
				+ ", category size = " + allCategoryList.size());
		
		return newRoom;
	}
	
	/**
	 * Writes index2.dat describing a book's room, category and attachment name with position 0.
	 * allSettings must hold RoomName, CategoryName and AttachName.
	 */
	private void writeBookLocalXml(String targetDirectory,HashMap<String, Object> allSettings)
	{
		String xmlString="<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
				+ "<Book RoomName=\""+escapeXmlAttribute(allSettings.get("RoomName").toString())+"\" CategoryName=\""+escapeXmlAttribute(allSettings.get("CategoryName").toString())+"\" AttachName=\""+escapeXmlAttribute(allSettings.get("AttachName").toString())+"\" Position=\"0\" />";
		
		// An existing index2.dat is left untouched, so any position stored there is kept.
		String xmlFileTarget = targetDirectory+ "/index2.dat";
		File xmlFile = new File(xmlFileTarget);
		if (xmlFile.exists())
			return;
		
		Log.d(DEV, "writeBookLocalXml.xmlFileTarget = " +xmlFileTarget);
		Log.d(DEV, "writeBookLocalXml.xmlString = " +xmlString);
		FileOutputStream output;
		try {
			// getBytes uses the platform default charset; on Android that is UTF-8, which matches
			// the declared encoding.
			output = new FileOutputStream(xmlFileTarget);
			output.write(xmlString.getBytes());	
			output.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	//check that a path resolves to a location below the given folder
	private boolean isInsideFolder(String baseFolder, String path)
	{
		try {
			// Canonical paths resolve "." and ".." segments and symbolic links before the
			// comparison, so "base/1/../../x" is judged by where it really points.
			String base = new File(baseFolder + File.separator).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator stops "/data/books2" from passing as inside "/data/books". It
			// also means the base folder itself does not count as inside.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as outside.
			return false;
		}
	}
	
	//start the viewer app of a link; without one on the device a toast says so
	static void startViewer(Context context, Intent intent)
	{
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			new ToastMsg(context, Utility.getString("noViewer", "無法開啟此檔案"));
		}
	}
	
	//escape characters that would break an XML attribute value
	private String escapeXmlAttribute(String value)
	{
		// "&" is replaced first, so the "&" in the entities added afterwards is not escaped a
		// second time.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Intercepts page loads and link clicks, mapping them to downloads, viewer apps or other
	 * screens.
	 */
	@SuppressWarnings("unused")
	private class MyWebViewClient extends WebViewClient
	{		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The spinner is hidden again in onPageFinished.
			progressCircle.setVisibility(View.VISIBLE);
			
			try
			{
				// Read for every page, but only used when the page is Download.aspx.
				String roomID = getParamsByKey(url, "rid");
				
				if(url.contains("Download.aspx"))
				{					
					StringBuffer exceptString = new StringBuffer();
					
					// On the first load of a Download.aspx page, reloads it with the list of books
					// already stored for the room. The appended "&bookname=" stops this step from
					// repeating on the reload.
					if(!url.contains("&bookname="))
					{
						if(GlobalSetting.RoomList != null)
						{
							for(int i=0; i<GlobalSetting.RoomList.size(); i++)
							{
								HashMap<?, ?> roomObject = (HashMap<?, ?>) GlobalSetting.RoomList.get(i);
								
								// Room ids are compared as strings, so "07" and "7" are different
								// rooms.
								if(roomObject.get("RoomID").toString().equals(roomID))
								{
									Set<?> ss = roomObject.keySet();
									Iterator<?> it = ss.iterator(); 
									while(it.hasNext()) 
									{ 
										String key = it.next().toString(); 
										
										if(key.equals("CategoryList"))
										{
											ArrayList<?> categoryList = (ArrayList<?>) roomObject.get("CategoryList");
											for(int k=0; k<categoryList.size(); k++)
											{
												Set<?> categoryListSS = ((HashMap<?, ?>)categoryList.get(k)).keySet();
												Iterator<?> categoryListIt = categoryListSS.iterator(); 
												while(categoryListIt.hasNext()) 
												{
													String categoryListKey = categoryListIt.next().toString(); 
													if(categoryListKey.equals("BookList"))
													{
														ArrayList<?> bookList = (ArrayList<?>) ((HashMap<?, ?>)categoryList.get(k)).get("BookList");
														for(int j=0; j<bookList.size(); j++)
														{
															// Each book contributes its folder name and version,
															// so books "A" version 2 and "B" version 1 give
															// "A_2,B_1," before the trailing comma is removed.
															String bookName = ((HashMap<?, ?>)bookList.get(j)).get("Path").toString().substring(((HashMap<?, ?>)bookList.get(j)).get("Path").toString().lastIndexOf("/") + 1);
															String bookVersion = ((HashMap<?, ?>)bookList.get(j)).get("Version").toString();
															exceptString.append(bookName);
															exceptString.append("_");
															exceptString.append(bookVersion);
															exceptString.append(",");
														}//end of for(int j=0; j<bookList.size(); j++)
													}//end of if(key.equals("BookList"))
												}//end of while(categoryListIt.hasNext())
											}//end of for(k=0; k<categoryList.size; k++)
										}//End of if(key.equals("CategoryList"))
									}//end of while(it.hasNext())
								}//local RoomList
							}//End of for(int i=0; i<GlobalSetting.RoomList.size(); i++)
						}//end of if(GlobalSetting.RoomList != null)
								
						// With no stored books the list is empty, and the page is reloaded with
						// "&bookname=" and no value.
						String exceptStringObj = exceptString.toString();
								
						if(exceptStringObj.endsWith(","))
							exceptStringObj = exceptStringObj.substring(0, exceptStringObj.length() - 1);
						
						// updateURL also records the new address as the current one, and posts it
						// when it is a single sign-on link.
						updateURL(url + "&bookname=" + exceptStringObj);
					}//End of if(!url.contains("&bookname="))	
				}//end of if(url.contains("Download.aspx"))
			}
			catch(Exception ex)
			{
				// Any failure while building the list, such as a book without Version, is logged,
				// and the page loads without the list.
				Log.e(DEV, "onPageStarted " + ex.toString());
			}
		}//end of public void onPageStarted(WebView view, String url, Bitmap favicon)
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Agenda links open in SyncWebviewActivity with sync enabled, passing the link as
			// NAVIGATETO.
			if (url.contains("Agenda.aspx")){									 
				Intent intent = new Intent();  
				intent.setClass(context, SyncWebviewActivity.class);
				
				Bundle bundle = new Bundle();
				bundle.putBoolean("syncEnable",true);
				bundle.putString("NAVIGATETO", url);				
				intent.putExtras(bundle);	
				
				context.startActivity(intent);
				
				return true;				
			} else if(url.contains("Logout.aspx") || url.contains("Login.aspx"))
			{
				// Both logout and login links log the user out and are not loaded here.
				Main.controller.logoutClick();
				return true;
			}
			
			try
			{
				// Decodes the link once, so an encoded "rid%3D" is also found.
				String urlUTF8 = URLDecoder.decode(url, "UTF-8");
				
				if(urlUTF8.contains("rid="))
				{
					String tempRoomID = "";
					
					// The last "rid=" wins; the text after it is cut at the next "&" to give the
					// current room id.
					tempRoomID = urlUTF8.substring(urlUTF8.lastIndexOf("rid=") + 4);
					
					int ampersandIndex = tempRoomID.indexOf("&");
					//cut off any parameters after rid, for example
					//https://host.example?rid=123&uuid=456
					if(ampersandIndex != -1)
						GlobalSetting.meetingRoomID = tempRoomID.substring(0, ampersandIndex);
					else
						GlobalSetting.meetingRoomID = tempRoomID;
					
					Log.e(DEV, " GlobalSetting.meetingRoomID = " + GlobalSetting.meetingRoomID);
				}//end of if(urlUTF8.contains("rid="))
			}
			catch(UnsupportedEncodingException unsupportedEncoding)
			{
				DebugMessage.errorLog(DEV, "shouldOverrideUrlLoading", "UnsupportedEncodingException: " + unsupportedEncoding.toString());
			}
			
			// Without an active network a toast is shown and the link is consumed, so none of the
			// download or viewer branches below run.
			if(!isConnectingToNetwork())
			{
				String message = (Config.StringsDic.containsKey("noConnection")) ? Config.StringsDic.get("noConnection") : "請檢查目前是否已連接網路";
				new ToastMsg(context, message);
				
				return true;
			}
			
			String protocolStr = "https";
			
			//檢查是否為https連線
			if(!url.contains("https"))
			{
				protocolStr = "http";
			}//end of 檢查是否為https連線
			
			//檢查protocolStr後是否有：，若無則補上.
			if(!url.substring(url.indexOf(protocolStr) + protocolStr.length(), url.indexOf(protocolStr) + protocolStr.length() + 1).equals(":"))
				url = url.substring(0, url.indexOf(protocolStr) + protocolStr.length()) + ":" + url.substring(url.indexOf(protocolStr) + protocolStr.length(), url.length());
			
			// Fills downloadPath and returnUrl from the repaired link; the extension checks below
			// use downloadPath.
			urlParse(url, true);
			
			returnUrl = null;
			
			// The extension is the text after the last "."; a path with no "." compares the whole
			// path with the configured extension.
			if(downloadPath != null && downloadPath.substring(downloadPath.lastIndexOf(".") + 1, downloadPath.length()).equals(Config.FileExtension))
			{
				Log.d(DEV, "download file.");
				
				// With resumable downloads on, several books may be queued at once. Otherwise only
				// one download runs at a time, guarded by GlobalSetting.isDownloading.
				if(Config.isEnableOffsetDownload)
				{
					Log.d(DEV, "已開啟續傳");
					
					// A link already in the queue, compared ignoring case, is rejected with a
					// toast.
					for(DownloadingBook book : DownloadQueue.downloadURLQueue)
					{
						if(book.getUrlPath().equalsIgnoreCase(downloadPath))
						{
							Log.e(DEV, "正在下載中, 請勿重複點選");
							new ToastMsg(context, "此檔案已存在於下載佇列中, 請勿重複點選");
							
							return true;
						}
					}//End of for
					
					//offset download does not use a temporary directory
					if(Config.isCreateTempDirectoryOnDownloading)
					{
						Log.e(DEV, "isCreateTempDirectoryOnDownloading is true, hotfix to false.");
						Config.isCreateTempDirectoryOnDownloading = false;
					}
					
					// The busy flag is set before the web service call, so it is raised while the
					// reply is still pending.
					GlobalSetting.isDownloading = true;
					final String filePath = downloadPath;
					
					// Looks the file up by its name, the last path segment, off the UI thread. The
					// reply travels to downloadHandler in a Bundle, because the fields may change
					// before the message is handled.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							String webServiceReport = webService.getWebServiceReportString("FileName", filePath.substring(filePath.lastIndexOf("/") + 1 , filePath.length()));
							Log.d(DEV, "webServiceReport = "+webServiceReport);
							if(webServiceReport.equals("Error"))
							{
								downloadHandler.sendEmptyMessage(DownloadMessageType.CANCEL_DOWNLOAD.ordinal());
								return;
							}
							
							Bundle data = new Bundle();
							data.putString("webServiceReport", webServiceReport);
							data.putString("downloadPath", filePath);
							downloadHandler.sendMessage(downloadHandler.obtainMessage(DownloadMessageType.OFFSET_DOWNLOADING.ordinal(), data));
						}//end of public void run()
					}).start();
				}//end of if(Config.isEnableOffsetDownload)
				else
				{
					Log.d(DEV, "未開啟續傳");
					
					// A second click during a normal download is ignored; only CANCEL_DOWNLOAD or
					// the downloader clears the flag.
					if(GlobalSetting.isDownloading)
					{
						Log.e(DEV, "正在下載中, 請勿重複點選");
						return true;
					}
					
					GlobalSetting.isDownloading = true;
					final String filePath = downloadPath;
					
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							String webServiceReport = webService.getWebServiceReportString("FileName", filePath.substring(filePath.lastIndexOf("/") + 1 , filePath.length()));
							Log.d(DEV, "webServiceReport = "+webServiceReport);
							if(webServiceReport.equals("Error"))
							{
								downloadHandler.sendEmptyMessage(DownloadMessageType.CANCEL_DOWNLOAD.ordinal());
								return;
							}
							Bundle data = new Bundle();
							data.putString("webServiceReport", webServiceReport);
							data.putString("downloadPath", filePath);
							downloadHandler.sendMessage(downloadHandler.obtainMessage(DownloadMessageType.DOWNLOADING.ordinal(), data));
						}
					}).start();
				}
				
				return true;
			}
			else if(downloadPath != null && downloadPath.substring(downloadPath.lastIndexOf(".") + 1, downloadPath.length()).equals(Config.OptionFileExtension))
			{
				Log.d(DEV, "download option file.");
				
				// The web service call here runs synchronously on the calling thread. From
				// Honeycomb on, this branch only consumes the link.
				if(Config.osVersion < Build.VERSION_CODES.HONEYCOMB)
				{
					webServiceReport = webService.getWebServiceReportString("doc", downloadPath.substring(downloadPath.lastIndexOf("/") + 1 , downloadPath.length()));
					
					Log.d(DEV, "webServiceReport= "+webServiceReport);
					
					if(webServiceReport.equals("Error"))
						return true;
					
					String targetBookName = downloadPath.substring(downloadPath.lastIndexOf("/") + 1 , downloadPath.lastIndexOf("."));
					// Here the unpack folder comes from the controller, using the reply and the
					// book name, with no base-folder check.
					targetUnzipPath = Main.controller.handleWebserviceStr(webServiceReport, targetBookName);
	
					// 開始執行
					if(returnUrl==null)
						downloader = new DownLoader(context, downloadPath);
					else
						downloader = new DownLoader(context, downloadPath, returnUrl);
					downloader.setTargetUnzipPath(targetUnzipPath);
					downloader.downloadOptionToSDCard();				
				}
				
				return true;
			}
			else if(downloadPath != null && downloadPath.contains("DownloadAll.aspx"))
			{
				// "Download all" fetches the room's whole file list, registers the room, and hands
				// the files to meetingHubDownloader's batch download.
				Log.e(DEV, "DownloadAll occur, url = " + url);
				
				String downloadAllfilter = "rid=";
				// The room id comes from the query after the last "?"; for
				// "DownloadAll.aspx?rid=42&t=1" it is "42".
				String downloadAllTemp = url.substring(url.lastIndexOf('?') + 1);
				downloadAllTemp = downloadAllTemp.substring(downloadAllTemp.indexOf(downloadAllfilter) + downloadAllfilter.length());
				
				GlobalSetting.meetingRoomID = downloadAllTemp.contains("&") ? downloadAllTemp.substring(0, downloadAllTemp.indexOf('&')) : downloadAllTemp;
				
				// Runs entirely on a worker thread. Dialog and toast updates go through
				// batchDownloadHandler or runOnUiThread.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// The busy flag is set for the whole batch and cleared on each exit path
						// of this thread.
						GlobalSetting.isDownloading = true;
						
						Utility.showWaitingMessage(context, 1, Utility.getString("multiDownloadPreparing", "批次下載準備中..."), true);
						String getAllFileListReturnString = "";
						
						if(Config.platForm == GlobalSetting.PlatForm.Tablet)
						{
							getAllFileListReturnString = new WebService(Config.HOST_URL + "WebService/GetFileListService.asmx", 
																				"GetListByString").getWebServiceReportString("docString", "<UserData><RoomID>" + GlobalSetting.meetingRoomID + "</RoomID><Device>AndroidPad</Device></UserData>");
						}
						else
						{
							getAllFileListReturnString = new WebService(Config.HOST_URL + "WebService/GetFileListService.asmx", 
																				"GetListByString").getWebServiceReportString("docString", "<UserData><RoomID>" + GlobalSetting.meetingRoomID + "</RoomID><Device>AndroidPhone</Device></UserData>");
						}//end of if(Config.platForm == GlobalSetting.PlatForm.Tablet)
						
						// Only the reply "Error" ends the batch early; an empty or malformed reply
						// leads to a parse failure below instead.
						if(getAllFileListReturnString.equalsIgnoreCase("Error"))
						{
							GlobalSetting.isDownloading = false;
							Utility.showWaitingMessage(context, 0, "", true);
							
							return;
						}
						
						ConferenceRoomAndFilesXmlParser xmlParser = new ConferenceRoomAndFilesXmlParser(context);						
						ArrayList<HashMap<String, Object>> allFilesList = null;
						String roomName = "";
						String startTime = "";
						String endTime = "";
						
						try
				        {
							SAXParserFactory spf = SAXParserFactory.newInstance();
							SAXParser sp = spf.newSAXParser();
							sp.parse(new ByteArrayInputStream(getAllFileListReturnString.getBytes()), xmlParser);
							
							// The parser's roomInfo is merged into the room list and saved before
							// the file list is used.
							allFilesList = xmlParser.getConferenceFilesList();
							
							Main.controller.sortToRoomList(xmlParser.roomInfo);
							Main.controller.conferenceListXml.saveFile(Main.controller.RoomList);
							
							if(xmlParser.roomInfo.containsKey("RoomName"))
								roomName = xmlParser.roomInfo.get("RoomName").toString();
							if(xmlParser.roomInfo.containsKey("StartTime"))
								startTime = xmlParser.roomInfo.get("StartTime").toString();
							if(xmlParser.roomInfo.containsKey("EndTime"))
								endTime = xmlParser.roomInfo.get("EndTime").toString();
						}
						catch(Exception ex)
						{
							DebugMessage.errorLog(DEV, "shouldOverrideUrlLoading.一鍵下載", "Exception: " + ex.toString());
						}//End of try
						
						Utility.showWaitingMessage(context, 0, "", true);
						
						// A parse failure leaves the list null, and the batch ends without
						// downloading.
						if(allFilesList == null)
						{
							GlobalSetting.isDownloading = false;
							
							return;
						}
						
						// The needed-update list is cleared, so the downloader works from the full
						// web list and room info just set.
						meetingHubDownloader.setNeedUpdatedBookList(null);
						meetingHubDownloader.setWebBookList(allFilesList);
						meetingHubDownloader.setRoomInfo(xmlParser.roomInfo);
						meetingHubDownloader.batchDownload();
						
						// The dialog opens only after batchDownload has been called, with a
						// maximum of 100.
						Bundle bundle = new Bundle();
						bundle.putString("message", Config.StringsDic.get("fileUpdating"));
						bundle.putInt("max", 100);
						Message message = new Message();
						message.what = BatchDownloadMessageType.INITIAL_PROGRESS_DIALOG.ordinal();
						message.setData(bundle);
						batchDownloadHandler.sendMessage(message);
						
						// Progress is set to a fixed 90 of 100; it is not tied to how many files
						// have finished.
						bundle = new Bundle();
						bundle.putInt("progress", 90);
						message = new Message();
						message.setData(bundle);
						message.what = BatchDownloadMessageType.SET_PROGRESS.ordinal();
						batchDownloadHandler.sendMessage(message);
						
						// Gives this worker thread a message queue; the quitSafely and loop pair
						// at the end drains it and lets the thread finish.
						Looper.prepare();
						
						// Reads the saved conference list to decide whether this room is new; room
						// ids are compared ignoring case.
						ConferenceListXml conferenceListXml = new ConferenceListXml();
						ArrayList<?> roomList = conferenceListXml.loadFile();
						boolean isNewRoom = true;
						String tempRoomID = "";
						
						for(Object obj: roomList)
						{
							HashMap<?, ?> hashMap = (HashMap<?, ?>) obj;
							tempRoomID = hashMap.get("RoomID").toString();
							
							if(GlobalSetting.meetingRoomID.equalsIgnoreCase(tempRoomID))
							{
								isNewRoom = false;
								break;
							}//end of if(GlobalSetting.meetingRoomID.equalsIgnoreCase(tempRoomID))
						}//end of for(Object obj: roomList)
						
						// A new room is built whole with getRoomObject, added to the room list and
						// saved.
						if(isNewRoom)
						{
							HashMap<String, Object> newRoom = getRoomObject(GlobalSetting.meetingRoomID, roomName, startTime, endTime, allFilesList);
							Main.controller.RoomList.add(newRoom);
							Main.controller.conferenceListXml.saveFile(Main.controller.RoomList);
						}//end of if(isNewRoom)
						else
						{
							//update all files
							for(HashMap<String, Object> file: allFilesList)
							{
								// For a known room, each file is merged on its own as a flat map,
								// keyed as sortToRoomList expects, with its path set to
								// base/RoomID/Books/name.
								String targetBookName = file.get("eBookUrl").toString().substring(file.get("eBookUrl").toString().lastIndexOf('/') + 1 , file.get("eBookUrl").toString().lastIndexOf('.'));
								String targetUnzipPath = Config.BaseTargetDirectoryPath + File.separator + GlobalSetting.meetingRoomID + File.separator + "Books" + File.separator + targetBookName;

								HashMap<String, Object> hashMap = new HashMap<String, Object>();
								hashMap.put("RoomID", GlobalSetting.meetingRoomID);
								hashMap.put("RoomName", roomName);
								hashMap.put("StartTime", startTime);
								hashMap.put("CategoryID", file.get("CategoryID").toString());
								hashMap.put("CategoryName", file.get("CategoryName").toString());
								hashMap.put("Path", targetUnzipPath);
								hashMap.put("EndTime", endTime);
								hashMap.put("AttachName", file.get("AttachName").toString());	
								if(file.containsKey("Version"))
									hashMap.put("Version", file.get("Version").toString());

								if(file.containsKey("WaterMarkAlpha"))
									hashMap.put("WaterMarkAlpha", file.get("WaterMarkAlpha").toString());

								Main.controller.sortToRoomList(hashMap);
							}//end of for(HashMap<String, Object> file: allFilesList)
							
							// The list is saved only when at least one file was merged.
							if(allFilesList.size() > 0)
								Main.controller.conferenceListXml.saveFile(Main.controller.RoomList);									
						}//end of if(isNewRoom)
						
						GlobalSetting.isDownloading = false;
						
						// The flag is cleared before the dialog is dismissed and the finish toast
						// appears.
						batchDownloadHandler.sendEmptyMessage(BatchDownloadMessageType.DISMISS_PROGRESS_DIALOG.ordinal());
						
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						
						((Activity)context).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(context, Config.StringsDic.get("downloadFinish"), Toast.LENGTH_SHORT).show();
								// Removes the "&bookname=" suffix and reloads. The page loads
								// without the list, and onPageStarted builds it again from the
								// updated room list.
								if(webView.getUrl().contains("&bookname="))
								{
									String currentUrl = webView.getUrl();
									String newUrl = currentUrl.substring(0, currentUrl.indexOf("&bookname="));
									webView.loadUrl(newUrl);
								}
							}
						});
						
						Looper.myLooper().quitSafely();	//the loop below ends once what is queued is handled
						Looper.loop();
					}//End of public void run()
				}).start();
				
				return true;
			}
			else if(url.endsWith(".mp4")){
				// Video, slide, image and office or PDF links open in an external viewer chosen by
				// MIME type; startViewer shows a toast when no app can handle them.
				Intent intent= new Intent("android.intent.action.VIEW");
		        intent.setDataAndType(Uri.parse(url), "video/mp4");
		        startViewer(context, intent);
		        return true;
			}
			else if(url.endsWith(".ppt") || url.endsWith(".pptx")){
				Intent intent= new Intent("android.intent.action.VIEW");
		        intent.setDataAndType(Uri.parse(url), "application/vnd.ms-powerpoint");
		        startViewer(context, intent);
		        return true;
			}
			else if(url.endsWith(".jpg")){
				Intent intent= new Intent("android.intent.action.VIEW");
		        intent.setDataAndType(Uri.parse(url), "image/jpeg");
		        startViewer(context, intent);
		        return true;
			}
			else if(url.endsWith(".doc") || url.endsWith(".docx") || url.endsWith(".xls") || url.endsWith(".xlsx") || url.endsWith(".pdf")){
				Intent intent= new Intent("android.intent.action.VIEW");
		        intent.setDataAndType(Uri.parse(url), "application/*");
		        startViewer(context, intent);
		        return true;
			}
			else if(url.contains("rid=")) 
			{
				Log.d(DEV, "url=" + url);
				// The room id runs from "rid=" to an encoded "%26" or a literal "&"; for
				// "rid=15%26x" it is "15".
				String roomID = url.substring(url.indexOf("rid=") + "rid=".length(), url.length());
				
				if(roomID.indexOf("%26") != -1)
					roomID = roomID.substring(0, roomID.indexOf("%26"));
				else if(roomID.indexOf("&") != -1)
					roomID = roomID.substring(0, roomID.indexOf("&"));
				
				int roomIDInt = 0;
				roomIDInt = Integer.parseInt(roomID);
			}
			
			// Links no branch consumed are loaded by the WebView itself.
			return false;
		}//end of public boolean shouldOverrideUrlLoading(WebView view, String url)
		
		 @Override
        public void onPageFinished(WebView view, String url) {
            // super runs before the spinner is hidden, keeping the default handling of the
            // finished page.
            super.onPageFinished(view, url);
            progressCircle.setVisibility(View.GONE);
            // Passing true also deletes the disk cache, so the next load of any page fetches it
            // from the server again.
            view.clearCache(true);
        }
	}
	
	/**
	 * Reports whether an active network exists; no active network gives false.
	 */
	private boolean isConnectingToNetwork() {
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			// A network that is still connecting counts as available.
			if (info.isConnectedOrConnecting()) {
				result = true;
			}
		}
		
		return result;
	}//end of private boolean isConnectingToNetwork()
}
