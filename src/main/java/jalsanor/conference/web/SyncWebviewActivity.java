package jalsanor.conference.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.SAXParserFactory;

import jalsanor.conference.Loader.ConferenceListXml;
import jalsanor.conference.Main;
import jalsanor.conference.library.R;
import jalsanor.conference.views.SettingView;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.MeetingHub.Loader.ConferenceRoomAndFilesXmlParser;
import jalsanor.hamastars.ebook.MeetingHub.Web.MeetingHubDownloader;
import jalsanor.hamastars.ebook.Web.DownloadQueue;
import jalsanor.hamastars.ebook.Web.DownloadingBook;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.bookcaseView.OpenBookOperation;
import jalsanor.hamastars.ebook.socket.ConferenceReceiver;
import jalsanor.hamastars.ebook.socket.MessagePackage;
import jalsanor.hamastars.ebook.socket.MessagePackageController;
import jalsanor.hamastars.ebook.socket.ServiceManager;
import jalsanor.hamastars.ebook.synchronism.lobby.LobbyActivity;
import jalsanor.hamastars.ebook.utility.BitmapOperation;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.utility.WebService;

public class SyncWebviewActivity extends Activity {
	
	private final String DEV = "SyncWebviewActivity";
	
	private SyncWebviewActivityReceicer syncWebviewActivityReceicer;
	private SyncWebviewActivity syncWebviewActivity;
	/**
	 * Holds sync messages for replay; drained in onResume and cleared in onDestroy.
	 */
	public static ArrayList<String> MessageBuffer = new ArrayList<String>();
	private Context context;

	private LayoutInflater inflater=null;
	
    private Bundle bundle;
	
    public boolean syncEnable = true;
    
	private WebView webView;
	private EditText urledittext;
	private ImageButton browser_up;
	private ImageButton browser_down;
	private ImageButton browser_back;
	/**
	 * Set in onResume and cleared in onDestroy. While false, no outgoing browser sync messages are
	 * sent.
	 */
	public static boolean isReady = false;
	private static ImageButton browser_SyncButton;
	private WebService webService;
	
	private String downloadPath = null;
	private String returnUrl = null;
	
	private LinearLayout mainLayout;
	private LinearLayout baseLayout;
	private ProgressDialog progressDialog;
	private DownLoader downloader;
	
	private boolean isLoadingFinish = false;
	private MeetingHubDownloader meetingHubDownloader = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	     
        //接收異常重啟的Receicer
        syncWebviewActivityReceicer = new SyncWebviewActivityReceicer(this);

        // The receiver reaches this activity through a static handler, which onDestroy sets back
        // to null.
        SyncWebviewActivityReceicer.syncWebviewReceicerHandler = syncWebviewReceicerHandler;
        syncWebviewActivityReceicer.syncWebviewActivity = this;
        
	 	//開啟異常重啟機制
 		if(GlobalSetting.valueHasBeenReseted){
 			// Returns before any view is set up, so nothing else in onCreate runs after a restart.
 			Utility.restartApp(this);
 			return ;
 		}
		
		meetingHubDownloader = new MeetingHubDownloader(this);
		
        GlobalSetting.currentActivity = this;
	 	GlobalSetting.isInSyncWebBrowser = true;
	 	
        syncWebviewActivity = this;
        context = this;
	 	isOpening = true;
	 	
        isScreenCaptured = false;
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
	 	
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        bundle = this.getIntent().getExtras();
        
        // Sync is on only when the "syncEnable" extra is present and true.
        if(bundle != null && bundle.containsKey("syncEnable") && bundle.getBoolean("syncEnable"))
        	syncEnable = true;
        else
        	syncEnable = false;
        
        if(bundle != null && bundle.containsKey("NAVIGATETO"))
        	navigateToURL = bundle.getString("NAVIGATETO");
        
        if(syncEnable && Config.browserSyncMessageEnable)
        	sendBrowserSyncMessage(Arrays.asList(GlobalSetting.ScreenSyncMessage.browserSyncMessageOpenBrowser), Arrays.asList(""));
    
        mainLayout = new LinearLayout(this);
        setContentView(mainLayout);
        
        inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(Config.isExecutiveYuanV2)
            baseLayout = (LinearLayout)inflater.inflate(R.layout.syncwebview2, null);
        else
            baseLayout = (LinearLayout)inflater.inflate(R.layout.syncwebview, null);
        
        mainLayout.addView(baseLayout,new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        mainLayout.setBackgroundColor(Color.WHITE);
        browser_up = (ImageButton)findViewById(R.id.browser_up);
        browser_down = (ImageButton)findViewById(R.id.browser_down);
        browser_back = (ImageButton)findViewById(R.id.browser_back);
        browser_copy_url = (ImageButton)findViewById(R.id.browser_copy_url);
        browser_save = (ImageButton)findViewById(R.id.browser_save);
        browser_capture = (ImageButton)findViewById(R.id.browser_capture);
        browser_SyncButton = (ImageButton)findViewById(R.id.browser_sync);
        urledittext = (EditText) findViewById(R.id.urledittext);
        webView = (WebView)findViewById(R.id.webView);

    	setSynchronizeButtonImage();
        
        urledittext.setSingleLine(true);
        urledittext.setTextColor(Color.BLACK);
 
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDisplayZoomControls(false);
        
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
        	
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d(DEV, "onPageStarted url=" + url);
				
				// Cleared on every page start so a pending delayScrollTo waits for the new page,
				// not the previous one.
				isLoadingFinish = false;
				
				urledittext.setText(url);

				// A load without redirects sends the same URL twice, once from onPageStarted and
				// once from onPageFinished.
				if(syncEnable && isReady && Config.browserSyncMessageEnable)
					sendBrowserSyncMessage(Arrays.asList(GlobalSetting.ScreenSyncMessage.browserSyncMessageNavigateToURL), Arrays.asList(url));
			}
			
			
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d(DEV, "onPageFinished url=" + url);
				
				urledittext.setText(url);

				if(syncEnable && isReady && Config.browserSyncMessageEnable)
					sendBrowserSyncMessage(Arrays.asList(GlobalSetting.ScreenSyncMessage.browserSyncMessageNavigateToURL), Arrays.asList(url));
				
				// NAVIGATETO compares against this value to avoid reloading the current page.
				GlobalSetting.webURL = url;
				
				// delayScrollTo waits for isLoadingFinish, so an incoming scroll is applied only
				// after this extra 500 ms from onPageFinished.
				new Thread( new Runnable(){
				    public void run(){
				    	try {
							Thread.sleep(500);
						} catch (InterruptedException e) {}

				    	isLoadingFinish = true;
				    }
				  }).start();
			}
			
			
			@Override
			public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
				// Refuse pages whose certificate is invalid.
				h.cancel();
			}
 
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setTitle("onReceivedError");
				alertDialog.setCancelable(false);
				alertDialog.setMessage("No connection " + description + "\nfailingUrl=" + failingUrl + "\nerrorCode=" + errorCode);
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				alertDialog.show();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				isDownloadUrl = false;
				
				// Viewer URLs load straight into this view. This also keeps the gview URL built in
				// downloadEvent from being parsed again as a download.
				if(url.contains("docs.google.com")){
					view.loadUrl(url);
					return true;
				}
				
				//解析網址
				if(url.contains("rid="))
					GlobalSetting.meetingRoomID = url.substring(url.lastIndexOf("rid=") + 4).split("%26|&")[0];
				
				//判斷有無網路
				if(!isConnectingToNetwork()){
					// With no network the navigation is swallowed, and only a toast is shown.
					new ToastMsg(context, Config.StringsDic.containsKey("noConnection") ? Config.StringsDic.get("noConnection") : "請檢查目前是否已連接網路");
					return true;
				}
				//判斷網址 http: -> http://
				if(!url.substring(url.indexOf("http") + 4, url.indexOf("http") + 5).equals(":")){
					url = url.substring(0, url.indexOf("http") + 4) + ":" + url.substring(url.indexOf("http") + 4, url.length());
				}
				//解析網址
				urlParse(url, true);//此次的ReturnUrl可忽略
				// returnUrl is cleared before downloadEvent runs, so downloads started from this
				// callback use the DownLoader constructor without a return URL.
				returnUrl = null;
				
				// true means this activity handled the URL and the WebView must not load it; false
				// lets the WebView load it.
				return downloadEvent(url);
			}
			
        });
        
        webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// State is sent 200 ms after the finger lifts, on the UI thread because WebView
				// getters must be called there. Returning false leaves the touch to the WebView.
				if(event.getAction() == MotionEvent.ACTION_UP){
					if(syncEnable && isReady){
						new Thread( new Runnable(){
							public void run(){
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {}

								if(!isDownloadUrl)
									((Activity) context).runOnUiThread(new Runnable(){
										public void run(){											
											sendCurrentBrowserState();
										}	
									});
								else
									isDownloadUrl = false;
							}}).start();
					}
				}
				return false;
			}
        });
        
        
        initialListener();
        
		this.webService = new WebService(Config.conferenceWebServiceURL, Config.conferenceWebServiceMethod);
		
		
		GlobalSetting.webURL = "";	// the page a previous browser showed is not shown in this one
		if(navigateToURL != null){
			NAVIGATETO(navigateToURL, true);
		}
		else{
			NAVIGATETO("about:blank", true);
		}
		
		//依開啟來源處置按鈕顯示狀況
		if(bundle != null){
			if(bundle.containsKey("object")){
				if(bundle.getString("object").equals("HyperLinkObject")){
					if(jalsanor.hamastars.ebook.Main.editTextInHyperLinkObjectForURL !=null)
						browser_copy_url.setVisibility(View.VISIBLE);
					else
						browser_copy_url.setVisibility(View.GONE);
					
					browser_save.setVisibility(View.GONE);
					browser_capture.setVisibility(View.GONE);
				}
				else if(bundle.getString("object").equals("WebSearchObject")){	
					browser_copy_url.setVisibility(View.GONE);
					browser_save.setVisibility(View.VISIBLE);
					browser_capture.setVisibility(View.VISIBLE);
				}
				else{
					browser_copy_url.setVisibility(View.GONE);
					browser_save.setVisibility(View.GONE);
					browser_capture.setVisibility(View.GONE);
				}
			}
			else{
				browser_copy_url.setVisibility(View.GONE);
				browser_save.setVisibility(View.GONE);
				browser_capture.setVisibility(View.GONE);
			}
		}
		else{
			browser_copy_url.setVisibility(View.GONE);
			browser_save.setVisibility(View.GONE);
			browser_capture.setVisibility(View.GONE);
		}
    }
    
    
    
	public void sendCurrentBrowserState(){
		// Ratios let a receiver with a different screen size land on the same spot. X is divided
		// by the view width and Y by the content height in screen pixels. For example, scrollY
		// 600, contentHeight 1000 and scale 1.5 give 600 / 1500 = 0.4. Before the view is measured
		// the double division yields NaN or Infinity, not an exception.
		double scrollXRatio = ((double)webView.getScrollX() / webView.getMeasuredWidth());
		double scrollYRatio = ((double)webView.getScrollY() / (webView.getContentHeight()  * webView.getScale()));
		
		if(Config.browserSyncMessageEnable && webView.getUrl() != null){
			MessagePackage mp = new MessagePackage();
			mp.addMessageDataTypeBrowserSyncMessage(GlobalSetting.ScreenSyncMessage.browserSyncMessageScrollBrowser, scrollXRatio + ";" + scrollYRatio);
			mp.addMessageDataType(GlobalSetting.MessageDataType.messageDataTypeBrowserURL, webView.getUrl());
			MessagePackageController.sendMessageToServer(context, mp);
		}
	}
    
    private String webServiceReport = "";
    private String targetUnzipPath = "";
    
    /**
     * Routes the downloadPath set by urlParse by its extension. Called from
     * shouldOverrideUrlLoading, urlParse has just set downloadPath from the URL, so it is not null
     * there. Returns true when the URL was handled here.
     */
    private boolean downloadEvent(String url){

		int roomID = -1;
    	//此部分副檔名不交由本頁處理
		if(downloadPath != null){
			String extension = downloadPath.substring(downloadPath.lastIndexOf(".") + 1, downloadPath.length());
			// These package extensions are left to the WebView unless one of them is the
			// configured book extension.
			if((extension.equals("ipa") || extension.equals("iph") || extension.equals("apa") || extension.equals("aph")) && !extension.equals(Config.FileExtension))
				return false;		
    	}
    	
		if(downloadPath !=null && downloadPath.substring(downloadPath.lastIndexOf(".") + 1, downloadPath.length()).equals(Config.FileExtension)){
    		
    		//增設single下載之方法
    		Log.d(DEV, "download file.");
    		
    		//判斷是否啟動續傳
    		if(Config.isEnableOffsetDownload){
    			Log.d(DEV, "已開啟續傳");
    			
    			//判斷是否正在下載中, 避免重複續傳同檔
    			for(DownloadingBook book: DownloadQueue.downloadURLQueue){
    				if(book.getUrlPath().equalsIgnoreCase(downloadPath)){
    					Log.e(DEV,"正在下載中, 請勿重複點選");
    					new ToastMsg(context,"此檔案已存在於下載佇列中, 請勿重複點選");
    					return true;
    				}
    			}
    			
        		//續傳時不使用 TempDirectory
        		if(Config.isCreateTempDirectoryOnDownloading == true){
        			Log.e(DEV, "isCreateTempDirectoryOnDownloading is true, hotfix to false.");
        			Config.isCreateTempDirectoryOnDownloading = false;
        		}
        		
        		//for progress dialog trace the count to mark is or not in downloading.
    			GlobalSetting.isDownloading = true;
    			final String filePath = downloadPath;
        		
				new Thread( new Runnable(){
				    public void run(){
				    	String webServiceReport = webService.getWebServiceReportString("FileName", filePath.substring(filePath.lastIndexOf("/")+1, filePath.length()));
				    	Log.d(DEV, "webServiceReport = "+ webServiceReport);
				    	// "Error" is the WebService failure result. The download flag is cleared
				    	// through CANCEL_DOWNLOAD.
				    	if(webServiceReport.equals("Error")){
				    		downloadHandler.sendEmptyMessage(MeetingWebView.DownloadMessageType.CANCEL_DOWNLOAD.ordinal());
				    	}
				    	else{
				    		Bundle data = new Bundle();
				    		data.putString("webServiceReport", webServiceReport);
				    		data.putString("downloadPath", filePath);
				    		downloadHandler.sendMessage(downloadHandler.obtainMessage(MeetingWebView.DownloadMessageType.OFFSET_DOWNLOADING.ordinal(), data));
				    	}
				    }
				}).start();
    		}
    		else{	
    			Log.d(DEV, "未開啟續傳");
    			// The non-resumable path allows one download at a time. A second request only
    			// logs, and still returns true, so the WebView does not load it.
    			if(!GlobalSetting.isDownloading){
    				GlobalSetting.isDownloading = true;
    				final String filePath = downloadPath;
    				
    				new Thread( new Runnable(){
    				    public void run(){
    				    	String webServiceReport = webService.getWebServiceReportString("FileName", filePath.substring(filePath.lastIndexOf("/")+1, filePath.length()));
    				    	Log.d(DEV, "webServiceReport = "+ webServiceReport);
    				    	if(webServiceReport.equals("Error")){
    				    		downloadHandler.sendEmptyMessage(MeetingWebView.DownloadMessageType.CANCEL_DOWNLOAD.ordinal());
    				    	}
    				    	else{
    				    		Bundle data = new Bundle();
    				    		data.putString("webServiceReport", webServiceReport);
    				    		data.putString("downloadPath", filePath);
    				    		downloadHandler.sendMessage(downloadHandler.obtainMessage(MeetingWebView.DownloadMessageType.DOWNLOADING.ordinal(), data));
    				    	}
    				    }
    				}).start();
    			}
    			else
    				Log.e(DEV,"正在下載中, 請勿重複點選");
    		}
    		
    		return true;
    	}
    	else if(downloadPath != null && downloadPath.substring(downloadPath.lastIndexOf(".") + 1, downloadPath.length()).equals(Config.OptionFileExtension)){
    		Log.d(DEV, "download option file.");
    		// On osVersion 11 or above nothing is downloaded, yet true is still returned, so the
    		// WebView does not load the file either. Below 11 the web-service call runs on the
    		// calling thread.
    		if(Config.osVersion < Build.VERSION_CODES.HONEYCOMB){
	    		webServiceReport = webService.getWebServiceReportString("doc", downloadPath.substring(downloadPath.lastIndexOf("/")+1, downloadPath.length()));
	    		
	    		Log.d(DEV, "webServiceReport= " + webServiceReport);
	    		if(webServiceReport.equals("Error"))
	    			return true;
	    		
	    		String bookName = downloadPath.substring(downloadPath.lastIndexOf("/")+1, downloadPath.lastIndexOf("."));
	    		targetUnzipPath = Main.controller.handleWebserviceStr(webServiceReport, bookName);
	    		
	    		if(returnUrl == null)
	    			downloader = new DownLoader(context, downloadPath);
	    		else
	    			downloader = new DownLoader(context, downloadPath, returnUrl);
				
				downloader.setTargetUnzipPath(targetUnzipPath);
				downloader.downloadOptionToSDCard();
    		}
    		return true;
    	}
    	else if (downloadPath != null && downloadPath.contains("DownloadAll.aspx")) {
    		Log.d(DEV, "DownloadAll occur, url = " + url);
    		
			//一鍵下載: 解析URL的Room ID並去取得檔案列表下載
	    	url = url.substring(url.lastIndexOf('?') + 1);
	    	String temp = url.substring(url.indexOf("rid=") + 4);
	    	
	    	//for case rid=1&ROOM=1, for case rid=634&amp;hutteg=fdhgdhfg
	    	if(temp.indexOf('&') != -1)
	    		temp = temp.substring(0, temp.indexOf('&'));
	    	
	    	GlobalSetting.meetingRoomID = temp;
	    	
			new Thread( new Runnable(){
			    public void run(){
			    	
			    	//for progress dialog trace the count to mark is or not in downloading.
			    	GlobalSetting.isDownloading = true;
			    	
			    	//Show Progressbar
					Utility.showWaitingMessage(context, 1, Utility.getString("multiDownloadPreparing", "批次下載準備中..."), true);
			    	
					String downloadFileListWebServiceReport = "";
					
					//根據裝置抓取不同動態網頁
					if(Config.platForm == GlobalSetting.PlatForm.Tablet)
						downloadFileListWebServiceReport = new WebService(Config.HOST_URL + "WebService/GetFileListService.asmx", "GetListByString").getWebServiceReportString("docString",
							    		"<UserData><RoomID>" + escapeXml(GlobalSetting.meetingRoomID) + "</RoomID><Device>AndroidPad</Device></UserData>");
					else
						downloadFileListWebServiceReport = new WebService(Config.HOST_URL + "WebService/GetFileListService.asmx", "GetListByString").getWebServiceReportString("docString",
							    		"<UserData><RoomID>" + escapeXml(GlobalSetting.meetingRoomID) + "</RoomID><Device>AndroidPhone</Device></UserData>");
		            
					//If webservice error, return.
		            if(downloadFileListWebServiceReport.equalsIgnoreCase("Error")){
		            	//for progress dialog trace the count to mark is or not in downloading.
		        		GlobalSetting.isDownloading = false;
		            	
		            	//hide Progressbar
		            	Utility.showWaitingMessage(context, 0, "", true);
		            	return;
		            }
		                	
		            ArrayList<HashMap<String, Object>> onWebFileArrayList = null;
		            ConferenceRoomAndFilesXmlParser parser = new ConferenceRoomAndFilesXmlParser(context);
		                	
		            String roomName = "", startTime = "", endTime = "";
		                	
		                try {
							SAXParserFactory factory = SAXParserFactory.newInstance();
							// Turns off resolution of external general and parameter entities, so
							// entity references in the response are not fetched.
							factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
							factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							factory.newSAXParser().parse(new ByteArrayInputStream(downloadFileListWebServiceReport.getBytes()), parser);
							onWebFileArrayList = parser.getConferenceFilesList();
							
							// The room list is saved inside the try block, so a parse failure
							// skips the save.
							Main.controller.sortToRoomList(parser.roomInfo);
		            	    Main.controller.conferenceListXml.saveFile(Main.controller.RoomList);

							if(parser.roomInfo.containsKey("RoomName"))
								roomName = parser.roomInfo.get("RoomName").toString();
									
							if(parser.roomInfo.containsKey("StartTime"))
								startTime = parser.roomInfo.get("StartTime").toString();
							
							if(parser.roomInfo.containsKey("EndTime"))
								endTime = parser.roomInfo.get("EndTime").toString();
							 
		                } catch (Exception e) {
							DebugMessage.errorLog(DEV, "shouldOverrideUrlLoading.一鍵下載", "Exception: " + e.toString());
		                }
		                
		                //hide Progressbar
		            	Utility.showWaitingMessage(context, 0, "", true);
	                	
		                if(onWebFileArrayList == null){
		                	//for progress dialog trace the count to mark is or not in downloading.
		            		GlobalSetting.isDownloading = false;
		            		return;
		                }
		                        		               
		                meetingHubDownloader.setNeedUpdatedBookList(null);
		                meetingHubDownloader.setWebBookList(onWebFileArrayList);
		                meetingHubDownloader.setRoomInfo(parser.roomInfo);
		                meetingHubDownloader.batchDownload();
	                	
		                //以progress dialog顯示進度
		                Bundle bundle = new Bundle();
		                // The bar is set to 90 of 100 at once and dismissed at the end. It does
		                // not follow batchDownload's real progress.
		                bundle.putInt("max", 100);
		                bundle.putString("message", Config.StringsDic.get("fileUpdating"));
		                       
		                Message msg = new Message();
		                msg.what = MeetingWebView.BatchDownloadMessageType.INITIAL_PROGRESS_DIALOG.ordinal();
		                msg.setData(bundle);
		                batchDownloadHandler.sendMessage(msg);
		                
		                bundle = new Bundle();
		                bundle.putInt("progress", 90);
		                       
		                msg = new Message();
		                msg.setData(bundle);
		                msg.what = MeetingWebView.BatchDownloadMessageType.SET_PROGRESS.ordinal();
		                batchDownloadHandler.sendMessage(msg);
	                	
		                //Add Room or Book
		                boolean createRoomFlag=true;
		                // ConferenceListXml below builds a Handler on this worker thread, which needs a
		                // Looper. The early returns above come before prepare, so they need no loop.
		                Looper.prepare();
		                ConferenceListXml ConferenceXml = new ConferenceListXml();
		                ArrayList<Object>RoomList = ConferenceXml.loadFile();
		                for(Object objData:RoomList)
		                {
		                	HashMap temp = (HashMap) objData;
		                	// Existence is checked against the saved list file, with IDs compared
		                	// case-insensitively.
		                	if(GlobalSetting.meetingRoomID.equalsIgnoreCase(temp.get("RoomID").toString()))
		                	{
		                		createRoomFlag=false;
		                		break;
		                	}
		                }
		                if(createRoomFlag)
		                {
		                	HashMap<String, Object>roomObj  = getRoomObject(GlobalSetting.meetingRoomID, roomName, startTime, endTime, onWebFileArrayList);
		                	Main.controller.RoomList.add(roomObj);
		                	Main.controller.conferenceListXml.saveFile(Main.controller.RoomList);
		                }
		                else
		                {
		                	String bookName="";
		                	String tempPath ="";
		                	for(HashMap  bookList:onWebFileArrayList)
		                	{
		                		bookName=bookList.get("eBookUrl").toString().substring(bookList.get("eBookUrl").toString().lastIndexOf('/') + 1, bookList.get("eBookUrl").toString().lastIndexOf('.'));
		                		tempPath = Config.BaseTargetDirectoryPath + File.separator + GlobalSetting.meetingRoomID + File.separator + "Books" + File.separator + bookName;
		                		HashMap<String, Object>eBookObj = new HashMap<String, Object>();
		                		eBookObj.put("RoomID", GlobalSetting.meetingRoomID);
		                		eBookObj.put("RoomName", roomName);
		                		eBookObj.put("StartTime", startTime );
		                		eBookObj.put("CategoryID", bookList.get("CategoryID").toString());
		                		eBookObj.put("CategoryName", bookList.get("CategoryName").toString());
		                		eBookObj.put("Path", tempPath);
		                		eBookObj.put("EndTime", endTime);
		                		eBookObj.put("AttachName", bookList.get("AttachName").toString());
	                			if(bookList.containsKey("Version"))
	                				eBookObj.put("Version", bookList.get("Version").toString());
	                			if(bookList.containsKey("WaterMarkAlpha"))
	                				eBookObj.put("WaterMarkAlpha", bookList.get("WaterMarkAlpha").toString());
	                			Main.controller.sortToRoomList(eBookObj);
	                		}
	                		// The list is saved only when the server returned at least one file.
	                		if(onWebFileArrayList.size()>0)//RoomCategory如果有新書才需要save
	                			Main.controller.conferenceListXml.saveFile(Main.controller.RoomList);
		                }
		               
		                //for progress dialog trace the count to mark is or not in downloading.
	            		GlobalSetting.isDownloading = false;
	            		
	                	batchDownloadHandler.sendEmptyMessage(MeetingWebView.BatchDownloadMessageType.DISMISS_PROGRESS_DIALOG.ordinal());
	                	
	                	((Activity) context).runOnUiThread(new Runnable(){
	                		public void run(){
	                			Toast.makeText(context, Config.StringsDic.get("downloadFinish"), Toast.LENGTH_SHORT).show();
	                		}
	                	});
	                	
	                	// Runs what is already queued for this worker thread, then returns, so the
	                	// thread ends.
	                	Looper.myLooper().quitSafely();
	                	Looper.loop();  
			    }
			}).start();
			return true;
		}
        else if(downloadPath.endsWith (".mp4")){//* video *//
        	Intent videoIntent = new Intent(Intent.ACTION_VIEW);
        	videoIntent.setDataAndType (Uri.parse (downloadPath), "video/mp4"); 
    		MeetingWebView.startViewer(context, videoIntent);
        	
    		return true;
        }
        else if(downloadPath.endsWith (".ppt") || downloadPath.endsWith (".pptx")){//* PowerPoint *//
        	Intent intent = new Intent(Intent.ACTION_VIEW);
        	intent.setDataAndType (Uri.parse (downloadPath), "application/vnd.ms-powerpoint"); 
    		MeetingWebView.startViewer(context, intent);
        	
    		return true;
        }
        else if(downloadPath.endsWith (".jpg")){//* picture *//
        	Intent intent = new Intent(Intent.ACTION_VIEW);
        	intent.setDataAndType (Uri.parse (downloadPath), "image/jpeg");
    		MeetingWebView.startViewer(context, intent);
    		
    		return true;
        }
        else if(downloadPath.endsWith (".doc") || downloadPath.endsWith (".docx") || 
        		downloadPath.endsWith (".xls") || downloadPath.endsWith (".xlsx")||
        		downloadPath.endsWith (".pdf")){//* Google Docs Viewer *//
        	
        	webView.loadUrl ("http://docs.google.com/gview?embedded=true&url=" + downloadPath);
        	
    		return true;
        }
    	else if(url.contains("rid=")){//以rid登入會議房
    		Log.d(DEV, "url=" + url);
			String temp = url.substring(url.indexOf("rid=") + 4, url.length());
			//for case rid=1&ROOM=1, for case rid=634&amp;hutteg=fdhgdhfg
	    	if(temp.indexOf("%26") != -1)
	    		roomID = Integer.parseInt(temp.substring(0, temp.indexOf("%26")));
	    	else if(temp.indexOf("&") != -1)
				roomID = Integer.parseInt(temp.substring(0, temp.indexOf("&")));
	    	else
	    		roomID = Integer.parseInt(temp);
			
	    	final String RoomID = roomID + "";
	    	
	    	// Every branch above assigns the parsed value, so "-1" here only comes from a URL that
	    	// itself carries rid=-1.
	    	if(!RoomID.equals("-1")){
		    	//online login
	    		new Thread() {
	    			@Override
	    			public void run() {
	    				try{
	    					WebService webService = new WebService(Config.loginURL, Config.SignInByStringMethod);
	    					webService.getWebServiceReportString("docString", "<RoomID>" + RoomID + "</RoomID><UserID>" + GlobalSetting.Account + "</UserID>");
	    				}catch(Exception e){
	    					Log.e(DEV, "signIn WebService error " + e.toString());
	    				}
	    			}
	    		}.start();
	    	}
		}
        
		//回傳false交由WebView自行載入
		return false;
    }
    
    //跳脫XML特殊字元
    private static String escapeXml(String value){
    	// '&' is replaced first so the entities added afterwards are not escaped again. "a<b&c"
    	// becomes "a&lt;b&amp;c". A null value becomes the text "null".
    	return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    			.replace("\"", "&quot;").replace("'", "&apos;");
    }
    
    //判斷是否為單一層的檔名或目錄名
    private static boolean isPathComponent(String name){
    	// Accepts only one path segment: not empty, not "." or "..", and without '/' or '\'. So
    	// "../x" or "a/b" cannot lead outside the folder the name is joined to.
    	return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
    			&& name.indexOf('/') == -1 && name.indexOf('\\') == -1;
    }

    private Handler downloadHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			
			// the file a download thread asked about, not the link tapped since
			if(msg.obj instanceof Bundle){
				webServiceReport = ((Bundle) msg.obj).getString("webServiceReport");
				downloadPath = ((Bundle) msg.obj).getString("downloadPath");
			}
			
			if(msg.what == MeetingWebView.DownloadMessageType.CANCEL_DOWNLOAD.ordinal()){
				GlobalSetting.isDownloading = false;
			}
			
			if(msg.what == MeetingWebView.DownloadMessageType.DOWNLOADING.ordinal()){
    			String bookName = downloadPath.substring(downloadPath.lastIndexOf("/")+1, downloadPath.lastIndexOf("."));
    			float webBookVersion = 0;
    			HashMap<String, Object>roomInfo = Main.controller.handleWebserviceStr(webServiceReport);
    			
    			// RoomID is checked only for meeting versions 1.1 and 1.2, because only those
    			// place it in the target path.
    			if(!isPathComponent(bookName) || ((Config.meetingVersion.equals("1.1") || Config.meetingVersion.equals("1.2")) && !isPathComponent(roomInfo.get("RoomID").toString()))){
    				Log.e(DEV, "invalid book path, bookName = " + bookName);
    				GlobalSetting.isDownloading = false;
    				return true;
    			}
    			
    			//MeetingVersion 1.1 and 1.2 have own root
    			if(Config.meetingVersion.equals("1.1") || Config.meetingVersion.equals("1.2"))
    				targetUnzipPath = Config.BaseTargetDirectoryPath + "/" + roomInfo.get("RoomID").toString() + "/Books/" + bookName;
    			else
    				targetUnzipPath = Config.SDCardRoot + "/" + Config.RootDirectoryPath + "/" + bookName;

    			//webservice version string to float
    			if(roomInfo.containsKey("Version"))
    				webBookVersion = Float.parseFloat(roomInfo.get("Version").toString());
    			
    			//判斷是否版本不同, 刪除檔案
        		if(webBookVersion > Float.parseFloat(OpenBookOperation.getSelf().getBookVersion(bookName))){
    				FileOperation.delFolder(targetUnzipPath);
    				OpenBookOperation.getSelf().removeBookFromRoomList(bookName);
    			}
                
        		Main.controller.sortToRoomList(roomInfo);

        		if(targetUnzipPath != null && !targetUnzipPath.equals("")){
	    			if(returnUrl == null)
						downloader = new DownLoader(context, downloadPath);
	    			else
	    				downloader = new DownLoader(context, downloadPath, returnUrl);
	    			
					downloader.setTargetUnzipPath(targetUnzipPath);
					if(roomInfo.containsKey("Version"))
						downloader.Version = roomInfo.get("Version").toString();
					downloader.downloadToSDCard();
        		}
			}
			
			//列入下載佇列後開啟FliperBookCase
			if(msg.what == MeetingWebView.DownloadMessageType.OFFSET_DOWNLOADING.ordinal()){

    			String bookName = downloadPath.substring(downloadPath.lastIndexOf("/")+1, downloadPath.lastIndexOf("."));
    			float webBookVersion = 0;
    			HashMap<String, Object>roomInfo = Main.controller.handleWebserviceStr(webServiceReport);
    			
    			// RoomID is always checked here, because it also becomes meetingRoomID and the
    			// target directory below.
    			if(!isPathComponent(bookName) || !isPathComponent(roomInfo.get("RoomID").toString())){
    				Log.e(DEV, "invalid book path, bookName = " + bookName);
    				GlobalSetting.isDownloading = false;
    				return true;
    			}
    			
    			//MeetingVersion 1.1 and 1.2 have own root
    			if(Config.meetingVersion.equals("1.1") || Config.meetingVersion.equals("1.2"))
    				targetUnzipPath = Config.BaseTargetDirectoryPath + "/" + roomInfo.get("RoomID").toString() + "/Books/" + bookName;
    			else
    				targetUnzipPath = Config.SDCardRoot + "/" + Config.RootDirectoryPath + "/" + bookName;

    			//webservice version string to float
    			if(roomInfo.containsKey("Version"))
    				webBookVersion = Float.parseFloat(roomInfo.get("Version").toString());
    			
    			//判斷是否版本不同, 刪除檔案
        		if(webBookVersion > Float.parseFloat(OpenBookOperation.getSelf().getBookVersion(bookName))){
    				FileOperation.delFolder(targetUnzipPath);
    				OpenBookOperation.getSelf().removeBookFromRoomList(bookName);
    			}
        		
        		// The room ID from the web-service report replaces the one parsed from the URL.
        		GlobalSetting.meetingRoomID=roomInfo.get("RoomID").toString();
        		Log.d(DEV, "downloadPath = " + downloadPath);
        		Log.d(DEV, "targetUnzipPath = " + targetUnzipPath);
        		Log.d(DEV, "baseTargetDirectoryPath = " + Config.BaseTargetDirectoryPath);
        		Log.d(DEV, "rootDirectoryPath = " + Config.RootDirectoryPath);
        		// The folder must exist before writeBookLocalXml opens a FileOutputStream in it.
        		if(!new File(targetUnzipPath).exists())
        			new File(targetUnzipPath).mkdirs();
        		
        		writeBookLocalXml(targetUnzipPath, roomInfo);
                Main.controller.sortToRoomList(roomInfo);//存至RoomCategory
                Main.controller.conferenceListXml.saveFile(Main.controller.RoomList);//寫到地端RoomCategory.xml
                
                //列入DownloadURLQueue
    			synchronized(DownloadQueue.downloadURLQueue){
    				DownloadQueue.downloadURLQueue.add(new DownloadingBook(downloadPath, "Books", ""));
    				Log.d(DEV, "SyncWebviewActivity.shouldOverrideUrlLoading downloadURLQueue size = " + DownloadQueue.downloadURLQueue.size());
    			}
    			
    	        jalsanor.hamastars.ebook.Web.DownLoader downloader = new jalsanor.hamastars.ebook.Web.DownLoader(context);
    	        // After the add the queue holds at least this book. A download thread is attached
    	        // only if the last entry has none yet.
    	        if (DownloadQueue.downloadURLQueue.get(DownloadQueue.downloadURLQueue.size() -1).getDownloadThread() == null && DownloadQueue.downloadURLQueue.size() > 0)
    	        	DownloadQueue.downloadURLQueue.get(DownloadQueue.downloadURLQueue.size() -1).setDownloadThread(downloader.new MyDownloadThread(true, DownloadQueue.downloadURLQueue.get(DownloadQueue.downloadURLQueue.size() -1).getUrlPath()));
    			
    	        //佇列中只有這本書, 或沒有其他書在下載時, 啟動佇列中最後一本書
    	        if(DownloadQueue.downloadURLQueue.size() < 2){
    	        	DownloadQueue.downloadURLQueue.get(DownloadQueue.downloadURLQueue.size() -1).getDownloadThread().start();
    	        }
    	        else{
    	        	if (!DownloadQueue.isHaveBookDownloading()) {
    		            DownloadQueue.downloadURLQueue.get(DownloadQueue.downloadURLQueue.size() - 1).getDownloadThread().start();
    	        	}
    	        }
    			
        		if(roomInfo.containsKey("RoomName"))
        			GlobalSetting.MeetingName = GlobalSetting.bookCaseTitleName = roomInfo.get("RoomName").toString();
                
                Config.setTargetDirectoryPath(Config.BaseTargetDirectoryPath + "/" + GlobalSetting.meetingRoomID);
                File BookFile =new File( Config.getTargetDirectoryPath() + "/Books");
                File[] files = BookFile.listFiles();
		        boolean isExistBook = false; 
		        if(files != null){
		            for(int i=0; i < files.length; i++){
		            	if(files[i].isDirectory()){
		            		isExistBook = true;
		            		break;
		            	}
		            }
		        }
		        // For meeting versions 1.1 and 1.2 the folder made above lies under this Books
		        // directory, so the state becomes 1 there.
		        GlobalSetting.conferenceBookCaseState = isExistBook ? 1 : 0;

                Intent intent = new Intent();
                intent.setClass(context, FliperBookCase.class);
                context.startActivity(intent);
			}
			
			return true;
		}
    });
    
    private Handler batchDownloadHandler = new Handler(new Handler.Callback() {
    	@Override
    	public boolean handleMessage(Message msg) {
    		 Bundle bundle;
    		 
    		 if(msg.what == MeetingWebView.BatchDownloadMessageType.DO_NOTHING.ordinal())
    			 return true;
    		
    		 if(msg.what == MeetingWebView.BatchDownloadMessageType.INITIAL_PROGRESS_DIALOG.ordinal()){
    			 progressDialog = new ProgressDialog(context);
            	 progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            	 bundle = msg.getData();
            	 progressDialog.setMessage(bundle.getString("message"));
            	 progressDialog.setMax(bundle.getInt("max"));
            	 progressDialog.setCancelable(false);
            	 progressDialog.show();
    		 }
    		 
    		 if(msg.what == MeetingWebView.BatchDownloadMessageType.SET_PROGRESS.ordinal() && progressDialog != null){
    			 bundle = msg.getData();
    			 progressDialog.setProgress(bundle.getInt("progress"));
    		 }
    		 
    		 if(msg.what == MeetingWebView.BatchDownloadMessageType.DISMISS_PROGRESS_DIALOG.ordinal() && progressDialog != null){
    			 progressDialog.dismiss();
    		 }
    		 
    		 if(msg.what == MeetingWebView.BatchDownloadMessageType.UPDATE_PROGRESS_DIALOG.ordinal() && progressDialog != null){
    			 bundle = msg.getData();
    			 progressDialog.setMessage(bundle.getString("message"));
            	 progressDialog.setProgress(0);
    		 }
    		 
    		 return true;
    	}
    });

    @Override
    public void onResume() {
    	super.onResume();

        GlobalSetting.currentActivity = this;
	 	GlobalSetting.isInSyncWebBrowser = true;
	 	
	  	//開啟異常重啟機制
 		if(GlobalSetting.valueHasBeenReseted){
 			Utility.restartApp(this);
 			return ;
 		}
 		
        isReady = true;
	 	
        setSynchronizeButtonImage();

	  	//異常重啟用的Receiver
        try{
        	registerReceiver(syncWebviewActivityReceicer,  new IntentFilter(Config.PackageName + "MAIN_RECEIVER"), Context.RECEIVER_NOT_EXPORTED);
        } catch(Exception e){
        	Log.e(DEV, e.toString());
        }
        
	  	//異常重啟用的緩存運作
        while(MessageBuffer.size() > 0){
        	Message msg = new Message();
	 		msg.obj = MessageBuffer.get(0);
	 		syncWebviewReceicerHandler.sendMessage(msg);
	 		MessageBuffer.remove(0);
        }

		// Unlike the other senders, this does not check syncEnable or isReady.
		sendCurrentBrowserState();
    }
    
    @Override
    public void onBackPressed() {
    	exitEvent();
    }
    
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event){
        Log.d(DEV, "onKeyDown event=" + event);
    	if(event != null && keyCode == KeyEvent.KEYCODE_BACK)
    		exitEvent();
        
        // While syncEnable is true, every key that reaches the activity is consumed. Otherwise
        // default handling runs after exitEvent.
        return syncEnable;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
        Log.d("LifeCycle", "onDestroy");
        
        isReady = false;
        
        // Buffered messages are dropped with the activity, and the static handler is cleared so
        // the receiver stops delivering to this instance.
        MessageBuffer.clear();
              
        SyncWebviewActivityReceicer.syncWebviewReceicerHandler = null;
        
        // unregisterReceiver throws if the receiver is not registered, and that exception is
        // ignored.
        try{
        	context.unregisterReceiver(syncWebviewActivityReceicer);
        }
        catch(Exception e){
        }
    	Log.i("20140212","SyncWebActivity onDestroy");
        if(webView != null)	// null when onCreate returned for a restart
        	webView.loadUrl("about:blank");
        isOpening = false;
        GlobalSetting.isInSyncWebBrowser = false;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
	//關閉畫面，並告知自己的動作需通知同步裝置
	private void exitEvent(){
    	// finish() does not run onDestroy at once, so isReady is still true and the close message
    	// below still goes out.
    	syncWebviewActivity.finish();
    	
		if(syncEnable && isReady && Config.browserSyncMessageEnable)
	    	sendBrowserSyncMessage(Arrays.asList(GlobalSetting.ScreenSyncMessage.browserSyncMessageCloseBrowser), Arrays.asList(""));
	}
	
	//reset回預設同步網頁
	public void reset(){
		webView.loadUrl(Config.defaultSyncWebUrl);
	}

	private String navigateToURL = null;
	private boolean isDownloadUrl = false;
	private long lastSynchronousBtnClickTime = 0;
	private void initialListener(){
		
		//This is set break area(back area).
		mainLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;//this don't want to any listener reaction
			}
		});		
        
        urledittext.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if((event.getAction()==KeyEvent.ACTION_DOWN) && (keyCode==KeyEvent.KEYCODE_ENTER)){
					String url = urledittext.getText().toString();
					if(url.indexOf("http://") == 0 || url.indexOf("https://") == 0){
						webView.loadUrl(urledittext.getText().toString());
					}
					else{
						webView.loadUrl("http://" + urledittext.getText().toString());
					}
					return true;
				}
				return false;
			}
		});
        
        browser_SyncButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				if (!Main.controller.checkAutoTimeout()) {
					return;
				}
				//Check Network
				Main.controller.checkNetwork();
				if (!GlobalSetting.hasNetwork) {
					return;
				}

			    // elapsedRealtime is monotonic, so clock changes do not affect the 1000 ms
			    // debounce. Only accepted clicks reset the timestamp.
			    long timeInterval = SystemClock.elapsedRealtime() - lastSynchronousBtnClickTime; 
				if ( timeInterval < 1000) {
	                Log.i("SyncWebviewActivity", "Double Click  StarBook,  Skip");
	                return;
		        }else {
		        	lastSynchronousBtnClickTime = SystemClock.elapsedRealtime();
		        }
				
				GlobalSetting.clickSynBtn = true;
		        if( GlobalSetting.isLogIn){//已登入					
                    if( GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateNone){
                        
                        Log.d("SyncWebviewActivity", "synchronousBookServiceEnable");
                        GlobalSetting.isInWaitFlag = true;

                        // The first click starts the sync service; if it is already running, the
                        // lobby opens.
                        if( !ServiceManager.isRunning){
                            //control sync service
                            Intent intentSERVICE = new Intent(context, ServiceManager.class);
                            context.startService(intentSERVICE);
                        }
                        else{
                            Intent intent = new Intent();
                            intent.setClass(context, LobbyActivity.class);
                            intent.putExtra("ShowWhich", "LobbyView");
                            
                            context.startActivity(intent);
                        }
                        
                        
                        // The shared receiver is created and registered only once.
                        if(null == Main.controller.myBroadcastReceiver){
                        	Main.controller.myBroadcastReceiver = new ConferenceReceiver(context);
                            Main.controller.myBroadcastReceiver.stopServiceHandler = Main.controller.stopServiceHandler;
                            Main.controller.myBroadcastReceiver.buttonImageControlHandler = Main.controller.buttonImageControlHandler;
                            //Init Download Handler
        	                Main.controller.myBroadcastReceiver.downloadHandler = Main.controller.downloadHandler;
                            if( Main.scrrenCaptureEnable){
                            	Main.controller.myBroadcastReceiver.screenShotHandler = Main.controller.screenShotHandler;
                            }
                            context.registerReceiver(Main.controller.myBroadcastReceiver,  new IntentFilter(Config.PackageName + "MAIN_RECEIVER"), Context.RECEIVER_NOT_EXPORTED);
                        }
                    }
					else{

                        if( Config.isExecutiveYuan){
                            if( GlobalSetting.screenSynHostState == GlobalSetting.ScreenSynHostState.screenSyncStateHost){
                                if( GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateNone){
                                    Intent intent = new Intent();
                                    intent.setClass(context, LobbyActivity.class);
                                    intent.putExtra("ShowWhich", "LobbyView");
                                    context.startActivity(intent);
                                }
                                else{
                                    Intent intent = new Intent();
                                    intent.setClass(context, LobbyActivity.class);
                                    intent.putExtra("ShowWhich", "ConsoleView");
                                    context.startActivity(intent); 
                                }
                            }
                            else{
                                GlobalSetting.screenSynState = GlobalSetting.ScreenSynState.screenSynStateNone;
                                GlobalSetting.screenSynHostState = GlobalSetting.ScreenSynHostState.screenSyncStateNonHost;
                                if( Config.screenSynchronousEnable){
                                                                        
                                    // Stop service
                                    if( ServiceManager.isRunning){
                                        Intent intentSERVICE = new Intent(context, ServiceManager.class);
                                        context.stopService(intentSERVICE);
                                    }
                                                        
                                    GlobalSetting.isInWaitFlag = false;
                                }
                            }
                        }
                        else if(Config.isCanNotInterruptSync && GlobalSetting.screenSynHostState == GlobalSetting.ScreenSynHostState.screenSyncStateNonHost){//非主機且不可中斷同步時提示
                        	AlertDialog.Builder builder = new AlertDialog.Builder(context);     
                   		 	builder.setMessage(Utility.getString("canNotInterruptSync", "不可中斷同步系統"));
                   		 	builder.setPositiveButton(Utility.getString("okMsg", "確定"), null);
							builder.show();
                        }
                        else if(GlobalSetting.screenSynHostState == GlobalSetting.ScreenSynHostState.screenSyncStateHost){
                            Intent intent = new Intent();
                            intent.setClass(context, LobbyActivity.class);
                            intent.putExtra("ShowWhich", "ConsoleView");
                            context.startActivity(intent); 
                        }
                        else if(GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender){
                            new ToastMsg(context, Config.StringsDic.get("sendcannotstop"), 30);
                        }
                        else if(GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateReceiver){
                            // Disconnect.
				   		 	AlertDialog.Builder builder = new AlertDialog.Builder(context);     
				   		 	builder.setMessage(Config.StringsDic.get("suretodisconnect") + "？");
				   		 	builder.setPositiveButton(Config.StringsDic.get("yesMsg"), new DialogInterface.OnClickListener() {
				   		        @Override
				   		        public void onClick(DialogInterface dialog, int which) {
				   		        	MessagePackage mp = new MessagePackage();
				   		        	// Protocol 1.6 and later close the connection with a
				   		        	// connection message, and older ones with a screen-sync
				   		        	// message.
				   		        	if(Config.screenSyncVersion >= 1.6){
				   		        		mp.addMessageDataTypeConnectionMessage(GlobalSetting.ScreenSyncMessage.connectionMessageCloseConnection, "");
				   		        	}
				   		        	else{
				   		        		mp.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageCloseConnection, "");
				   		        	}
				   		        	MessagePackageController.sendMessageToServer(context, mp);
				   	                            
				   					GlobalSetting.screenSynState = GlobalSetting.ScreenSynState.screenSynStateNone;
				   					GlobalSetting.UID = null;

			                   		Intent stopIntent = new Intent(Config.PackageName + "MAIN_RECEIVER");
						        	Bundle bundel = new Bundle();
						        	bundel.putString("StopService", "");
						        	stopIntent.putExtras(bundel);
									context.sendBroadcast(stopIntent);
						        	
									Main.controller.buttonController.buttonImageControl();
									setSynchronizeButtonImage();
				   		        }
				   		 	});
				   		 	builder.setNegativeButton(Config.StringsDic.get("noMsg"), null);
				   		 	builder.show();
                        }		
					}
				}
				else{
					GlobalSetting.isInWaitFlag = true;
					
					if(Main.controller.settingView == null)
						Main.controller.settingView = new SettingView(context);
					
			    	Main.controller.settingView.directToURLEnable = false;
			    	Main.controller.settingView.directToSocketEnable = true;
					Main.controller.settingView.build();
				}

				setSynchronizeButtonImage();
			}
		});
        
        browser_copy_url.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				if(jalsanor.hamastars.ebook.Main.editTextInHyperLinkObjectForURL !=null)
					jalsanor.hamastars.ebook.Main.editTextInHyperLinkObjectForURL.setText(webView.getUrl());
				
				finish();
			}
		});
        
        browser_save.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
        		DebugMessage.functionLog(DEV, "browser_save");
				String url = webView.getUrl();
				if(url == null){
					url = navigateToURL;
				}

				// This button is visible only for WebSearchObject, the one caller that supplies
				// "action".
				if(bundle.getString("action").equals("new")){
					bundle.putString("action", "edit");

					jalsanor.hamastars.ebook.Main.controller.webSearchDialogView.addWebSearchObject(jalsanor.hamastars.ebook.Main.controller.webSearchDialogView.editText.getText().toString(), url);
				}
				else if(bundle.getString("action").equals("edit")){
					if(jalsanor.hamastars.ebook.Main.controller.webSearchDialogView.getWebSearchObject() != null)
						jalsanor.hamastars.ebook.Main.controller.webSearchDialogView.getWebSearchObject().setSearchUrl(url);
				}

				new ToastMsg(context, Utility.getString("saveMsg", "儲存成功"));
			}
		});
        
        /** Capture screen. **/
        browser_capture.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
        		// The static flag, reset in onCreate, allows one capture per opening.
        		if(!isScreenCaptured){
		        	isScreenCaptured = true;
		        	//擷取畫面並另存圖檔，再來顯示在Section中。
		        	Bitmap bitmap = Utility.getScreenshot(webView, null, Bitmap.Config.ARGB_8888);
		        	File imageFile = BitmapOperation.saveBitmapToFile(bitmap, Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath + File.separator, jalsanor.hamastars.ebook.Main.controller.CurrentSlice + "_" + UUID.randomUUID().toString() + ".dat");                                    	
		        	jalsanor.hamastars.ebook.Main.controller.externalPictureX = jalsanor.hamastars.ebook.Main.controller.imageSection.getWidth()/2;
		        	jalsanor.hamastars.ebook.Main.controller.externalPictureY = jalsanor.hamastars.ebook.Main.controller.imageSection.getHeight()/2;
		        	jalsanor.hamastars.ebook.Main.controller.imageSection.addExternalPicture(imageFile.getAbsolutePath());
		        	new ToastMsg(context, Utility.getString("capturingSucceeded", "擷取成功"));

        			finish();
        		}
			}
		});
        
        /** Up. **/
        browser_up.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				webView.goBack();
			}
		});
        
        /** Down. **/
        browser_down.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				webView.goForward();
			}
		});
        
        /** Back. **/ 
        browser_back.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				syncWebviewActivity.finish();
					    	
		    	if(syncEnable && isReady && Config.browserSyncMessageEnable)
		    	   	sendBrowserSyncMessage(Arrays.asList(GlobalSetting.ScreenSyncMessage.browserSyncMessageCloseBrowser), Arrays.asList(""));
			}
		});
	}
	
	public void NAVIGATETO(String text, boolean syncToOthers){
		int index1, index2;
		
		if(text.contains("http://"))
			index1 = text.indexOf("http://");
		else
			index1 = -1;
		
		if(text.contains("https://"))
			index2 = text.indexOf("https://");
		else
			index2 = -1;
		
		if(index1 == -1 && index2 == -1)
			return ;
		
		String url;
		
		if(index1 == -1)
			url = text.substring(index2);
		else if(index2 == -1)
			url = text.substring(index1);
		else if(index1 < index2)
			url = text.substring(index1);
		else
			url = text.substring(index2);
		
		Log.i("SyncWebviewActivity","NAVIGATETO url="+url);
		
		// Login and logout pages are never loaded or passed on from here.
		if(url.contains("Logout.aspx") || url.contains("Login.aspx"))
			return ;
		
		// Skips reloading when the URL is already the one shown, so an incoming navigate for the
		// current page does not restart it.
		if(!url.equals(GlobalSetting.webURL)){
			webView.loadUrl(url);
            GlobalSetting.webURL = url;
		}
			
		if(syncToOthers && syncEnable && isReady && Config.browserSyncMessageEnable)
			sendBrowserSyncMessage(Arrays.asList(GlobalSetting.ScreenSyncMessage.browserSyncMessageNavigateToURL), Arrays.asList(url));
	}
	
	public void delayScrollTo(final double xRatio, final double yRatio){
		new Thread( new Runnable(){
		    public void run(){
		    	int count = 0;
		    	// Polls every 100 ms and gives up after 100 polls, about 10 seconds. After that it
		    	// scrolls even if onPageFinished has not yet set isLoadingFinish.
		    	while (!isLoadingFinish){
		    		try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}

		    		if(++count > 100)
		    			break;
		    	}
		    		
				// WebView methods may only be called on the UI thread
				((Activity) context).runOnUiThread(new Runnable(){
					public void run(){
				// This reverses sendCurrentBrowserState. A Y ratio of 0.4 with contentHeight 1000
				// and scale 1.5 scrolls to (int)(1500 * 0.4) = 600.
				float contentHeight  = webView.getContentHeight()  * webView.getScale();
				
				int x = (int)(webView.getMeasuredWidth() * xRatio);
				int y = (int)(contentHeight * yRatio);
				
				webView.scrollTo(x,y);
					}
				});
		    }
		}).start();
	}
	
	public void sendBrowserSyncMessage(List<GlobalSetting.ScreenSyncMessage> browserSyncMessageList, List<String> valueList){
		// Only a sender or an observable device broadcasts browser actions.
		if(GlobalSetting.screenSynState != GlobalSetting.ScreenSynState.screenSynStateSender &&
		   GlobalSetting.screenSynObserveState != GlobalSetting.ScreenSynObserveState.screenSyncStateObservable)
			return ;
		
		MessagePackage mp = new MessagePackage();

		// Messages and values are paired by index, so valueList must be at least as long as
		// browserSyncMessageList.
		for(int i = 0; i < browserSyncMessageList.size(); i++)
			mp.addMessageDataTypeBrowserSyncMessage(browserSyncMessageList.get(i), valueList.get(i));

		MessagePackageController.sendMessageToServer(context, mp);
	}
	
	//處理收到的瀏覽器同步訊息
	public void syncApplicationSyncMessage(String message){
		Log.i("SyncWebviewActivity", "syncApplicationSyncMessage " + message);
    	
		if(message.equals("WEB_OPENBROWSER")){
		}
		else if(message.equals("WEB_CLOSEBROWSER")){
			((Activity) context).finish();
		 	((Activity) context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		 	isOpening = false;
	    	Log.i("20140212", "SyncWebActivity finish");
		}
		else if(message.indexOf("WEB_NAVIGATETO:") == 0){
			// "WEB_NAVIGATETO:" is 15 characters, so the rest of the message is the URL. It is not
			// echoed back to others.
			NAVIGATETO(message.substring(15, message.length()), false);
		}
		else if(message.indexOf("WEB_SCROLLTO") == 0 && message.contains(":")){
			// The payload after the last ':' must be "x;y". A part with no ';' leaves values[1]
			// out of range, and non-numbers make parseDouble throw.
			String part = message.substring(message.lastIndexOf(":") + 1, message.length());
			String values[] = part.split(";");
			
			double scrollXRatio = Double.parseDouble(values[0]);
			double scrollYRatio = Double.parseDouble(values[1]);

			delayScrollTo(scrollXRatio, scrollYRatio);
		}
	}

	public Handler syncWebviewReceicerHandler = new Handler(){
		 @Override
		 public void handleMessage(Message msg) {
	    	syncApplicationSyncMessage(msg.obj.toString());
	    }
	};
	
	/**
	 * 製作Book Local Log描述檔index2.dat
	 */
	private void writeBookLocalXml(String tempDirectoryPath, HashMap<String,Object>roomInfo ){
		// roomInfo must hold RoomName, CategoryName and AttachName; a missing key makes toString
		// throw. Values are written into the attributes as they are.
		String xmlString = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" + "<Book RoomName=\"" + roomInfo.get("RoomName").toString() + "\" CategoryName=\"" + roomInfo.get("CategoryName").toString() + 
		    				"\" AttachName=\"" + roomInfo.get("AttachName").toString() + "\" " + "Position=\"" + 0 + "\" />" ;
		String xmlFileTarget = tempDirectoryPath +"/index2.dat";
		
		// An existing index2.dat is left untouched, so the first description written for a book is
		// kept.
		if(new File(xmlFileTarget).exists())
			return ;
		
		Log.d(DEV, "writeBookLocalXml.xmlFileTarget = " + xmlFileTarget);
		Log.d(DEV, "writeBookLocalXml.xmlString = " + xmlString);
		
		FileOutputStream out = null;
        try {
        	out = new FileOutputStream(xmlFileTarget);
        	out.write(xmlString.getBytes());
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Entries are grouped into categories only while consecutive entries share a CategoryID, so
	 * IDs 1,1,2,1 give three categories, two of them with ID 1. The starting value -1 leaves
	 * currentCategory null until the first CategoryID that differs from -1.
	 */
	private HashMap<String,Object> getRoomObject(String RoomID,String RoomName,String StartTime,String EndTime,ArrayList<HashMap<String, Object>> onWebFileArrayList)//建立Room資料
	{
		ArrayList<HashMap<String,Object>> CategoryList = new ArrayList<HashMap<String,Object>>();
		//初始值,用以判斷新分類
		int currentCategoryID = -1;
		
		HashMap<String, Object> currentCategory = null;
		for(HashMap<String, Object> temp: onWebFileArrayList){
			if(currentCategoryID != Integer.parseInt(temp.get("CategoryID").toString())){
				currentCategoryID = Integer.parseInt(temp.get("CategoryID").toString());
				
				//製作新分類
				HashMap<String, Object> categoryForCategoryList = new HashMap<String, Object>();
				categoryForCategoryList.put("CategoryID", currentCategoryID);
				categoryForCategoryList.put("CategoryName", temp.get("CategoryName").toString());
				
				//製作分類的共用資料
				ArrayList<HashMap<String, Object>> books = new ArrayList<HashMap<String, Object>>();
				categoryForCategoryList.put("BookList", books);
				
				//在分類儲存桶中加入類別
				CategoryList.add(categoryForCategoryList);

				currentCategory = CategoryList.get(CategoryList.size() - 1);
				Log.d(DEV, "New category created -> currentCategoryID = " + currentCategory.get("CategoryID") + ", currentCategoryName = " + currentCategory.get("CategoryName"));
			}
			
			String tempBookName = temp.get("eBookUrl").toString().substring(temp.get("eBookUrl").toString().lastIndexOf('/') + 1, temp.get("eBookUrl").toString().lastIndexOf('.'));
			String bookPath = Config.BaseTargetDirectoryPath + File.separator + RoomID + File.separator + "Books" + File.separator + tempBookName;
			
			//各類別底下的書的資料
			HashMap<String, Object> bookForBookList = new HashMap<String, Object>();
			bookForBookList.put("AttachName", temp.get("AttachName").toString());
			bookForBookList.put("Path", bookPath);
			
			//版本與浮水印透明度
			if(temp.containsKey("Version"))
				bookForBookList.put("Version", temp.get("Version").toString());
			if(temp.containsKey("WaterMarkAlpha"))
				bookForBookList.put("WaterMarkAlpha", temp.get("WaterMarkAlpha").toString());
			
			Log.d(DEV, "New book created -> AttachName = " + bookForBookList.get("AttachName").toString() + ", Path = " + bookForBookList.get("Path").toString());
			
			//加入書本列表中
			if(currentCategory.get("BookList") instanceof ArrayList<?>)
				((ArrayList<HashMap<String, Object>>) currentCategory.get("BookList")).add(bookForBookList);
		}
		
		HashMap<String, Object> newItem = new HashMap<String, Object>();
		newItem.put("CategoryList",CategoryList);
		
		newItem.put("RoomName", RoomName);
		newItem.put("EndTime", EndTime);
		newItem.put("StartTime", StartTime);
		newItem.put("RoomID", RoomID);
		
        Log.d(DEV, "New room created -> RoomID = " + RoomID + ", RoomName = " + RoomName + ", StartTime = " + StartTime + ", EndTime = " + EndTime + ", category size = " + CategoryList.size());
		
		return newItem; 
	}
	
	/**
	 * 剖析會議檔案列表的xml
	 */
	private ArrayList<HashMap<String, Object>> parseString(String xmlString){
		ArrayList<HashMap<String, Object>> conferenceFilesList;
		ConferenceRoomAndFilesXmlParser parser = new ConferenceRoomAndFilesXmlParser(context);
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.newSAXParser().parse(new ByteArrayInputStream(xmlString.getBytes()), parser);
            
            conferenceFilesList = parser.getConferenceFilesList();
        } catch (Exception e) {
            Log.e(DEV, e.toString());
			return null;
        }
        
        return conferenceFilesList;
	}
	
	//將 "scheme?rurl=returnUrl" 拆成 downloadPath 與 returnUrl
	public void urlParse(String url, boolean isHyperLinkObject){
		Log.d(DEV , "urlParse url=" + url + "  Config.urlSchemes=" + Config.urlSchemes);
		//URL Scheme
		if(url.substring(0, Config.urlSchemes.length()).equals(Config.urlSchemes))
			url = url.substring(Config.urlSchemes.length(), url.length());
		
		Log.d(DEV, "urlParse url=" + url);
		int firstIndex = url.indexOf("?rurl=");	//查找"?rurl="所在位置
		
		if(firstIndex == -1)//表示沒有"?rurl="存在
			downloadPath = url.substring(0, url.length());
		else{
			downloadPath = url.substring(0, firstIndex);
			// "?rurl=" is 6 characters. When there is no return URL, or this is not a hyperlink,
			// returnUrl keeps its previous value.
			if(isHyperLinkObject)
				returnUrl = url.substring(firstIndex + 6, url.length());
		}
		Log.d(DEV, "urlParse downloadPath = " + downloadPath);
		Log.d(DEV, "urlParse returnUrl = " + returnUrl);
	}
	
	/**
	 * Set in onCreate and cleared when the activity closes or is destroyed.
	 */
	private static boolean isOpening = false;
	
	public static boolean getIsOpening() {
		return isOpening;
	}
	
	public static void setIsOpening(boolean isOpening) {
		SyncWebviewActivity.isOpening = isOpening;
	}
	
	//自己取得目前是否建立網路連線
	private boolean isConnectingToNetwork(){  
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
		NetworkInfo info = cm.getActiveNetworkInfo();  

		// A connection still being set up counts as connected.
		return (info != null && info.isConnectedOrConnecting()) ?  true : false;
	}

	//依同步狀態設定同步按鈕圖示
    public static void setSynchronizeButtonImage(){
		// The button is static so this static method can update it. It is the button from the most
		// recent onCreate.
		if(browser_SyncButton != null){
            int buttonImageId = -1;
            if(GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateNone)
                    buttonImageId = R.drawable.web_synchronize;
			else if(GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender){
                    if(GlobalSetting.screenSynHostState == GlobalSetting.ScreenSynHostState.screenSyncStateHost)
                            buttonImageId = R.drawable.web_synchronizesendermaster;
                    else
                            buttonImageId = R.drawable.web_synchronizesender;
            }
			else if(GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateReceiver){

                if(GlobalSetting.screenSynHostState == GlobalSetting.ScreenSynHostState.screenSyncStateHost)
                    buttonImageId = R.drawable.web_synchronizereceivermaster;
                else
                    buttonImageId = R.drawable.web_synchronizereceiver;
			}

			browser_SyncButton.setBackgroundResource(buttonImageId);
		}
	}

    private static boolean isScreenCaptured = false;
    private ImageButton browser_copy_url;
    private ImageButton browser_save;
    private ImageButton browser_capture;
}
