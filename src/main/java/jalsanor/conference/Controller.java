/*
 * Coordinates the conference screen. It owns the panels placed in the main RelativeLayout
 * (content, sign-in list, signature board, settings and web cam) and switches between them, and it
 * turns meeting XML returned by web services into the nested RoomList of rooms, categories and
 * books. Web requests run on worker threads and report back through Handler fields created with
 * this object, so UI work such as the progress dialog, toasts and downloads starts on the thread
 * that constructed the Controller. Most received XML is first written to a fixed file under the
 * configured directories and then parsed from there with SAX, so each such call overwrites the
 * file the previous one left. Many steps read and write static state in GlobalSetting and Config
 * and reach the live instance through Main.controller. The constructor creates RoomList, the
 * ButtonController and the progress dialog that the other methods use.
 */
package jalsanor.conference;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import jalsanor.conference.Loader.ConferenceListXml;
import jalsanor.conference.eventFunction.ClickFunction;
import jalsanor.conference.views.AddNewMemberView;
import jalsanor.conference.views.ConferenceViewBase;
import jalsanor.conference.views.FaceImageView;
import jalsanor.conference.views.ScreenCaptureView;
import jalsanor.conference.views.SettingView;
import jalsanor.conference.views.SignatureBoard;
import jalsanor.conference.views.SignatureListView;
import jalsanor.conference.web.DownLoader;
import jalsanor.conference.web.LoginWebView;
import jalsanor.conference.web.MultiDownLoader;
import jalsanor.conference.web.SyncWebviewActivity;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.MeetingHub.Loader.ConferenceFileXMLParser;
import jalsanor.hamastars.ebook.MeetingHub.Loader.ConferenceRoomAndFilesXmlParser;
import jalsanor.hamastars.ebook.Web.DownloadQueue;
import jalsanor.hamastars.ebook.Web.DownloadingBook;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.database.SellingBookData;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.socket.ConferenceReceiver;
import jalsanor.hamastars.ebook.socket.MessagePackage;
import jalsanor.hamastars.ebook.socket.MessagePackageController;
import jalsanor.hamastars.ebook.socket.ServiceManager;
import jalsanor.hamastars.ebook.synchronism.AudioReceiver;
import jalsanor.hamastars.ebook.synchronism.AudioSender;
import jalsanor.hamastars.ebook.synchronism.CameraSurfaceView;
import jalsanor.hamastars.ebook.synchronism.MediaReceiver;
import jalsanor.hamastars.ebook.synchronism.WebCamView;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.utility.WebService;
import jalsanor.hamastars.executiveyuan.xmlparser.ControlYuanLoginDataXmlParser;
import jalsanor.hamastars.executiveyuan.xmlparser.DownloadFileListXmlParser;
import jalsanor.hamastars.executiveyuan.xmlparser.MeetingDataXmlParser;

public class Controller {

	/**
	 * Tag for most Log calls here; autoDeleteDeadLineFolder and downloadFile also log under their
	 * own literal tags.
	 */
	String DEV = "Controller";
	
	public ConferenceViewBase conferenceViewBase;	
	public SettingView settingView = null;
	public LoginWebView loginWebView = null;
	public ContentView contentView = null;
	public SignatureListView signatureListView = null;
	public SignatureBoard signatureBoard = null;
	public AddNewMemberView addNewMemberView = null;
	public FaceImageView faceImageView = null;
	
	
	public TextView nameView;
	public RelativeLayout.LayoutParams nameViewParams;
	
	public ImageButton backToTopBtn;
	public ImageButton backBtn;
	private Context context = null;
	
	public RelativeLayout buttonLayout;
	public RelativeLayout mainLayout;
	
	int loginBtnWidth = 155;
	int loginBtnHeight = 57;
	int backToTopWidth = 174;

	/**
	 * Created on first use by restartService or autoSync and given this object's
	 * stopServiceHandler, buttonImageControlHandler, downloadHandler and, when screen capture is
	 * on, screenShotHandler.
	 */
	public ConferenceReceiver myBroadcastReceiver = null;
	/**
	 * Selects AudioReceiver when true and MediaReceiver when false in audioReceiverStart.
	 */
	boolean useAudio = true;
	
	public CameraSurfaceView simpleCamera;

	public ImageView videoImageView;
	Bitmap receiverBitmap;
	public ScreenCaptureView screenCaptureView;
	
	// 紀錄會議列表的資訊
	public ArrayList<Object> RoomList; 
	
	public boolean videoReceiverTAG = false;
	public boolean audioReceiverTAG = false;
	public MediaReceiver mediaReceiver;
	public AudioReceiver audioReceiver;
	public AudioSender audioSender;
	
	public boolean punchingThreadEnable = false;
	public Thread punchingThread; 

	/**
	 * Filled by parseMeetingDataXML; handler message 1 treats this and downloadFileList both being
	 * null as an invalid meeting ID.
	 */
	public ArrayList<Object> meetingDataList;
	public ArrayList<HashMap<String, Object>> downloadFileList;
	/**
	 * Description of one meeting file (RoomID, RoomName, StartTime, CategoryID, CategoryName,
	 * AttachName, Path, optional Version). It is replaced by handleWebserviceStr and downloadFile,
	 * and startdownloadHandler reads its Version.
	 */
	public HashMap<String, Object> meetingFileInfo;
	
	public ClickFunction clickFunction;
	public ConferenceListXml conferenceListXml;

	public ButtonController buttonController;
	/**
	 * Whole document from the last ConferenceFileXMLParser run in handleWebserviceStr or the
	 * isControlYuan branch of parseDownloadFileListXml; its "MeetingFileInfo" entry is what the
	 * rest of the class uses.
	 */
	private HashMap<String, Object> ebookhub;
	
	/**
	 * Set from GlobalSetting.scaleWidth and scaleHeight in the constructor; buttonWidth and
	 * buttonHeight are set only on tablets.
	 */
	int buttonSize;
	int buttonXGap;
	int buttonTextSize;
	int nameTextSize;
	int buttonWidth;
	int buttonHeight;
	/**
	 * Spinner shown by handler message 2 and hidden by message 3 around each meeting-data request;
	 * the user cannot cancel it.
	 */
	private ProgressDialog pd;

	// 接收會議列表資訊的 event
	private Thread requestMeetingDataThread;
	/**
	 * Result code from the isExecutiveYuan meeting-data parse. Handler message 1 reports an error
	 * unless it is "1"; while it is null that check is skipped.
	 */
	String loginState;
	
	/**
	 * Runs on the looper of the thread that constructed the Controller and receives the messages
	 * from requestMeetingData's worker. Codes: 1 ends an isExecutiveYuan request and reports bad
	 * IDs, 2 shows the spinner, 3 hides it, 4 rebuilds the setting view, 6 ends other requests, 7
	 * opens instructs.pdf in a PDF viewer.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if(requestMeetingDataThread != null)
				{ 
					// Message 1 is the worker's last step, so the thread is already finishing;
					// clearing the field lets the next request hold a new thread.
					requestMeetingDataThread.interrupt();
					requestMeetingDataThread = null;
				}
				
				// A state other than "1" shows the ID error and returns, so the check below only
				// runs for "1" or a null state.
				if (loginState != null) {
					if (!loginState.equals("1")) {
						new ToastMsg(context, " 會議識別碼錯誤 ",30);
						return;
					}
				}
				
				// Both lists are null, for example, after the isExecutiveYuan parse threw, because
				// its catch clears them.
				if(meetingDataList == null && downloadFileList == null)
					new ToastMsg(context, " 會議識別碼錯誤 ",30);					
				 
				break;
			case 2:
				// An already visible dialog is hidden and shown again rather than stacked, so one
				// spinner is on screen either way.
				if (pd.isShowing()) {
					pd.hide();
					pd.show();
				} else {
					pd.show(); 
				}

				break;
			case 3:
				pd.hide();
				break;
			case 4:
				settingView.build();
				break;
			case 6:
				if (requestMeetingDataThread != null)
				{
					requestMeetingDataThread.interrupt();
					requestMeetingDataThread = null;
				}
				
				break;
			case 7:
				// The PDF is read from Config.BaseTargetDirectoryPath. Any failure, such as no app
				// accepting the application/pdf view intent, is caught and nothing is shown.
				File file = new File(Config.BaseTargetDirectoryPath+"/instructs.pdf");
				try
				{
					Uri path = Uri.fromFile(file);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(path, "application/pdf");
					context.startActivity(intent);
				}
				catch(Exception e)
				{					
				}
				
				break;
			}
		}
	};

	/**
	 * Hides the sign-in list and releases the signature board before showing the web content, then
	 * loads GlobalSetting.webURL. contentView is used without a null check, so it must already
	 * exist.
	 */
	public void showWebView() {
		if (signatureListView != null)
			signatureListView.hide();
		if (signatureBoard != null)
			signatureBoard.release();
		
		contentView.setVisibility(View.VISIBLE);
		contentView.showWebView();
		contentView.meetingWebView.updateURL(GlobalSetting.webURL);
	}

	/**
	 * 點選標題等顯示下載列表的畫面
	 */
	public void watchDownloadFiles() {
		// Same teardown as showWebView, then shows the normal content view filled from RoomList
		// and refreshes the button images through Main.controller.
		if (signatureListView != null)
			signatureListView.hide();

		if (signatureBoard != null)
			signatureBoard.release();
		
		contentView.setVisibility(View.VISIBLE);
		contentView.showNormalView();
		contentView.updateDataSection(RoomList);
		Main.controller.buttonController.buttonImageControl();
	}

	public void showSignInView(String conferenceID) {

		// The sign-in list is created once and added to mainLayout at Main.contentWidth by
		// Main.contentHeight, below the button bar height; later calls only hide the content view
		// and pass the new conferenceID to show.
		if (contentView != null)
			contentView.setVisibility(View.GONE);
		if (signatureBoard != null)
			signatureBoard.release();

		if (signatureListView == null) {
			signatureListView = new SignatureListView(context);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					Main.contentWidth, Main.contentHeight);
			params.topMargin = Main.controller.buttonController.bgHeight;
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			mainLayout.addView(signatureListView, params);

		}

		signatureListView.show(conferenceID);

	}

	public void showSignatureBoard(HashMap<String, Object> userData) {

		// Created once and added below the button bar like the sign-in list; later calls only pass
		// the new userData to show.
		if (signatureBoard == null) {
			signatureBoard = new SignatureBoard(context);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					Main.contentWidth, Main.contentHeight);
			params.topMargin = Main.controller.buttonController.bgHeight;
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			mainLayout.addView(signatureBoard, params);
		}

		signatureBoard.show(userData);

	}

	public void showAddNewMemberView(SignatureListView slv) {
		// One view is reused. Its parent is set to mainLayout before build on every call, and the
		// slv argument is not read.
		if (addNewMemberView == null)
			addNewMemberView = new AddNewMemberView(context);

		addNewMemberView.setParentLayout(mainLayout);
		addNewMemberView.build();

	}

	public void showFaceImageView(HashMap<String, Object> dic) {
		// The view is reused and set GONE before each show(dic) call.
		if (faceImageView == null)
			faceImageView = new FaceImageView(context);
		faceImageView.setVisibility(View.GONE);
		faceImageView.show(dic);

	}

	public ArrayList<HashMap<String, Object>> parseDownloadFileListXml(String str) {
		// Writes str over syndownloadrecevied.xml under Config.BaseTargetDirectoryPath and parses
		// that file. Only the isExecutiveYuan branch returns a list and copies the meeting name,
		// ID and begin time into GlobalSetting. The isControlYuan branch stores the document in
		// the ebookhub field and returns null, as do a failed parse and the case where neither
		// flag is set.
		String XMLpath = Config.BaseTargetDirectoryPath + "/syndownloadrecevied.xml";		
		File outFile = new File(XMLpath);
		if (outFile.exists())
			outFile.delete();
		Log.d(DEV, "XMLpath=" + XMLpath);
		Log.d(DEV, "str=" + str);
		// getBytes uses the platform default charset, which is UTF-8 on Android.
		byte bytes[] = str.getBytes();
		try 
		{
			FileOutputStream fos = new FileOutputStream(XMLpath);
			fos.write(bytes);
			fos.close();
		} 
		catch (Exception e) 
		{
			// A write failure is only logged; parsing then reads whatever file is there and logs
			// its own failure.
			Log.e(DEV, "File error " + e.toString());
		}		
		
		ArrayList<HashMap<String, Object>> downloadFileList = null;
		if(Config.isExecutiveYuan)
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			DownloadFileListXmlParser downloadFileListXmlParser = new DownloadFileListXmlParser();		
			File xmlPath = new File(XMLpath);		
			try 
			{					
				factory.newSAXParser().parse(xmlPath, downloadFileListXmlParser);	
				downloadFileList = downloadFileListXmlParser.downloadFileList;
				getGlobalInfoFromDic(downloadFileListXmlParser.meetingDic);
			} 
			catch (Exception e) 
			{
				Log.e(DEV, e.toString());			
			}
		}
		else if(Config.isControlYuan)
		{			
			SAXParserFactory factory = SAXParserFactory.newInstance();
			ConferenceFileXMLParser conferenceFileXMLParser = new ConferenceFileXMLParser(context);		
			File xmlPath = new File(XMLpath);		
			try 
			{					
				factory.newSAXParser().parse(xmlPath, conferenceFileXMLParser);	
				ebookhub = conferenceFileXMLParser.getEbookhub(); 
			} 
			catch (Exception e) 
			{
				Log.e(DEV, e.toString());			
			}
		}
		
		return downloadFileList;
	}
	
	public void getGlobalInfoFromDic(HashMap<String, Object> dic)
	{
		// Each of Name, ID and BeginTime is copied only when present, so missing keys keep the
		// earlier GlobalSetting values; a null dic changes nothing.
		if(dic != null)
		{
			if(dic.containsKey("Name"))			
				GlobalSetting.meetingRoomName = dic.get("Name").toString();		
						
			if(dic.containsKey("ID"))		
				GlobalSetting.meetingRoomID = dic.get("ID").toString();
			
			if(dic.containsKey("BeginTime"))
				GlobalSetting.meetingRoomBeginTime = dic.get("BeginTime").toString();	
		}
	}
	
	public HashMap<String, Object> parseDownloadFileListXmlControlYuan(String str)
	{
		// Same write-then-parse path as parseDownloadFileListXml, but it returns only the
		// "MeetingFileInfo" map. The local ebookhub hides the field, so the field is not touched.
		// Returns null when isControlYuan is false, when any step throws or when the document has
		// no such entry.
		String XMLpath = Config.BaseTargetDirectoryPath + "/syndownloadrecevied.xml";		
		
		File outFile = new File(XMLpath);
		if (outFile.exists())
			outFile.delete();
		
		Log.d(DEV, "XMLpath=" + XMLpath);
		Log.d(DEV, "str=" + str);
		byte bytes[] = str.getBytes();
		try 
		{
			FileOutputStream fos = new FileOutputStream(XMLpath);
			fos.write(bytes);
			fos.close();
		} 
		catch (Exception e) 
		{
			Log.e(DEV, "File error " + e.toString());
		}

		HashMap<String, Object> ebookhub = null;
		if(Config.isControlYuan)
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			ConferenceFileXMLParser conferenceFileXMLParser = new ConferenceFileXMLParser(context);		
			File xmlPath = new File(XMLpath);		
			try 
			{					
				factory.newSAXParser().parse(xmlPath, conferenceFileXMLParser);	
				ebookhub = conferenceFileXMLParser.getEbookhub();
				ebookhub = (HashMap<String, Object>) ebookhub.get("MeetingFileInfo");				
			} 
			catch (Exception e) 
			{
				Log.e(DEV, e.toString());			
			}
		}

		return ebookhub;
	}
	
	
	public String handleWebserviceStr(String str,String bookName) {

		// Saves str as received.xml under Config.SDCardRoot/Config.RootDirectoryPath, creating the
		// directory if needed, then parses it into the ebookhub and meetingFileInfo fields. It
		// works out where bookName is unpacked, stores that as "Path", adds the file to RoomList
		// and returns the path. A parse error shows a toast and returns null.
		String XMLpath = Config.SDCardRoot+"/"+Config.RootDirectoryPath+ "/received.xml";
		
		File outFile = new File(XMLpath);
		if (outFile.exists())
			outFile.delete();
		
		outFile = new File(Config.SDCardRoot+"/"+Config.RootDirectoryPath);
		if (!outFile.exists())
			outFile.mkdirs();
		
		Log.d(DEV, "XMLpath=" + XMLpath);
		Log.d(DEV, "str=" + str);
		byte bytes[] = str.getBytes();
		try 
		{
			FileOutputStream FOS;
			FOS = new FileOutputStream(XMLpath);
			FOS.write(bytes);
			FOS.close();
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		SAXParserFactory factory = SAXParserFactory.newInstance();
		ConferenceFileXMLParser ebookhubXMLParser = new ConferenceFileXMLParser(context);
		
		try 
		{
			SAXParser parser = factory.newSAXParser();
			parser.parse(new File(XMLpath), ebookhubXMLParser);
		} 
		catch (ParserConfigurationException e) 
		{
			e.printStackTrace();
			Log.e(DEV, "ParserConfigurationException  " + e.toString());
			new ToastMsg(context, "錯誤! 請檢察該檔案是否存在");
			return null;
		} 
		catch (SAXException e) 
		{
			e.printStackTrace();
			Log.e(DEV, "SAXException  " + e.toString());
			new ToastMsg(context, "錯誤! 請檢察該檔案是否存在");
			return null;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			Log.e(DEV, "IOException  " + e.toString());
			new ToastMsg(context, "錯誤! 請檢察該檔案是否存在");
			return null;
		}
		
		ebookhub = ebookhubXMLParser.getEbookhub();
		meetingFileInfo = (HashMap<String, Object>) ebookhub.get("MeetingFileInfo");			
		
		String target = null;
		String baseDir = null;
		// meetingVersion 1.1 and 1.2 keep books per room: with RoomID R7 and bookName b the target
		// is Config.BaseTargetDirectoryPath/R7/Books/b. Any other version places b directly under
		// the SD card root directory.
		if(!Config.meetingVersion.equals("1.1") && !Config.meetingVersion.equals("1.2"))
		{
			baseDir = Config.SDCardRoot + "/"+ Config.RootDirectoryPath;
			target = Config.SDCardRoot + "/"+ Config.RootDirectoryPath +"/" + bookName;
		}
		else
		{
			baseDir = Config.BaseTargetDirectoryPath;
			target = Config.BaseTargetDirectoryPath + "/" +meetingFileInfo.get("RoomID").toString()+"/Books/"+ bookName;
		}
		
		// Rejects a bookName or RoomID that resolves outside the base, such as one with ../
		// segments. meetingFileInfo has already been replaced by then, but RoomList stays
		// unchanged.
		if (!isInsideDirectory(baseDir, target))
		{
			Log.e(DEV, "handleWebserviceStr invalid target="+target);
			return null;
		}
			
		meetingFileInfo.put("Path", target);
		
		//RoomID, RoomName, StartTime, AttachName, CategoryID, CategoryName, Path
		
		Log.d(DEV, "meetingFileInfo============");
		// Each of these logs calls toString without a check, so the map must hold RoomID,
		// RoomName, StartTime, CategoryID, CategoryName and AttachName.
		Log.d(DEV, "RoomID="+meetingFileInfo.get("RoomID").toString());
		
		Log.d(DEV, "RoomName="+meetingFileInfo.get("RoomName").toString());
		
		Log.d(DEV, "StartTime="+meetingFileInfo.get("StartTime").toString());
		
		Log.d(DEV, "CategoryID="+meetingFileInfo.get("CategoryID").toString());
		
		Log.d(DEV, "CategoryName="+meetingFileInfo.get("CategoryName").toString());
		
		Log.d(DEV, "AttachName="+meetingFileInfo.get("AttachName").toString());
		
		Log.d(DEV, "Path="+meetingFileInfo.get("Path").toString());
		
		if(meetingFileInfo.containsKey("Version"))
			Log.d(DEV, "Version="+meetingFileInfo.get("Version").toString());		
		
		Log.d(DEV, "============================");
		
		// 分類檔案到RoomList
		sortToRoomList(meetingFileInfo);
		
		Log.d(DEV, "handleWebserviceStr target="+target);

		return target;
	}

	public HashMap<String, Object> handleWebserviceStr(String str) {

		// Same save-and-parse path as the two-argument overload, but the book name comes from the
		// map's eBookUrl and the whole map is returned. An empty eBookUrl returns the map without
		// a Path, and an out-of-base target returns null.
		String XMLpath = Config.SDCardRoot+"/"+Config.RootDirectoryPath+ "/received.xml";
		
		File outFile = new File(XMLpath);
		if (outFile.exists())
			outFile.delete();
		
		outFile = new File(Config.SDCardRoot+"/"+Config.RootDirectoryPath);
		if (!outFile.exists())
			outFile.mkdirs();
		
		Log.d(DEV, "XMLpath=" + XMLpath);
		Log.d(DEV, "str=" + str);
		byte bytes[] = str.getBytes();
		try 
		{
			FileOutputStream FOS;
			FOS = new FileOutputStream(XMLpath);
			FOS.write(bytes);
			FOS.close();
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		SAXParserFactory factory = SAXParserFactory.newInstance();
		ConferenceFileXMLParser ebookhubXMLParser = new ConferenceFileXMLParser(context);
		
		try 
		{
			SAXParser parser = factory.newSAXParser();
			parser.parse(new File(XMLpath), ebookhubXMLParser);
		} 
		catch (ParserConfigurationException e) 
		{
			e.printStackTrace();
			Log.e(DEV, "ParserConfigurationException  " + e.toString());
			new ToastMsg(context, "錯誤! 請檢察該檔案是否存在");
			return null;
		} 
		catch (SAXException e) 
		{
			e.printStackTrace();
			Log.e(DEV, "SAXException  " + e.toString());
			new ToastMsg(context, "錯誤! 請檢察該檔案是否存在");
			return null;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			Log.e(DEV, "IOException  " + e.toString());
			new ToastMsg(context, "錯誤! 請檢察該檔案是否存在");
			return null;
		}
		
		ebookhub = ebookhubXMLParser.getEbookhub();
		meetingFileInfo = (HashMap<String, Object>) ebookhub.get("MeetingFileInfo");
		
		// eBookUrl must be in the map, since toString is called on it directly.
		String url = meetingFileInfo.get("eBookUrl").toString();
		String target = "";
		
		if(!url.equals(""))
		{
			// The name is the text between the last slash and the last dot: a url ending in
			// /files/book1.apa gives book1.
			String bookName = url.substring(url.lastIndexOf("/")+1, url.lastIndexOf("."));			

			if(!Config.meetingVersion.equals("1.1") && !Config.meetingVersion.equals("1.2"))
				target = Config.SDCardRoot + "/"+ Config.RootDirectoryPath +"/" + bookName;
			else
				target = Config.BaseTargetDirectoryPath + "/" +meetingFileInfo.get("RoomID").toString()+"/Books/"+ bookName;
			String baseDir = (!Config.meetingVersion.equals("1.1") && !Config.meetingVersion.equals("1.2"))
					? Config.SDCardRoot + "/"+ Config.RootDirectoryPath : Config.BaseTargetDirectoryPath;
			if (!isInsideDirectory(baseDir, target))
			{
				Log.e(DEV, "handleWebserviceStr invalid target="+target);
				return null;
			}
			meetingFileInfo.put("Path", target);

			Log.d(DEV, "handleWebserviceStr target="+target);
		}		

		return meetingFileInfo;
	}

	// 將資料依據會議ROOMID分類
	public void sortToRoomList(HashMap<String, Object> meetingFileInfo) {
		// RoomID, RoomName, StartTime,
		// AttachName, CategoryID, CategoryName, Path

		String RoomID = "";
		// Missing fields fall back to empty strings, Version "0" and WaterMarkAlpha "100". Rooms
		// hold RoomID, RoomName, StartTime and CategoryList, each category holds CategoryID,
		// CategoryName and BookList, and each book holds AttachName, Path, Version and
		// WaterMarkAlpha.
		if (meetingFileInfo.containsKey("RoomID"))
			RoomID = meetingFileInfo.get("RoomID").toString();

		String RoomName = "";
		if (meetingFileInfo.containsKey("RoomName"))
			RoomName = meetingFileInfo.get("RoomName").toString();

		String StartTime = "";
		if (meetingFileInfo.containsKey("StartTime"))
			StartTime = meetingFileInfo.get("StartTime").toString();

		String CategoryID = "";
		String CategoryName = "";
		if (meetingFileInfo.containsKey("CategoryID"))
			CategoryID = meetingFileInfo.get("CategoryID").toString();
		if (meetingFileInfo.containsKey("CategoryName"))
			CategoryName = meetingFileInfo.get("CategoryName").toString();

		String AttachName = "";
		if (meetingFileInfo.containsKey("AttachName"))
			AttachName = meetingFileInfo.get("AttachName").toString();

		String Path = "";
		if (meetingFileInfo.containsKey("Path"))
			Path = meetingFileInfo.get("Path").toString();

		String Version = "0";
		if (meetingFileInfo.containsKey("Version"))
			Version = meetingFileInfo.get("Version").toString();
		
		String WaterMarkAlpha = "100";
		if(meetingFileInfo.containsKey("WaterMarkAlpha"))
			WaterMarkAlpha = meetingFileInfo.get("WaterMarkAlpha").toString();
		
		String DelayDeletingHours = "0"; // 此處進來的是無意義的,不處理 
		if(meetingFileInfo.containsKey("DelayDeletingHours"))
			DelayDeletingHours = meetingFileInfo.get("DelayDeletingHours").toString();

		boolean inRoom = false;
		HashMap<String, Object> foundRoom = null;
		HashMap<String, Object> foundCategory = null;
		ArrayList<Object> categoryList = null;
		
		boolean inCategory = false;
		ArrayList<Object> foundBookList = null;
		ArrayList<Object> categoryBookList = null;
		HashMap<String, Object> foundBook = null;
		
		boolean isExistedBook = false;

		// 看是否存在會議室 (沒有類別列表的會議室視為不存在)
		for (int i = 0; i < RoomList.size(); i++) 
		{
			// Every RoomList entry needs a RoomID. Only the first room with a matching ID is
			// examined; the break after this block ends the search even when that room lacks a
			// CategoryList, and then a second room with the same RoomID is appended below.
			HashMap<String, Object> temp = (HashMap<String, Object>) RoomList
					.get(i);
			String tempRoomID = temp.get("RoomID").toString();
			if (tempRoomID.equals(RoomID)) 
			{
				if(temp.containsKey("CategoryList"))
				{
					inRoom = true;
					foundRoom = temp;
					categoryList = (ArrayList<Object>) temp.get("CategoryList");					
					// 看會議室內是否存在類別
					for (int j = 0; j < categoryList.size(); j++) 
					{

						foundCategory = (HashMap<String, Object>) categoryList.get(j);
						String tempCategoryID = foundCategory.get("CategoryID").toString();

						if (tempCategoryID.equals(CategoryID)) 
						{
							inCategory = true;
							foundBookList = (ArrayList<Object>) foundCategory.get("BookList");

							for (int x = 0; x < foundBookList.size(); x++) 
							{
								foundBook = (HashMap<String, Object>) foundBookList.get(x);
								String tempBookName = foundBook.get("AttachName")
										.toString();
								// 檔名與路徑皆相同
								String tempBookPath = foundBook.get("Path")
										.toString();

								// The same AttachName under a different Path therefore becomes a
								// separate book entry.
								if (AttachName.equals(tempBookName)
										&& Path.equals(tempBookPath)) 
								{
									isExistedBook = true;
									break;
								}
							}
							break;
						}
					}
				}
				break;
			}
		}
		
		Log.d(DEV, "sortToRoomList => meetingFileInfo:");
		for (String key : meetingFileInfo.keySet()) {
			Log.d(DEV, "\t    "+key + "=>" + meetingFileInfo.get(key));
		}
		Log.d(DEV, "inRoom = " + inRoom + ", inCategory = " + inCategory
				+ ", isExistedBook = " + isExistedBook);

		// A room that was not found gets a new entry with one category and one book. A known room
		// without the category gets the category with one book. A known category gains the book,
		// or, for an existing book, only its Version and WaterMarkAlpha are refreshed.
		if (!inRoom)
		{
			Log.d(DEV, "not in Room");
			HashMap<String, Object> room = new HashMap<String, Object>();
			RoomList.add(room);
			room.put("RoomID", RoomID);
			room.put("RoomName", RoomName);
			room.put("StartTime", StartTime);
			
			// EndTime and DelayDeletingHours are stored only when a room is created; later files
			// for the same room do not update them.
			if(meetingFileInfo.containsKey("EndTime"))
			{
				String endTime = meetingFileInfo.get("EndTime").toString();
				room.put("EndTime", endTime);						
			}
			
			if(meetingFileInfo.containsKey("DelayDeletingHours"))
			{
				String delayHours = meetingFileInfo.get("DelayDeletingHours").toString();
				room.put("DelayDeletingHours", delayHours);						
			}

			ArrayList<Object> category = new ArrayList<Object>();
			room.put("CategoryList", category);

			HashMap<String, Object> c = new HashMap<String, Object>();
			category.add(c);
			c.put("CategoryID", CategoryID);
			c.put("CategoryName", CategoryName);

			ArrayList<Object> bookList = new ArrayList<Object>();
			c.put("BookList", bookList);

			HashMap<String, Object> b = new HashMap<String, Object>();
			b.put("AttachName", AttachName);
			b.put("Path", Path);
			b.put("Version", Version);
			b.put("WaterMarkAlpha", WaterMarkAlpha);
			bookList.add(b);
		}
		else if(inRoom && !inCategory)
		{
			Log.d(DEV, "same Room");
			Log.d(DEV, "different Category");
			if(foundRoom.containsKey("CategoryList"))
				categoryList = (ArrayList<Object>) foundRoom.get("CategoryList");
			else
			{
				categoryList = new ArrayList<Object>();
				foundRoom.put("CategoryList", categoryList);
			}
			
			HashMap<String, Object> c = new HashMap<String, Object>();
			categoryList.add(c);
			c.put("CategoryID", CategoryID);
			c.put("CategoryName", CategoryName);

			ArrayList<Object> bookList = new ArrayList<Object>();
			c.put("BookList", bookList);

			HashMap<String, Object> book = new HashMap<String, Object>();
			book.put("AttachName", AttachName);
			book.put("Path", Path);
			book.put("Version", Version);
			book.put("WaterMarkAlpha", WaterMarkAlpha);
			bookList.add(book);
			
			foundRoom.put("CategoryList", categoryList);
		}
		else
		{
			Log.d(DEV, "same Room");
			if(inCategory)
			{
				if(!isExistedBook)
				{
					Log.d(DEV, "in Category");
					if(foundCategory.containsKey("BookList"))
						categoryBookList = (ArrayList<Object>) foundCategory.get("BookList");
					else
					{
						categoryBookList = new ArrayList<Object>();
						foundCategory.put("BookList", categoryBookList);
					}

					HashMap<String, Object> book = new HashMap<String, Object>();
					book.put("AttachName", AttachName);
					book.put("Path", Path);
					book.put("Version", Version);
					book.put("WaterMarkAlpha", WaterMarkAlpha);
					categoryBookList.add(book);
				}
				else
				{
					foundBook.put("Version", Version);
					foundBook.put("WaterMarkAlpha", WaterMarkAlpha);
				}
			}			
		}

		// RoomList is sorted again after every insert, so indexes taken before this call may point
		// at other rooms afterwards.
		RoomDateComparator roomDateComparator = new RoomDateComparator();		
		Collections.sort(RoomList, roomDateComparator);
	}

	
	public void deleteRoomByRoomID(String roomID)
	{
		// Deletes the room's folder under Config.BaseTargetDirectoryPath, removes the first
		// RoomList entry with that ID and saves the list through conferenceListXml. It then
		// deletes book records whose file path lies in the room's Books folder and, among records
		// found by the room's name, those whose path contains the room folder. An unknown ID
		// changes nothing.
		Log.d(DEV,"delete RoomID ="+roomID);
		
		if(RoomList != null)
		{

			for (int i = 0; i < RoomList.size(); i++)
			{
				// Every room map must have RoomID and RoomName, because both are read with
				// toString before the ID is compared.
				String RoomIDtemp = ((HashMap<String, Object>) RoomList.get(i)).get("RoomID").toString();
				String RoomNameTemp = ((HashMap<String, Object>) RoomList.get(i)).get("RoomName").toString();

				
				if (roomID.equals(RoomIDtemp))
				{
					String RoomIDPath = Config.BaseTargetDirectoryPath + "/"+ RoomIDtemp;
					// 需要將對應的檔案刪除
					FileOperation.delFolder(RoomIDPath);						

					// The removal inside the loop is followed by return, so the shifted indexes
					// never reach a later iteration.
					RoomList.remove(i);					
					conferenceListXml.saveFile(RoomList);		
					// 刪除檔案路徑位於此會議室Books目錄下的書籍紀錄
					List<SellingBookData> sbds = SellingDataOperator.Books.lookupData(GlobalSetting.dataOpenHelper);
					for(SellingBookData sbd: sbds)
					{
						if(sbd.getFilePath().contains(File.separator+RoomIDtemp+File.separator+"Books"+File.separator))
							SellingDataOperator.Books.delete(GlobalSetting.dataOpenHelper,sbd.getBookID());
					}

					List<SellingBookData> listSellingData = SellingDataOperator.Books.lookupDataByRoomName(GlobalSetting.dataOpenHelper,RoomNameTemp);
					
					for(int j=0; j<listSellingData.size(); j++)
					{
						listSellingData.get(j).outValues();
						if(listSellingData.get(j).getFilePath().contains(RoomIDPath))
								SellingDataOperator.Books.delete(GlobalSetting.dataOpenHelper,listSellingData.get(j).getBookID());
					}									
									
					return;
				}
			}
		}
		else
			Log.d(DEV, "RoomList=null");
	}

	public void deleteRoomBooksByRoomID(String roomID)
	{
		// Deletes only the matching room's Books folder; the RoomList entry and the database
		// records stay. autoDeleteDeadLineFolder uses this for expired rooms.
		Log.d(DEV,"delete RoomID ="+roomID);
		
		if(RoomList != null)
		{

			for (int i = 0; i < RoomList.size(); i++)
			{
				String RoomIDtemp = ((HashMap<String, Object>) RoomList.get(i)).get("RoomID").toString();

				Log.d(DEV,"RoomIDtemp ="+RoomIDtemp);
				if (roomID.equals(RoomIDtemp))
				{
					String RoomIDPath = Config.BaseTargetDirectoryPath + "/"+ RoomIDtemp + "/Books";
					// 需要將對應的檔案刪除
					FileOperation.delFolder(RoomIDPath);						
											
					return;
				}
			}
		}
		else
			Log.d(DEV, "RoomList=null");
	}
	
	/**
	 * Deletes the folder at each book's Path across every category of one room map; dic must
	 * contain CategoryList, and each category must contain BookList.
	 */
	private void deleteRoomIDFile(HashMap<String, Object> dic) {

		//"CategoryList","BookList",  "AttachName","Path"
		ArrayList<Object> categoryList = (ArrayList<Object>) dic.get("CategoryList");
		
		for(int i=0; i<categoryList.size();i++)
		{
			ArrayList<Object> bookList = (ArrayList<Object>) ((HashMap<String, Object>)categoryList.get(i)).get("BookList");
			
			for(int j=0;j<bookList.size();j++)
			{
				String bookPath = ((HashMap<String, Object>)bookList.get(j)).get("Path").toString();
				
				FileOperation.delFolder(bookPath);
			}
		}

	}

	public boolean restartService()
	{
		// Starts ServiceManager if it is not running and registers the shared ConferenceReceiver
		// for the PackageName+"MAIN_RECEIVER" action, creating and wiring the receiver on first
		// use. Returns false when checkNetwork finds no network, or when a step throws, in which
		// case the wait and restore flags are cleared and a toast is shown.
		Log.d(DEV, "restartService");
		
		// 確認網路
		Main.controller.checkNetwork();
		if(!GlobalSetting.hasNetwork)
		{			
			return false;
		}
		
		try
		{		
			GlobalSetting.isInWaitFlag = false;
			
			if (!ServiceManager.isRunning)
			{
				Intent i = new Intent(context, ServiceManager.class);
				context.startService(i);
			}
	
			if (Main.controller.myBroadcastReceiver == null)
			{
				Main.controller.myBroadcastReceiver = new ConferenceReceiver(context);
				Main.controller.myBroadcastReceiver.stopServiceHandler = Main.controller.stopServiceHandler;
				Main.controller.myBroadcastReceiver.buttonImageControlHandler = Main.controller.buttonImageControlHandler;
				Main.controller.myBroadcastReceiver.downloadHandler = Main.controller.downloadHandler;		
				if(Main.scrrenCaptureEnable)
					Main.controller.myBroadcastReceiver.screenShotHandler = Main.controller.screenShotHandler;
			}
	
			IntentFilter intentFilter = new IntentFilter(Config.PackageName+"MAIN_RECEIVER");
			// RECEIVER_NOT_EXPORTED accepts only broadcasts from this app; each call registers the
			// receiver again.
			context.registerReceiver(Main.controller.myBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			return true;
		}
		catch(Exception e)
		{ 
			new ToastMsg(context,"異常！請檢查網路是否可使用");
			GlobalSetting.isInWaitFlag = false;
			GlobalSetting.isRestore = false;
		} 
		
		return false;
	}

	public void webCamController(int status) {

		// Toggles the web cam: a view whose thisView is set is removed and released, and otherwise
		// a new WebCamView is added to mainLayout. status is not read.
		if (GlobalSetting.webCamView != null&&GlobalSetting.webCamView.thisView!=null) {

			mainLayout.removeView(GlobalSetting.webCamView);
			GlobalSetting.webCamView.release();
			GlobalSetting.webCamView = null;
		}

		else {
			GlobalSetting.webCamView = new WebCamView(context);
			mainLayout.addView(GlobalSetting.webCamView);

		}
	}

	private void closeWebCam() {
		// Unlike webCamController, this removes the view whenever it exists, whatever thisView
		// holds; logoutClick calls it when video streaming is on.
		if (GlobalSetting.webCamView != null) {

			mainLayout.removeView(GlobalSetting.webCamView);
			GlobalSetting.webCamView.release();
			GlobalSetting.webCamView = null;
		}
	}

	public void downloadAllFile(HashMap<String, Object> listDic,boolean directToBookCase) {
			
		// With no meetingDataList key, or an empty list, the meeting ID is cleared and
		// directToBookCase runs, which does nothing once the ID is empty. A null list returns
		// without action. Otherwise the first meeting's BeginTime, ID and Name go into
		// GlobalSetting, and MultiDownLoader fetches every entry of downloadFileList.
		if(!listDic.containsKey("meetingDataList"))
		{
			GlobalSetting.meetingRoomID = "";
			Main.controller.directToBookCase();
			return;
		}
		
		ArrayList<Object> meetingDataList;
		meetingDataList = (ArrayList<Object>) listDic.get("meetingDataList");
		
		if(meetingDataList == null)
			return;
		
		if(meetingDataList.size() == 0)
		{
			GlobalSetting.meetingRoomID = "";
			Main.controller.directToBookCase();
			return;
		}
		
		ArrayList<HashMap<String, Object>> downloadFileList = (ArrayList<HashMap<String, Object>>) listDic.get("downloadFileList");
		
		HashMap<String,Object> meetingData = (HashMap<String,Object>)meetingDataList.get(0);
		
		GlobalSetting.meetingRoomBeginTime = meetingData.get("BeginTime").toString();
		GlobalSetting.meetingRoomID = meetingData.get("ID").toString();
		
		GlobalSetting.MeetingName = meetingData.get("Name").toString();
		Log.d(DEV, "GlobalSetting.MeetingName ="+GlobalSetting.MeetingName);
		
		MultiDownLoader multiDownLoader = new MultiDownLoader(context);
		multiDownLoader.directToBookCase = directToBookCase;
		multiDownLoader.startDownloadByArrayList(downloadFileList);
	}

	public void downloadFile(HashMap<String, Object> downloadFileDic, HashMap<String,Object> meetingData)
	{
		// Downloads one meeting file into the current room's folder. The url and version come from
		// whichever key is present, and only apa, aph and pdf are accepted. The file is recorded
		// in RoomList, and with Config.conferenceBookcase an index2.dat description is written.
		// The download starts only when no queued entry has the same url.
		checkNetwork();
		if(!GlobalSetting.hasNetwork)
		{	 
			return;
		}
		
		String url = null;
		
		if(downloadFileDic.containsKey("Url"))
			url = downloadFileDic.get("Url").toString();
		else if(downloadFileDic.containsKey("eBookUrl"))
			url = downloadFileDic.get("eBookUrl").toString();
		
		// The version stays "1" when neither Version nor Ver is present.
		String version = "1";		
		
		if(downloadFileDic.containsKey("Version"))
			version = downloadFileDic.get("Version").toString();
		else if(downloadFileDic.containsKey("Ver"))
			version = downloadFileDic.get("Ver").toString();
			
		// The extension is the text after the last dot: a url ending in book1.pdf gives pdf, and a
		// url without any dot gives the whole url.
		String extendsionFileName = url == null ? "" : url.substring(url.lastIndexOf(".")+1, url.length());
		Log.d(DEV, "extendsionFileName="+extendsionFileName);
		
		if(url == null || url.equals(""))
			return;
		
		if(extendsionFileName.equals("apa") || extendsionFileName.equals("aph") || extendsionFileName.equals("pdf"))
		{
			
		}
		else
			return;
		
		String targetUnzipPath = null;
		
		// Files with Config.FileExtension go to RoomID/Books/name. Other accepted types go to
		// RoomID/PDF/name, where a cover is first written as Resource/TitlePage.dat. Both paths
		// use GlobalSetting.meetingRoomID, which downloadAllFile sets for the meeting beforehand.
		if(extendsionFileName.equals(Config.FileExtension))
		{
			String bookName = url.substring(url.lastIndexOf("/")+1, url.lastIndexOf("."));
			targetUnzipPath = Config.BaseTargetDirectoryPath + "/"+ GlobalSetting.meetingRoomID +"/Books/" + bookName;
			if (!isInsideDirectory(Config.BaseTargetDirectoryPath, targetUnzipPath))
				return;
			Log.d(DEV, "targetUnzipPath="+targetUnzipPath);
		}
		else
		{
			String bookName = url.substring(url.lastIndexOf("/")+1, url.lastIndexOf("."));
			targetUnzipPath = Config.BaseTargetDirectoryPath + "/"+ GlobalSetting.meetingRoomID +"/PDF/" + bookName;
			if (!isInsideDirectory(Config.BaseTargetDirectoryPath, targetUnzipPath))
				return;
			Log.d(DEV, "targetUnzipPath="+targetUnzipPath);
			// 建立PDF封面 TitlePage.dat
			Bitmap btm = LoadAssetsImage.loadBitmap("titlepage_pdf.png");
			BufferedOutputStream bos = null;
			try
			{
				File file = new File(targetUnzipPath+"/Resource/");
				if(!file.exists())
					file.mkdirs();
				
				bos = new BufferedOutputStream(
				new FileOutputStream(targetUnzipPath+"/Resource/TitlePage.dat"));
				
				// PNG is lossless, so the quality value 90 has no effect on the output.
				btm.compress(Bitmap.CompressFormat.PNG, 90, bos); 
				
				bos.flush();
				
				bos.close();
				
			}
			catch(Exception e)
			{
				Log.e(DEV, e.toString());
			}
		}
		
		meetingFileInfo = new HashMap<String, Object>();
		meetingFileInfo.put("Path", targetUnzipPath);		
		// With isControlYuan the shown name comes from AttachAbstract and defaults to empty;
		// otherwise downloadFileDic must contain FileName, CategoryName and CategoryID.
		if(Config.isControlYuan)
		{
			if(downloadFileDic.containsKey("AttachAbstract"))
				meetingFileInfo.put("AttachName",downloadFileDic.get("AttachAbstract").toString());			
			else
				meetingFileInfo.put("AttachName","");
		}
		else
			meetingFileInfo.put("AttachName", downloadFileDic.get("FileName").toString());
		
		meetingFileInfo.put("CategoryName", downloadFileDic.get("CategoryName").toString());
		meetingFileInfo.put("CategoryID", downloadFileDic.get("CategoryID").toString());
		meetingFileInfo.put("RoomName", meetingData.get("Name").toString());
		meetingFileInfo.put("RoomID", meetingData.get("ID").toString());

		// StartTime is taken from a non-null BeginTime, and a StartTime key in meetingData then
		// overrides it.
		if(meetingData.containsKey("BeginTime"))
		{
			if(meetingData.get("BeginTime")!=null)
				meetingFileInfo.put("StartTime", meetingData.get("BeginTime").toString());
		}
		
		if(meetingData.containsKey("StartTime"))
			meetingFileInfo.put("StartTime", meetingData.get("StartTime").toString());
		
		if(meetingData.containsKey("DelayDeletingHours"))
			meetingFileInfo.put("DelayDeletingHours", meetingData.get("DelayDeletingHours").toString());
		
		// 分類檔案到RoomList
		sortToRoomList(meetingFileInfo);
		
		// for need bookcase用,將position 寫入index2.dat中
		if (Config.conferenceBookcase) 
		{
			// Writes a single element of the form Book RoomName, CategoryName, AttachName and
			// optional Position, with escaped values. A Position is also parsed into
			// GlobalSetting.bookPosition, so it must be an integer.
			StringBuffer xml = new StringBuffer();
			
			xml.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><Book RoomName=\"");
			xml.append(escapeXml(meetingFileInfo.get("RoomName").toString())+"\" ");
			xml.append("CategoryName=\""+escapeXml(meetingFileInfo.get("CategoryName").toString())+"\" ");
			xml.append("AttachName=\""+escapeXml(meetingFileInfo.get("AttachName").toString())+"\" ");
			if(downloadFileDic.containsKey("Position"))
			{
				GlobalSetting.bookPosition = Integer.parseInt(downloadFileDic.get("Position").toString());
				xml.append("Position=\""+downloadFileDic.get("Position")+"\" ");
				Log.d("1121", "Position="+downloadFileDic.get("Position"));
			}
			else
				Log.d("1121", "no Position");

			xml.append("/>");
			Log.d(DEV, ""+xml.toString());
			Log.d("1121", ""+xml.toString());
			
			String fileFullPath = targetUnzipPath+"/index2.dat";
			
			File oldXmlFile = new File(fileFullPath);		
			if(oldXmlFile.exists())
				oldXmlFile.delete();
			
			byte bytes[] = xml.toString().getBytes();
			try 
			{
				FileOutputStream fos = new FileOutputStream(fileFullPath);				
				fos.write(bytes);
				fos.close();				
			} 
			catch (FileNotFoundException e) 
			{ 
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			} 			
		}
		
		// Holding the queue's lock makes the duplicate check and the add one step against other
		// code that synchronizes on the same list.
		synchronized (DownloadQueue.downloadURLQueue) 
		{
			boolean isExisted = false;
			for(int i=0;i<DownloadQueue.downloadURLQueue.size();i++)
			{
				if(DownloadQueue.downloadURLQueue.get(i).getUrlPath().equals(url))
				{
					isExisted = true;
					break;
				}				
			}			
			if(!isExisted)
			{
				DownloadQueue.downloadURLQueue.add(new jalsanor.hamastars.ebook.Web.DownloadingBook(url,"books",""));
				DownLoader downloader = new DownLoader(context,url);
				downloader.setTargetUnzipPath(targetUnzipPath);
				downloader.Version = version;
				downloader.downloadToSDCard();
			}
		}
	}

	// 確認路徑位於指定目錄之下
	private static boolean isInsideDirectory(String baseDir, String path) {
		// Compares canonical paths, so .. segments and symbolic links are resolved first: with
		// base /a/b, the path /a/b/../c becomes /a/c and is rejected. The separator added to the
		// base keeps /a/bc from matching /a/b, and the base itself does not count as inside. An
		// IOException counts as outside.
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	// 將特殊字元轉為 XML 實體
	public static String escapeXml(String value) {
		// The ampersand is replaced first so the entities added afterwards are not escaped again:
		// a<b&c becomes a&lt;b&amp;c. Null is returned unchanged.
		if (value == null)
			return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	public void requestMeetingData(final String MeetingID,final String pinCode) {

		// Runs the request on a new worker thread stored in requestMeetingDataThread. The
		// isExecutiveYuan path sends Email, MeetingID and PinCode (an empty tag for an empty
		// pinCode, and pinCode must not be null) and ends with handler message 1. The other path
		// sends only a RoomID and ends with message 6. Both send 2 before the call and 3 after
		// parsing.
		requestMeetingDataThread = new Thread() {
			public void run() {

				String string = "";

				if (Config.isExecutiveYuan)
				{
					if(pinCode.equals(""))
					{
					string = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ "<UserInfo>" + "<Email>" + escapeXml(GlobalSetting.EMail)
							+ "</Email>" + "<MeetingID>" + escapeXml(MeetingID)
							+ "</MeetingID>" + "<PinCode></PinCode>"
							+ "<Device>AndroidPad</Device>" + "</UserInfo>";
					}
					else
					{
						string = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
								+ "<UserInfo>" + "<Email>" + escapeXml(GlobalSetting.EMail)
								+ "</Email>" + "<MeetingID>" + escapeXml(MeetingID)
								+ "</MeetingID>" + "<PinCode>"+escapeXml(pinCode)+"</PinCode>"
								+ "<Device>AndroidPad</Device>" + "</UserInfo>";
					}					
				}
				else
				{
					string = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<UserInfo>"
						+ "<RoomID>" + escapeXml(MeetingID) + "</RoomID>"
						+ "<Device>AndroidPad</Device>" + "</UserInfo>";					
				}

				Log.d(DEV, "requestMeetingData MeetingID=" + MeetingID);
				
				String reportString;

				if (Config.isExecutiveYuan)
				{
					
					handler.sendEmptyMessage(2);					
					WebService webService = new WebService(Config.eyWebServiceURL,Config.MeetingDataMethod);  //讀取會議室編號相關資訊
					reportString = webService.getWebServiceReportString("xmlDoc",string);
					Log.d(DEV, "Report = " + reportString);
					parseMeetingDataXML(reportString,MeetingID);
					handler.sendEmptyMessage(3);
					handler.sendEmptyMessage(1);
				}
				else
				{
					handler.sendEmptyMessage(2);
					WebService webService = new WebService(Config.GetConferenceDataURL,Config.GetMeetingByIDMethod);  //讀取會議室編號相關資訊
					reportString = webService.getWebServiceReportString("docString",string);
					Log.d(DEV, "Report = " + reportString);
					parseMeetingDataXML(reportString,MeetingID);
					handler.sendEmptyMessage(3);
					handler.sendEmptyMessage(6);
				}
			}
		};
		requestMeetingDataThread.start();
		 
	}

	/**
	 * Parses the MeetingData.xml saved by an earlier request again on the calling thread, without
	 * contacting the server; if the file is missing, the error is only logged.
	 */
	public void requestMeetingDataLocal() {

		parseMeetingDataXML(null,null);
		handler.sendMessage(new Message());

	}

	private void parseMeetingDataXML(String reportString,String MeetingID) {

		// A non-null reportString overwrites MeetingData.xml first; with null, the existing file
		// is parsed again. Results go to the loginState, meetingDataList and downloadFileList
		// fields, which handler message 1 reads afterwards on the handler's thread.
		String XMLpath = Config.BaseTargetDirectoryPath + "/MeetingData.xml";
		Log.d(DEV, "XMLpath=" + XMLpath);
		if (reportString != null)
		{
			byte[] bytes = reportString.getBytes();
			try 
			{
				FileOutputStream fos = new FileOutputStream(XMLpath);
				fos.write(bytes);
				fos.close();
			} 
			catch (Exception e) 
			{
				Log.e(DEV, e.toString());
			}
		}		
		if (Config.isExecutiveYuan)
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			MeetingDataXmlParser meetingDataXmlParser = new MeetingDataXmlParser();
			try 
			{					
				factory.newSAXParser().parse(new File(XMLpath), meetingDataXmlParser);
	
				loginState = meetingDataXmlParser.loginState;
				
				meetingDataList = meetingDataXmlParser.meetingDataList;
				downloadFileList = meetingDataXmlParser.downloadFileList;
				HashMap<String, Object> returnDic = new HashMap<String, Object>();
				returnDic.put("meetingDataList", 	meetingDataList);
				returnDic.put("downloadFileList", downloadFileList);
				
				Log.d(DEV, "loginState = "+loginState);
			} 
			catch (Exception e) 
			{
				meetingDataList = null; 
				downloadFileList = null;
				Log.e(DEV, e.toString());			
			}
		}
		else
		{			
			// This branch never sets loginState, and on a parse error it keeps the lists from the
			// previous call.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			ControlYuanLoginDataXmlParser controlYuanLoginDataXmlParser = new ControlYuanLoginDataXmlParser();		
			try 
			{					
				factory.newSAXParser().parse(new File(XMLpath), controlYuanLoginDataXmlParser);
				
				meetingDataList = controlYuanLoginDataXmlParser.meetingDataList;
				downloadFileList = controlYuanLoginDataXmlParser.downloadFileList;
				
				Log.d(DEV, "loginState = "+loginState);
			} 
			catch (Exception e) 
			{
				Log.e(DEV, e.toString());
			}
		}
		
	}

	public void autoDeleteDeadLineFolder() {
		
		// Each room's StartTime is parsed as yyyy/MM/dd and moved 30 days later; when that limit
		// is at or before now, the room's Books folder is deleted. IDs are collected first and
		// deleted after the loop. A StartTime that fails to parse skips only that room.
		Log.d("isDaysToEvaluate","autoDeleteDeadLineFolder");
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		
		ArrayList<Object> RoomList = Main.controller.RoomList;
		
		
		if(RoomList == null)
			return;
		
		
		Log.d("isDaysToEvaluate","RoomList.size() = "+RoomList.size());
		
		ArrayList<String> deleteRoomID = new ArrayList<String>();
		
		for (int i = 0; i < RoomList.size(); i++) 
		{
			HashMap<String, Object> dic = (HashMap<String, Object>) RoomList.get(i);

			Date date;
			
			try 
			{				
				date = dateFormat.parse(dic.get("StartTime").toString());				
				Calendar limitCalendar=Calendar.getInstance();
				limitCalendar.setTime(date);	
				
				Log.d("isDaysToEvaluate","dayToEvaluate=30");
				// The lenient Calendar carries over into the next year: day 350 plus 30 becomes
				// day 15 of the following year when the year has 365 days. The limit is midnight
				// of that day, so a room started on day 100 expires from the start of day 130.
				limitCalendar.set(Calendar.DAY_OF_YEAR, limitCalendar.get(Calendar.DAY_OF_YEAR)+30);
				
				Log.d("isDaysToEvaluate","limitCalendar="+dateFormat.format(limitCalendar.getTime()));
				Log.d("isDaysToEvaluate","now="+dateFormat.format(cal.getTime()));
				
				// Calendar.compareTo yields 0 for equal times and -1 when the limit is earlier, so
				// both mean the deadline has passed.
				if(limitCalendar.compareTo(cal) == 0 || limitCalendar.compareTo(cal) == -1)
				{
					Log.d("isDaysToEvaluate","會議" + dic.get("RoomName").toString() + "超過日期 加入刪除");
					deleteRoomID.add(dic.get("RoomID").toString());						
				}
				else
				{
					Log.d("isDaysToEvaluate","尚未超過日期 ");
				}
			} 
			catch (ParseException e)
			{				
				Log.e("isDaysToEvaluate",e.toString());
			}			
		}
		
		
		for(int i=0;i<deleteRoomID.size();i++)
		{
			Log.d("isDaysToEvaluate","刪除會議ID="+deleteRoomID.get(i));
			deleteRoomBooksByRoomID(deleteRoomID.get(i));
		}
	}

	public void checkNetwork() {
		
		// Sets GlobalSetting.hasNetwork from the active network. With checkNetworkEnable off it
		// returns at once and leaves the flag unchanged for callers that test it. With no network
		// it shows an alert on context, so it must run on the UI thread.
		if(!Config.checkNetworkEnable)
			return;
		
		ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = con.getActiveNetworkInfo();
		
		if (info!=null && info.isAvailable()) 
		{ 
			GlobalSetting.hasNetwork = true;
		}
		else {
			GlobalSetting.hasNetwork = false;
			
			String str = "";
			
			if(Config.StringsDic.containsKey("noConnection"))
				str = Utility.getString("noConnection", "無法連線");
			else
				str = Utility.getString("checkInterent", "請檢查是否已連上網路");
			
			new AlertDialog.Builder(context).setMessage(str)
					.setPositiveButton(Utility.getString("okMsg","確定"), null).show();
		}

	}

	/**
	 * Same service start and receiver registration as restartService, after setting isAutoSync; it
	 * returns no result and does not catch failures.
	 */
	public void autoSync() {
		
		// 確認網路
		Main.controller.checkNetwork();
		if(!GlobalSetting.hasNetwork)
			return;
		
		// 設定為自動雲端同步
		GlobalSetting.isAutoSync = true;
		GlobalSetting.isInWaitFlag = false;
		
		if (!ServiceManager.isRunning)
		{
			Intent i = new Intent(context, ServiceManager.class);
			context.startService(i);
		}

		if (Main.controller.myBroadcastReceiver == null) {
			Main.controller.myBroadcastReceiver = new ConferenceReceiver(context);
			Main.controller.myBroadcastReceiver.stopServiceHandler = Main.controller.stopServiceHandler;
			Main.controller.myBroadcastReceiver.buttonImageControlHandler = Main.controller.buttonImageControlHandler;
			Main.controller.myBroadcastReceiver.downloadHandler = Main.controller.downloadHandler;		
			if(Main.scrrenCaptureEnable)
				Main.controller.myBroadcastReceiver.screenShotHandler = Main.controller.screenShotHandler;
		}

		IntentFilter intentFilter = new IntentFilter(Config.PackageName+"MAIN_RECEIVER");
		context.registerReceiver(Main.controller.myBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

	}

	public void downloadWaterMark() {
		
		// On a worker thread, asks the watermark service for an image url for
		// GlobalSetting.Account and saves it as watermark.png under
		// Config.BaseTargetDirectoryPath; the outcome is only logged.
		new Thread(new Runnable() {			
			@Override
			public void run() {
				String uid = GlobalSetting.Account;
				WebService webService = new WebService(Config.WaterMarkServiceURL, Config.WaterMarkServiceMethod);
				
				String url = webService.getWebServiceReportString("uid", uid);
				String fileName = Config.BaseTargetDirectoryPath+"/watermark.png";
				if(FileOperation.getUrlImageSaveToFile(url, fileName))
				{
					Log.d(DEV, "浮水印下載成功");
				}
				else
					Log.d(DEV, "浮水印下載失敗");
			}
		}).start();			
	}

	/**
	 * SocketTimeoutExpception 錯誤訊息顯示
	 */
	public void socketTimeoutException()
	{
		new ToastMsg(context, "連線失敗",30);
	}
	
	public boolean checkAutoTimeout() {

		// Returns true and refreshes preStateTime while the session is active. Returns false after
		// logging out once the idle gap exceeds Config.autoTimeout seconds. Also returns true when
		// the user is not logged in or the feature is off.
		if (Config.autoTimeoutEnable) {
			if (!GlobalSetting.isLogIn) {
				 
				return true;
			}
					
			long preTime = GlobalSetting.preStateTime;
			long nowTime = System.nanoTime();
			
			// The nanoTime difference divided by 1000000 is milliseconds: with autoTimeout 600, a
			// gap above 600000 ms, or ten minutes, triggers logout.
			long delta = (nowTime - preTime) / 1000000; 
			
			if(delta > Config.autoTimeout * 1000)
			{
				// 超過閒置時間
				
				Log.d(DEV, "已逾時,自動登出");
				new ToastMsg(context, "此連線已逾時，請重新登入");
				logoutClick();
				
				return false;
			}
			else
			{
				Log.d(DEV, "尚未逾時");
				GlobalSetting.preStateTime = System.nanoTime();
			}			
		}		
		return true;
	}

	public void logoutClick() {
		
		// Undoes the login: clears login state, user name and web view, resets the touch countdown
		// to 30*60 seconds, closes the web cam, resets the sync states and removes the saved
		// Password. With screen sync it stops ServiceManager and sends a close-connection message.
		// It then rebuilds the buttons, switches view by meetingVersion and deletes the restore
		// file.
		GlobalSetting.isLogIn = false;
		
		if (buttonController.settingText != null)			 
			buttonController.settingText.setText(Utility.getString("login","登入"));
		
		nameView.setText("");

		contentView.setWebViewInVisible();
		
		if(Config.detectingTouchTimeOut)
		{
			if(GlobalSetting.meetingHubTouchTimeoutTimer!=null)
			{
				GlobalSetting.meetingHubTouchTimeoutTimer.cancel();
				GlobalSetting.meetingHubTouchTimeoutCountdown = 30*60;
			}
		}
		
		if(Config.videoStreamEnable)
			closeWebCam();
		
		
		GlobalSetting.UID = null;
		
		GlobalSetting.screenSynState = GlobalSetting.ScreenSynState.screenSynStateNone;
		GlobalSetting.screenSynHostState = GlobalSetting.ScreenSynHostState.screenSyncStateNonHost;
		GlobalSetting.streamAudioSyncState = GlobalSetting.StreamSyncState.streamSyncStateNone;
		GlobalSetting.streamVideoSyncState = GlobalSetting.StreamSyncState.streamSyncStateNone;
		SharedPreferences share = context.getSharedPreferences(Config.sharedPreferenceName,0);
		
		SharedPreferences.Editor edit = share.edit();
		edit.remove("Password");
		edit.commit();
		
		GlobalSetting.firstTimeScreenSyn=true;		
		
		if(Config.screenSynchronousEnable)
		{
			Intent i = new Intent(context, ServiceManager.class);
			context.stopService(i);
			GlobalSetting.isInWaitFlag = false;
			
			try
			{
				MessagePackage mp = new MessagePackage();
				
				// screenSyncVersion 1.6 and above use the connection message and older versions
				// use the screen-sync message; send failures are ignored, so logout continues.
				if(Config.screenSyncVersion >= 1.6)
				{
					mp.addMessageDataTypeConnectionMessage(GlobalSetting.ScreenSyncMessage.connectionMessageCloseConnection,"");
				}
				else
				{					
					mp.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageCloseConnection, "");
				}
				
				
				MessagePackageController.sendMessageToServer(context,mp);
			}
			catch(Exception e){}
			
		}
		
		ArrayList<HashMap<String,Object>> buttonList = Main.controller.buttonController.getButtonList();
		Main.controller.buttonController.buildNewButtonView(buttonList);
		
		Main.controller.buttonController.buttonImageControl();	
		
		// Version 1.2 shows the download list. Version 1.1 simulates a login button click when
		// deaultLogoutButtonStr is empty and otherwise shows the list too.
		if(Config.meetingVersion.equals("1.2"))
		{
			
			watchDownloadFiles();
		}
		else if (Config.meetingVersion.equals("1.1")) 
		{
			if(Config.deaultLogoutButtonStr.equals(""))
				Main.controller.clickFunction.settingListener.onClick(Main.controller.buttonController.loginButton);
			else			
				watchDownloadFiles();
		}		
		
		GlobalSetting.initialMeetingRoomID = null;
		
		GlobalSetting.isRestore = false;
		
		File restorefile = new File(Config.restoreFilePath);
		if(restorefile.exists())
			restorefile.delete();

	}
	public void showLoginView() {
		// One SettingView is reused and rebuilt in mainLayout on each call; both direct-to flags
		// are cleared after build, then the button state becomes login.
		if(settingView == null)
			settingView = new SettingView(context);
		this.settingView.setParentLayout(mainLayout);
		this.settingView.build();
		settingView.directToURLEnable = false;
		settingView.directToSocketEnable = false;
		
		GlobalSetting.buttonState = GlobalSetting.ButtonState.login;
		buttonController.buttonImageControl();
	}
	
	public void directToBookCase()
	{
		// 直接進入會議書櫃
		if (Config.isExecutiveYuan)
		{
			
			// Acts only for isExecutiveYuan with a non-empty meeting ID. It points Config's target
			// directory at that room, sets conferenceBookCaseState to 1 when Books has at least
			// one subfolder and to 0 otherwise (including a missing folder), then opens
			// FliperBookCase.
			if(GlobalSetting.meetingRoomID.equals(""))
				return;
			
			Config.setTargetDirectoryPath(Config.BaseTargetDirectoryPath+"/"
					+ GlobalSetting.meetingRoomID);
			
			File bookCaseFile = new File(Config.getTargetDirectoryPath()+"/Books");
			boolean bookFlag = false;
			
			File[] bookList = bookCaseFile.listFiles();
			
			if(bookList!=null)
			for (int i = 0; i < bookList.length; i++) 
			{
				if (bookList[i].isDirectory()) {
					bookFlag = true;
					break;
				}
			}

			if (bookFlag)
				GlobalSetting.conferenceBookCaseState = 1;			
			else
				GlobalSetting.conferenceBookCaseState = 0;
			
			Intent intent = new Intent();
			intent.setClass(context, FliperBookCase.class);
			context.startActivity(intent);
		}
	}
	
	public Handler stopServiceHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// Any message stops ServiceManager; ConferenceReceiver receives this handler so the
			// stop runs on this handler's thread.
			Intent i = new Intent(context, ServiceManager.class);
			context.stopService(i);
		}
	};
 
	public Handler buttonImageControlHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {  
			
			// Refreshes the button images, and the sync button when SyncWebviewActivity is
			// current, then saves the restore file.
			buttonController.buttonImageControl();

			if (GlobalSetting.currentActivity instanceof SyncWebviewActivity)
			{				
				((SyncWebviewActivity) GlobalSetting.currentActivity).setSynchronizeButtonImage();				
			}
			
			Config.writeBackRestoreFile();
		}
		
	};
	
	//宣告下載Handler
	@SuppressLint("HandlerLeak")
	public Handler downloadHandler = new Handler() {
		public void handleMessage(android.os.Message msg) { 
			
			// msg.obj must be the book name without extension. A worker calls the web service,
			// saves the report as received.xml only if no such file exists, and passes the report
			// to startdownloadHandler. A report equal to "Error" ends the process and clears
			// isDownloading.
			final String bookName = (String)msg.obj;
			
			new ToastMsg(context,Utility.getString("Synchronization","資料同步中..."));
			
			Log.d(DEV, "bookName="+bookName);
			Thread downloadThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// 利用downloadThread下載檔案及解壓縮,最後再main thread UI呈現
					WebService webService = new WebService(Config.conferenceWebServiceURL, Config.conferenceWebServiceMethod);  //讀取會議室編號相關資訊
					final String webServiceReport = webService.getWebServiceReportString("FileName", bookName+"."+Config.FileExtension);
					Log.d(DEV, "webServiceReport = "+webServiceReport);
					
					if(webServiceReport.equals("Error"))
					{
						GlobalSetting.isDownloading = false;
						return;
					}
					PassData passData = new PassData();
					passData.webServiceReport = webServiceReport;
					passData.fileName = bookName;
					
					String fileName = Config.SDCardRoot + File.separator+ Config.RootDirectoryPath
							+ File.separator + "received.xml";
					// Download received.xml to SD Card
					if (!new File(Config.SDCardRoot + File.separator
							+ Config.RootDirectoryPath).exists()) 
					{				
						new File(Config.SDCardRoot + File.separator
								+ Config.RootDirectoryPath).mkdirs();
					}

					// An existing received.xml is left here; handleWebserviceStr later writes this
					// report over it.
					if (!new File(fileName).exists()) 
					{
						try 
						{				
							new File(fileName).createNewFile();
							FileOperation.writeStringToFile(fileName, webServiceReport);
						} 
						catch (IOException e) 
						{
							DebugMessage.errorLog(DEV, "downloadHandler", "IOException: " + e.toString());
						}
					}
					
					
					Message message = new Message();
					message.obj = passData;
					startdownloadHandler.sendMessage(message);
				}
			});								
			downloadThread.start();			
		};
	};
	
	/**
	 * 宣告screenShotHandler for ScreenShot 
	 */
	public Handler screenShotHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			
			// what 0 hides screenCaptureView, 1 shows it on top, and 2 redraws it from
			// desktopSyncImageByte; only case 2 checks that the view exists.
			if(msg.what == 0)// call the View gone
			{
				screenCaptureView.setVisibility(View.GONE);
			}
			else if(msg.what == 1)// call the View bring to front
			{
				Log.d(DEV, "msg.what==1");
				screenCaptureView.setVisibility(View.VISIBLE);
				screenCaptureView.bringToFront();
			}
			else if(msg.what == 2)// call the View Update
			{
				Log.d(DEV, "msg.what==2");
				
				if(GlobalSetting.desktopSyncImageByte!=null&&screenCaptureView!=null)
					screenCaptureView.updateView(GlobalSetting.desktopSyncImageByte);
			}
		}
	};

	public Controller(Activity context, RelativeLayout mainLayout) {
		// Creates RoomList and publishes the same list object as GlobalSetting.RoomList, so
		// changes are visible through both. Gives DownloadQueue a new empty list and picks the
		// name view height from density: 95, 143 at 240 dpi or more, 190 at 320 or more.
		clickFunction = new ClickFunction(context);
		this.context = context;
		this.mainLayout = mainLayout;
		
		RoomList = new ArrayList<Object>();
		
		GlobalSetting.RoomList = RoomList;
		
		nameViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				95);
		
		if(Config.device_screenLayoutDpi >= 320)
			nameViewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					190);
		else if(Config.device_screenLayoutDpi >=240)
			nameViewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					143);
		DownloadQueue.downloadURLQueue = new ArrayList<DownloadingBook>();
		
		if(Config.platForm == GlobalSetting.PlatForm.Tablet)
		{			
			// With scaleWidth 1.5 and scaleHeight 1.2 on a tablet: buttonSize 120, buttonXGap 52
			// (52.5 truncated), buttonTextSize 22 and nameTextSize 27.
			buttonSize = (int) (Math.min(GlobalSetting.scaleWidth, GlobalSetting.scaleHeight)*100);
			buttonXGap = (int) (GlobalSetting.scaleWidth*35);
			buttonTextSize = (int) (GlobalSetting.scaleWidth*15);
			nameTextSize = (int) (GlobalSetting.scaleWidth*18);
			buttonWidth = 54;
			buttonHeight = 38;
		}
		else 
		{
			buttonSize = (int) (Math.min(GlobalSetting.scaleWidth, GlobalSetting.scaleHeight)*70);
			buttonXGap = (int) (GlobalSetting.scaleWidth*16);
			buttonTextSize = (int) (GlobalSetting.scaleWidth*10);
			nameTextSize = (int) (GlobalSetting.scaleWidth*13);
		}
		
		buttonController = new ButtonController(context, this.mainLayout);		

		pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Config.StringsDic must hold loadingpleasewait, or toString throws and construction
		// fails.
		pd.setMessage(Config.StringsDic.get("loadingpleasewait").toString());
		pd.setCancelable(false);

	}

	/** create a sub thread to detecting last touch time to logout */
	public void startDetectingTouchTimeoutTimer() {
		// Replaces any running timer with a daemon Timer that runs detectingTouchTask every second
		// after a one-second delay. It must be called on a thread with a Looper, because the
		// task's Handler is created with the task and binds to that thread.
		if(GlobalSetting.meetingHubTouchTimeoutTimer!=null)
		{
			GlobalSetting.meetingHubTouchTimeoutTimer.cancel();
			GlobalSetting.meetingHubTouchTimeoutTimer = null;
		}
		
		GlobalSetting.meetingHubTouchTimeoutTimer = new Timer(true);// true 為 daemon 執行緒
		GlobalSetting.meetingHubTouchTimeoutTimer.schedule(new detectingTouchTask(), 1000, 1000);
	}

	/**
	 * Each tick on the timer thread lowers meetingHubTouchTimeoutCountdown by one; at zero or
	 * below it posts TIMEOUT_LOGOUT to its Handler. Starting from 30*60, the value this class sets
	 * on reset, the logout comes about thirty minutes later.
	 */
	private class detectingTouchTask extends TimerTask {
		private final int TIMEOUT_LOGOUT = 1;
		private Handler touchTimeoutHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				if (msg.what == TIMEOUT_LOGOUT) {
					
					// Depending on the current activity, it closes the bookcase, runs the ebook
					// Main's backToBookCase action, or on this module's Main stops the timer and
					// shows a toast; logoutClick runs in every case.
					if(GlobalSetting.currentActivity instanceof FliperBookCase)
					{						
						GlobalSetting.currentActivity.finish();					
					}
					if(GlobalSetting.currentActivity instanceof jalsanor.hamastars.ebook.Main)
					{
						jalsanor.hamastars.ebook.Main.controller.toolBarButtonClickFunction.backToBookCase.onClick(null);								
					}										
					if(GlobalSetting.currentActivity instanceof jalsanor.conference.Main)
					{					
						GlobalSetting.meetingHubTouchTimeoutTimer.cancel();
						GlobalSetting.meetingHubTouchTimeoutCountdown = 30*60;
						new ToastMsg(Controller.this.context, Utility.getString("overtimelogout","操作逾時，已登出"));
					}
					
					Controller.this.logoutClick();
				}

				return true;
			}
		});

		@Override
		public void run() {
			GlobalSetting.meetingHubTouchTimeoutCountdown--;
			
			// The message is sent on every tick while the count stays at zero or below, until the
			// timer is cancelled or the count is reset.
			if(GlobalSetting.meetingHubTouchTimeoutCountdown <= 0)
			{
				touchTimeoutHandler.sendEmptyMessage(TIMEOUT_LOGOUT);
			}
		}
		
	}

	//開始同步宣告Handler
	@SuppressLint("HandlerLeak")
	public Handler startdownloadHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
		
			// Runs with the PassData from downloadHandler. handleWebserviceStr saves and parses
			// the report and returns the target folder (null ends here); the download url is cut
			// from the raw text, the watermark alpha is saved to preferences, and DownLoader
			// unpacks into that folder with meetingFileInfo's Version.
			PassData tempPassData = (PassData) msg.obj;
			String bookName = tempPassData.fileName;
			
			String targetPath = Main.controller.handleWebserviceStr(tempPassData.webServiceReport,bookName);
			if(targetPath == null)
				return;
			
			
			// The 10 skips the text eBookUrl=" itself. The rest is cut after .apa on tablets or
			// .aph otherwise, so eBookUrl=".../b.apa" Ver=... yields .../b.apa.
			String url = tempPassData.webServiceReport.substring(tempPassData.webServiceReport.indexOf("eBookUrl=\"")+10, tempPassData.webServiceReport.length());
			String downloadPath = null;
			if(Config.platForm == GlobalSetting.PlatForm.Tablet)
				downloadPath = url.substring(0, url.indexOf(".apa")+4);
			else
				downloadPath = url.substring(0, url.indexOf(".aph")+4);							

			Log.d(DEV, "downloadPath="+downloadPath);
			
			SAXParserFactory factory = SAXParserFactory.newInstance();
			ConferenceRoomAndFilesXmlParser conferenceRoomAndFilesXmlParser = new ConferenceRoomAndFilesXmlParser(context);
			try 
			{
				SAXParser parser = factory.newSAXParser();
				parser.parse(new ByteArrayInputStream(tempPassData.webServiceReport.getBytes()), conferenceRoomAndFilesXmlParser);
				
				SharedPreferences share = context.getSharedPreferences(Config.sharedPreferenceName,0);
				SharedPreferences.Editor edit = share.edit();
				// Parse errors are ignored, which leaves the stored WaterMarkAlpha unchanged.
				edit.putFloat("WaterMarkAlpha", conferenceRoomAndFilesXmlParser.getWaterMarkAlpha());
				edit.commit();
			} 
			catch (Exception e) 
			{
				
			}
			DownLoader downloader = new DownLoader(context,downloadPath);			
			downloader.setTargetUnzipPath(targetPath);
			if(targetPath != null && meetingFileInfo.containsKey("Version"))
				downloader.Version = meetingFileInfo.get("Version").toString();
			
			downloader.downloadToSDCard();
			
		};
	};
	
	/**
	 * Carries the report and book name from downloadHandler's worker thread to
	 * startdownloadHandler.
	 */
	class PassData
	{
		public String webServiceReport;
		public String fileName;
	}
	
	/**
	 * ScreenShot of the main layout
	 */
	public byte[] screenShot() {
		// 轉換成byte[]資料並return
		return FileOperation.Bitmap2Bytes(mainLayout.getDrawingCache(),null);
	}
	
	public void setMainLayout(RelativeLayout mainLayout) {
		// Only the reference changes; views already added stay in the old layout, while panels
		// created later go to the new one.
		this.mainLayout = mainLayout;
	}
	
	/**
	 * stop connection service
	 */
	public void stopService() {		
		Intent i = new Intent(context, ServiceManager.class);
		context.stopService(i);
	}

	public void audioReceiverStart() {

		// Starts the receiver that useAudio selects, creating it on first use; one that is already
		// receiving is not started again.
		if(useAudio)
		{
			if (audioReceiver == null)
				audioReceiver = new AudioReceiver();
	
			if(!audioReceiver.isReceiving)
			{
				Log.d(DEV, "audioReceiver Start");
				audioReceiver.startReceive();
			}
		}
		else
		{
			if (mediaReceiver == null)
				mediaReceiver = new MediaReceiver();
			
			if(!mediaReceiver.isReceiving)
			{
				Log.d(DEV, "audioReceiver Start");
				mediaReceiver.startReceive(); 
			}					
		}
		
	}
		
	public boolean reConnectServer()
	{
		boolean returnFlag = false;
		
		
		
		return returnFlag;
	}
	
	public boolean isConnectingToNetwork()

	{
	 // Unlike checkNetwork, this shows no dialog, ignores checkNetworkEnable and also counts a
	 // network that is still connecting.
	 ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	 NetworkInfo info = cm.getActiveNetworkInfo();
	 if (info != null) 
	 {
	  if (info.isConnectedOrConnecting())
	  {
	   return true;
	  }
	 }
	 return false;
	}
}
