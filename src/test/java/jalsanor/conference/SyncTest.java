/*
 * Exercises the app's screen and browser synchronisation against a relay server run in the same
 * JVM, with extra devices played by Peer sockets that trade tab-separated, URL-encoded key=value
 * lines. setUp resets the static GlobalSetting and SyncWebviewActivity state that survives between
 * tests, then builds Main. Robolectric only records the activities and services the app starts, so
 * each test drives them itself: nextActivity and runService take the next recorded intent in start
 * order and build it. Services still running are tracked in services and Peer sockets in peers,
 * and tearDown destroys and closes both.
 */
package jalsanor.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import jalsanor.conference.library.R;
import jalsanor.conference.views.ScreenCaptureView;
import jalsanor.conference.views.SettingView;
import jalsanor.conference.web.SyncWebviewActivity;
import jalsanor.conference.webService.GetAttendMember;
import jalsanor.hamastars.ebook.socket.ServiceManager;
import jalsanor.hamastars.ebook.synchronism.lobby.LobbyActivity;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import server.MeetingHubServer;

/** Screen and browser sync through the relay; a second device is played by Peer, a plain relay client. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncTest extends HubTest
{
	/**
	 * The application's shadow records started and stopped activities and services; nextActivity,
	 * runService and stopped read those queues from it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Running services in the order runService built them; stopped() and stoppedBySelf() take the
	 * last one, and tearDown destroys whatever is left.
	 */
	private final List<ServiceController<ServiceManager>> services = new ArrayList<>();
	/**
	 * Every Peer opened by peer(), so tearDown can close its socket and end its reader thread.
	 */
	private final List<Peer> peers = new ArrayList<>();
	/**
	 * The agenda URL expected both as the portal link that opens the sync browser and as the
	 * BrowserURL carried in scroll frames.
	 */
	private static final String AGENDA = jalsanor.hamastars.ebook.Loader.Config.HOST_URL + "MeetingRoom/Agenda.aspx?mode=1";
	/**
	 * A second page, loaded in the sync browser so that a page change can be told apart from the
	 * agenda.
	 */
	private static final String PAGE = jalsanor.hamastars.ebook.Loader.Config.HOST_URL + "MeetingRoom/Vote.aspx";
	private Main main;

	@Before
	public void setUp()
	{
		System.setProperty("robolectric.validateReceiverExportFlags", "true");	// as Android 14+ does for targetSdk 34
		// GlobalSetting fields are static and outlive a test, so the log-in, room and sync state
		// are reset here before Main is built.
		GlobalSetting.Account = "";
		GlobalSetting.isLogIn = false;
		GlobalSetting.isGuestLogin = false;
		GlobalSetting.meetingRoomID = "";
		GlobalSetting.preStateTime = System.nanoTime();
		SyncWebviewActivity.isReady = false;				// a browser left by another test
		SyncWebviewActivity.setIsOpening(false);
		// Both sync states start from none and non-host, so the role waits in joinRoom begin from
		// a known value.
		GlobalSetting.screenSynState = GlobalSetting.ScreenSynState.screenSynStateNone;
		GlobalSetting.screenSynHostState = GlobalSetting.ScreenSynHostState.screenSyncStateNonHost;
		// Permissions are granted before Main is built, the same set RunApp grants.
		shadowOf(app).grantPermissions(RunApp.PERMISSIONS);
		main = Robolectric.buildActivity(Main.class).setup().get();
		// Tests start only after Main has cleared isInWaitFlag.
		waitFor(() -> !GlobalSetting.isInWaitFlag);
	}

	@After
	public void tearDown() throws Exception
	{
		// Cleared so the property does not carry over into other test classes run in the same JVM.
		System.clearProperty("robolectric.validateReceiverExportFlags");
		// Closing the socket ends the blocking readLine in that Peer's reader thread.
		for(Peer p : peers)
			p.socket.close();
		// Only services not already destroyed by stopped() or stoppedBySelf() are still in the
		// list.
		for(ServiceController<ServiceManager> s : services)
			s.destroy();
	}

	/** J21: logged out, the sync button asks for log-in, then the lobby lists the meetings; the first device becomes host */
	@Test
	public void joinFromLobbyAsHostAfterLogin() throws Exception
	{
		Controller c = Main.controller;
		// The settings dialog is dismissed first, so its showing again below can come only from
		// the sync button.
		click(c.settingView, "cancelButton");
		c.clickFunction.syncButtonListener.onClick(null);				// (the top bar shows it only logged in)
		assertTrue(c.settingView.dialogView.isShown());
		login("alice", "alice123");
		// The sync button's service start is consumed here; with no room chosen it leads to the
		// lobby activity.
		runService();							// no room yet: the service opens the lobby
		LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class, nextActivity(LobbyActivity.class)).setup().get();
		ListView list = (ListView) find(lobby, ListView.class);
		// The lobby fills its list from the server's data asynchronously; two meetings are
		// expected.
		assertTrue(waitFor(() -> list.getCount() == 2));
		shadowOf(list).performItemClick(0);
		// Position 0 of the lobby list corresponds to room "1".
		assertEquals("1", GlobalSetting.meetingRoomID);
		// Choosing a meeting starts the service again, and that second start is run here.
		runService();
		assertTrue(waitFor(() -> GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender));
		assertEquals(GlobalSetting.ScreenSynHostState.screenSyncStateHost, GlobalSetting.screenSynHostState);
		// The icon is compared pixel for pixel with the asset bitmap, not by resource id.
		assertTrue(waitFor(() -> syncIcon("HostSender")));
		assertEquals("同步發送端", c.buttonController.syncSystemButton.buttonText.getText().toString());

		// The peer joins after the app is already in room "1", so it is given the receiver role
		// and a member list with the app's user first.
		Peer bob = peer("bob", "1");
		assertEquals("receiver", bob.await("Role").get("Role"));
		assertEquals("alice,bob", bob.await("Members").get("Members"));
	}

	/** J21: a receiver's sync button asks and leaves; the host's opens the console, which ends the session */
	@Test
	public void receiverLeavesAndHostEndsFromConsole() throws Exception
	{
		login("alice", "alice123");
		// Building Main again replaces Main.controller, so c is read only after this line.
		main = Robolectric.buildActivity(Main.class).setup().get();	// the tablet turns: a new Controller, still logged in
		Controller c = Main.controller;
		// The peer enters room "1" before the app, which is why the app then joins as receiver.
		Peer bob = peer("bob", "1");
		joinRoom(0, GlobalSetting.ScreenSynState.screenSynStateReceiver);
		assertTrue(waitFor(() -> syncIcon("Receiver")));
		c.buttonController.syncSystemButton.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(jalsanor.hamastars.ebook.Loader.Config.StringsDic.get("suretodisconnect") + "？", shadowOf(ask).getMessage().toString());
		// In this confirmation dialog the negative button is the one that disconnects, as
		// stopped() then checks.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();	// yesMsg
		stopped();
		// The peer sees the app leave: a 102 message, then a member list holding only the peer.
		assertEquals("102", bob.await("Message").get("Message"));
		assertEquals("bob", bob.await("Members").get("Members"));
		assertEquals("同步系統", c.buttonController.syncSystemButton.buttonText.getText().toString());

		// Position 1 is room "2", where the app arrives first and so becomes sender and host.
		joinRoom(1, GlobalSetting.ScreenSynState.screenSynStateSender);
		Peer carol = peer("carol", "2");
		c.buttonController.syncSystemButton.performClick();
		// For the host, the sync button starts LobbyActivity again as a console listing the room's
		// members.
		LobbyActivity console = Robolectric.buildActivity(LobbyActivity.class, nextActivity(LobbyActivity.class)).setup().get();
		ListView members = (ListView) find(console, ListView.class);
		assertTrue(waitFor(() -> members.getCount() == 2));
		((Button) find(console, Button.class)).performClick();
		assertEquals("1", carol.await("End").get("End"));
		stopped();
	}

	/** J21: log-out closes the connection (the host's close reaches the room); the back key is BackKeyTest's */
	@Test
	public void logoutClosesTheConnection() throws Exception
	{
		login("alice", "alice123");
		Controller c = Main.controller;
		joinRoom(1, GlobalSetting.ScreenSynState.screenSynStateSender);
		Peer carol = peer("carol", "2");
		// Waiting for the peer's member list makes sure the join has gone through before log-out.
		carol.await("Members");
		c.buttonController.loginButton.performClick();
		// The positive button confirms the log-out dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		stopped();
		// The close frame the host sends on log-out carries Host=1.
		assertEquals("1", carol.await("Message").get("Host"));
		assertEquals("carol", carol.await("Members").get("Members"));
		assertEquals(GlobalSetting.ScreenSynState.screenSynStateNone, GlobalSetting.screenSynState);
	}

	/** J19: the sender's Agenda.aspx link opens the sync browser; its opening, pages, scrolling and closing reach the room */
	@Test
	public void senderBrowserReachesTheRoom() throws Exception
	{
		login("alice", "alice123");
		joinRoom(1, GlobalSetting.ScreenSynState.screenSynStateSender);
		Peer carol = peer("carol", "2");
		carol.await("Members");
		// ServiceManager.members is static; two entries mean the app's service has taken in the
		// peer's join.
		assertTrue(waitFor(() -> ServiceManager.members.length == 2));	// the host has seen carol join before the browser opens
		SyncWebviewActivity browser = openAgenda();
		WebView web = (WebView) find(browser, WebView.class);
		// The first message frame after the browser opens carries 300.
		assertEquals("300", carol.await("Message").get("Message"));
		Map<String, String> scroll = carol.await("Message");		// onResume: where the sender is
		assertEquals("303", scroll.get("Message"));
		assertEquals(AGENDA, scroll.get("BrowserURL"));
		assertEquals("1", scroll.get("Host"));

		// Completing the initial load first makes the loadUrl below a page change rather than the
		// first load.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		web.loadUrl(PAGE);
		Map<String, String> page = carol.await("Message");
		assertEquals("302", page.get("Message"));
		assertEquals(PAGE, page.get("optionMsg"));
		// The duplicate page frame is consumed so the next await returns the scroll frame.
		carol.await("Message");								// onPageFinished sends it again
		web.scrollTo(0, 0);
		// The scroll frame is sent from the touch listener on ACTION_UP, so the scroll alone sends
		// nothing.
		shadowOf(web).getOnTouchListener().onTouch(web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		scroll = carol.await("Message");
		assertEquals("303", scroll.get("Message"));
		assertEquals(PAGE, scroll.get("BrowserURL"));

		// The back button both finishes the browser and sends the closing frame checked next.
		browser.findViewById(R.id.browser_back).performClick();
		assertTrue(browser.isFinishing());
		assertEquals("301", carol.await("Message").get("Message"));
	}

	/** J20: a receiver's browser opens (MeetingWebPageReceiver), follows the sender's pages and scrolling, and closes */
	@Test
	public void receiverBrowserFollowsTheSender() throws Exception
	{
		login("alice", "alice123");
		Peer bob = peer("bob", "1");
		joinRoom(0, GlobalSetting.ScreenSynState.screenSynStateReceiver);
		// The peer acts as host here; a 300 frame makes the receiver open its sync browser.
		bob.send("Message", "300", "optionMsg", "", "Host", "1");
		SyncWebviewActivity browser = Robolectric.buildActivity(SyncWebviewActivity.class,
				nextActivity(SyncWebviewActivity.class)).setup().get();
		WebView web = (WebView) find(browser, WebView.class);
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		bob.send("Message", "303", "optionMsg", "0.25;0", "BrowserURL", AGENDA, "Host", "1");	// before any 302: the scroll's page loads
		// optionMsg 0.25;0 is a fraction of the view's width, so scrollX must equal measuredWidth
		// / 4, e.g. 320 for a width of 1280.
		assertTrue(waitFor(() -> AGENDA.equals(shadowOf(web).getLastLoadedUrl()) && web.getScrollX() == web.getMeasuredWidth() / 4));
		bob.send("Message", "302", "optionMsg", PAGE, "Host", "1");
		assertTrue(waitFor(() -> PAGE.equals(shadowOf(web).getLastLoadedUrl())));
		bob.send("Message", "303", "optionMsg", "0.5;0", "BrowserURL", PAGE, "Host", "1");
		// Half of the width this time; scrollX > 0 rules out a pass where the width and scroll are
		// both zero.
		assertTrue(waitFor(() -> web.getScrollX() > 0 && web.getScrollX() == web.getMeasuredWidth() / 2));
		bob.send("Message", "301", "optionMsg", "", "Host", "1");
		// A 301 frame finishes the receiver's browser.
		assertTrue(waitFor(() -> browser.isFinishing()));
	}

	/** J24: a rid= link in the sync browser signs the user in to that room, and the page loads; other links keep the room */
	@Test
	public void ridLinkSignsInToTheRoom() throws Exception
	{
		login("alice", "alice123");
		SyncWebviewActivity browser = openAgenda();
		WebView web = (WebView) find(browser, WebView.class);
		// The room before any link is followed, to check that a link without rid leaves it alone.
		String room = GlobalSetting.meetingRoomID;
		// A link with only id= must not change meetingRoomID.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, jalsanor.hamastars.ebook.Loader.Config.HOST_URL + "MeetingRoom/Vote.aspx?id=9");
		assertEquals(room, GlobalSetting.meetingRoomID);
		String link = jalsanor.hamastars.ebook.Loader.Config.HOST_URL + "MeetingRoom/Details.aspx?rid=2&tab=2";
		// Even with its ampersand encoded as %26, the rid=2 link switches the room and returns
		// false so the WebView still loads the page.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.replace("&", "%26")));
		assertEquals("2", GlobalSetting.meetingRoomID);
		// The plain form of the same link gives the same result.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		assertEquals("2", GlobalSetting.meetingRoomID);
		// The sign-in must reach the server: the attendee list for room "2" shows signInStatus "1"
		// for the user.
		assertTrue(waitFor(() -> "1".equals(member("2", "alice").get("signInStatus"))));
		// The browser is finished so that opening the agenda again builds a fresh one, which must
		// load the same URL.
		browser.finish();					// opened again on the same page, the new browser loads it
		assertEquals(AGENDA, shadowOf((WebView) find(openAgenda(), WebView.class)).getLastLoadedUrl());
	}

	/** J22: the sender's open-book frame opens the book on a receiver, which downloads it first when it lacks it */
	@Test
	public void openBookFrameDownloadsThenOpensTheBook() throws Exception
	{
		login("alice", "alice123");
		Peer bob = peer("bob", "1");
		joinRoom(0, GlobalSetting.ScreenSynState.screenSynStateReceiver);
		File book = new File(jalsanor.hamastars.ebook.Loader.Config.BaseTargetDirectoryPath + "/1/Books/agenda");
		// The book is absent at first, so the first 200 frame has to download it before opening
		// it.
		assertFalse(book.exists());
		bob.send("Message", "200", "optionMsg", "agenda", "BookVersion", "1", "Host", "1");
		// The book reader activity is started with the book's folder as BookPath.
		Intent reader = nextActivity(jalsanor.hamastars.ebook.Main.class);
		assertEquals(book.getPath(), reader.getStringExtra("BookPath"));
		assertTrue(new File(book, "1.dat").isFile());
		// After the download, a file named after BookVersion exists and none named "null".
		assertTrue(new File(book, "1").exists() && !new File(book, "null").exists());	// the version marker
		// The same frame again, with the book now on disk, still opens the reader on the same
		// path.
		bob.send("Message", "200", "optionMsg", "agenda", "BookVersion", "1", "Host", "1");
		assertEquals(book.getPath(), nextActivity(jalsanor.hamastars.ebook.Main.class).getStringExtra("BookPath"));
	}

	/** J23: a desktop picture pushed to the room shows in ScreenCaptureView; its close button hides it */
	@Test
	public void desktopPictureShowsAndCloses() throws Exception
	{
		login("alice", "alice123");
		joinRoom(1, GlobalSetting.ScreenSynState.screenSynStateSender);
		// A 640 by 400 picture filled with blue, written to a temporary PNG for the server to
		// push.
		Bitmap desktop = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
		desktop.eraseColor(Color.BLUE);
		File png = File.createTempFile("desktop", ".png");
		try(FileOutputStream out = new FileOutputStream(png))
		{
			desktop.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The server's command line pushes the PNG to room "2", the room the app joined at
		// position 1.
		MeetingHubServer.main(new String[] { "push", "2", png.getPath() });
		ScreenCaptureView view = Main.controller.screenCaptureView;
		assertTrue(waitFor(() -> view.getVisibility() == View.VISIBLE));
		// Child 1 of the view is the image; child 0 is a bar whose first child is the close
		// button.
		ImageView image = (ImageView) view.getChildAt(1);
		// The shown bitmap must be the pushed one: a pixel inside it is blue.
		assertEquals(Color.BLUE, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(10, 10));
		((ViewGroup) view.getChildAt(0)).getChildAt(0).performClick();		// Close
		assertEquals(View.GONE, view.getVisibility());
	}

	/** J20: when the relay goes away the reconnecting dialog shows, then Retry/Cancel; Retry reconnects to the relay back */
	@Test
	public void relayLostThenRetryReconnects() throws Exception
	{
		login("alice", "alice123");
		joinRoom(1, GlobalSetting.ScreenSynState.screenSynStateSender);
		openAgenda();						// the dialogs show in the sync browser
		// Stopping the relay drops the app's connection and starts its reconnect attempts.
		server.stop();
		assertTrue(waitFor(() -> ShadowProgressDialog.getLatestDialog() != null && ShadowProgressDialog.getLatestDialog().isShowing()));
		assertTrue(waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));	// after 3 tries
		// The toast comes from the main screen's receiver, not from the sync browser.
		assertTrue(ShadowToast.showedToast("連線失敗"));		// the main screen's receiver
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		// Here Retry sits on the negative button and cancel on the positive one.
		assertEquals("Retry", retry.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals(jalsanor.hamastars.ebook.Loader.Config.StringsDic.get("cancelMsg"),
				retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// After giving up, the service stops itself, and it is destroyed as the system would.
		stoppedBySelf();

		// The relay comes back on the same ports and data folder; server is the field the rest of
		// the class stops.
		server = MeetingHubServer.start(18080, 18081, new File("stubs/server/data"));
		// Retry starts the service again, and runService runs that new start.
		retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		runService();
		assertTrue(waitFor(() -> GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender));
		assertTrue(waitFor(() -> !retry.isShowing()));
		// A peer joining now sees the app's user first in the member list, so the app is back in
		// the room as host.
		assertEquals("alice", peer("carol", "2").await("Members").get("Members").split(",")[0]);
	}

	// ---------------------------------------------------------------- helpers

	/** fills the login dialog and presses OK; waits for the log-in */
	private void login(String account, String password) throws Exception
	{
		// The fields are private, so they are reached by reflection through field and click.
		SettingView view = Main.controller.settingView;
		((EditText) field(view, "accountEditText")).setText(account);
		((EditText) field(view, "passwordEditText")).setText(password);
		click(view, "okButton");
		// The wait includes the sync button, which exists only once the logged-in top bar has been
		// built.
		assertTrue(waitFor(() -> GlobalSetting.isLogIn && Main.controller.buttonController.syncSystemButton != null));
	}

	/** the portal's Agenda.aspx link in the main web view; builds the sync browser it starts */
	private SyncWebviewActivity openAgenda()
	{
		// Only following the link is checked here: shouldOverrideUrlLoading must return true and
		// start SyncWebviewActivity with NAVIGATETO set to the link.
		WebView portal = Main.controller.contentView.meetingWebView.webView;
		assertTrue(shadowOf(portal).getWebViewClient().shouldOverrideUrlLoading(portal, AGENDA));
		Intent intent = nextActivity(SyncWebviewActivity.class);
		assertEquals(AGENDA, intent.getStringExtra("NAVIGATETO"));
		return Robolectric.buildActivity(SyncWebviewActivity.class, intent).setup().get();
	}

	/** the stand-in's attendee entry of a user in a room */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> member(String room, String user)
	{
		// getList answers through the Handler on the main looper, so list fills only while waitFor
		// runs; get() throws NoSuchElementException if the user is not listed.
		List<HashMap<String, Object>> list = new ArrayList<>();
		new GetAttendMember().getList(room, new Handler(Looper.getMainLooper(), msg -> {
			list.addAll((List<HashMap<String, Object>>) msg.obj);
			return true;
		}));
		assertTrue(waitFor(() -> !list.isEmpty()));
		return list.stream().filter(m -> user.equals(m.get("userID"))).findFirst().get();
	}

	/** the sync button, then the lobby's meeting at position; waits for the role */
	private void joinRoom(int position, GlobalSetting.ScreenSynState role)
	{
		// The sync button starts the lobby, the chosen meeting starts the service, and that start
		// is run before the role is awaited.
		Main.controller.buttonController.syncSystemButton.performClick();
		LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class, nextActivity(LobbyActivity.class)).setup().get();
		ListView list = (ListView) find(lobby, ListView.class);
		// Waits until the list holds the position, since the lobby fills it asynchronously.
		assertTrue(waitFor(() -> list.getCount() > position));
		shadowOf(list).performItemClick(position);
		runService();
		assertTrue(waitFor(() -> GlobalSetting.screenSynState == role));
	}

	/** the app stopped the service: the system destroys it */
	private void stopped()
	{
		// The one-element array holds the intent from inside the lambda; the assignment within the
		// condition consumes it from the stopped-service queue.
		Intent[] stop = new Intent[1];
		assertTrue(waitFor(() -> (stop[0] = shadowOf(app).getNextStoppedService()) != null));
		assertEquals(ServiceManager.class.getName(), stop[0].getComponent().getClassName());
		// The stopped service is taken to be the last one runService built, and it is destroyed.
		services.remove(services.size() - 1).destroy();
	}

	/** the service stopped itself: the system destroys it */
	private void stoppedBySelf()
	{
		// Waits on the last service built until its shadow reports stopSelf.
		ServiceController<ServiceManager> s = services.get(services.size() - 1);
		assertTrue(waitFor(() -> shadowOf(s.get()).isStoppedBySelf()));
		services.remove(s);
		s.destroy();
	}

	/** runs the service the app started last, as the system would */
	private ServiceManager runService()
	{
		Intent[] intent = new Intent[1];
		// Takes the next started-service intent and checks that it targets ServiceManager, so any
		// other start fails the test.
		assertTrue(waitFor(() -> (intent[0] = shadowOf(app).getNextStartedService()) != null));
		assertEquals(ServiceManager.class.getName(), intent[0].getComponent().getClassName());
		// create and startCommand with flags 0 and start id 1 run it as the system would.
		ServiceController<ServiceManager> s = Robolectric.buildService(ServiceManager.class, intent[0]).create().startCommand(0, 1);
		// A service that stopped itself during onStartCommand is destroyed at once and not tracked
		// for tearDown.
		if(shadowOf(s.get()).isStoppedBySelf() || shadowOf(s.get()).getStopSelfId() != 0)
			s.destroy();
		else
			services.add(s);
		return s.get();
	}

	private Intent nextActivity(Class<?> type)
	{
		// Consumes the next started-activity intent; a different activity class fails the
		// assertion.
		Intent[] intent = new Intent[1];
		assertTrue(waitFor(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null));
		assertEquals(type.getName(), intent[0].getComponent().getClassName());
		return intent[0];
	}

	private Peer peer(String user, String room) throws Exception
	{
		// The Peer connects and joins in its constructor; it is listed so tearDown closes it.
		Peer p = new Peer(user, room);
		peers.add(p);
		return p;
	}

	/** the sync button shows meetingHub/mainPageTopBar/button/syncSystemButton<role>.png */
	private static boolean syncIcon(String role)
	{
		TextImageButton button = Main.controller.buttonController.syncSystemButton;
		// Child 0 of the button is an ImageView whose background is a BitmapDrawable; sameAs
		// compares size, config and every pixel.
		return ((BitmapDrawable) ((ImageView) button.getChildAt(0)).getBackground()).getBitmap()
				.sameAs(LoadAssetsImage.loadBitmap("meetingHub/mainPageTopBar/button/syncSystemButton" + role + ".png"));
	}

	/** the first view of the type in the activity's window */
	private static View find(Activity a, Class<?> type)
	{
		// collect walks the views depth first, parents before children, so get(0) is the first
		// match in that order; it throws IndexOutOfBoundsException when there is none.
		List<View> found = new ArrayList<>();
		collect(a.getWindow().getDecorView(), type, found);
		return found.get(0);
	}

	private static void collect(View v, Class<?> type, List<View> found)
	{
		// A matching ViewGroup is recorded and still searched, so nested matches are collected
		// too.
		if(type.isInstance(v))
			found.add(v);
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), type, found);
	}

	private static Object field(Object o, String name) throws Exception
	{
		// getDeclaredField looks only at the object's own class, not its superclasses, and throws
		// NoSuchFieldException otherwise.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void click(Object o, String name) throws Exception
	{
		((View) field(o, name)).performClick();
	}

	/** a second device: a plain client of the relay */
	static class Peer
	{
		final Socket socket;
		final Writer out;
		/**
		 * A copy-on-write list, because the reader thread adds frames while the test thread scans
		 * and removes them.
		 */
		final List<Map<String, String>> frames = new CopyOnWriteArrayList<>();

		Peer(String user, String room) throws Exception
		{
			// 18081 is the relay's port, the second port passed to MeetingHubServer.start.
			socket = new Socket("127.0.0.1", 18081);
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// Each line is split on tabs; the key is the text before the first '=' and the value,
			// URL-decoded, the rest; "Role=receiver\tMembers=a%2Cb" gives Role receiver and
			// Members "a,b".
			Thread reader = new Thread(() -> {
				try
				{
					for(String line = in.readLine(); line != null; line = in.readLine())
					{
						Map<String, String> frame = new HashMap<>();
						for(String field : line.split("\t"))
							frame.put(field.substring(0, field.indexOf('=')),
									URLDecoder.decode(field.substring(field.indexOf('=') + 1), StandardCharsets.UTF_8));
						frames.add(frame);
					}
				}
				catch(Exception e)
				{
					// closed
				}
			});
			// A daemon thread, so a reader still blocked on its socket does not keep the JVM
			// alive.
			reader.setDaemon(true);
			reader.start();
			// The Join frame is the first one each peer sends.
			send("Join", "1", "User", user, "Room", room);
		}

		/** one frame of key, value pairs */
		void send(String... kv) throws Exception
		{
			StringBuilder line = new StringBuilder();
			// Arguments are taken in key, value pairs; values are URL-encoded, keys are not, so
			// send("Message", "300", "Host", "1") writes "Message=300\tHost=1\n". An odd count
			// throws ArrayIndexOutOfBoundsException.
			for(int i = 0; i < kv.length; i += 2)
				line.append(i == 0 ? "" : "\t").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
			out.write(line.append('\n').toString());
			// flush sends the frame at once, since the writer may buffer it.
			out.flush();
		}

		/** the first unread frame holding key (waits for it, idling the app); it and those before it are dropped */
		Map<String, String> await(String key)
		{
			// The assertion guarantees a matching frame exists, so the loop below always returns.
			assertTrue("no frame with " + key + " in " + frames, waitFor(() -> frames.stream().anyMatch(f -> f.containsKey(key))));
			while(true)
			{
				// Frames are removed from the front until the match, so earlier frames are lost to
				// later await calls.
				Map<String, String> f = frames.remove(0);
				if(f.containsKey(key))
					return f;
			}
		}
	}
}
