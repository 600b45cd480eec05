/*
 * Registers the device for Google Cloud Messaging, keeps the returned registration ID in shared
 * preferences under gcmID, and reports that ID with a user ID to the conference web service.
 * registerGCM must have finished before registerAndroidGCMID is called, since the latter sends
 * whatever ID is stored at call time, or an empty string. Both run their network work on new
 * threads.
 */
package jalsanor.conference.GCM;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.WebService;

public class GCMController {
	private static final String TAG = "GCMController";
	
	public static final String PROJECT_NUM = "YOUR_GCM_SENDER_ID";
	
	public GoogleCloudMessaging gcm = null; 

	private static GCMController gcmController = null;
	private String gcmID = "";
	private Context context = null;
	
	public GCMController(Context context){
		this.context = context;
	}
	
	/**
	 * Lazily creates one shared instance; the context from the first call is kept, and contexts
	 * passed later are ignored.
	 */
	public static GCMController getSelf(Context context){
		if(gcmController == null){
			gcmController = new GCMController(context);
		}
		return gcmController;
	}
	
	public String getRegistrationId() {
		gcmID = context.getSharedPreferences(Config.sharedPreferenceName, 0).getString("gcmID", "");
	    return gcmID;
	} 	
	
	public void registerGCM(){
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					if(gcm==null){
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					
					// register blocks until the ID arrives, which is why it runs on this thread;
					// an IOException leaves the stored ID unchanged.
					gcmID = gcm.register(PROJECT_NUM);
					
			        context.getSharedPreferences(Config.sharedPreferenceName, 0).edit().putString("gcmID", gcmID).commit();
					
				} catch (IOException e) {
					DebugMessage.errorLog(TAG, "registerGCM" , "IOException: " + e.toString());
				}
			}
		}).start();	
	}
	
	public void registerAndroidGCMID(final String userID,final Handler handler){
		
		final HashMap<String,String> finalDictionary = new HashMap<String,String>();
		finalDictionary.put("UserID", userID);
		finalDictionary.put("Password", "");
		finalDictionary.put("GCM_ID", GCMController.getSelf(context).getRegistrationId() );
		finalDictionary.put("MacAddress", "");
		
		new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					WebService ws = new WebService(Config.HOST_URL + "webservice/PushNotificationInfoService.asmx", "RegisterAndroidGCMID");
					String result = ws.getWebServiceReportString(finalDictionary);
					
					if(handler != null){
						// The service answers the string 1 on success; the handler then gets what
						// 1, and any other reply gives what 0. Nothing is sent when an exception
						// is thrown.
						if(result.equals("1")){
							handler.sendEmptyMessage(1);
						}else{
							handler.sendEmptyMessage(0);
						}
					}					

				}catch(NumberFormatException nfe){
					DebugMessage.errorLog(TAG, "setDeviceToken" , "NumberFormatException: " + nfe.toString());
				}catch(Exception e){
					DebugMessage.errorLog(TAG, "setDeviceToken" , "Exception: " + e.toString());
				}	
			}
		}).start();
	}
}
