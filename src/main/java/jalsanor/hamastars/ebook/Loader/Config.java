/*
 * Holds the app's settings and shared runtime state as static fields that any class reads
 * directly, plus setup methods that fill some of them from the running activity: device class and
 * archive extension, installed version name, storage paths and the UI string table. Main and other
 * screens pass the open book or room folder through setTargetDirectoryPath and
 * getTargetDirectoryPath. writeBackRestoreFile copies the login and room fields of GlobalSetting
 * into a serialized file, and it does nothing until setDirectoryPath has set restoreFilePath.
 * setStrings picks its language from GlobalSetting.Lang, so that value must be set before it is
 * called.
 */
package jalsanor.hamastars.ebook.Loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import jalsanor.conference.RestoreFile;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/** Build settings and app-wide paths (static only). */
public class Config
{
	private static final String TAG = "Config";

	// Runtime state set by the app
	public static AssetManager assetManager;
	public static int osVersion;
	public static String PackageName = "";
	public static String MacAddress = "";
	public static int ScreenWidth;
	public static int ScreenHeight;
	/**
	 * Rebuilt by setDirectoryPath from ModifyRootDirectoryPath and defaultBookFolderName, so
	 * changing only this field is lost on the next setDirectoryPath call.
	 */
	public static String RootDirectoryPath = "Conference/bookcase";
	public static String BaseTargetDirectoryPath;
	public static File TargetFile;
	public static File TargetRootDriectory;
	public static File ZipRootDriectory;
	public static boolean isCreateTempDirectoryOnDownloading = false;

	// current room/book directory (getTargetDirectoryPath/setTargetDirectoryPath)
	private static String TargetDirectoryPath;

	// Paths and file names
	public static String SDCardRoot = Environment.getExternalStorageDirectory().getPath();
	public static String ModifyRootDirectoryPath = "Conference";
	public static String defaultBookFolderName = "bookcase";
	public static String NewRootDirectoryPath = "Conference/bookcase";
	/**
	 * Built from SDCardRoot when the class loads, and built again by setDirectoryPath.
	 */
	public static String ZipRootDirectoryPath = SDCardRoot + "/Conference/Download";
	public static String ResourceDirectoryPath = "Resource";
	public static String restoreFilePath;
	public static String FileExtension = "apa";
	public static String OptionFileExtension = "apo";
	public static String dbName = "ebook.db";
	public static String sharedPreferenceName = "ConferencePrefs";

	// Server addresses and web-service methods
	public static String HOST_URL = "http://127.0.0.1:18080/";
	/**
	 * These service URLs are concatenated from HOST_URL once, when the class loads, so assigning
	 * HOST_URL later leaves every one of them pointing at the old host unless it is rebuilt too.
	 */
	public static String loginURL = HOST_URL + "WebService/LoginService.asmx";
	public static String conferenceWebServiceURL = HOST_URL + "WebService/ConferenceFileService.asmx";
	public static String conferenceWebServiceMethod = "GetMeetingFileInfo";
	public static String GetFileListServiceURL = HOST_URL + "WebService/GetFileListService.asmx";
	public static String GetConferenceDataURL = HOST_URL + "WebService/GetConferenceData.asmx";
	public static String GetMeetingByIDMethod = "GetMeetingByID";
	public static String eyWebServiceURL = HOST_URL + "WebService/MeetingDataService.asmx";
	public static String MeetingDataMethod = "GetMeetingData";
	public static String SignInByStringMethod = "SignInByString";
	public static String GetAppVersionURL = HOST_URL + "WebService/AppVersionService.asmx";
	public static String GetAppVersionMethod = "GetAppVersion";
	public static String WaterMarkServiceURL = HOST_URL + "WebService/WaterMarkService.asmx";
	public static String WaterMarkServiceMethod = "GetWaterMark";
	// webpageUrl and webViewURL1 travel as the ToURL parameter of singlesignon.aspx, so '&' is %26
	public static String webpageUrl = HOST_URL + "MeetingRoom/index.aspx?mode=personal%26v=m";
	public static String webViewURL1 = HOST_URL + "MeetingRoom/index.aspx?mode=personal%26v=m";
	public static String webViewURL3 = HOST_URL + "MeetingRoom/index.aspx?mode=meeting&v=m";
	public static String defaultSyncWebUrl = HOST_URL + "MeetingRoom/index.aspx?mode=personal&v=m";
	public static String redirectNewAppVersionURL = HOST_URL + "Download/index.aspx";
	// empty: urlParse compares url.substring(0, urlSchemes.length()), which never fails for ""
	public static String urlSchemes = "";
	public static String screenSyncHostIP = "127.0.0.1";

	// Versions, UI strings, device
	public static String ApplicationVersion = "";
	public static String meetingVersion = "1.1";
	/**
	 * Main.ButtonController.disconnect sends the connection-message form of close at 1.6 or above
	 * and the older screen-sync form below it.
	 */
	public static double screenSyncVersion = 1.6;
	/**
	 * Button ids separated by semicolons, the logged-in set.
	 */
	public static String deaultLoginButtonStr = "1;2;3;4;5;6;7";
	// logged out: only the downloaded-files list (4) beside the login button
	public static String deaultLogoutButtonStr = "4";
	/**
	 * Filled by setStrings; lookups of a missing key return null, which Main's sync dialogs would
	 * show as text.
	 */
	public static HashMap<String, String> StringsDic = new HashMap<String, String>();
	public static GlobalSetting.PlatForm platForm = GlobalSetting.PlatForm.Tablet;
	public static int device_screenLayoutDpi = 160;
	public static GlobalSetting.ButtonSide buttonSide = GlobalSetting.ButtonSide.top;
	/**
	 * Main.dispatchTouchEvent resets the touch countdown to the literal 1800, not to this field,
	 * so changing this value does not change that reset.
	 */
	public static int autoTimeout = 1800;

	// Feature flags
	public static boolean ApplicationVersionCheck = true;
	public static boolean screenKeepOnEnable = true;
	public static boolean meetingLogoEnable = true;
	public static boolean ClickLogoShowAppInfo = true;
	public static boolean isShowAppVersion = false;
	public static boolean isConferenceToBookCase = false;
	public static boolean enableTitleLogoBar = true;
	public static boolean isSinglesignonEnable = true;
	public static boolean meetingHubFakeLogin = false;
	public static boolean guestLoginDialog = false;
	public static boolean webserviceProgressEnable = true;
	public static boolean rememberUserPassword = true;
	public static boolean isEnableNFC = true;
	public static boolean logoutDoubleCheck = true;
	public static boolean autoTimeoutEnable = true;
	public static boolean detectingTouchTimeOut = true;
	public static boolean checkNetworkEnable = true;
	public static boolean screenSynchronousEnable = true;
	public static boolean browserSyncMessageEnable = true;
	public static boolean isGetRoomListFromSyncServerEnabled = false;
	/**
	 * In Main's sync button, a non-host in a session gets a "cannot interrupt" message instead of
	 * the leave dialog while this is true.
	 */
	public static boolean isCanNotInterruptSync = false;
	public static boolean isEnforcementSync = false;
	public static boolean videoStreamEnable = false;
	public static boolean isEnableOffsetDownload = false;
	public static boolean duplicateDownloadAlertMessageEnable = true;
	public static boolean isNewImportMode = false;
	public static boolean isDownloadAndImportWithDeleteApa = true;
	public static boolean conferenceBookcase = true;
	public static boolean eBookHubSynDownload = false;
	public static boolean isEBagDownloadFromDefaultFolder = false;
	public static boolean confAutoDeleteDeadline = true;
	public static boolean deleteExpiredRoom = true;
	public static boolean deleteExpiredRoomByMinute = false;
	public static boolean isExecutiveYuan = false;
	public static boolean isExecutiveYuanV2 = false;
	public static boolean isControlYuan = false;
	public static boolean isJudicial = false;
	public static boolean isKinmen = false;
	public static boolean isEBag = false;

	/** Tablet when the smallest screen width is at least 600dp. */
	public static boolean isTablet(Context c)
	{
		// 600dp is the split: a device whose smallest side is 600dp or wider counts as a tablet,
		// anything narrower as a phone.
		return c.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** Device class, screen dpi and the book archive extension. */
	public static void setPlatForm(int osVersion, Activity a)
	{
		// The archive extension follows the device class, so book files made for the other class
		// are not matched by FileExtension.
		if (isTablet(a))
		{
			platForm = GlobalSetting.PlatForm.Tablet;
			FileExtension = "apa";
		}
		else
		{
			platForm = GlobalSetting.PlatForm.Phone;
			FileExtension = "aph";
		}
		// Overwrites the default of 160 with the real screen density.
		device_screenLayoutDpi = a.getResources().getDisplayMetrics().densityDpi;
	}

	/** Version name of the installed package. */
	public static void setVersion(String packageName, Activity a)
	{
		try
		{
			// versionName can be null when the manifest sets none, so it is mapped to "" to keep
			// ApplicationVersion non-null.
			String name = a.getPackageManager().getPackageInfo(packageName, 0).versionName;
			ApplicationVersion = name == null ? "" : name;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, "setVersion " + e);
			ApplicationVersion = "";
		}
	}

	/** Storage paths of this app. */
	public static void setDirectoryPath(String packageName, Activity a)
	{
		// Read again at call time because the static initializer value is fixed when the class
		// loads.
		SDCardRoot = Environment.getExternalStorageDirectory().getPath();
		ModifyRootDirectoryPath = "Conference";
		defaultBookFolderName = "bookcase";
		RootDirectoryPath = ModifyRootDirectoryPath + "/" + defaultBookFolderName;
		NewRootDirectoryPath = ModifyRootDirectoryPath + "/" + defaultBookFolderName;
		ZipRootDirectoryPath = SDCardRoot + "/" + ModifyRootDirectoryPath + "/Download";
		// The restore file lives in the app's private files folder, not on external storage.
		restoreFilePath = new File(a.getFilesDir(), "restore.dat").getAbsolutePath();
	}

	/** Loads the UI strings (key=value lines) of the current language. */
	public static void setStrings(Activity a)
	{
		// Any value other than "Eng", including null, loads the Chinese table.
		String asset = "Eng".equals(GlobalSetting.Lang) ? "strings/Eng.txt" : "strings/Chi.txt";
		StringsDic.clear();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(a.getAssets().open(asset), StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				// eq <= 0 skips lines with no '=' and lines whose key would be empty; for
				// "title=Reader" the key is "title" and the value "Reader".
				int eq = line.indexOf('=');
				if (eq <= 0)
				{
					continue;
				}
				String key = line.substring(0, eq).trim();
				// trim only removes characters up to a space, so a byte-order mark at the start of
				// the file stays on the first key and is cut here.
				if (key.startsWith("\uFEFF"))
				{
					key = key.substring(1);
				}
				// The value is not trimmed, and a key that appears again replaces the earlier
				// value.
				StringsDic.put(key, line.substring(eq + 1));
			}
		}
		catch (Exception e)
		{
			// On a read error the table keeps whatever lines were loaded before it, possibly none.
			Log.e(TAG, "setStrings " + asset + " " + e);
		}
	}

	public static void setTargetDirectoryPath(String path)
	{
		// Shared by all screens; Main sets it to the open book and hands it back to the room
		// folder when it closes.
		TargetDirectoryPath = path;
	}

	public static String getTargetDirectoryPath()
	{
		return TargetDirectoryPath;
	}

	/** Saves the login/room state to restoreFilePath. */
	public static void writeBackRestoreFile()
	{
		// Null until setDirectoryPath runs, in which case nothing is written.
		if (restoreFilePath == null)
		{
			return;
		}
		RestoreFile restore = new RestoreFile();
		restore.UID = GlobalSetting.UID;
		restore.meetingRoomName = GlobalSetting.meetingRoomName;
		restore.EMail = GlobalSetting.EMail;
		restore.PinCode = GlobalSetting.MeetingCode;
		restore.meetingRoomID = GlobalSetting.meetingRoomID;
		restore.Account = GlobalSetting.Account;
		restore.PassWord = GlobalSetting.PassWord;
		restore.isLogIn = GlobalSetting.isLogIn;
		// time the state was written
		restore.UIDValidTime = System.currentTimeMillis();
		// Each call replaces the whole file; a failure is only logged, so an older restore file,
		// if any, remains.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(restoreFilePath)))
		{
			out.writeObject(restore);
		}
		catch (Exception e)
		{
			Log.e(TAG, "writeBackRestoreFile " + e);
		}
	}
}
