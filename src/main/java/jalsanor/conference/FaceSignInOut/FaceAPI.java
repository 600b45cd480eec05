/*
 * Uploads a captured face photo to the conference server for three purposes: enrolling a user's
 * face, signing that user into the current meeting room, and signing into the room from the face
 * alone. Each public method checks for the file on the calling thread and raises a wait message.
 * It then sends the multipart request from a new thread and reports the server's text through
 * GlobalSetting.currentActivity on its UI thread. An unrecognised sign-in in updateFacePictureFile
 * can chain into buildFacePictureFile with the same photo.
 */
package jalsanor.conference.FaceSignInOut;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Web.HttpClient;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * All three methods upload the same face.jpg under nonBookFolder as multipart field "files" and
 * show the server's reply text in a dialog, or 上傳失敗 when the upload fails. If the file is absent,
 * nothing happens: no wait message and no request.
 */
public class FaceAPI {
	public static String userID="";
	
	private static final String TAG = "FaceAPI";
	public static final int BUILD_FACE = 0;
	public static final int UPDATE_FACE = 1;
	public static final int FACE_RECONGNIZE = 2;
	
	/**
	 * Enrols the photo for the given user through UploadUserFace; the worker uses the userID
	 * parameter it captures, not the static field.
	 */
	public static void buildFacePictureFile(String userID){
		final String facePictureFilePath = Config.SDCardRoot
				+ File.separator + Config.ModifyRootDirectoryPath + File.separator
				+ "nonBookFolder" + File.separator + "face.jpg";
		
		File file = new File(facePictureFilePath);
		if(file.exists()){
			// The wait message is raised on the calling thread before the worker starts. The
			// worker clears it with mode 0 once a response has arrived or the upload has failed.
			Utility.showWaitingMessage(GlobalSetting.currentActivity,1,Utility.getString("dataUploadPleaseWaitMSg", "上傳數據中，請稍候！"),false);
			
			// The request runs on its own thread so the caller, such as the dialog click handler
			// in updateFacePictureFile, is not blocked; connect and read timeouts are 30 s each.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						FileOperation.getBytesFromFile(new File(facePictureFilePath));
						
						HashMap<String, String> headers = new HashMap<String, String>();
						headers.put("contenttype", "multipart/form-data");
						HttpClient httpClient = new HttpClient(Config.HOST_URL + "Api/FaceRecognition/UploadUserFace.ashx?userid="+userID, headers);

						httpClient.setConnectTimeout(30000);
						httpClient.setReadTimeout(30000);
						// The photo goes as form field files with type image/jpeg; an IOException
						// from any step in this try skips the delete and the result dialog and
						// goes to showUploadFailed, so face.jpg stays on disk.
						httpClient.setPost (null, "files", new File(facePictureFilePath), "image/jpeg");
						final String result = httpClient.getResult();
						
						File file = new File(facePictureFilePath);
						// The photo is deleted once any response text arrives, whatever it says,
						// so a second call without a new capture finds no file and does nothing.
						file.delete();
						
						Utility.showWaitingMessage(GlobalSetting.currentActivity,0,"",false);

						// Dialogs must be built on the UI thread, so the reply is posted there;
						// result is final so the inner Runnable can read it.
						GlobalSetting.currentActivity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(GlobalSetting.currentActivity); 
				                builder.setMessage(result);								                
				                builder.setNegativeButton(Utility.getString("okMsg", "確定"),null);       

		                        builder.show();						                        	
							}
						});
						
					} catch (IOException e) {
						DebugMessage.errorLog(TAG, "buildFacePictureFile" , "IOException: " + e.toString());
						showUploadFailed();
					}
				}
			}).start();

		}

	}	
		
	/**
	 * Signs the given user into the room held in GlobalSetting.meetingRoomID, which is read when
	 * the worker runs, not when this method is called.
	 */
	public static void updateFacePictureFile(String userID){
		final String facePictureFilePath = Config.SDCardRoot
				+ File.separator + Config.ModifyRootDirectoryPath + File.separator
				+ "nonBookFolder" + File.separator + "face.jpg";

		File file = new File(facePictureFilePath);
		if(file.exists()){
			Utility.showWaitingMessage(GlobalSetting.currentActivity,1,Utility.getString("dataUploadPleaseWaitMSg", "上傳數據中，請稍候！"),false);
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						FileOperation.getBytesFromFile(new File(facePictureFilePath));
						
						HashMap<String, String> headers = new HashMap<String, String>();
						headers.put("contenttype", "multipart/form-data");
						HttpClient httpClient = new HttpClient(Config.HOST_URL + "Api/FaceRecognition/FaceSignIn.ashx?roomid="+GlobalSetting.meetingRoomID+"&userid="+userID, headers);

						httpClient.setConnectTimeout(30000);
						httpClient.setReadTimeout(30000);
						httpClient.setPost (null, "files", new File(facePictureFilePath), "image/jpeg");
						final String result = httpClient.getResult();
						
						Utility.showWaitingMessage(GlobalSetting.currentActivity,0,"",false);

						GlobalSetting.currentActivity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
				                AlertDialog.Builder builder = new AlertDialog.Builder(GlobalSetting.currentActivity);
				                // Only the exact reply Error 臉部辨識失敗 offers re-enrolment and keeps
				                // face.jpg. For example, on that reply tapping 是 runs
				                // buildFacePictureFile(userID), which finds the kept file, uploads
				                // it as the user's face and then deletes it. Any other reply,
				                // success or a different error, deletes the photo and is shown as
				                // it is.
				                if(result.equals("Error 臉部辨識失敗")){
				                	builder.setMessage("辨識失敗，是否更新照片");
				                	builder.setNegativeButton(Utility.getString("noMsg", "否"),null);
				                	builder.setPositiveButton(Utility.getString("yesMsg", "是"),new DialogInterface.OnClickListener(){
				                		@Override
										public void onClick(DialogInterface dialog, int which) {
				                			FaceAPI.buildFacePictureFile(userID);
										}	
				                	});
				                } else {
				                	File file = new File(facePictureFilePath);
									file.delete();
									
					                builder.setMessage(result);
					                builder.setNegativeButton(Utility.getString("okMsg", "確定"),null);
				                }
				                builder.show();						                        	
							}
						});
						
					} catch (IOException e) {
						DebugMessage.errorLog(TAG, "updateFacePictureFile" , "IOException: " + e.toString());
						showUploadFailed();
					}
				}
			}).start();
		}

	}	
	
	/**
	 * Signs into the current room from the photo alone: the URL carries only roomid and no user
	 * ID, and the photo is deleted after the reply as in buildFacePictureFile.
	 */
	public static void faceRecongnize(){
		final String facePictureFilePath = Config.SDCardRoot
				+ File.separator + Config.ModifyRootDirectoryPath + File.separator
				+ "nonBookFolder" + File.separator + "face.jpg";
		
		File file = new File(facePictureFilePath);
		if(file.exists()){
			Utility.showWaitingMessage(GlobalSetting.currentActivity,1,Utility.getString("dataUploadPleaseWaitMSg", "上傳數據中，請稍候！"),false);
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						FileOperation.getBytesFromFile(new File(facePictureFilePath));
						
						HashMap<String, String> headers = new HashMap<String, String>();
						headers.put("contenttype", "multipart/form-data");
						HttpClient httpClient = new HttpClient(Config.HOST_URL + "Api/FaceRecognition/AllFaceSignIn.ashx?roomid="+GlobalSetting.meetingRoomID, headers);
		
						httpClient.setConnectTimeout(30000);
						httpClient.setReadTimeout(30000);
						httpClient.setPost (null, "files", new File(facePictureFilePath), "image/jpeg");
						final String result = httpClient.getResult();

						File file = new File(facePictureFilePath);
						file.delete();
						
						Utility.showWaitingMessage(GlobalSetting.currentActivity,0,"",false);
		
						GlobalSetting.currentActivity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(GlobalSetting.currentActivity); 
				                builder.setMessage(result);								                
				                builder.setNegativeButton(Utility.getString("okMsg", "確定"),null);       
		
		                        builder.show();						                        	
							}
						});
						
					} catch (IOException e) {
						DebugMessage.errorLog(TAG, "faceRecongnize" , "IOException: " + e.toString());
						showUploadFailed();
					}
				}
			}).start();
		}

	}	

	/**
	 * Clears the wait message and tells the user the upload failed.
	 */
	private static void showUploadFailed(){
		Utility.showWaitingMessage(GlobalSetting.currentActivity,0,"",false);

		// Called from the worker threads' catch blocks, so the dialog is posted to the UI thread
		// of whichever activity is current at that moment.
		GlobalSetting.currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(GlobalSetting.currentActivity);
				builder.setMessage(Utility.getString("uploadFailed", "上傳失敗"));
				builder.setNegativeButton(Utility.getString("okMsg", "確定"),null);
				builder.show();
			}
		});
	}

}
