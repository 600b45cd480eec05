/*
 * Requests a room's department list from the web service on a background thread and hands it to
 * the caller's Handler as a list of maps holding departmentID and departmentName. getList posts
 * the room ID and passes a non-empty reply to parseJSON. The message's obj is null when the reply
 * is empty or cannot be parsed, and its what is left at 0 in every case.
 */
package jalsanor.conference.webService;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Web.JSONOperation;
import jalsanor.hamastars.ebook.utility.DebugMessage;

public class GetDepartmentList{
	private static final String TAG = "GetDepartmentList";
	
	private String webServiceUrl;
	
	/**
	 * 成員初始化
	 */
	public GetDepartmentList(){
		this.webServiceUrl = Config.HOST_URL +  "Api/GetDepartmentList.ashx";
	}
	
	
	/**
	 * 取得所有單位列表
	 * 
	 * @param roomID 房間代號
	 * @param getDepartmentListHandler 單位列表Handler
	 */
	public void getList(final String roomID, final Handler getDepartmentListHandler){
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
				
				if(!result.equals("")){
					//解析JSON
					list = parseJSON(result);
				}
				
				//設定訊息
				Message m = new Message();
				m.obj = list;
				
				//發送訊息
				getDepartmentListHandler.sendMessage(m);
			}
		}).start();
	}
	
	
	/**
	 * 解析JSON資料
	 * 
	 * @param data JSON格式資料
	 * @return 單位資料列表
	 */
	private List<HashMap<String, Object>> parseJSON(String data){
		try {
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
				
			//取的回傳資料
			JSONArray jsonArray = new JSONArray(data);
			
			for(int i = 0; i < jsonArray.length(); i++){
				HashMap<String, Object> department = new HashMap<String, Object>();
				
				JSONObject mainObject = jsonArray.getJSONObject(i);
				
				//取出名稱與設定資料
				department.put("departmentID", mainObject.getString("DepartmentID"));
				department.put("departmentName", mainObject.getString("DepartmentName"));
				
				list.add(department);
			}
			
			return list;
		} catch (JSONException e) {
			// A failure on any element drops the whole list, and the caller receives null.
			DebugMessage.errorLog(TAG, "parseJSON", "JSONException: " + e.toString());
		} catch (Exception e){
			DebugMessage.errorLog(TAG, "parseJSON", "Exception: " + e.toString());
		}
		
		return null;
	}
}
