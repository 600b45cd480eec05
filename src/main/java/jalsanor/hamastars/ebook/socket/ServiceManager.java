/*
 * Keeps one TCP connection to the sync relay open for the chosen room and turns what the relay
 * sends into in-app broadcasts. onStartCommand either sends the user to the lobby or starts a
 * connect thread. connect opens the socket, sends the Join frame and starts a reader thread; that
 * thread parses each line with parseFrame and dispatches it through handleFrame. If the reader
 * ends without a stop, connectionLost retries on a timer, and retryFailed offers a retry dialog
 * and stops the service. Other classes read the static fields, which onDestroy resets, and socket
 * and writer are set and cleared under the service's monitor.
 */
package jalsanor.hamastars.ebook.socket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.synchronism.lobby.LobbyActivity;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSyncMessage;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * The connection to the sync relay (Config.screenSyncHostIP, port 18081). Frames are UTF-8
 * lines of TAB-separated key=value fields, values URL-encoded. The service joins the room
 * GlobalSetting.meetingRoomID as GlobalSetting.Account, takes the role the relay gives it, and
 * turns the frames it receives into broadcasts on Config.PackageName + "MAIN_RECEIVER".
 */
public class ServiceManager extends Service
{
	private static final String DEV = "ServiceManager";
	public static final int PORT = 18081;
	/**
	 * connectionLost calls connect up to RETRY_TIMES times, first after RETRY_PERIOD ms and then
	 * RETRY_PERIOD ms after each run, so with 3 and 2000 the third try starts about 6 s after the
	 * drop, plus any connect timeouts.
	 */
	private static final int RETRY_TIMES = 3;
	private static final long RETRY_PERIOD = 2000;
	/**
	 * Set by class name in handleAppFrame, so the broadcast reaches only that manifest receiver.
	 */
	private static final String MEETING_WEB_PAGE_RECEIVER = "jalsanor.conference.MeetingWebPageReceiver";

	public static boolean isRunning = false;
	public static boolean isReconnect = false;
	/**
	 * Holds the retry timer so onDestroy can cancel it; a task clears it only while it still
	 * refers to that task's own timer.
	 */
	public static Timer connectionCheckTimer;

	/** Writer of the open connection (null when none); written on MessagePackageController's thread. */
	static Writer writer;
	/** True while the relay says this device is the room's host. */
	static boolean isHost = false;
	/** The room's members, from the relay's latest Members frame. */
	public static String[] members = new String[0];

	private Socket socket;
	/**
	 * Read on the reader and timer threads and set by onDestroy and endSession; once true, frames
	 * are ignored, the read loop ends at its next line and connect closes a socket it has just
	 * opened.
	 */
	private volatile boolean stopping = false;
	/**
	 * Per instance, so a second start command to a running service does not open a second
	 * connection; only a new instance after a stop connects again.
	 */
	private boolean started = false;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		isRunning = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (started)
			return START_NOT_STICKY;

		// The extra forces the lobby even when a room is already stored.
		boolean pickRoom = intent != null && intent.getBooleanExtra("isGetRoomListFromSyncServerEnabled", false);
		if (pickRoom || GlobalSetting.meetingRoomID == null || GlobalSetting.meetingRoomID.equals(""))
		{
			// no room chosen yet: the lobby lets the user pick one and starts this service again
			Intent lobby = new Intent(this, LobbyActivity.class);
			lobby.putExtra("ShowWhich", "LobbyView");
			lobby.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(lobby);
			// Stops only if no newer start command has arrived; the lobby's joinRoom starts the
			// service again.
			stopSelf(startId);
			return START_NOT_STICKY;
		}

		// Set on the main thread before the worker starts, so a start command right after this one
		// is already ignored.
		started = true;
		new Thread(new Runnable()
		{
			public void run()
			{
				// A first connect that fails goes straight to the retry dialog; the timed retries
				// in connectionLost run only after an established connection drops.
				if (!connect())
					retryFailed();
			}
		}, "sync-connect").start();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Set before the socket is taken, so a connect that reaches its locked block afterwards
		// sees it and closes its own socket.
		stopping = true;
		isRunning = false;
		if (connectionCheckTimer != null)
		{
			connectionCheckTimer.cancel();
			connectionCheckTimer = null;
		}

		final Socket s;
		final Writer w;
		synchronized (this)
		{
			s = socket;
			w = writer;
			socket = null;
		}
		// closed after the frames already queued are written
		MessagePackageController.post(new Runnable()
		{
			public void run()
			{
				// Cleared only if the field still holds the writer taken above.
				if (writer == w)
					writer = null;
				close(s);
			}
		});

		// Shared state goes back to no sync, and listeners are told through SyncStateChanged.
		isHost = false;
		members = new String[0];
		GlobalSetting.screenSynState = GlobalSetting.ScreenSynState.screenSynStateNone;
		GlobalSetting.screenSynHostState = GlobalSetting.ScreenSynHostState.screenSyncStateNonHost;
		GlobalSetting.isInWaitFlag = false;
		Intent state = newBroadcast();
		state.putExtra("SyncStateChanged", true);
		sendBroadcast(state);
	}

	/** Opens the connection and joins the room; false when the relay cannot be reached. */
	private boolean connect()
	{
		// Created outside the try so the catch can close it.
		Socket s = new Socket();
		try
		{
			s.connect(new InetSocketAddress(Config.screenSyncHostIP, PORT), 5000);
			Writer w = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
			// Values are URL-encoded, so account "a b" and room "R1" give
			// "Join=1\tUser=a+b\tRoom=R1" plus a newline.
			w.write("Join=1\tUser=" + encode(GlobalSetting.Account) + "\tRoom=" + encode(GlobalSetting.meetingRoomID) + "\n");
			w.flush();
			synchronized (this)
			{
				// onDestroy ran while connecting: true is returned so no retry or retry dialog
				// follows.
				if (stopping)
				{
					close(s);
					return true;
				}
				socket = s;
				writer = w;
			}
		}
		catch (IOException e)
		{
			Log.d(DEV, "connect failed: " + e);
			close(s);
			return false;
		}

		final Socket connected = s;
		new Thread(new Runnable()
		{
			public void run()
			{
				readLoop(connected);
			}
		}, "sync-reader").start();
		return true;
	}

	private void readLoop(Socket s)
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			String line;
			// readLine blocks, so a stop is seen only after the next line or once onDestroy's
			// posted task closes the socket and the read ends.
			while (!stopping && (line = in.readLine()) != null)
			{
				if (line.length() > 0)
					handleFrame(parseFrame(line));
			}
		}
		catch (IOException e)
		{
			Log.d(DEV, "read: " + e);
		}

		boolean lost;
		synchronized (this)
		{
			// A reader whose socket has already been replaced neither clears the fields nor starts
			// a retry; a stop is not treated as a loss.
			lost = !stopping && socket == s;
			if (socket == s)
			{
				socket = null;
				writer = null;
			}
		}
		close(s);
		if (lost)
			connectionLost();
	}

	/** The connection dropped: show the waiting dialog and try again a few times. */
	private void connectionLost()
	{
		Intent waiting = newBroadcast();
		waiting.putExtra("ReconnectWaitingDialog", true);
		sendBroadcast(waiting);

		final Timer timer = new Timer(true);
		connectionCheckTimer = timer;
		timer.schedule(new TimerTask()
		{
			// Counts this timer's runs only; each drop makes a new timer starting from zero.
			int tries = 0;

			public void run()
			{
				if (stopping)
				{
					timer.cancel();
					return;
				}
				tries++;
				// Runs on the timer thread and may block for the 5 s connect timeout; the Timer
				// runs its tasks one at a time, so tries cannot overlap.
				if (connect())
				{
					timer.cancel();
					if (connectionCheckTimer == timer)
						connectionCheckTimer = null;
				}
				else if (tries >= RETRY_TIMES)
				{
					timer.cancel();
					if (connectionCheckTimer == timer)
						connectionCheckTimer = null;
					retryFailed();
				}
			}
		}, RETRY_PERIOD, RETRY_PERIOD);
	}

	/** No connection: offer Retry (which starts the service again) and stop. */
	private void retryFailed()
	{
		// After a deliberate stop no dialog is shown.
		if (stopping)
			return;
		Intent waiting = newBroadcast();
		waiting.putExtra("ReconnectWaitingDialog", false);
		sendBroadcast(waiting);

		Intent retry = newBroadcast();
		retry.putExtra("RetryDialog", Utility.getString("syncConnectionFailed", "無法連線到同步伺服器"));
		sendBroadcast(retry);
		stopSelf();
	}

	/** The host ended the session. */
	private void endSession()
	{
		// Set first so no later frame, retry or retry dialog runs for this session.
		stopping = true;
		Intent stop = newBroadcast();
		stop.putExtra("StopService", "");
		sendBroadcast(stop);
		stopSelf();
	}

	private void handleFrame(HashMap<String, String> frame)
	{
		if (stopping)
			return;
		// Frames are matched by the first key present in the order Role, Members, End,
		// DesktopImage, Message, so a frame with several of these keys is handled only once.
		if (frame.containsKey("Role"))
		{
			// Any Role other than "host", including an empty one, makes this device a receiver.
			boolean host = "host".equals(frame.get("Role"));
			isHost = host;
			isReconnect = false;
			GlobalSetting.screenSynState = host ? GlobalSetting.ScreenSynState.screenSynStateSender
					: GlobalSetting.ScreenSynState.screenSynStateReceiver;
			GlobalSetting.screenSynHostState = host ? GlobalSetting.ScreenSynHostState.screenSyncStateHost
					: GlobalSetting.ScreenSynHostState.screenSyncStateNonHost;
			GlobalSetting.isInWaitFlag = false;
			Intent state = newBroadcast();
			state.putExtra("SyncStateChanged", true);
			state.putExtra("Message", String.valueOf(ScreenSyncMessage.connectionMessageConnectionSuccess.getCode()));
			sendBroadcast(state);
		}
		else if (frame.containsKey("Members"))
		{
			String list = frame.get("Members");
			// "" gives no members and "a,b" gives two.
			String[] now = list.equals("") ? new String[0] : list.split(",");
			// Only the counts are compared: going from 2 to 3 members is a join, but one member
			// replacing another is not.
			boolean joined = now.length > members.length;
			members = now;
			Intent update = newBroadcast();
			update.putExtra("Members", list);
			sendBroadcast(update);

			// a member joined while the host shows the sync browser: bring it to the same page
			if (joined && isHost && GlobalSetting.isInSyncWebBrowser && GlobalSetting.webURL != null)
			{
				MessagePackage mp = new MessagePackage();
				mp.addMessageDataTypeBrowserSyncMessage(ScreenSyncMessage.browserSyncMessageOpenBrowser, "");
				mp.addMessageDataType(GlobalSetting.MessageDataType.messageDataTypeBrowserURL, GlobalSetting.webURL);
				MessagePackageController.sendMessageToServer(this, mp);
			}
		}
		else if (frame.containsKey("End"))
		{
			endSession();
		}
		else if (frame.containsKey("DesktopImage"))
		{
			// the presenter's desktop, shown on every member
			byte[] image = null;
			try
			{
				// Bad Base64 throws IllegalArgumentException and leaves image null.
				image = Base64.decode(frame.get("DesktopImage"), Base64.DEFAULT);
			}
			catch (IllegalArgumentException e)
			{
				Log.d(DEV, "bad desktop image");
			}
			boolean hasImage = image != null && image.length > 0;
			// A bad or empty image clears the stored bytes and sends DesktopImage=false.
			GlobalSetting.desktopSyncImageByte = hasImage ? image : null;
			Intent desktop = newBroadcast();
			desktop.putExtra("DesktopImage", hasImage);
			sendBroadcast(desktop);
		}
		else if (frame.containsKey("Message") && "1".equals(frame.get("Host")))
		{
			// the members follow the host only
			handleAppFrame(frame);
		}
	}

	private void handleAppFrame(HashMap<String, String> frame)
	{
		ScreenSyncMessage message;
		try
		{
			// A missing or non-numeric Message throws NumberFormatException and the frame is
			// dropped; the code below still allows message to be null.
			message = ScreenSyncMessage.fromInteger(Integer.parseInt(frame.get("Message")));
		}
		catch (NumberFormatException e)
		{
			return;
		}
		// Either close code ends the session the same way an End frame does.
		if (message == ScreenSyncMessage.connectionMessageCloseConnection
				|| message == ScreenSyncMessage.screenSyncMessageCloseConnection)
		{
			endSession();
			return;
		}

		String optionMsg = frame.containsKey("optionMsg") ? frame.get("optionMsg") : "";
		String url = frame.get("BrowserURL");
		// The URL comes from BrowserURL, or for navigate and request messages from optionMsg.
		if (url == null && (message == ScreenSyncMessage.browserSyncMessageNavigateToURL
				|| message == ScreenSyncMessage.browserSyncMessageRequestURL))
			url = optionMsg;
		boolean scroll = message == ScreenSyncMessage.browserSyncMessageScrollBrowser
				|| message == ScreenSyncMessage.browserSyncMessageRequestBrowserScroll;

		Intent broadcast = newBroadcast();
		broadcast.putExtra("Message", frame.get("Message"));
		broadcast.putExtra("optionMsg", optionMsg);
		if (frame.containsKey("BookVersion"))
			broadcast.putExtra("BookVersion", frame.get("BookVersion"));
		if (url != null)
			broadcast.putExtra("BrowserURLString", url);
		if (scroll)
		{
			// optionMsg "0,120" becomes "WEB_SCROLLTO:0,120".
			broadcast.putExtra("BrowserScrollString", "WEB_SCROLLTO:" + optionMsg);
			broadcast.putExtra("isBrowserSyncMessageRequestBrowserScroll", true);
		}
		sendBroadcast(broadcast);

		// browser frames also reach the manifest's MeetingWebPageReceiver, which opens the browser
		// when it is closed (explicit: implicit broadcasts do not reach manifest receivers)
		int code = message == null ? 0 : message.getCode();
		// Codes 300 to 399 are taken as browser messages; a null message gives code 0 and is
		// skipped, and so is close-browser.
		if (code >= 300 && code < 400 && message != ScreenSyncMessage.browserSyncMessageCloseBrowser)
		{
			// A copy of the app broadcast, made explicit by dropping the action and setting the
			// receiver class.
			Intent page = new Intent(broadcast);
			page.setAction(null);
			page.setClassName(getPackageName(), MEETING_WEB_PAGE_RECEIVER);
			// replayed by the browser when it opens: go to the page first
			page.putExtra("ApplicationSyncMessage", url != null ? "WEB_NAVIGATETO:" + url : "WEB_OPENBROWSER");
			sendBroadcast(page);
		}
	}

	private Intent newBroadcast()
	{
		Intent intent = new Intent(Config.PackageName + "MAIN_RECEIVER");
		// Keeps the broadcast inside this app.
		intent.setPackage(getPackageName());
		return intent;
	}

	/** Writes one frame line; only called on MessagePackageController's thread. */
	static void writeFrame(String line)
	{
		// Read once, so a concurrent clear between the null check and the writes cannot cause a
		// NullPointerException.
		Writer w = writer;
		if (w == null)
			return;
		try
		{
			w.write(line);
			w.write('\n');
			w.flush();
		}
		catch (IOException e)
		{
			// the reader sees the broken connection
			Log.d(DEV, "write: " + e);
		}
	}

	static String encode(String value)
	{
		try
		{
			// Null becomes an empty string; spaces become "+".
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return "";
		}
	}

	static HashMap<String, String> parseFrame(String line)
	{
		HashMap<String, String> frame = new HashMap<String, String>();
		// "Role=host\tMembers=a%2Cb" gives {Role=host, Members=a,b}; only the first '=' splits, a
		// repeated key keeps its last value, and fields without a key are skipped.
		for (String field : line.split("\t"))
		{
			int eq = field.indexOf('=');
			if (eq <= 0)
				continue;
			try
			{
				frame.put(field.substring(0, eq), URLDecoder.decode(field.substring(eq + 1), "UTF-8"));
			}
			catch (Exception e)
			{
				Log.d(DEV, "bad field " + field);
			}
		}
		return frame;
	}

	private static void close(Socket s)
	{
		if (s == null)
			return;
		try
		{
			s.close();
		}
		catch (IOException e)
		{
		}
	}
}
