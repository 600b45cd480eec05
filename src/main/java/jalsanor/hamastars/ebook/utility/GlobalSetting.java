/*
 * Process-wide mutable state kept in public static fields, which the rest of the app reads and
 * writes directly, with nested enums naming the states those fields hold. Fields take their
 * defaults when the class is first loaded and keep their values until code assigns them. Anything
 * set during one screen therefore stays visible to later ones. ScreenSyncMessage ties each sync
 * message to an integer wire code and maps a received code back to its constant.
 */
package jalsanor.hamastars.ebook.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import android.app.Activity;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.view.View;

import jalsanor.hamastars.ebook.synchronism.WebCamView;

/** App-wide state shared by the app and the framework. */
public class GlobalSetting
{
	/** Top-bar page. */
	public enum ButtonState
	{
		login, today, news, search, file, screensync, attendanceSheet, calendar, hide
	}

	/** Screen edge of the reader's tool-bar handle. */
	public enum ButtonSide
	{
		top, left, right
	}

	/** Device class. */
	public enum PlatForm
	{
		Tablet, Phone
	}

	/** Role of this device in screen sync. */
	public enum ScreenSynState
	{
		screenSynStateNone, screenSynStateSender, screenSynStateReceiver
	}

	/** Whether this device hosts the sync session. */
	public enum ScreenSynHostState
	{
		screenSyncStateNonHost, screenSyncStateHost
	}

	/** Observer state (an observable device may send too). */
	public enum ScreenSynObserveState
	{
		screenSyncStateObservable
	}

	/** Audio/video stream state. */
	public enum StreamSyncState
	{
		streamSyncStateNone
	}

	/** Meeting list kind. */
	public enum Type
	{
		myConference, todayConference, searchConference, joint
	}

	/** Kind of payload carried in a message. */
	public enum MessageDataType
	{
		messageDataTypeBrowserURL
	}

	/** Sync message with its wire code (the same on every end). */
	public enum ScreenSyncMessage
	{
		/**
		 * Codes are grouped by hundreds: 1xx for the connection, 2xx for book screen sync and 3xx
		 * for browser sync. A new message needs a code that no other constant uses, because
		 * fromInteger returns the first constant that matches.
		 */
		connectionMessageConnectionSuccess(100),
		connectionMessageRequestSyncInfo(101),
		connectionMessageCloseConnection(102),
		screenSyncMessageOpenBook(200),
		screenSyncMessagePrevPage(201),
		screenSyncMessageNextPage(202),
		screenSyncMessageJumpPage(203),
		screenSyncMessageScaleAndScrollMotherBoard(204),
		screenSyncMessagePlayAnimation(205),
		screenSyncMessageSyncBookNote(206),
		screenSyncMessageSyncPageNote(207),
		screenSyncMessageStartExam(208),
		screenSyncMessageEndExam(209),
		screenSyncMessageRetuenBookcase(210),
		screenSyncMessageCloseConnection(211),
		browserSyncMessageOpenBrowser(300),
		browserSyncMessageCloseBrowser(301),
		browserSyncMessageNavigateToURL(302),
		browserSyncMessageScrollBrowser(303),
		browserSyncMessageRequestURL(304),
		browserSyncMessageRequestBrowserScroll(305);

		private final int code;

		ScreenSyncMessage(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return code;
		}

		/** The message with this code, or null. */
		public static ScreenSyncMessage fromInteger(int code)
		{
			// This is a linear scan over values(), which returns a fresh array on each call. For
			// example, fromInteger(203) returns screenSyncMessageJumpPage.
			for (ScreenSyncMessage m : values())
			{
				if (m.code == code)
				{
					return m;
				}
			}
			// An unknown code such as 400 falls through to null, so callers must check the result
			// before using it.
			return null;
		}
	}

	// Session
	public static String Account = "";
	public static String PassWord = "";
	public static String AccountName = "";
	public static String UserName = "";
	public static String MeetingUserName = "";
	public static String MeetingCode = "";
	/**
	 * Unlike the string fields above it, UID (like MacAddress below) is null rather than empty
	 * until it is assigned.
	 */
	public static String UID;
	public static String EMail = "";
	public static String Lang = "Chi";
	public static boolean isLogIn = false;
	public static boolean isGuestLogin = false;
	public static int roomID;
	/**
	 * System.nanoTime is monotonic with no fixed origin, so this value only means something as a
	 * difference against a later nanoTime reading. The default is taken when the class is loaded.
	 */
	public static long preStateTime = System.nanoTime();	// log-in or last checkAutoTimeout; idle time counts from log-in
	public static boolean hasNetwork = true;
	public static String MacAddress;
	public static boolean isRestore = false;
	public static boolean valueHasBeenReseted = false;

	// Meeting and book state
	public static String meetingRoomID = "";
	public static String meetingRoomName = "";
	public static String MeetingName = "";
	public static String bookCaseTitleName = "";
	public static String meetingRoomBeginTime = "";
	public static String initialMeetingRoomID = "";
	public static int conferenceBookCaseState = 0;
	public static int bookPosition = 0;
	/**
	 * RoomList, downloadHash, dataOpenHelper and webURL stay null until assigned;
	 * Utility.initSQLite is what sets dataOpenHelper.
	 */
	public static ArrayList<Object> RoomList;
	public static boolean isDownloading = false;
	public static HashMap<String, Integer> downloadHash;
	public static SQLiteOpenHelper dataOpenHelper;
	public static String webURL;

	// UI state and screen
	public static Activity currentActivity;
	public static ButtonState buttonState;
	public static Type viewType;
	public static View parentView;
	public static Handler outterHandler;
	public static float scaleWidth = 1f;
	public static float scaleHeight = 1f;
	public static int toolBarButtonVersion = 2;
	public static int meetingHubTouchTimeoutCountdown = 1800;
	public static Timer meetingHubTouchTimeoutTimer;

	// Screen sync
	public static ScreenSynState screenSynState = ScreenSynState.screenSynStateNone;
	public static ScreenSynHostState screenSynHostState = ScreenSynHostState.screenSyncStateNonHost;
	public static ScreenSynObserveState screenSynObserveState;
	public static StreamSyncState streamAudioSyncState = StreamSyncState.streamSyncStateNone;
	public static StreamSyncState streamVideoSyncState = StreamSyncState.streamSyncStateNone;
	/**
	 * Holds the return-to-bookcase code as text, "210". It is computed from the enum when the
	 * class loads, so it follows any change to that constant's code.
	 */
	public static String screenSynScreenShotReturnBookCase = String.valueOf(ScreenSyncMessage.screenSyncMessageRetuenBookcase.getCode());
	public static byte[] desktopSyncImageByte;
	public static WebCamView webCamView;
	public static boolean clickSynBtn = false;
	public static boolean firstTimeScreenSyn = false;
	public static boolean isAutoSync = false;
	public static boolean isInSyncWebBrowser = false;
	public static boolean isInWaitFlag = false;
}
