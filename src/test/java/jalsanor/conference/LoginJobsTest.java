/*
 * Tests Main's login and session flows against the server that HubTest starts: account and guest
 * login, auto-login from saved preferences, NFC tags, portal pages opened by single sign-on,
 * logout, idle and touch timeouts, the version check and the version popup. GlobalSetting and Main
 * keep their state in static fields, so reset sets them back before each test, and start then
 * builds a fresh Main. Tests drive the UI by walking the view tree for typed views and by finding
 * shown dialogs by their text. The static helpers reset, idle, dialog, login and restoreFile are
 * also used by BackKeyTest. PostingWebView records the last POST so that loadedUrl can compare it
 * by prefix with the address that sso builds.
 */
package jalsanor.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.view.BlackTextButton;
import jalsanor.hamastars.ebook.view.CustomEditText;

/** The log-in and session jobs, driven through Main, its top bar and the login dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi", shadows = LoginJobsTest.PostingWebView.class)
public class LoginJobsTest extends HubTest
{
	/** keeps the address and the body of the web view's last POST, which Robolectric's web view drops */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView
	{
		/**
		 * This is static so that tests can read it without the shadow instance; reset sets it to
		 * null before each test.
		 */
		static String posted;

		@Implementation
		protected void postUrl(String url, byte[] postData)
		{
			// Joining the URL and the body with "?" gives one GET-style string that can be
			// prefix-compared with sso(...); the body is decoded with the platform's default
			// charset.
			posted = url + "?" + new String(postData);
		}
	}

	/**
	 * Port 18080 is the first port on which HubTest starts the server.
	 */
	private static final String HOST = "http://127.0.0.1:18080/";
	private Main main;
	private Controller controller;

	@Before
	public void setUp()
	{
		reset();
	}

	/** logged out, no touch timer, the permissions granted */
	static void reset()
	{
		// These are static fields that persist across tests in the same run, so each one is set
		// back here.
		GlobalSetting.Account = "";
		GlobalSetting.PassWord = "";
		GlobalSetting.AccountName = "";
		GlobalSetting.MeetingCode = "";
		GlobalSetting.isLogIn = false;
		GlobalSetting.isGuestLogin = false;
		GlobalSetting.meetingRoomID = "";
		GlobalSetting.meetingHubTouchTimeoutCountdown = 1800;
		// Cancels any timer left from an earlier test, so that it cannot log out the next one.
		if(GlobalSetting.meetingHubTouchTimeoutTimer != null)
			GlobalSetting.meetingHubTouchTimeoutTimer.cancel();
		Main.isNFCLoginProcessing = false;
		PostingWebView.posted = null;
		// Grants the permissions before Main is built.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RunApp.PERMISSIONS);
	}

	private void start()
	{
		// setup() runs the activity through create, start and resume.
		main = Robolectric.buildActivity(Main.class).setup().get();
		// The controller is read from Main's static field after the build, so it belongs to this
		// Main.
		controller = Main.controller;
		idle();
	}

	static void idle()
	{
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** the views of a type under root, in layout order */
	static <T extends View> List<T> views(View root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		// The walk is depth-first and pre-order, and it includes root itself when root matches.
		if(type.isInstance(root))
			found.add(type.cast(root));
		if(root instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	/** the shown alert dialog whose title or message is text, or null */
	static AlertDialog dialog(String text)
	{
		for(Dialog d : ShadowDialog.getShownDialogs())
		{
			// The list of shown dialogs also keeps dialogs that have since been dismissed, so
			// those are skipped.
			if(!(d instanceof AlertDialog) || !d.isShowing())
				continue;
			ShadowAlertDialog s = shadowOf((AlertDialog) d);
			// String.valueOf turns a missing title or message into "null" instead of throwing.
			if(text.equals(String.valueOf(s.getTitle())) || text.equals(String.valueOf(s.getMessage())))
				return (AlertDialog) d;
		}
		return null;
	}

	/** fills the login dialog's fields (account, password, meeting code, name) and presses 登入 */
	static void submit(String... values)
	{
		// Throws when no login dialog has been built.
		View dialogView = Main.controller.settingView.dialogView;
		List<CustomEditText> fields = views(dialogView, CustomEditText.class);
		// Values fill the fields in layout order; surplus values throw IndexOutOfBoundsException,
		// and fields beyond the values keep their text.
		for(int i = 0; i < values.length; i++)
			fields.get(i).setText(values[i]);
		// There is no break, so every button with that label is clicked.
		for(BlackTextButton b : views(dialogView, BlackTextButton.class))
			if(b.getText().toString().equals("登入"))
				b.performClick();
	}

	/** logs in through the login dialog, opening it by the login button when it is not shown */
	static void login(String account, String password)
	{
		if(Main.controller.settingView == null || Main.controller.settingView.dialogView == null)
			Main.controller.buttonController.loginButton.performClick();
		submit(account, password);
		// This also waits for the name text, which can appear after the login flag is set.
		assertTrue(waitFor(() -> GlobalSetting.isLogIn && Main.controller.nameView.getText().length() > 0));
	}

	/** the page the web view posted the single sign-on to; its address alone carries no password */
	private String loadedUrl()
	{
		// The loaded address must not carry sPWD; the password travels only in the POST body.
		assertFalse(String.valueOf(shadowOf(controller.contentView.meetingWebView.webView).getLastLoadedUrl()).contains("sPWD"));
		return PostingWebView.posted;
	}

	/** the start of the single sign-on address of a portal page */
	private static String sso(String account, String password, String page) throws Exception
	{
		// NO_WRAP Base64 turns "alice123" into "YWxpY2UxMjM=", and URLEncoder escapes the target
		// page, so "://" becomes "%3A%2F%2F".
		return HOST + "singlesignon.aspx?UserID=" + account + "&sPWD="
				+ android.util.Base64.encodeToString(password.getBytes("UTF-8"), android.util.Base64.NO_WRAP)
				+ "&ToURL=" + URLEncoder.encode(HOST + page, "UTF-8");
	}

	private List<String> buttonLabels()
	{
		List<String> labels = new ArrayList<String>();
		for(TextImageButton b : controller.buttonController.topButtonList)
			labels.add(b.buttonText.getText().toString());
		return labels;
	}

	static RestoreFile restoreFile() throws Exception
	{
		// A missing file yields null, which tests read as no saved session.
		File file = new File(jalsanor.hamastars.ebook.Loader.Config.restoreFilePath);
		if(!file.exists())
			return null;
		try(ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
		{
			// Reads the object back with Java serialization.
			return (RestoreFile) in.readObject();
		}
	}

	@Test
	public void accountLoginThroughTheDialog() throws Exception
	{
		start();
		assertNull(restoreFile());
		// An empty account must keep the dialog open and leave its hint in the first field.
		submit("", "alice123");
		assertNotNull(controller.settingView);
		assertEquals("請輸入帳號", views(controller.settingView.dialogView, CustomEditText.class).get(0).getHint().toString());

		submit("alice", "wrong");
		assertTrue(waitFor(() -> dialog("帳號密碼錯誤") != null));
		assertFalse(GlobalSetting.isLogIn);

		login("alice", "alice123");
		assertEquals("王小明  您好!", controller.nameView.getText().toString());
		assertEquals("alice", GlobalSetting.UID);
		assertEquals(List.of("登出", "我的會議", "今日會議", "會議查詢", "檢視文件", "同步系統", "簽到退", "行事曆"), buttonLabels());
		// The check is by prefix because the app may append more parameters after the page.
		assertTrue(loadedUrl().startsWith(sso("alice", "alice123", "MeetingRoom/index.aspx?mode=personal&v=m")));
		assertEquals("alice", restoreFile().Account);
		assertTrue(restoreFile().isLogIn);
	}

	@Test
	public void guestLoginWithMeetingCode()
	{
		start();
		// Clicks the first CheckBox before the four-value submit of account, password, meeting
		// code and name.
		views(controller.settingView.dialogView, CheckBox.class).get(0).performClick();
		submit("guest", "", "246801", "訪客甲");
		assertTrue(waitFor(() -> GlobalSetting.isLogIn && Main.controller.nameView.getText().length() > 0));
		// The room comes from the server's data for this meeting code.
		assertEquals("2", GlobalSetting.initialMeetingRoomID);
		assertEquals(List.of("登出", "我的會議", "今日會議", "會議查詢", "檢視文件", "同步系統"), buttonLabels());
		assertEquals("訪客您好!", controller.nameView.getText().toString());
	}

	@Test
	public void autoLoginAtStart()
	{
		// commit() writes synchronously, so the preferences exist before start() builds Main.
		RuntimeEnvironment.getApplication().getSharedPreferences("ConferencePrefs", Context.MODE_PRIVATE).edit()
				.putBoolean("isAutoLogin", true).putString("Account", "bob").putString("Password", "bob123").commit();
		start();
		assertTrue(waitFor(() -> GlobalSetting.isLogIn && Main.controller.nameView.getText().length() > 0));
		assertEquals("李大華  您好!", controller.nameView.getText().toString());
		// A null dialogView shows that auto-login never built the login dialog.
		assertNull(controller.settingView.dialogView);
	}

	private static Intent tag(String text)
	{
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {
			new NdefMessage(NdefRecord.createTextRecord("en", text)) });
		return intent;
	}

	@Test
	public void nfcTagLogsIn()
	{
		start();
		// A tag without the "$password" part must not log in and leaves the login dialog up.
		main.onNewIntent(tag("carol"));
		assertFalse(Main.isNFCLoginProcessing);
		assertNotNull(controller.settingView);

		main.onNewIntent(tag("carol$carol123"));
		assertTrue(waitFor(() -> GlobalSetting.isLogIn && Main.controller.nameView.getText().length() > 0));
		assertEquals("陳美玲  您好!", controller.nameView.getText().toString());
		assertFalse(Main.isNFCLoginProcessing);
		assertNull(controller.settingView);

		// logged out, then the tablet turns: Main starts again with the account kept, and its login dialog is never built
		controller.logoutClick();
		start();
		main.onNewIntent(tag("carol$carol123"));
		assertTrue(waitFor(() -> GlobalSetting.isLogIn && Main.controller.nameView.getText().length() > 0));
	}

	@Test
	public void portalButtonsOpenTheirPagesBySingleSignOn() throws Exception
	{
		// The static value is saved here and restored in finally, so the change cannot leak into
		// other tests.
		String logoutButtons = jalsanor.hamastars.ebook.Loader.Config.deaultLogoutButtonStr;
		// a build that shows the portal buttons while logged out
		jalsanor.hamastars.ebook.Loader.Config.deaultLogoutButtonStr = "1;2;3;4;6;7";
		try
		{
			start();
			// Closes the login dialog that start() shows.
			for(BlackTextButton b : views(controller.settingView.dialogView, BlackTextButton.class))
				if(b.getText().toString().equals("返回"))
					b.performClick();
			assertNull(controller.settingView);
			// While logged out, a portal button opens the login dialog instead of the page.
			controller.buttonController.todayConferenceButton.performClick();
			assertTrue(controller.settingView.dialogView.isShown());
			submit("alice", "alice123");
			assertTrue(waitFor(() -> GlobalSetting.isLogIn && Main.controller.nameView.getText().length() > 0));
			// Passes the posted address as the failure message.
			assertTrue(loadedUrl(), loadedUrl().startsWith(sso("alice", "alice123", "MeetingRoom/index.aspx?mode=today&v=m")));
		}
		finally
		{
			jalsanor.hamastars.ebook.Loader.Config.deaultLogoutButtonStr = logoutButtons;
		}
		ButtonController bar = controller.buttonController;
		Object[][] pages = { { bar.meetingSearchButton, "MeetingRoom/index.aspx?mode=search&v=m" },
			{ bar.attendanceSheetButton, "CheckInTheTable/index.aspx?v=m" }, { bar.calendarButton, "MeetingRoom/Calendar.aspx?v=m" },
			{ bar.todayConferenceButton, "MeetingRoom/index.aspx?mode=today&v=m" },
			{ bar.myConferenceButton, "MeetingRoom/index.aspx?mode=personal&v=m" } };
		for(Object[] page : pages)
		{
			((View) page[0]).performClick();
			// Once logged in, each portal click must add "&mac=" right after the sign-on prefix.
			assertTrue(loadedUrl(), loadedUrl().startsWith(sso("alice", "alice123", (String) page[1]) + "&mac="));
			assertEquals(((TextImageButton) page[0]).buttonState, GlobalSetting.buttonState);
		}
	}

	@Test
	public void logoutClearsTheSessionAndTheRestoreFile() throws Exception
	{
		start();
		login("alice", "alice123");
		// a sync state change writes the restore file again
		GlobalSetting.meetingRoomID = "1";
		// The handler message runs only once idle() drains the main looper.
		controller.buttonImageControlHandler.sendEmptyMessage(0);
		idle();
		assertEquals("1", restoreFile().meetingRoomID);

		controller.buttonController.loginButton.performClick();
		dialog("登出?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(GlobalSetting.isLogIn);
		assertTrue(ShadowToast.showedToast("已登出"));
		assertEquals(List.of("登入", "已下載文件"), buttonLabels());
		assertEquals("", controller.nameView.getText().toString());
		assertNull(restoreFile());

		// a second log-in signs the portal's page on, not the address the first one made of it
		login("alice", "alice123");
		// With limit -1, split keeps trailing empty parts, so a length of 2 means exactly one
		// "singlesignon.aspx"; an address signed twice would give 3.
		assertEquals(2, jalsanor.hamastars.ebook.Loader.Config.webpageUrl.split("singlesignon.aspx", -1).length);
	}

	@Test
	public void idleAndTouchTimeoutsLogOut()
	{
		start();
		login("alice", "alice123");
		// Moves the last activity time autoTimeout seconds plus one into the past, in nanoseconds.
		GlobalSetting.preStateTime = System.nanoTime() - (jalsanor.hamastars.ebook.Loader.Config.autoTimeout + 1) * 1000000000L;
		// The next button click is what finds the idle time exceeded.
		controller.buttonController.watchDownloadFilesButton.performClick();
		assertFalse(GlobalSetting.isLogIn);
		assertTrue(ShadowToast.showedToast("此連線已逾時，請重新登入"));
		assertEquals(List.of("登入", "已下載文件"), buttonLabels());

		login("alice", "alice123");
		GlobalSetting.meetingHubTouchTimeoutCountdown = 5;
		// A touch must restart the countdown well above the 5 set just before.
		main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 600, 500, 0));
		assertTrue(GlobalSetting.meetingHubTouchTimeoutCountdown > 1000);
		// Setting the countdown to 1 lets the timer run out within waitFor's ten seconds.
		GlobalSetting.meetingHubTouchTimeoutCountdown = 1;
		assertTrue(waitFor(() -> !GlobalSetting.isLogIn));
		assertTrue(ShadowToast.showedToast("操作逾時，已登出"));
		assertEquals("", controller.nameView.getText().toString());
	}

	@Test
	public void versionCheckOffersTheUpdateOrReportsTheError()
	{
		// 1.2 is newer than the app's own 1.1, which is asserted at the end of this file.
		server.setAppVersion("1.2");
		try
		{
			start();
			assertTrue(waitFor(() -> dialog("應用程式App有新版本，您可下載安裝或下次再更新") != null));
			dialog("應用程式App有新版本，您可下載安裝或下次再更新").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, viewer.getAction());
			assertEquals(HOST + "Download/index.aspx", viewer.getDataString());
			// Accepting the update opens the download page and finishes Main.
			assertTrue(main.isFinishing());
		}
		finally
		{
			server.setAppVersion("1.1");
		}
		String url = jalsanor.hamastars.ebook.Loader.Config.GetAppVersionURL;
		// Nothing listens on port 1, so the version request fails and the error dialog must
		// appear.
		jalsanor.hamastars.ebook.Loader.Config.GetAppVersionURL = "http://127.0.0.1:1/WebService/AppVersionService.asmx";
		try
		{
			start();
			assertTrue(waitFor(() -> dialog("APP版本檢查失敗") != null));
		}
		finally
		{
			jalsanor.hamastars.ebook.Loader.Config.GetAppVersionURL = url;
		}
	}

	@Test
	public void logoLongPressShowsTheVersionInformation()
	{
		start();
		// The logo is the first child of the name view's parent.
		View logo = ((ViewGroup) controller.nameView.getParent()).getChildAt(0);
		assertTrue(logo.performLongClick());
		String info = String.valueOf(shadowOf(dialog("版本資訊")).getMessage());
		assertTrue(info, info.startsWith("VersionName : 1.1\nVersionCode : 1\n"));
		assertTrue(info, info.contains("PlatForm : Tablet"));
	}
}
