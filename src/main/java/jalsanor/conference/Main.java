/*
 * Runs the conference app's main screen: onCreate sets full-screen window flags and asks for any
 * missing runtime permissions. Then initial, called directly or from the permission callback,
 * fills the shared Config and GlobalSetting values, opens the database, builds the root layout,
 * Controller and content view, loads the sorted room list and picks the login or content state.
 * Other screens reach the controller, layout and size values through static fields on Main. A
 * worker thread compares the installed version with the server's and posts dialogs to a
 * main-thread handler. NFC intents log a user in from tag text, activity results route face and
 * barcode scans, and the back key asks for confirmation before ending the process.
 */
package jalsanor.conference;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.valtetro.ets.wh.edu.android.nfc.NFCUtility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import jalsanor.conference.FaceSignInOut.FaceAPI;
import jalsanor.conference.GCM.GCMController;
import jalsanor.conference.Loader.ConferenceListXml;
import jalsanor.conference.database.ConferenceDatabaseOpenHelper;
import jalsanor.conference.views.ScreenCaptureView;
import jalsanor.conference.views.SettingView;
import jalsanor.conference.webService.UploadSignature;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.Loader;
import jalsanor.hamastars.ebook.Web.WebViewForAlertInform;
import jalsanor.hamastars.ebook.Window.CustomWindow;
import jalsanor.hamastars.ebook.socket.MessagePackage;
import jalsanor.hamastars.ebook.socket.MessagePackageController;
import jalsanor.hamastars.ebook.socket.ServiceManager;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DateUtils;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.utility.WebService;

/**
 * The static fields below are written during initial and read through Main elsewhere, so their
 * values mean something only after initial has run.
 */
public class Main extends Activity {
	private static final String DEV = "conference";
	
	public static final int FIRST_TAG_NUMBER = 1;
	public static final int SECOND_TAG_NUMBER = 2;
	/**
	 * Set to this instance in initial and used where an Activity is needed, for example as the
	 * owner of the version-check alerts and the leave dialog.
	 */
	static Activity activity;
	public static Controller controller;
	public ImageView conferenceStage;
	public RelativeLayout content;
	public static Loader loader;
	public static RelativeLayout mainLayout = null;
	private RelativeLayout conferenceLogo = null;
	/**
	 * Size of the white content panel, computed in initial from the screen size minus the button
	 * bar and scaled margins; zero until then.
	 */
	public static int contentHeight, contentWidth;
	/**
	 * Title row height comes from measuring a sample text at contentTableTitleTextSize plus a
	 * scaled gap; see initial for the steps.
	 */
	public static int contentTableTitleHeight;
	public static int tableContentNormalLineHeight;
	public static float tableContentTextSize;
	public static float contentTableTitleTextSize;

	// 電子書櫃resize用比例
	public static float scaledRatio = 1;
	/**
	 * The dpi ratio multiplied by the device size and divided by 10, so a device size of 10 leaves
	 * the dpi ratio unchanged; most pixel offsets in this class multiply by this value.
	 */
	public static float scaledRatioWithDeviceSize = 1;

	/**
	 * Application context set in initial; most views built in this class use it.
	 */
	private Context context = null;

	ConferenceListXml conferenceListXml;
	
	/**
	 * Created only when the version handler receives SHOW_PROGRESS; the HIDE_PROGRESS branch
	 * checks it for null before dismissing.
	 */
	private ProgressDialog checkProgressDialog;
	
	private float welcomeNameTextSize;
	
	/**
	 * Static guard set when an NFC tag login starts; while it is true, further NFC intents are
	 * ignored and onResume returns early. In this class only the rejected-tag path of onNewIntent
	 * clears it.
	 */
	public static boolean isNFCLoginProcessing = false;
	
	/**
	 * Separates the account from the password in NFC tag text, and is the only non-alphanumeric
	 * character NFCStringFilter keeps.
	 */
	private final char NFC_STRING_SEPARATOR = '$';
	
	public final static int QRCODE_REQUEST_CODE = 100;
	
	/**
	 * Static, so the database is created, given its locale and closed only on the first initial
	 * call in a process.
	 */
	public static ConferenceDatabaseOpenHelper conferenceDatabaseOpenHelper;
	
	/**
	 * Read once in initial; when it is false, no ScreenCaptureView is created or added by this
	 * class.
	 */
	public static boolean scrrenCaptureEnable = true;

	/**
	 * Window feature and flags are set here, before initial calls setContentView;
	 * requestWindowFeature has to come before any content is added.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 無ActionBar狀態並設定全螢幕顯示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//設定是否不要休眠、螢幕熄滅
		if(Config.screenKeepOnEnable)
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Collects only the permissions not yet granted; permissions the platform grants at
		// install time, such as INTERNET, normally pass this check and are not requested.
		List<String> permissionList = new ArrayList<String>();
		if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE )!= PackageManager.PERMISSION_GRANTED) {
			permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_NETWORK_STATE )!= PackageManager.PERMISSION_GRANTED) {
			permissionList.add(Manifest.permission.ACCESS_NETWORK_STATE);
		}
		if (ContextCompat.checkSelfPermission(this,Manifest.permission.INTERNET )!= PackageManager.PERMISSION_GRANTED) {
			permissionList.add(Manifest.permission.INTERNET);
		}
		if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE )!= PackageManager.PERMISSION_GRANTED) {
			permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(this,Manifest.permission.GET_ACCOUNTS)!= PackageManager.PERMISSION_GRANTED) {
			permissionList.add(Manifest.permission.GET_ACCOUNTS);
		}
		if (ContextCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO )!= PackageManager.PERMISSION_GRANTED) {
			permissionList.add(Manifest.permission.RECORD_AUDIO);
		}
		if (ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA )!= PackageManager.PERMISSION_GRANTED) {
			permissionList.add(Manifest.permission.CAMERA);
		}
		if (ContextCompat.checkSelfPermission(this,Manifest.permission.WAKE_LOCK )!= PackageManager.PERMISSION_GRANTED) {
			permissionList.add(Manifest.permission.WAKE_LOCK);
		}
		if (ContextCompat.checkSelfPermission(this,Manifest.permission.VIBRATE )!= PackageManager.PERMISSION_GRANTED) {
			permissionList.add(Manifest.permission.VIBRATE);
		}
		
		// When something is missing, start-up waits for onRequestPermissionsResult, which calls
		// initial whatever the user chose; otherwise initial runs right away. Either way initial
		// runs once per onCreate.
		if (permissionList.size() > 0) {
			// The list is copied into an array because requestPermissions takes a String array;
			// the request code 0 is not checked in the callback.
			String[] permissionArray = new String[permissionList.size()];
			for (int i = 0; i < permissionList.size(); i++)
				permissionArray[i] = permissionList.get(i);
			ActivityCompat.requestPermissions(this, permissionArray ,0);
		}else{
			initial();
		}
	}
	

	/**
	 * Sets the shared Config and GlobalSetting values first, because the later steps read them:
	 * directory paths, SQLite, and image loading through the asset manager. After that it builds
	 * the layout and controller, loads the rooms and chooses the starting button state.
	 */
	private void initial() {
		activity = this;
		context = getApplicationContext();
		GlobalSetting.currentActivity = this;
		//Config
		Config.assetManager = getAssets();
		//Language
		if (Locale.getDefault().getLanguage().equals("en")) {
			GlobalSetting.Lang = "Eng";
		}
	
		Config.osVersion = Build.VERSION.SDK_INT;
		Config.PackageName = getPackageName();
		
		//設定PlatForm
		Config.setPlatForm(Config.osVersion, activity);
		
		//Config setup
		Config.setVersion(getPackageName(), activity);
		Config.setDirectoryPath(getPackageName(), activity);
		Config.setStrings(activity);

		//SQLite
		Utility.initSQLite(context, false, Config.dbName);
				
		//Database Open Helper
		if(conferenceDatabaseOpenHelper == null){
			conferenceDatabaseOpenHelper = new ConferenceDatabaseOpenHelper(context);
			SQLiteDatabase db = conferenceDatabaseOpenHelper.getWritableDatabase();
			db.setLocale(Locale.TAIWAN);
			db.close();
		}
		
		WebViewForAlertInform.getSelf(context);
		
		//GCM
		if (GCMController.getSelf(context).getRegistrationId().equals("")){
			GCMController.getSelf(context).registerGCM();
		}
		//還原機制判斷関数
		GlobalSetting.isRestore = false;
		
		// mainLayout is the root view. The views this method adds stack in the order they are
		// added: background window, logo row, content view, capture view, then the touch catcher
		// on top.
		mainLayout = new RelativeLayout(context);
		mainLayout.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("meetingHub/conferenceBg.png")));
		setContentView(mainLayout);

		PathInfo.initial();
		
		// RootDirectory is built from the old RootDirectoryPath before the next line overwrites
		// that path, so the order of these two statements decides which folder is created here.
		RootDirectory = new File (Config.SDCardRoot + File.separator +Config.RootDirectoryPath + File.separator);
		if (!RootDirectory.exists())
			RootDirectory.mkdirs();
		// From here on, Config.RootDirectoryPath points at the default book folder under the
		// modify root, and the base target directory is the modify root on the SD card.
		Config.RootDirectoryPath = Config.ModifyRootDirectoryPath + "/" + Config.defaultBookFolderName;
		Config.setTargetDirectoryPath(Config.SDCardRoot + File.separator + Config.ModifyRootDirectoryPath);
		Config.BaseTargetDirectoryPath = Config.getTargetDirectoryPath();
		//創建書櫃目錄
		File file = new File(Config.RootDirectoryPath);
		if(!file.exists()){
			file.mkdirs();
		}

		// 依照螢幕dpi比例，調整整個服務的Size Ratio
		new CheckDeviceLayout(activity);

		// The ratios have to be computed before the Controller and every size below, since those
		// multiply by scaledRatioWithDeviceSize.
		scaledRatio = CheckDeviceLayout.scaledRatioByDpi();

		// Example: a scaledRatio of 1.5 and a device size of 8 give 1.5 * 8 / 10 = 1.2.
		scaledRatioWithDeviceSize = (scaledRatio * CheckDeviceLayout
				.getDeviceSize(context)) / 10;
		//抓取螢幕解析度
		Config.ScreenWidth = Utility.getScreenSize(activity)[0];
		Config.ScreenHeight = Utility.getScreenSize(activity)[1];

		/**
		 * 初始化
		 */
		controller = new Controller(activity, mainLayout);

		// Example: a 1280 x 800 screen, bgHeight 100 and ratio 1.5 give (int)(8*1.5) = 12. That
		// makes contentHeight = 800 - 100 - 12 = 688 and contentWidth = 1280 - 12*2 = 1256; the
		// width loses the margin twice, the height once.
		contentHeight = Config.ScreenHeight - controller.buttonController.bgHeight  - (int) (8 * scaledRatioWithDeviceSize);
		contentWidth = Config.ScreenWidth - (int) (8 * scaledRatioWithDeviceSize) * 2;
		contentTableTitleTextSize = CheckDeviceLayout.scaledRatioOfText(context, 20);
		tableContentTextSize = CheckDeviceLayout.scaledRatioOfText(context, 17);
		// A throwaway TextView measures one title line. Its text "hg" has both an ascender and a
		// descender, and measure(0, 0) passes UNSPECIFIED specs, so the view reports its natural
		// height.
		TextView tempText = new TextView(context);
		tempText.setText("hg");
		tempText.setTextSize(contentTableTitleTextSize);
		tempText.measure(0, 0);
		tempText.getMeasuredHeight();
		contentTableTitleHeight = tempText.getMeasuredHeight()
				+ (int) (6 * scaledRatioWithDeviceSize);
		// Row height is a fixed 80 units scaled, for example (int)(80*1.5) = 120 px at ratio 1.5.
		tableContentNormalLineHeight = (int) (80 * scaledRatioWithDeviceSize);
		welcomeNameTextSize = CheckDeviceLayout.scaledRatioOfText(context, 20);
		conferenceListXml = new ConferenceListXml();
		// The content view and room list reader are handed to the controller before
		// loadConferenceList, which fills controller.RoomList and updates controller.contentView.
		controller.contentView = new ContentView(context);
		controller.conferenceListXml = conferenceListXml;

		controller.contentView.initial();
		loadConferenceList();

		// The background window is added before contentView, so the table draws over the white
		// panel.
		initialBaseLayout();// 初始背景
		initialLogoAndInfo();

		mainLayout.addView(controller.contentView);
		// Cleanup of past-deadline folders runs at start-up when enabled, and again before each
		// NFC login.
		if(Config.confAutoDeleteDeadline)
			controller.autoDeleteDeadLineFolder();
		
		
		if(scrrenCaptureEnable){
			//螢幕截圖view
			controller.screenCaptureView = new ScreenCaptureView(context);
			// The capture view fills the screen above the content but starts out GONE, so it
			// neither draws nor takes touches until it is shown elsewhere.
			mainLayout.addView(controller.screenCaptureView, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
			controller.screenCaptureView.setVisibility(View.GONE);
		}
		
		//設置按鍵
		if(Config.meetingVersion.equals("1.2")){
			controller.buttonController.buildNewButtonView(null);	
		}else if(Config.meetingVersion.equals("1.1")){
			ArrayList<HashMap<String, Object>> customButtonList = null;
			customButtonList = controller.buttonController.getButtonList();	
			controller.buttonController.buildNewButtonView(customButtonList);
		}
		
		//自動登入
		SharedPreferences settings  = activity.getSharedPreferences(Config.sharedPreferenceName,Context.MODE_PRIVATE);
		if(settings.getBoolean("isAutoLogin", false) && Utility.isConnectingToNetwork(context)){	
			GlobalSetting.Account = settings.getString("Account", " ");
			GlobalSetting.PassWord = settings.getString("Password", " ");
			if(controller.settingView == null)
				controller.settingView = new SettingView(context);

			// Login runs on its own thread and reports back through the setting view's handler, so
			// the view is created first if it does not exist yet.
			LoginThread loginThread = new LoginThread(context, controller.settingView.LoginThreadhandler);
			loginThread.start();			
		}
		
		// An empty account opens the login screen by simulating a click on the login button.
		// Otherwise the state becomes search or file, depending on isConferenceToBookCase.
		// buttonImageControl follows so the images match the chosen state.
		if(GlobalSetting.Account.equals("")){
			GlobalSetting.buttonState = GlobalSetting.ButtonState.login; 
			controller.clickFunction.settingListener.onClick(controller.buttonController.loginButton);
		}else if(Config.isConferenceToBookCase){
			GlobalSetting.buttonState = GlobalSetting.ButtonState.search; 
		}else{
			GlobalSetting.buttonState = GlobalSetting.ButtonState.file; 
		}
		//設定按鈕背景(依照登入與否放置背景)
		controller.buttonController.buttonImageControl();
		
		
		//TouchListener放在最上面，不管是哪層都可以感測到，抓到觸碰後把計數時間reset
        if(Config.detectingTouchTimeOut){
			RelativeLayout touchListenerView = new RelativeLayout(context);
			touchListenerView.bringToFront();
			touchListenerView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					GlobalSetting.meetingHubTouchTimeoutCountdown = 1800;
					// Returning false leaves the touch unconsumed, so views underneath still
					// receive it. The countdown goes back to 1800 on every touch event, moves
					// included.
					return false;
				}
			});
			
			mainLayout.addView(touchListenerView, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
        }
		
        //NFC
		if (Config.isEnableNFC) {
			// The NFC adapter is set up only when NFC is enabled; onNewIntent checks the same flag
			// before reading a tag.
			NFCUtility.getDefaultAdapter(this);
			NFCUtility.setIsLog(true);
		}

		// The catch covers only exceptions thrown while starting the check; the network work
		// itself runs on a separate thread.
		try {
			applicationVersionCheck();
		} catch (Exception e) {
			Log.e(DEV, e.toString());
		}	
		
		
	}


	/**
	 * Reads the rooms from the XML loader, sorts them with RoomDateComparator and always leaves a
	 * non-null list. A null result becomes an empty list, and an empty list skips the view update.
	 * GlobalSetting.RoomList gets the same list object, so changes made through either reference
	 * are shared.
	 */
	private void loadConferenceList(){
		//讀取RoomList
		controller.RoomList = conferenceListXml.loadFile();
		RoomDateComparator dateComparator = new RoomDateComparator();
		if(controller.RoomList != null){
			Collections.sort(controller.RoomList,dateComparator);
		}	
		if(controller.RoomList == null){
			controller.RoomList = new ArrayList<>();
		}
		else if(controller.RoomList.size() != 0){
			controller.contentView.updateDataSection(controller.RoomList);			
		}
		GlobalSetting.RoomList = controller.RoomList;
		Log.d(DEV, "roomList size="+controller.RoomList.size());						

	}
	
	/**
	 * Filter for NFC
	 * @param InputNFCString string to be filtered
	 * @return only contains alphabet, number and '$' string 
	 */
	private String NFCStringFilter(String InputNFCString){
		// The input must not be null, since its length is logged first. Characters are kept one by
		// one when they are Unicode letters or digits, or '$': "ab c$1-2" becomes "abc$12", and an
		// empty input gives an empty string.
		Log.d(DEV, DEV+".NFCStringFilter.InputNFCString.length = "+InputNFCString.length());
		String outputNFCString = "";
		char[] InputNFCStringArray;
		InputNFCStringArray = InputNFCString.toCharArray();
		for(char letter:InputNFCStringArray){
			if(Character.isLetterOrDigit(letter) || letter == NFC_STRING_SEPARATOR)
				outputNFCString = outputNFCString + letter;
		}
		Log.d(DEV, DEV+".NFCStringFilter.OutputNFCString.length = "+outputNFCString.length());
		return outputNFCString;
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		Log.d(DEV, DEV+".onNewIntent.isNFCLoginProcessing = "+isNFCLoginProcessing);
		if(Config.isEnableNFC && !GlobalSetting.isLogIn && !isNFCLoginProcessing){
			isNFCLoginProcessing = true;
			String NFCString = "";
			String NFCAccount = "";
			String NFCPassword = "";
			// Example: the filtered text "user01$pw1" splits at the first '$' into account
			// "user01" and password "pw1"; any further '$' characters stay in the password.
			NFCString = NFCStringFilter(NFCUtility.resolveNFCIntent(intent));
			// Without a '$', indexOf returns -1 and substring(0, -1) throws. The catch leaves both
			// parts empty, so the length check below rejects the tag.
			try{
				NFCAccount = NFCString.substring(0, NFCString.indexOf(NFC_STRING_SEPARATOR));
				NFCPassword = NFCString.substring(NFCString.indexOf(NFC_STRING_SEPARATOR)+1);
			}catch(Exception e){
				//跳過讀到錯誤的NFC String長度
			}
			// All three strings must be non-empty; for example, "user01$" fails on the password
			// and clears the processing flag.
			if(NFCString.length() > 0 && NFCAccount.length() > 0 && NFCPassword.length() > 0){
    			//關閉Setting畫面
				if(controller.settingView != null)
					controller.settingView.hide();
    			
    			if(Config.confAutoDeleteDeadline)
    				controller.autoDeleteDeadLineFolder();
    			
    			GlobalSetting.MeetingUserName = NFCAccount;
    			GlobalSetting.Account = NFCAccount;
    			GlobalSetting.PassWord = NFCPassword;
    			
    			// Stores the account in the PREF_SESSION preferences. The password is stored only
    			// when rememberUserPassword is set; otherwise it is overwritten with an empty
    			// string. commit writes synchronously before the login starts.
    			SharedPreferences sessionPreference = context.getSharedPreferences("PREF_SESSION", MODE_PRIVATE);
    			SharedPreferences.Editor localEditor = sessionPreference.edit();
    			localEditor.putString("Account", GlobalSetting.Account);
    			if(Config.rememberUserPassword)
    				localEditor.putString("Password", GlobalSetting.PassWord);
    			else
    				localEditor.putString("Password", "");
				localEditor.commit();
    			
    			// The login itself goes to a new SettingView through message 5;
    			// isNFCLoginProcessing stays true on this path.
    			new SettingView(activity).sendMessage(5);
			}else{
				isNFCLoginProcessing = false;
				Log.d(DEV, "Skip NFC login, NFCString.length = "+NFCString.length()+" and NFCAccount.length = "+NFCAccount.length()+" and NFCPassword.length = "+NFCPassword.length());
			}
		}else{
			Log.d(DEV, "Ignore NFC intent, isEnableNFC = "+Config.isEnableNFC+" and isLogIn = "+GlobalSetting.isLogIn+" and isNFCLoginProcessing = "+isNFCLoginProcessing);
		}
	}
	
	// 將App資訊寫入MeetingHubInfo.txt
	private void writeAppInfo(){
		PackageInfo info = null;

		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
			int versionCode = info.versionCode;
			String versionName = info.versionName;
			CharSequence time = DateFormat.format("yyyy-MM-dd hh:mm:ss",
					new Date().getTime());

			FileWriter fw = new FileWriter(
					Config.SDCardRoot + File.separator + "MeetingHubInfo.txt",
					false);
			BufferedWriter bw = new BufferedWriter(fw);

			bw.write("App Information:" + "現在時間" + time.toString() + "\n");
			bw.write("=======================================\n");
			bw.write("Package : " + Config.PackageName + "\n");
			bw.write("VersionName : " + versionName + "\n");
			bw.write("VersionCode : " + versionCode + "\n");
			bw.write("SocketServer IP : " + Config.screenSyncHostIP + "\n");
			bw.write("SocketServer Version : " + Config.screenSyncVersion
					+ "\n");
			bw.write("HOST_URL : " + Config.HOST_URL + "\n");
			bw.write("=======================================");
			bw.newLine();
			bw.close();
		} catch (IOException e) {
			Log.e(DEV, "writeAppInfo error " + e.toString());
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(DEV, "NameNotFoundException error " + e.toString());
		}
	}

	/** 初始基本的背景規模與位置 */
	private void initialBaseLayout() {
		// Creates the framed CustomWindow behind the content. It is contentWidth x contentHeight,
		// centered horizontally, pushed below the button bar by bgHeight, and given 10 scaled
		// units of inner padding on every side.
		float ratio = scaledRatioWithDeviceSize;
		CustomWindow backGround = new CustomWindow(context);
		mainLayout.addView(backGround);

		int iconPadding = (int) (10 * ratio);
		backGround.setPand(iconPadding, iconPadding, iconPadding, iconPadding);

		// 設置背景位置及規模
		RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
				contentWidth, contentHeight);
		backParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		backParams.topMargin = controller.buttonController.bgHeight;
		backGround.setWindowSize(backParams.width, backParams.height);
		backGround.setLayoutParams(backParams);

		buildCustomWindowBG(backGround);
	}

	/** 產生logo檔與右上角資料 */
	private void initialLogoAndInfo() {
		// Works only when the logo is enabled. A row at the top-left holds the logo and, to its
		// right, the welcome text that controller.nameView exposes to other code; when the logo is
		// disabled, nothing is created and controller.nameView is not set here.
		if (Config.meetingLogoEnable) {
			LinearLayout l = new LinearLayout(context);
			RelativeLayout.LayoutParams paramsL = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsL.topMargin = (int) (5*scaledRatioWithDeviceSize);
			paramsL.leftMargin = (int) (10*scaledRatioWithDeviceSize);
			mainLayout.addView(l, paramsL);

			Bitmap bitmap = LoadAssetsImage.loadBitmap("meetingHub/conferenceLogo.png");
			// 設置背景圖片
			conferenceLogo = new RelativeLayout(context);
			conferenceLogo.setBackground(new BitmapDrawable(null, bitmap));
			// Without a bitmap, the logo keeps its default layout params. With one, it is sized to
			// the image times the ratio, so a 200 x 80 image at 1.5 becomes 300 x 120.
			if (bitmap != null) {
				// 依照螢幕密度縮放
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						(int) (bitmap.getWidth() * scaledRatioWithDeviceSize),
						(int) (bitmap.getHeight() * scaledRatioWithDeviceSize));
				conferenceLogo.setLayoutParams(params);
			}
			
			l.addView(conferenceLogo);
			conferenceLogo.setOnLongClickListener(logoLongClick);

			controller.nameView = new TextView(context);

			controller.nameView.setTextColor(Color.WHITE);
			controller.nameView.setEllipsize(TextUtils.TruncateAt.END);
			controller.nameView.setSingleLine(true);
			// The welcome text is an optional "v<version> " prefix, then the account name if it is
			// known, then the localized greeting; it is empty when logged out.
			String versionPrefix = "";
			if(Config.isShowAppVersion)
				versionPrefix = "v"+Config.ApplicationVersion + " ";

			if (GlobalSetting.isLogIn) {
				
				if (GlobalSetting.AccountName != null) {
					controller.nameView.setText(versionPrefix+ GlobalSetting.AccountName
							+ Utility.getString("welcome", " 您好!"));
				} else {
					controller.nameView.setText(versionPrefix
							+ Utility.getString("welcome", " 您好!"));
				}
			} else {
				controller.nameView.setText("");
			}
			controller.nameView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			controller.nameView.setTextSize(welcomeNameTextSize);
			// This left margin scales by the dpi ratio only, not by device size.
			controller.nameViewParams.leftMargin = (int)(30*CheckDeviceLayout.scaledRatioByDpi());
			l.addView(controller.nameView, controller.nameViewParams);
		}

	}

	/**
	 * 設置bookCaseBG
	 */
	private void buildCustomWindowBG(CustomWindow window) {
		// The eight border images go in reading order: 01 to 03 for the top row, 04 and 05 for the
		// left and right sides, 06 to 08 for the bottom row. The center is plain white.
		window.setLeftTopBackGround(LoadAssetsImage.loadBitmap("meetingHub/contentViewBg/01.png"));
		window.setTopBackGround(LoadAssetsImage.loadBitmap("meetingHub/contentViewBg/02.png"));
		window.setRightTopBackGround(LoadAssetsImage.loadBitmap("meetingHub/contentViewBg/03.png"));

		window.setLeftBackGround(LoadAssetsImage.loadBitmap("meetingHub/contentViewBg/04.png"));
		window.setCenterBackGroundColor(Color.WHITE);
		window.setRightBackGround(LoadAssetsImage.loadBitmap("meetingHub/contentViewBg/05.png"));

		window.setLeftBottomBackGround(LoadAssetsImage.loadBitmap("meetingHub/contentViewBg/06.png"));
		window.setBottomBackGround(LoadAssetsImage.loadBitmap("meetingHub/contentViewBg/07.png"));
		window.setRightBottomBackGround(LoadAssetsImage.loadBitmap("meetingHub/contentViewBg/08.png"));
	}


	/**
	 * Long-pressing the logo shows a version dialog. When ClickLogoShowAppInfo is set it is a
	 * short one: version, screen size, dpi and platform. Otherwise it is a detailed one that adds
	 * the package, socket server, host URL, build date and install date. Returning true consumes
	 * the long press.
	 */
	public View.OnLongClickListener logoLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {

			if (Config.ClickLogoShowAppInfo) {
				String versionName = "";
				int versionCode = 0;

				try {
					PackageInfo info;
					PackageManager packageManager = getPackageManager();
					info = packageManager.getPackageInfo(getPackageName(), 0);
					versionCode = info.versionCode;
					versionName = info.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					Log.e(DEV, e.toString());
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(Utility.getString("versionInfomation", "版本資訊"));
				builder.setMessage("VersionName : " + versionName + "\n"
						+ "VersionCode : " + versionCode + "\n" + "Screen_Size : "
						+ Config.ScreenWidth + " x " + Config.ScreenHeight + "\n"
						+ "Dpi : " + Config.device_screenLayoutDpi + "\n"
						+ "PlatForm : " + Config.platForm.toString() + "\n");
				builder.setPositiveButton(Utility.getString("okMsg", "確定"), null);
				builder.show();	
			} else {
				PackageManager packageManager = getPackageManager();
				PackageInfo pkgInfo = null;
				String modifyTime = "";
				String buildTime = "";
				
				try {
					pkgInfo = packageManager.getPackageInfo(getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// Both dates are formatted as yyyy/MM/dd, from the package's last update time and
				// from the build date DateUtils reports.
				modifyTime = DateUtils.getDate("yyyy/MM/dd", pkgInfo.lastUpdateTime);
				buildTime = DateUtils.getDate("yyyy/MM/dd",DateUtils.getBuildDate(context));
				
				
				String versionName = "";
				int versionCode = 0;
				try {
					PackageInfo info;
					info = packageManager.getPackageInfo(getPackageName(), 0);
					versionCode = info.versionCode;
					versionName = info.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					Log.e(DEV, e.toString());
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(Utility.getString("versionInfomation", "版本資訊"));
				builder.setMessage("PackageName : " + Config.PackageName + "\n"
						+ "VersionName : " + versionName + "\n" + "VersionCode : "
						+ versionCode + "\n" + "SocketServer IP : "
						+ Config.screenSyncHostIP + "\n" + "SocketServer Version"
						+ " : " + Config.screenSyncVersion + "\n"
						+ "HOST_URL : " + Config.HOST_URL + "\n"
						+ "Screen_Size : " + Config.ScreenWidth + " x "
						+ Config.ScreenHeight + "\n" + "Dpi : "
						+ Config.device_screenLayoutDpi + "\n" + "PlatForm : "
						+ Config.platForm.toString() + "\n" 
						+ "AppBuildDate : " + buildTime + "\n"
						+ "AppInstallDate : " + modifyTime);
				builder.setPositiveButton(Utility.getString("okMsg", "確定"), null);
				builder.show();
			}

			return true;
		}
	};
	
	

	/**
	 * Message types for appVersionCheckHandler; each constant's ordinal travels as Message.what,
	 * and both sender and handler compare through the enum.
	 */
	private enum AppVersionCheckMessageType {SHOW_PROGRESS,HIDE_PROGRESS,SHOW_ALERT,SHOW_UPDATE_ALERT}
	
	/**
	 * Created during construction on the main thread, so it uses the main looper and its callback
	 * runs on the UI thread. The version-check worker posts to it to show dialogs. Each type is
	 * tested in turn, and every message is reported as handled.
	 */
	private Handler appVersionCheckHandler = new Handler(new Handler.Callback(){

		public boolean handleMessage(Message msg){
			if(msg.what == AppVersionCheckMessageType.SHOW_PROGRESS.ordinal()){
				checkProgressDialog = new ProgressDialog(context);
		        checkProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  //設置成圓形的
		        checkProgressDialog.setMessage(Utility.getString("checkVersion", "版本確認中..."));
		        checkProgressDialog.setCancelable(false);
		        checkProgressDialog.show();
			}
			
			if(msg.what == AppVersionCheckMessageType.HIDE_PROGRESS.ordinal()){
				if(checkProgressDialog != null)
					checkProgressDialog.dismiss();
			}
			
			// SHOW_ALERT shows msg.obj as text with an OK button that only closes the dialog.
			if(msg.what == AppVersionCheckMessageType.SHOW_ALERT.ordinal()){
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(String.valueOf(msg.obj));
				builder.setPositiveButton(Utility.getString("okMsg", "確定"), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						
					}
				});
				builder.show();
			}
			
			// SHOW_UPDATE_ALERT offers to open redirectNewAppVersionURL in a viewing app and then
			// finish this activity; the negative button only closes the dialog.
			if(msg.what == AppVersionCheckMessageType.SHOW_UPDATE_ALERT.ordinal()){
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(String.valueOf(msg.obj));
				builder.setPositiveButton("下載安裝", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						Uri uri = Uri.parse(Config.redirectNewAppVersionURL);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
						finish(); //結束目前的Activity
					}
				});
				builder.setNegativeButton("下次更新", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						
					}
				});
				builder.show();
			}
			return true;
		}
	});
	
	/**
	 * Does nothing unless ApplicationVersionCheck is set. Otherwise it asks the server for its
	 * version on a new thread and posts any dialog through the handler, because dialogs are shown
	 * on the UI thread.
	 */
	public void applicationVersionCheck(){
		if(!Config.ApplicationVersionCheck)
			return;
		
		new Thread(new Runnable(){
			public void run(){
				Utility.showWaitingMessage(activity, 1, Utility.getString("checkVersion", "版本確認中..."), false);
				String serverAPPVersion; 
				
				WebService webService = new WebService(Config.GetAppVersionURL, Config.GetAppVersionMethod);
				// The server is asked per device class: AndroidPhone for the phone platform,
				// AndroidPad for any other platform.
				serverAPPVersion = webService.getWebServiceReportString("Device", Config.platForm == GlobalSetting.PlatForm.Phone? "AndroidPhone":"AndroidPad");
				Log.e("webAppVersion", " "+serverAPPVersion);
				// An empty reply, or one containing "Error", counts as a failed check and shows
				// the failure alert; the waiting message is closed on both branches.
				if(serverAPPVersion.length() == 0 || serverAPPVersion.contains("Error")){
					Utility.showWaitingMessage(activity, 0, "", false);
					Message message = new Message();
					message.what = AppVersionCheckMessageType.SHOW_ALERT.ordinal();
					message.obj = "APP版本檢查失敗";
					appVersionCheckHandler.sendMessage(message);
				}else {
					Utility.showWaitingMessage(activity, 0, "", false);
					PackageInfo info = null;
					int localAPPVersion = 0;
					int targetAPPVersion = 0;
					
					try {
						info = getPackageManager().getPackageInfo(getPackageName(), 0);
					} catch (PackageManager.NameNotFoundException e) {}
					if(info == null){
						appVersionCheckHandler.sendEmptyMessage(AppVersionCheckMessageType.HIDE_PROGRESS.ordinal());
						Message message = new Message();
						message.what = AppVersionCheckMessageType.SHOW_ALERT.ordinal();
						message.obj = "APP版本檢查失敗";
						appVersionCheckHandler.sendMessage(message);
						return;
					}
					
					// Versions become numbers built from their dot-separated parts in base 100.
					// "1.2.3" is 1*10000 + 2*100 + 3 = 10203, so "1.2.10" (10210) is newer than
					// "1.2.9" (10209). Math.pow returns a double, which is cast back to int for
					// each part.
					String[] localArray = info.versionName.split("[.]");
					for(int count=0; count<localArray.length; count++)
						localAPPVersion += (int) (Integer.parseInt(localArray[count]) * Math.pow(100, (localArray.length-1-count)));
					
					String[] targetArray = serverAPPVersion.split("[.]");
					for(int count=0; count<targetArray.length; count++)
						targetAPPVersion += (int) (Integer.parseInt(targetArray[count]) * Math.pow(100, (targetArray.length-1-count)));
					
					// Only a strictly newer server version triggers the update prompt; an equal or
					// older one shows nothing.
					if(localAPPVersion < targetAPPVersion){
                        Message message = new Message();
                        message.what = AppVersionCheckMessageType.SHOW_UPDATE_ALERT.ordinal();
                        message.obj = "應用程式App有新版本，您可下載安裝或下次再更新";
                        appVersionCheckHandler.sendMessage(message);
                    }
				}
			}
		}).start();
	}
	
	public DialogInterface.OnClickListener OK = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface arg0, int arg1) {
			Log.d(DEV, "click OK");
			// 結束程式
			activity.finish();
		}
	};
	
	private BroadcastReceiver mBroadcast = new BroadcastReceiver() {
		private static final String MY_MESSAGE = "com.givemepass.sendmessage";

		@Override
		public void onReceive(Context context, Intent intent) {
			if (MY_MESSAGE.equals(intent.getAction())) {
				new AlertDialog.Builder(Main.this).setMessage("收到訊息!")
						.setPositiveButton("確定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								unregisterReceiver(Main.this.mBroadcast);
							}
						}).show();
			}
		}
	};
	
	private void deviceVersionErrorMessage() {
		if (Config.platForm == GlobalSetting.PlatForm.Phone) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(Utility.getString("wrongdevice", "裝置錯誤，請確認裝置為平版電腦"));
			builder.setCancelable(false);
			builder.setPositiveButton(Utility.getString("okMsg", "確定"), OK);
			builder.show();
		}
	}

	private void modifyDirectory(){
		if (!RootDirectory.exists()){
			RootDirectory.mkdirs();
			Log.d("modifyDirectory", "Create RootDirectory:" + RootDirectory.toString());
		}
		
		File parentDir = new File(Config.SDCardRoot + File.separator + Config.ModifyRootDirectoryPath + File.separator);
		if(parentDir.exists()){
			file = parentDir.listFiles();
			for (int count=0; count<file.length ; count++){
				String oldDir = file[count].getAbsolutePath();
				if (oldDir.equals(Config.SDCardRoot + File.separator + Config.NewRootDirectoryPath + File.separator)  || 
						oldDir.equals(Config.ZipRootDirectoryPath + File.separator)){
					Log.d("modifyDirectory", "不可移動的資料夾("+count+"): " + oldDir.substring(oldDir.lastIndexOf('/') + 1, oldDir.length()));
				}else{
					Log.d("modifyDirectory", "被移動的("+count+"): " + oldDir.substring(oldDir.lastIndexOf('/') + 1, oldDir.length()));
					String newDir = Config.SDCardRoot + File.separator + Config.NewRootDirectoryPath + File.separator +
									oldDir.substring(oldDir.lastIndexOf('/') + 1, oldDir.length());
					if (move(oldDir,newDir))
						Log.d("modifyDirectory", "Move Folder Success!");
					else
						Log.d("modifyDirectory", "Move Folder Failed!");						
				}
			}
		}else{
			Log.d("modifyDirectory", "RootDirectory not exist");
		}
		//建立modifyOK檔案作為flag
		File flagFile = new File(Config.SDCardRoot + "/" + Config.ModifyRootDirectoryPath + "/" +"modifyOK");
		if(!flagFile.exists()){
			try {
				flagFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
	}
	
	File RootDirectory;
	File[] file;
	public boolean move(String from, String to){
		File oldPath = new File(from);
		Log.d("modifyDirectory","來源:"+from+"  目的地:"+to );
		File newPath = new File(to);
		return oldPath.renameTo(newPath);
	}
	
	@Override
	protected void onResume() {
		// Restores GlobalSetting.currentActivity to this activity. While an NFC login is running,
		// the rest is skipped; otherwise the button images are redrawn for the current login
		// state, and a worker thread re-reads the screen size after 500 ms.
		GlobalSetting.currentActivity = this;
		super.onResume();
		Log.d(DEV, "onResume");
		if(isNFCLoginProcessing){
			Log.d(DEV, "Detecting NFC login processing, skip onResume event.");
			return;
		}
				//設定按鈕背景(依照登入與否放置背景)
		controller.buttonController.buttonImageControl();
		//抓取螢幕解析度
		new Thread(new Runnable(){
			public void run(){
			try{
				Thread.sleep(500);
			}catch (InterruptedException e){
				e.printStackTrace();
			}
			Config.ScreenWidth = Utility.getScreenSize(activity)[0];
			Config.ScreenHeight = Utility.getScreenSize(activity)[1];}
		}).start();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Start-up continues whatever was granted or denied; grantResults is not read.
		initial();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK results are handled. Face requests go to FaceAPI by request code, and
		// code 0 updates the stored face picture. Any other code is treated as a barcode scan
		// result.
		if (resultCode == Activity.RESULT_OK) {
			// 人臉比對的回傳
			if(requestCode == FaceAPI.BUILD_FACE)
				FaceAPI.buildFacePictureFile(FaceAPI.userID);
			else if (requestCode==0)
				FaceAPI.updateFacePictureFile(FaceAPI.userID);
			else if (requestCode==FaceAPI.FACE_RECONGNIZE)
				FaceAPI.faceRecongnize();
			else{
				IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
				// The scan content must mention both RoomID and UserID before it is parsed as
				// JSON, for example {"RoomID":"R1","UserID":"U7"}.
				if (result.getContents() != null && result.getContents().contains("RoomID") && result.getContents().contains("UserID")) {
					try {
						JSONObject jsonObj = new JSONObject(result.getContents());
						// Only a badge for the current meeting room uploads a signature with
						// roomID and userID. A badge for another room shows an invalid-badge alert
						// whose button starts a new scan.
						if(jsonObj.getString("RoomID").equals(GlobalSetting.meetingRoomID)){
							HashMap<String, Object> valueMap = new HashMap<String, Object>();
							valueMap.put("roomID", jsonObj.getString("RoomID"));
							valueMap.put("userID", jsonObj.getString("UserID"));
					
							UploadSignature uploadSignature = new UploadSignature(this,valueMap);
							uploadSignature.startZipFile("");
						}else{
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(Utility.getString("invalidECard", "無效的電子識別證"));
							builder.setNegativeButton(Utility.getString("okMsg", "確定"), new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which) {
									new IntentIntegrator(activity).initiateScan();
								}
								
							});
							builder.show();
						}
					} catch (JSONException e) {
						// Malformed JSON is logged and the scanner is opened again.
						DebugMessage.errorLog(DEV, "previewCb", "JSONException: " + e.toString());
						new IntentIntegrator(activity).initiateScan();
					}
				}
			}
		}

	}	
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(DEV, "onPause");
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key shows a leave confirmation and returns false, so the default back handling
		// does not also run. Every other key, or a null event, goes to the default handling.
		boolean isBackPressedEnable = true;
		
		AlertDialog.Builder builder;

		// Handle the back button
		if (event != null) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				isBackPressedEnable = false;
				builder = new AlertDialog.Builder(activity);
				builder.setMessage(Utility.getString("sureToLeave", "確定離開"));
				builder.setPositiveButton(Utility.getString("okMsg", "確定"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// On confirm, with screen sync enabled, the server is told the
								// connection is closing: a connection message from sync version
								// 1.6 on, a screen-sync message before that. The ServiceManager
								// service is then stopped, the broadcast receiver unregistered and
								// the restore file deleted. The process exits with status -1 in
								// every case.
								if(Config.screenSynchronousEnable){
									MessagePackage mp = new MessagePackage();
									if(Config.screenSyncVersion >= 1.6)
										mp.addMessageDataTypeConnectionMessage(GlobalSetting.ScreenSyncMessage.connectionMessageCloseConnection, "");
									else
										mp.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageCloseConnection, "");
									MessagePackageController.sendMessageToServer(activity, mp);

									Intent intent= new Intent(context,ServiceManager.class);
							    	stopService(intent);
						    	  
								    //關閉螢幕監聽程式
								    if(controller.myBroadcastReceiver != null){
								    	// unregisterReceiver throws IllegalArgumentException for a
								    	// receiver that is not registered; that exception is
								    	// caught and logged.
								    	try{
								    		context.unregisterReceiver(controller.myBroadcastReceiver);
								    	}catch (IllegalArgumentException e) {
											//防止上面clickListener的unregisterReceiver報錯	
											Log.e(DEV, e.toString());
										}
								    	
							    	}
								    
									File file=new File(Config.restoreFilePath); 
									if (file.exists()) { 
										file.delete(); 
									}	
								}
								System.exit(-1);
							}
						});
				builder.setNegativeButton(Utility.getString("cancelMsg", "取消"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
				
							}
						});

				builder.show();
			}
		}
		
		if ( !isBackPressedEnable )
			return false;
		else 
			return super.onKeyDown(keyCode, event);
	}
}
