/*
 * Builds a sign-in or sign-out upload for one user, sends it to the SignInOrSignOut service, and
 * then reports the outcome in a dialog. startZipFile runs on a worker thread: it writes the user
 * fields as upload.xml, zips that with an optional extra file into upload.zip, and then signals
 * dataHandler. dataHandler starts the upload, with uploadFinishedHandler receiving the result.
 * Both handlers belong to the Looper of the thread that runs the constructor, so the upload start
 * and the dialog run there, not on the worker thread. Each call reuses the same two file names in
 * PathInfo.uploadFolderPath.
 */
package jalsanor.conference.webService;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.xmlpull.v1.XmlSerializer;

import jalsanor.conference.Main;
import jalsanor.conference.PathInfo;
import jalsanor.hamastars.ebook.EnAndDecryption.XCoder;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Web.UpLoader;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.Utility;

public class UploadSignature{
	private final String TAG = "UploadSignature";
	
	private Context context;
	
	/**
	 * The keys read are roomID, otherID, userID, userName and positionName; each is written only
	 * if present, using its toString value.
	 */
	private HashMap<String, Object> userData;
	
	private Handler dataHandler;
	private Handler uploadFinishedHandler;
	
	/**
	 * 建構子
	 * 
	 * @param context context
	 * @param userData 使用者資料
	 */
	public UploadSignature(Context context, HashMap<String, Object> userData){
		this.context = null;
		this.userData = null;
		
		// Runs once the zip is ready; the message content is ignored.
		this.dataHandler = new Handler(new Handler.Callback(){
			@Override
			public boolean handleMessage(Message msg) {
				UpLoader uploader = new UpLoader(UploadSignature.this.context);
				
				//取得資料上傳網址
				String webServiceUrl = Config.HOST_URL + "api/SignInOrSignOut.ashx";
				
				//上傳資料
				uploader.addUploadData(webServiceUrl, PathInfo.uploadFolderPath + File.separator + "upload.zip", "");
				// Completion of the upload is routed to uploadFinishedHandler, which builds the
				// result dialog.
				uploader.finishHandler = uploadFinishedHandler;
				uploader.successWithMessage = false;
				uploader.failWithMessage = false;
				uploader.uploadFile(Utility.getString("dataUploadPleaseWaitMSg", "上傳數據中，請稍候！"), Utility.getString("progress", "進度"), false, false, true);
				
				return true;
			}
		});
		
		//上傳完成處理
		uploadFinishedHandler = new Handler(new Handler.Callback(){
			@Override
			public boolean handleMessage(Message msg) {
				// msg.what 0 means failure and any other value means success. A non-empty String
				// in msg.obj becomes the title with "Error " or "Finish " removed wherever it
				// appears; for example, "Finish Signed in" shows "Signed in".
				String message = (String)msg.obj;
				
				AlertDialog.Builder alert = new AlertDialog.Builder(UploadSignature.this.context);
				alert.setCancelable(false);
				
				if(msg.what == 0){
					//上傳失敗
					if(message != null && !message.equals("")){
						alert.setTitle(message.replace("Error ", ""));
					} else {
						alert.setTitle(Utility.getString("uploadFailed", "上傳失敗"));
					}
				} else {
					//上傳成功
					if(message != null && !message.equals("")){
						alert.setTitle(message.replace("Finish ", ""));
					} else {
						alert.setTitle(Utility.getString("uploadSuccess", "上傳成功"));
					}
					
					//更新成員列表
					if(Main.controller.signatureListView != null && Main.controller.signatureListView.getVisibility() == View.VISIBLE){
						Main.controller.signatureListView.getMemberList();
					}
				}
				
				// Confirming the dialog reloads the meeting web view at its current URL.
				alert.setPositiveButton(Utility.getString("okMsg", "確定"), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//取得目前網頁連結
						String currentUrl = Main.controller.contentView.meetingWebView.getCurrentWebUrl();
						
						//更新網頁
						Main.controller.contentView.meetingWebView.updateURL(currentUrl);
					}
				});
				
				alert.show();
				
				return true;
			}
		});
		
		// context and userData are assigned last; the handlers read this.context only when a
		// message arrives, after construction has set it.
		this.context = context;
		this.userData = userData;
	}
	
	
	/**
	 * 壓縮檔案
	 * 
	 * @param uploadFileName 上傳檔案路徑
	 */
	public void startZipFile(final String uploadFileName){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each exit path below calls showWaitingMessage again with 0 before signalling a
				// handler.
				Utility.showWaitingMessage(context, 1, Utility.getString("dataUploadPleaseWaitMSg", "上傳數據中，請稍候！"), false);
				
				//設定儲存路徑
				String savePath = PathInfo.uploadFolderPath + File.separator + "upload.xml";
			    
				XmlSerializer serializer = Xml.newSerializer();
				
				StringWriter xmlWriter = new StringWriter();
				
				try {
				    serializer.setOutput(xmlWriter);
				    
				    //設定開頭編碼
				    serializer.startDocument("UTF-8", true);
				    
				    //設定父節點
				    serializer.startTag("", "PostData");
				    
				    //設定房間代號
				    if(userData.containsKey("roomID")){
				    	serializer.startTag("", "RoomID");
				    	serializer.text(userData.get("roomID").toString());
				    	serializer.endTag("", "RoomID");
				    }
				    
				    //設定簽到代號
				    if(userData.containsKey("otherID")){
				    	serializer.startTag("", "OtherID");
					    // A literal "null" string is written as an empty OtherID element.
					    if(userData.get("otherID").toString().equals("null")){
					    	serializer.text("");
					    } else {
					    	serializer.text(userData.get("otherID").toString());
					    }
				    	serializer.endTag("", "OtherID");
				    }
				    
				    //設定會員代號
				    if(userData.containsKey("userID")){
				    	serializer.startTag("", "UserID");
					    // UserID is the only field passed through XCoder.XEncode; the others are
					    // written as plain text.
					    serializer.text(XCoder.XEncode(userData.get("userID").toString()));
				    	serializer.endTag("", "UserID");
				    }
				    
				    //設定會員名稱
				    if(userData.containsKey("userName")){
				    	serializer.startTag("", "UserName");
					    serializer.text(userData.get("userName").toString());
				    	serializer.endTag("", "UserName");
				    }
				    
				    //設定職稱名稱
				    if(userData.containsKey("positionName")){
				    	serializer.startTag("", "PositionName");
					    serializer.text(userData.get("positionName").toString());
				        serializer.endTag("", "PositionName");
				    }
				    
				    //設定父節點結束
				    serializer.endTag("", "PostData");
				    
				    //設定結尾
				    serializer.endDocument();
				    
				    //儲存資料
				    Writer xmlOutput = new FileWriter(savePath);
				    
				    // The inner finally closes the file even when the write throws; the
				    // IOException still reaches the outer catch.
				    try {
				    	xmlOutput.write(xmlWriter.toString());
				    } finally {
				    	xmlOutput.close();
				    }
				} catch (IOException e) {
				    DebugMessage.errorLog(TAG, "startZipFile", "IOException: " + e.toString());
				    Utility.showWaitingMessage(context, 0, "", false);
				    // A failure at either step sends what 0, so the dialog shows the failure
				    // title.
				    uploadFinishedHandler.sendEmptyMessage(0);
				    return;
				}
				
				try {
					// A leftover upload.zip is deleted first, so the archive built below holds
					// only this call's files.
					if(new File(PathInfo.uploadFolderPath + File.separator + "upload.zip").exists()){
						new File(PathInfo.uploadFolderPath + File.separator + "upload.zip").delete();
					}
					
					ZipFile zipFile = new ZipFile(PathInfo.uploadFolderPath + File.separator + "upload.zip");
					
					ArrayList<File> filesToAdd = new ArrayList<File>();
					
					filesToAdd.add(new File(PathInfo.uploadFolderPath + File.separator + "upload.xml"));
					
					// An empty uploadFileName means only the XML is packed.
					if(!uploadFileName.equals("")){
						filesToAdd.add(new File(uploadFileName));
					}
					
					ZipParameters parameters = new ZipParameters();
					parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
					parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
					
					zipFile.addFiles(filesToAdd, parameters);
				} catch (ZipException e) {
					DebugMessage.errorLog(TAG, "startZipFile", "ZipException: " + e.toString());
					Utility.showWaitingMessage(context, 0, "", false);
					uploadFinishedHandler.sendEmptyMessage(0);
					return;
				}
				
				Utility.showWaitingMessage(context, 0, "", false);
				
				//呼叫資料上傳Handler
				dataHandler.sendEmptyMessage(0);
			}
		}).start();
	}
}
