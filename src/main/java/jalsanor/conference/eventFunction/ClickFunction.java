/*
 * Builds the click and touch listeners shared by the conference app's buttons, each sending a tap
 * to Main.controller and reading or writing the static GlobalSetting and Config state. Most
 * handlers first call Main.controller.checkAutoTimeout() and stop when it returns false. Web-page
 * buttons record the pressed button's state, redraw the button images, and wrap a server page in a
 * single-sign-on URL with getSingleSignOnURL. openWebView then shows that page, or opens
 * SettingView for log-in first. The sync button opens the lobby, the console, a notice or a
 * disconnect dialog, depending on the screen-sync state flags, and room handlers read their input
 * from view tags.
 */
package jalsanor.conference.eventFunction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import jalsanor.conference.Main;
import jalsanor.conference.TextImageButton;
import jalsanor.conference.views.EnterPinCodeView;
import jalsanor.conference.views.SettingView;
import jalsanor.hamastars.ebook.EnAndDecryption.CipherUtility;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.socket.ConferenceReceiver;
import jalsanor.hamastars.ebook.socket.MessagePackage;
import jalsanor.hamastars.ebook.socket.MessagePackageController;
import jalsanor.hamastars.ebook.socket.ServiceManager;
import jalsanor.hamastars.ebook.synchronism.lobby.LobbyActivity;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

public class ClickFunction {

/**
 * Used for every dialog, toast, activity or service start, broadcast and receiver registration
 * below.
 */
Context context;
/**
 * Log tag passed to Log.d and DebugMessage.
 */
String DEV = "ClickFunction";

public ClickFunction(Context context) {
	this.context = context;
}	
	/**
	 * Works as a log-in/log-out toggle. When logged in it logs out, asking first if
	 * Config.logoutDoubleCheck is set; when logged out it shows the login view.
	 */
	public View.OnClickListener settingListener = new View.OnClickListener() {
	  public void onClick(View v) {
		  if(!Main.controller.checkAutoTimeout())
		  {
			  return;
		  }
		  if(GlobalSetting.isLogIn){
			  if(Config.logoutDoubleCheck){
					AlertDialog.Builder oDialog = new AlertDialog.Builder(context);
					oDialog.setMessage(Utility.getString("logout","登出")+"?");
					oDialog.setPositiveButton(Utility.getString("okMsg","確定"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Runs only when the user confirms; the cancel button has no listener,
							// so cancelling just closes the dialog.
							new ToastMsg(context,Utility.getString("alreadylogout","已登出"));
							Main.controller.logoutClick();	
						}
					});
					oDialog.setNegativeButton(Utility.getString("cancelMsg","取消"), null);
					oDialog.show();					
			  }else{
				  new ToastMsg(context,Utility.getString("alreadylogout","已登出"));
				  Main.controller.logoutClick();
			  }
		  }else{
			  Main.controller.showLoginView();
		  }
	  }
	};
	
	/**
	 * The cast needs the listener to be set on a TextImageButton. buttonState is stored and the
	 * images are redrawn before openWebView runs its own timeout check, so both happen even if
	 * that check then stops the page from opening.
	 */
	public View.OnClickListener myConference = new View.OnClickListener() {
	  public void onClick(View v) {
		  GlobalSetting.buttonState = ((TextImageButton)v).buttonState;
		  Main.controller.buttonController.buttonImageControl();
		  // Gives the page HOST_URL + "MeetingRoom/index.aspx?mode=personal&v=m" before
		  // single-sign-on wrapping.
		  openWebView(getSingleSignOnURL
				  (Config.HOST_URL+"MeetingRoom/index.aspx?mode=personal&v="+"m"));
	  }
	};
	 
	
	/**
	 * Same flow as myConference, but the page mode is today.
	 */
	public View.OnClickListener todayConference = new View.OnClickListener() {
	  public void onClick(View v) {
		  GlobalSetting.buttonState = ((TextImageButton)v).buttonState;
		  Main.controller.buttonController.buttonImageControl();
		  openWebView(getSingleSignOnURL
				  (Config.HOST_URL+"MeetingRoom/index.aspx?mode=today&v="+"m"));	
	  }
	};
		
	public View.OnClickListener search = new View.OnClickListener() {
	  public void onClick(View v) {
		  GlobalSetting.buttonState = ((TextImageButton)v).buttonState;
		  Main.controller.buttonController.buttonImageControl();
		  openWebView(getSingleSignOnURL
				  (Config.HOST_URL+"MeetingRoom/index.aspx?mode=search&v="+"m"));							  
	  }
	};
	
	/**
	 * Calendar.aspx takes only the v=m query, with no mode parameter.
	 */
	public View.OnClickListener calendar = new View.OnClickListener() {
	  public void onClick(View v) {
		  GlobalSetting.buttonState = ((TextImageButton)v).buttonState;
		  Main.controller.buttonController.buttonImageControl();
		  openWebView(getSingleSignOnURL
				  (Config.HOST_URL+"MeetingRoom/Calendar.aspx?v="+ "m"));
	  }
	};			
 
	public View.OnClickListener attendanceReply = new View.OnClickListener() {
	  public void onClick(View v) {
		  GlobalSetting.buttonState = ((TextImageButton)v).buttonState;
		  Main.controller.buttonController.buttonImageControl();
		  openWebView(getSingleSignOnURL
				  (Config.HOST_URL+"FillOutTheReplySystem/index.aspx?v="+ "m"));
	  }
	};	 
	
	public View.OnClickListener voting = new View.OnClickListener() {
	  public void onClick(View v) {
		  GlobalSetting.buttonState = ((TextImageButton)v).buttonState;
		  Main.controller.buttonController.buttonImageControl();
		  openWebView(getSingleSignOnURL
				  (Config.HOST_URL+"Voting/index.aspx?v="+ "m"));
	  }
	};	
	
	/**
	 * Same tag-state, redraw and open flow as the other page buttons, here for
	 * CheckInTheTable/index.aspx.
	 */
	public View.OnClickListener attendanceSheet = new View.OnClickListener() {
	  public void onClick(View v) {
		  GlobalSetting.buttonState = ((TextImageButton)v).buttonState;
		  Main.controller.buttonController.buttonImageControl();
		  openWebView(getSingleSignOnURL
				  (Config.HOST_URL+"CheckInTheTable/index.aspx?v="+ "m"));
	  }
	};	

	public View.OnClickListener watchDownloadFiles = new View.OnClickListener() {
	  public void onClick(View v) {
		  if(!Main.controller.checkAutoTimeout())
			  return;
		  	// The file state is set before the list is shown; backListener treats this state as a
		  	// case where nothing is made visible.
		  	GlobalSetting.buttonState = GlobalSetting.ButtonState.file;
			Main.controller.watchDownloadFiles();

	  }
	};

	public View.OnClickListener syncButtonListener = new View.OnClickListener() {
		  public void onClick(View v) {
				if(!Main.controller.checkAutoTimeout()) return;
				// hasNetwork is read right after checkNetwork(), so a failed check ends the tap
				// here.
				Main.controller.checkNetwork();
				if(!GlobalSetting.hasNetwork) return;				
				// clickSynBtn is set before the login branch, so it is set on both the logged-in
				// and logged-out paths.
				GlobalSetting.clickSynBtn = true;				
				if(GlobalSetting.isLogIn){
					// Each branch follows the first matching state: no sync session, non-host
					// under the no-interrupt rule, host, sender, then receiver.
					if (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateNone) {
						if (!Config.isGetRoomListFromSyncServerEnabled) {
							// 沒有透過sync server取的List
							Intent intent = new Intent();
							intent.setClass(context, LobbyActivity.class);
							intent.putExtra("ShowWhich", "LobbyView");
							intent.putExtra("isGetRoomListFromSyncServerEnabled", false);
							// Without the sync server, the lobby gets the room list from the
							// GetConferenceData.asmx web service by calling
							// GetMeetingsOnLoginByString.
							intent.putExtra("getRoomListWebServiceUrl", Config.HOST_URL
									+ "WebService/GetConferenceData.asmx");
							intent.putExtra("getRoomListWebServiceMethod", "GetMeetingsOnLoginByString");
							intent.putExtra("isConsoleViewBackToLobby", true);
							context.startActivity(intent);
						} else {
							// 有透過sync server取的List
							// 沒有開啟同步服務要開啟同步服務
							if (!ServiceManager.isRunning) {
								// Starts ServiceManager with the sync-server flag when it is not
								// running; only a running service leads straight to the lobby.
								Intent intent = new Intent(
										context, ServiceManager.class);
								intent.putExtra("isGetRoomListFromSyncServerEnabled", true);
								context.startService(intent);
							} else {
								Intent intent = new Intent();
								intent.setClass(context, LobbyActivity.class);
								intent.putExtra("ShowWhich", "LobbyView");
								context.startActivity(intent);
							}
						}
						
						// The receiver is made and registered once, then reused while
						// myBroadcastReceiver is non-null. The three controller handlers are
						// copied in before registration so broadcasts that arrive can already use
						// them.
						if(Main.controller.myBroadcastReceiver == null){
							Main.controller.myBroadcastReceiver=new ConferenceReceiver(context);
							Main.controller.myBroadcastReceiver.stopServiceHandler =
									Main.controller.stopServiceHandler; 
							Main.controller.myBroadcastReceiver.buttonImageControlHandler = Main.controller.buttonImageControlHandler;
							Main.controller.myBroadcastReceiver.downloadHandler = Main.controller.downloadHandler;
							// The action is Config.PackageName + "MAIN_RECEIVER", the same action
							// the disconnect path below broadcasts to.
							context.registerReceiver(Main.controller.myBroadcastReceiver,
									new IntentFilter(Config.PackageName+"MAIN_RECEIVER"), Context.RECEIVER_NOT_EXPORTED);
						}					
					} else if (Config.isCanNotInterruptSync && GlobalSetting.screenSynHostState == GlobalSetting.ScreenSynHostState.screenSyncStateNonHost) {
						AlertDialog.Builder oDialog = new AlertDialog.Builder(
								context);
						oDialog.setMessage(Utility.getString(
								"canNotInterruptSync", "不可中斷同步系統"));
						oDialog.setPositiveButton(
								Utility.getString("okMsg", "確定"), null);
						oDialog.show();
					} else if (GlobalSetting.screenSynHostState == GlobalSetting.ScreenSynHostState.screenSyncStateHost) {
						// The host returns to the lobby's ConsoleView instead of leaving the
						// session.
						Intent intent = new Intent();
						intent.setClass(context, LobbyActivity.class);
						intent.putExtra("ShowWhich", "ConsoleView");
						context.startActivity(intent);
					} else if (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender){
						// The sender cannot stop sync from here and only gets a toast; the third
						// argument, 30, is passed to ToastMsg as given.
						new ToastMsg (context,Config.StringsDic.get("sendcannotstop"),30);
					} else  if(GlobalSetting.screenSynState ==GlobalSetting.ScreenSynState.screenSynStateReceiver){
						// In this dialog the "yes" text sits on the negative button and runs the
						// disconnect, while "no" on the positive button just closes it.
						AlertDialog.Builder oDialog = new AlertDialog.Builder(context);
						oDialog.setMessage(Config.StringsDic.get("suretodisconnect")+ "？");
						oDialog.setNegativeButton(Config.StringsDic.get("yesMsg"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// 斷線
								MessagePackage messagePackage = new MessagePackage();
								// The close request depends on the protocol version: 1.6 or newer
								// sends a connection-message close, and older versions send a
								// screen-sync-message close. Both carry an empty payload.
								if(Config.screenSyncVersion >= 1.6){
									messagePackage.addMessageDataTypeConnectionMessage(
											GlobalSetting.ScreenSyncMessage.connectionMessageCloseConnection,"");
								}else{
									messagePackage.addMessageDataTypeScreenSyncMessage(
											GlobalSetting.ScreenSyncMessage.screenSyncMessageCloseConnection,"");										
								}
								MessagePackageController.sendMessageToServer(context,messagePackage);
								// Local state is reset only after the close message is passed to
								// sendMessageToServer. UID is cleared so no old session id stays
								// in use.
								GlobalSetting.screenSynState = GlobalSetting.ScreenSynState.screenSynStateNone;
								GlobalSetting.UID = null;
									// The broadcast's only extra is the key "StopService" with an
									// empty value.
									Intent intent = new Intent(Config.PackageName+"MAIN_RECEIVER");
									Bundle bundle = new Bundle();
									bundle.putString("StopService", "");
									intent.putExtras(bundle);
									context.sendBroadcast(intent);
								Main.controller.buttonController.buttonImageControl();
							}
						});
						oDialog.setPositiveButton(Config.StringsDic.get("noMsg"), null);
						oDialog.show();							
					}
				}else{
					// Logged out, SettingView opens with socket redirect on and URL redirect off,
					// the reverse of openWebView's logged-out path.
					GlobalSetting.isInWaitFlag = true;
					if(Main.controller.settingView == null)
						Main.controller.settingView = new SettingView(context);
					// Passes Main.mainLayout here, while openWebView passes
					// Main.controller.mainLayout.
					Main.controller.settingView.setParentLayout(Main.mainLayout);
					Main.controller.settingView.directToURLEnable = false;
					Main.controller.settingView.directToSocketEnable = true;
					Main.controller.settingView.build();
				}		
		  }
		};
		
	/**
	 * Reads a HashMap from tag key 1 and the parent view from tag key 2. The map must hold "ID",
	 * and also "PinCode" when isExecutiveYuan is set, because toString() is called on each value.
	 */
	public View.OnClickListener conferenceEnter = new View.OnClickListener() {
		public void onClick(View v) {
				if(!Main.controller.checkAutoTimeout()) return;
				@SuppressWarnings("unchecked")
				HashMap<String, Object> hashMap = (HashMap<String, Object>)v.getTag(1);
				GlobalSetting.parentView = (View)v.getTag(2);
				// For example, ID 42 sets the target directory to BaseTargetDirectoryPath + "/42".
				// It is set before any branch, so it changes even when neither Yuan flag is set
				// and no data is requested.
				Config.setTargetDirectoryPath(Config.BaseTargetDirectoryPath + "/" + hashMap.get("ID").toString());				
				if(Config.isExecutiveYuan){
					// PinCode "N" requests the meeting with an empty pin; any other value opens
					// EnterPinCodeView with the map so the user can enter one.
					if(hashMap.get("PinCode").toString().equals("N")){
						Log.d(DEV, "Pin Code N");
						Main.controller.requestMeetingData(hashMap.get("ID").toString(),"");					
					} else {
						Log.d(DEV, "Pin Code Y");
						new EnterPinCodeView(context, hashMap);
					}
				} else if(Config.isControlYuan){
					Main.controller.requestMeetingData(hashMap.get("ID").toString(),"");
				}
			}
	};		
	
	public View.OnClickListener downloadAllBook = new View.OnClickListener() {
		  public void onClick(View v) {
				if(!Main.controller.checkAutoTimeout())
					return;
				Log.d(DEV,"downloadAllBook");
				Main.controller.checkNetwork();
				if(!GlobalSetting.hasNetwork) return;	
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map=(HashMap<String, Object>)v.getTag();
				// The tag map is passed through unchanged, with the flag true.
				Main.controller.downloadAllFile(map,true);
		  }
	};
	
	public View.OnClickListener bookcase = new View.OnClickListener() {
	  public void onClick(View v) {
		  	if(!Main.controller.checkAutoTimeout())
		  		return;
			// The tag must read "roomID;roomName". For "15;Board", the room ID becomes "15", the
			// name and bookcase title become "Board", and the books folder checked is
			// BaseTargetDirectoryPath/15/Books.
			String[] spitTag = v.getTag().toString().split(";");
			// Fewer than two parts ends the tap, because spitTag[1] is read below.
			if(spitTag.length == 0 || spitTag.length==1) { return; }
			Log.d(DEV,"RoomID="+spitTag[0]+"   RoomName"+spitTag[1]);
			GlobalSetting.meetingRoomID = spitTag[0];
			GlobalSetting.MeetingName=spitTag[1];
			Config.setTargetDirectoryPath(Config.BaseTargetDirectoryPath + "/" + GlobalSetting.meetingRoomID);
			File folder = new File(Config.getTargetDirectoryPath()+"/Books");
			// listFiles() returns null when Books is missing or is not a directory, and that case
			// leaves flag false.
			File[] listFile =folder.listFiles();
			boolean flag = false;
			if (listFile!=null){
				// Any subdirectory counts; plain files in Books are ignored.
				for(int i=0 ;i< listFile.length; i ++){
					if(listFile[i].isDirectory()){
						flag = true;
						break;
					}
				}
			}
			// 1: the room already has downloaded books, 0: none
			if(flag){
				GlobalSetting.conferenceBookCaseState = 1;
			}else{
				GlobalSetting.conferenceBookCaseState = 0;				
			}
			GlobalSetting.bookCaseTitleName=spitTag[1];
			Intent intent = new Intent();
			intent.setClass(context,FliperBookCase.class); 
			context.startActivity(intent);
	  }
	};		
	
	public View.OnClickListener deleteRoom = new View.OnClickListener() {
	  public void onClick(View v) {
			if(!Main.controller.checkAutoTimeout()) 
				return;
			Log.d(DEV,"detailContent  tag="+v.getTag().toString());
			// Expects the same "roomID;roomName" tag as bookcase; the name is only used in the
			// confirmation text.
			String[] spitTag = v.getTag().toString().split(";");
			if(spitTag.length == 0) {
				return;
			}
				// Stored in a field so the dialog callback reads it later; a newer tap replaces it
				// before an earlier dialog is confirmed.
				deleteRoomID=spitTag[0];
				AlertDialog.Builder oDialog = new AlertDialog.Builder(context);
				oDialog.setMessage(Utility.getString("deleteMsg","刪除")+" "+spitTag[1]+"?");
				oDialog.setPositiveButton(Utility.getString("okMsg","確定"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Main.controller.deleteRoomByRoomID(deleteRoomID);
						// Refreshes the downloaded-files view after the room is deleted.
						Main.controller.watchDownloadFiles();
					}
				});
				oDialog.setNegativeButton(Utility.getString("cancelMsg","取消"), null);
				oDialog.show();						
	  }
	};	
	
	/**
	 * Written by deleteRoom and read only in its confirmation callback.
	 */
	String deleteRoomID;
	
	public View.OnClickListener backListener = new View.OnClickListener() {
		  public void onClick(View v) {
				if(!Main.controller.checkAutoTimeout())
					return;
				// today, news and search make conferenceViewBase visible again; the file state,
				// like any other state, leaves it unchanged.
				if(GlobalSetting.buttonState == GlobalSetting.ButtonState.today){
					Main.controller.conferenceViewBase.setVisibility(View.VISIBLE);
				}else if(GlobalSetting.buttonState == GlobalSetting.ButtonState.news){
					Main.controller.conferenceViewBase.setVisibility(View.VISIBLE);
				}else if(GlobalSetting.buttonState == GlobalSetting.ButtonState.search){
					Main.controller.conferenceViewBase.setVisibility(View.VISIBLE);
				}else if(GlobalSetting.buttonState == GlobalSetting.ButtonState.file){
				}
		  }
	};
	
	/**
	 * Returning false leaves the touch unconsumed, so the view's click listener still fires.
	 */
	public View.OnTouchListener TouchLight = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
			return false;
        }
	};
	
	private String getSingleSignOnURL(String url){
    	String newURL = url;
    	try {
    		// Encodes the whole page URL as UTF-8, so its ?, & and = characters can travel as the
    		// ToURL value. If encoding fails, the raw URL is kept.
    		newURL = URLEncoder.encode(url, "UTF-8");
	    } catch (UnsupportedEncodingException e) {
	    	DebugMessage.errorLog(DEV,"openWebView", "UnsupportedEncodingException: "+e.toString());
	    }
	    // logged out: the page alone, SettingView signs it on after log-in (directToURLEnable)
	    if(!GlobalSetting.isLogIn)
	    	return newURL;
	    
	    // The result has the form HOST_URL + "singlesignon.aspx?UserID=…&sPWD=…&ToURL=<encoded
	    // page>&mac=…&device=AndroidTablet&os=…&ver=…&code=…&Lang=…". sPWD is empty for guest
	    // logins and holds CipherUtility's encoded password otherwise.
	    newURL = Config.HOST_URL
				+"singlesignon.aspx?UserID="
				+GlobalSetting.Account+"&sPWD="
				+(GlobalSetting.isGuestLogin ? "" : CipherUtility.getEncodePassword(GlobalSetting.PassWord))
				+"&ToURL="+newURL+"&mac="+Config.MacAddress
				+"&device=AndroidTablet"
				+"&os="+Config.osVersion
				+"&ver="+Config.ApplicationVersion
				+"&code="+GlobalSetting.MeetingCode
				+"&Lang="+GlobalSetting.Lang;
	    // Logs the unwrapped page URL, not the signed one.
	    DebugMessage.informationLog("ClickFunction", "getSingleSignOnURL", "url = "+url);
	    return newURL;
	}
	
	private void openWebView(String webURL){
		// Checks the timeout again, even though each caller has already changed button state.
		if(!Main.controller.checkAutoTimeout())
			return;
		if(GlobalSetting.isLogIn){
			// webURL is stored before the connection test, so it is updated even when the network
			// toast is shown instead.
			GlobalSetting.webURL=webURL;
			if(Main.controller.isConnectingToNetwork()){	
						Main.controller.showWebView();
			}else{
					new ToastMsg(context,
							   Utility.getString("networkError","載具無連網路:請檢查當前是否已連上網路"));
				}
			}else{
				// Logged out, the URL is kept in webURL, and SettingView is opened with URL
				// redirect on so that stored page can follow log-in.
				GlobalSetting.webURL=webURL;
				if(Main.controller.settingView == null)
					Main.controller.settingView = new SettingView(context);
				Main.controller.settingView.setParentLayout(Main.controller.mainLayout);
				Main.controller.settingView.directToURLEnable = true;
				Main.controller.settingView.directToSocketEnable = false;
				Main.controller.settingView.build();
			}
	}
	
	

}
