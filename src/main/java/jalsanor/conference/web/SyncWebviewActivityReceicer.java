/*
 * Receives broadcast intents about screen-sync connection state and browser sync commands while
 * SyncWebviewActivity is the current activity, and turns them into dialogs or handler messages.
 * Reconnect status drives a progress dialog that createUI builds once and that is reused
 * afterwards. Retry prompts restart ServiceManager. Page and browser commands become text messages
 * such as "WEB_NAVIGATETO:<url>", which are posted to the static syncWebviewReceicerHandler.
 * Extras are checked in a fixed order: the first three kinds return at once, while BookSyncMessage
 * and Message can both be handled from one intent.
 */
package jalsanor.conference.web;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.socket.ServiceManager;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSynState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSyncMessage;
import jalsanor.hamastars.ebook.utility.Utility;

public class  SyncWebviewActivityReceicer extends BroadcastReceiver {
	public SyncWebviewActivity syncWebviewActivity = null;
	final String DEV = "SyncWebviewActivityReceicer";
	/**
	 * Built once by the constructor and reused. It is shown while waiting to reconnect and after
	 * Retry, and hidden rather than dismissed on success or a false ReconnectWaitingDialog, so the
	 * same instance can be shown again.
	 */
	ProgressDialog progressdialog;
	/**
	 * Static and shared by every receiver instance; each forward in onReceive checks it for null
	 * and drops the message when no handler is assigned.
	 */
	public static Handler syncWebviewReceicerHandler=null;
	/**
	 * Context given at construction; it owns the progress dialog and is used to start and stop
	 * ServiceManager, while the retry alert is built from onReceive's own context.
	 */
	Context activity;
	public SyncWebviewActivityReceicer(Context activity){
		Log.d(DEV, "SyncWebviewActivityReceicer BroadcastReceiver construct  ID="+System.nanoTime());
		this.activity=activity;
		createUI();
	}
	/**
	 * Last retry prompt created, kept so that a later connection-success message can dismiss it.
	 */
	AlertDialog alertDialog;
	public void createUI(){
		progressdialog = new ProgressDialog(activity);
		progressdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressdialog.setTitle("");
		progressdialog.setMessage("重新連線中，請稍候...");
		progressdialog.setIndeterminate(false);
		// Cancel gives up reconnecting. It resets the sync state to none, stops ServiceManager,
		// cancels and nulls the shared connection check timer, clears the wait flag and refreshes
		// the sync button image. dialog.cancel sits outside the try, so the dialog still closes
		// when one of these steps throws.
		progressdialog.setButton(Utility.getString("cancelMsg", "取消"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				try {
					Log.e(DEV,	"GlobalSetting.screenSynSocketClosed");
					GlobalSetting.screenSynState = ScreenSynState.screenSynStateNone;
					Intent i = new Intent(activity, ServiceManager.class);
					activity.stopService(i);
					if(ServiceManager.connectionCheckTimer != null){
						Log.d("connectionCheckTimer", "onDestroy connectionCheckTimer cancel");
						ServiceManager.connectionCheckTimer.cancel();
						ServiceManager.connectionCheckTimer = null;
					}
                    GlobalSetting.isInWaitFlag=false;
                    if(Main.controller != null && Main.controller.buttonController != null && Main.controller.buttonController.synButton != null)
                    	Main.controller.buttonController.buttonImageControl(Main.controller.buttonController.synButton);
				} catch (Exception e) {
					Log.e(DEV, DEV + " onReceive e="+e.toString()+", "+e.getMessage());
				}
				   dialog.cancel();
			}
		});
		
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		// Every branch below reads extras, so an intent without any is ignored.
		if(intent.getExtras() == null) {
			Log.i(DEV, "intent.getExtras() is null, return");
			return;
		}
		// Broadcasts that arrive while another activity is current are dropped, not queued.
		if (!(GlobalSetting.currentActivity instanceof SyncWebviewActivity)){
			DebugMessage.informationLog(DEV, "onReceive", "Is not in SyncWebViewActivity!!");		
			return;
		}
		// Older sync protocol only: the raw application message string is forwarded unchanged to
		// the handler and handling stops, so any other keys in the same intent are ignored.
		if(Config.screenSyncVersion<1.6 && intent.getExtras().containsKey("ApplicationSyncMessage")){
			String applicationSyncMessage = intent.getExtras().getString("ApplicationSyncMessage");
			try {
				if(syncWebviewReceicerHandler!=null){
					Message msg = new Message();
					msg.obj = applicationSyncMessage;
					syncWebviewReceicerHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				Log.e(DEV, e.toString());
			}

			return;
		}

		// True shows the reconnect spinner; false hides it only if it is showing, and only then
		// clears the wait flag.
		if(intent.getExtras().containsKey("ReconnectWaitingDialog")) {
			boolean status = intent.getExtras().getBoolean("ReconnectWaitingDialog");
			if(status) {
				progressdialog.show();
			}
			else if(progressdialog!=null && progressdialog.isShowing()) {
				progressdialog.hide();
		        GlobalSetting.isInWaitFlag=false;
			}
			return;
		}
		if(intent.getExtras().containsKey("RetryDialog")) {
			String message = intent.getExtras().getString("RetryDialog");
			// Built fresh for each RetryDialog broadcast; setCancelable(false) below means the
			// user must pick one of the two buttons to close it.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(message);
			alertDialog = builder.create();
			// A null listener means this button only closes the alert.
			alertDialog.setButton(Dialog.BUTTON_POSITIVE, Config.StringsDic.get("cancelMsg"), (OnClickListener) null);
			// Retry shows the spinner again, marks the app as waiting, and starts ServiceManager
			// in reconnect mode only when its isRunning flag is false.
			alertDialog.setButton(Dialog.BUTTON_NEGATIVE, "Retry", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(!progressdialog.isShowing()) {
						progressdialog.setMessage("重新連線中，請稍候...");
						progressdialog.show();
					}
					GlobalSetting.isInWaitFlag = true;
					if(ServiceManager.isRunning==false){
						Intent i = new Intent(activity, ServiceManager.class);
						ServiceManager.isReconnect = true;
						activity.startService(i);
					}
				}
			});
			alertDialog.setCancelable(false);
			alertDialog.show();
			return;
		}

		// There is no return after this block, so an intent carrying both BookSyncMessage and
		// Message gets both handled; only a non-empty BrowserURLString produces a WEB_NAVIGATETO
		// message.
		if(intent.getExtras().containsKey("BookSyncMessage")) {
			Log.d(DEV, "SyncWebActivity get BookSyncMessage ");
			
			if(intent.getExtras().containsKey("BrowserURLString")) {
				String BrowserURLString = intent.getExtras().getString("BrowserURLString");
				Log.d(DEV, "SyncWebActivity get connectionMessageRequestSyncInfo BrowserURLString="+BrowserURLString);
				
				if(BrowserURLString!=null&&!BrowserURLString.equals("")) {
				    String sendBroadCastMessage = "WEB_NAVIGATETO:" + BrowserURLString;
		        	if(syncWebviewReceicerHandler!=null){
			        	Message msg = new Message();
						msg.obj = sendBroadCastMessage;
						syncWebviewReceicerHandler.sendMessage(msg);
		        	}
				}
			}
		}
		if(intent.getExtras().containsKey("Message")) {
	        String sendBroadCastMessage = "";
			String messageString = intent.getExtras().getString("Message");
			String optionMsg = intent.getExtras().getString("optionMsg");
			// Message holds a numeric code as a string; fromInteger maps it to the enum, and the
			// independent ifs below may each act on the same value.
			ScreenSyncMessage  screenSyncMessage = ScreenSyncMessage.fromInteger(Integer.valueOf(messageString));
			// Connection success closes both the reconnect spinner and any retry alert; an
			// exception from dismiss is ignored.
			if(screenSyncMessage == ScreenSyncMessage.connectionMessageConnectionSuccess){
				if(progressdialog!=null &&progressdialog.isShowing()){
					progressdialog.hide();
				}
				if(alertDialog!=null) {
					try {
						alertDialog.dismiss();
					} catch(Exception e) {
						
					}

				}
			}
			// Return-to-bookcase, matched either as an enum code or as the raw string, is only
			// logged here.
			if(screenSyncMessage == ScreenSyncMessage.screenSyncMessageRetuenBookcase||messageString.equals(GlobalSetting.screenSynScreenShotReturnBookCase)){
				Log.i(DEV , "SyncWebviewActivityReceicer get screenSyncMessageRetuenBookcase");
			}
			// Page, note and exam events all resync the web view to the sender's URL when one is
			// supplied. For example, BrowserURLString "p2.html" posts "WEB_NAVIGATETO:p2.html";
			// without that extra nothing is posted.
			if(screenSyncMessage == ScreenSyncMessage.connectionMessageRequestSyncInfo 
					|| screenSyncMessage == ScreenSyncMessage.screenSyncMessagePrevPage 
					|| screenSyncMessage == ScreenSyncMessage.screenSyncMessageNextPage 
					|| screenSyncMessage == ScreenSyncMessage.screenSyncMessageJumpPage
					|| screenSyncMessage == ScreenSyncMessage.screenSyncMessageScaleAndScrollMotherBoard
					|| screenSyncMessage == ScreenSyncMessage.screenSyncMessagePlayAnimation
					|| screenSyncMessage == ScreenSyncMessage.screenSyncMessageSyncBookNote
					|| screenSyncMessage == ScreenSyncMessage.screenSyncMessageSyncPageNote
					|| screenSyncMessage == ScreenSyncMessage.screenSyncMessageStartExam
					|| screenSyncMessage == ScreenSyncMessage.screenSyncMessageEndExam
			){
				Log.d(DEV, "SyncWebActivity get connectionMessageRequestSyncInfo ");
				
				if(intent.getExtras().containsKey("BrowserURLString")) {
					String BrowserURLString = intent.getExtras().getString("BrowserURLString");
					Log.d(DEV, "SyncWebActivity get connectionMessageRequestSyncInfo BrowserURLString="+BrowserURLString);
					
					if(BrowserURLString!=null&&!BrowserURLString.equals("")) {
				        String navigateMessage = "WEB_NAVIGATETO:" + BrowserURLString;
			        	if(syncWebviewReceicerHandler!=null){
				        	Message msg = new Message();
							msg.obj = navigateMessage;
							syncWebviewReceicerHandler.sendMessage(msg);
			        	}
					}
				}
					
				
			}
	        if(screenSyncMessage == ScreenSyncMessage.browserSyncMessageRequestURL
        		|| screenSyncMessage == ScreenSyncMessage.browserSyncMessageRequestBrowserScroll
        		|| screenSyncMessage == ScreenSyncMessage.browserSyncMessageOpenBrowser
        		|| screenSyncMessage == ScreenSyncMessage.browserSyncMessageCloseBrowser
        		|| screenSyncMessage == ScreenSyncMessage.browserSyncMessageNavigateToURL
        		|| screenSyncMessage == ScreenSyncMessage.browserSyncMessageScrollBrowser
	      	  ) {
				Log.d(DEV, "screenSyncMessage="+screenSyncMessage);
				if(screenSyncMessage == ScreenSyncMessage.browserSyncMessageScrollBrowser){
					// Without a URL extra, or with one equal to the current webURL, the scroll
					// falls through and is sent as WEB_SCROLLTO with optionMsg.
					if(intent.getExtras().containsKey("BrowserURLString")) {
						String BrowserURLString = intent.getExtras().getString("BrowserURLString");
						// A scroll for a different page navigates there instead of scrolling
						if(!GlobalSetting.webURL.equals(BrowserURLString)){
							if(BrowserURLString!=null && !BrowserURLString.equals("")){
								if(syncWebviewReceicerHandler != null){
					        		String buildBroadCastMessage = "WEB_NAVIGATETO:" + BrowserURLString;
									Message msg = new Message();
									msg.obj = buildBroadCastMessage;
									syncWebviewReceicerHandler.sendMessage(msg);
								}
							}
							return;
						}
					}
				}
	        	
	        	// Each of the six codes admitted above has a branch here, so the message posted is
	        	// never left empty. For example, RequestBrowserScroll with optionMsg "350" yields
	        	// "WEB_SCROLLTO:350". RequestURL and NavigateToURL both navigate, and the open and
	        	// close commands carry no payload.
	        	if(screenSyncMessage == ScreenSyncMessage.browserSyncMessageRequestURL){
	        		sendBroadCastMessage = "WEB_NAVIGATETO:" + optionMsg;
	        	}else if(screenSyncMessage == ScreenSyncMessage.browserSyncMessageRequestBrowserScroll){
	        		sendBroadCastMessage = "WEB_SCROLLTO:" + optionMsg;
	        	}else if(screenSyncMessage == ScreenSyncMessage.browserSyncMessageOpenBrowser){
	        		sendBroadCastMessage = "WEB_OPENBROWSER";
	        	}else if(screenSyncMessage == ScreenSyncMessage.browserSyncMessageCloseBrowser){
	        		sendBroadCastMessage = "WEB_CLOSEBROWSER";
	        	}else if(screenSyncMessage == ScreenSyncMessage.browserSyncMessageNavigateToURL){
	        		sendBroadCastMessage = "WEB_NAVIGATETO:" + optionMsg;
	        	}else if(screenSyncMessage == ScreenSyncMessage.browserSyncMessageScrollBrowser){
	        		sendBroadCastMessage = "WEB_SCROLLTO:" + optionMsg;
	        	}
	        	// Posting is wrapped so that an exception is logged instead of leaving onReceive.
	        	try {
	        		if(syncWebviewReceicerHandler!=null){
			        	Message msg = new Message();
						msg.obj = sendBroadCastMessage;
						syncWebviewReceicerHandler.sendMessage(msg);
	        		}
				} catch (Exception e) {
					Log.e(DEV, e.toString());
				}
			}
		}		
	}
}
