/*
 * Fetches a meeting room's attendee list from the web service on a background thread, turns the
 * JSON reply into one map per member, and posts the list to a caller-supplied Handler. getList
 * sends the request and calls parseJSON. parseJSON also sets the shared signOutState field, which
 * getList then reads to choose the message's what code, so parsing must finish before the message
 * is built. While parsing, each signed-in member's signature image is downloaded into
 * PathInfo.signatureImagePath unless a file of the derived name is already there.
 */
package jalsanor.conference.webService;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jalsanor.conference.PathInfo;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Web.JSONOperation;
import jalsanor.hamastars.ebook.utility.BitmapOperation;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;

public class GetAttendMember{
	private static final String TAG = "GetAttendMember";
	
	private String webServiceUrl;
	
	/**
	 * Holds the is_signout value of the last parsed reply; it starts at "0" and keeps its previous
	 * value when a reply is empty or parsing fails before that key is read.
	 */
	private String signOutState; //簽退狀態
	
	/**
	 * 成員初始化
	 */
	public GetAttendMember(){
		this.webServiceUrl = Config.HOST_URL +  "Api/GetAttendMember.ashx";
		
		this.signOutState = "0";
	}
	
	
	/**
	 * 取得所有會議成員列表
	 * 
	 * @param roomID 房間代號
	 * @param getAttendMemberHandler 成員列表Handler
	 */
	public void getList(final String roomID, final Handler getAttendMemberHandler){
		new Thread(new Runnable(){
			@Override
			public void run() {
				//設定傳送參數
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("RoomID", roomID);
								
				//傳送並取得回傳資料
				String result = JSONOperation.post(webServiceUrl, params);
				
				//判斷回傳資料
				List<HashMap<String, Object>> list = null;
				
				// An empty reply skips parsing, so the message carries a null list, the same as a
				// parse failure.
				if(!result.equals("")){
					//解析JSON
					list = parseJSON(result);
				}
				
				//設定訊息
				Message m = new Message();
				m.obj = list;
				
				//判斷簽退狀態
				if(signOutState.equals("0")){
					// what is 0 only when is_signout was exactly "0"; any other string gives 1.
					m.what = 0;
				} else {
					m.what = 1;
				}
				
				//發送訊息
				getAttendMemberHandler.sendMessage(m);
			}
		}).start();
	}
	
	
	/**
	 * 解析JSON資料
	 * 
	 * @param data JSON格式資料
	 * @return 成員資料列表
	 */
	private List<HashMap<String, Object>> parseJSON(String data){
		try {
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			
			//取得簽退狀態
			signOutState  = new JSONObject(data).getString("is_signout");
			
			//取的回傳資料
			JSONArray jsonArray = new JSONObject(data).getJSONArray("data");
			
			for(int i = 0; i < jsonArray.length(); i++){
				HashMap<String, Object> member = new HashMap<String, Object>();
				
				JSONObject mainObject = jsonArray.getJSONObject(i);
				
				//取出名稱與設定資料
				member.put("otherID", mainObject.getString("OtherID"));
				member.put("userID", mainObject.getString("UserID"));
				member.put("userName", mainObject.getString("UserName"));
				member.put("depName", mainObject.getString("DepName"));
				member.put("positionName", mainObject.getString("PositionName"));
				
				// SignInStatus becomes "1" only for the text "true"; anything else, including
				// "false", becomes "0".
				if(mainObject.getString("SignInStatus").equals("true")){
					member.put("signInStatus", "1");
				} else {
					member.put("signInStatus", "0");
				}
				
				String url = mainObject.getString("SignInOutPicture");
				
				//確認簽到檔是否為圖片
				boolean isImageExist = FileOperation.isImage(url);
				
				if(isImageExist){
					//取得簽到檔網址
					member.put("signInPictureUrl", url);
					
					//確認會議成員是否有簽到
					if(member.get("signInStatus").toString().equals("1")){
						// Example: a picture URL ending in "/sig/ab12.png" gives "ab12.png", then
						// "ab12.pdiact", the local name checked and written below. A last segment
						// without a dot makes the substring call throw, and the generic catch then
						// returns null for the whole list.
						url = url.substring(url.lastIndexOf(File.separator) + 1);
						
						//取得簽名檔名稱
						url = url.substring(0, url.lastIndexOf(".")) + ".pdiact";
						
						//設定儲存路徑
						File signatureFolder = new File(PathInfo.signatureImagePath);
						
						if(!signatureFolder.exists()){
							signatureFolder.mkdirs();
						}
						
						//檢查檔案是否存在
						File file = new File(signatureFolder.getAbsolutePath() + File.separator + url);
						
						if(!file.exists()){
							//下載簽名檔至特定路徑
							Bitmap signatureBitmap = BitmapOperation.getUrlBitMap(member.get("signInPictureUrl").toString());
							
							BitmapOperation.saveBitmapToFile(signatureBitmap, signatureFolder.getAbsolutePath(), url);
						}
					}
				} else {
					member.put("signInPictureUrl", "");
				}
				
				//取得及設定會議成員使用者類型
				member.put("userType", mainObject.getInt("UserType"));
				
				// FaceImgSrc is optional; members without it get an empty string, so the key is
				// present in every map.
				if(mainObject.has("FaceImgSrc")){
					//有臉部辨識資料
					member.put("faceImgSrc", mainObject.getString("FaceImgSrc"));
				} else {
					member.put("faceImgSrc", "");
				}
				
				list.add(member);
			}
			
			return list;
		} catch (JSONException e) {
			// A failure on any single member discards the whole list and returns null.
			DebugMessage.errorLog(TAG, "parseJSON", "JSONException: " + e.toString());
		} catch (Exception e){
			DebugMessage.errorLog(TAG, "parseJSON", "Exception: " + e.toString());
		}
		
		return null;
	}
}
