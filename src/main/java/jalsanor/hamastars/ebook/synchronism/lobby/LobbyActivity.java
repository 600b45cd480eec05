/*
 * Builds one vertical layout in code and fills its list in one of two modes. In the lobby, a
 * background thread asks the room-list web service for the account's meetings, parseMeetings turns
 * the XML reply into {id, name} pairs, and the UI thread lists the names. A tap stores that room
 * in GlobalSetting and restarts ServiceManager. In the console, the list mirrors
 * ServiceManager.members and is refreshed on every broadcast the service sends. Its button sends
 * End to the relay, stops the service, and then either goes back to the lobby or closes the
 * screen.
 */
package jalsanor.hamastars.ebook.synchronism.lobby;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.socket.MessagePackage;
import jalsanor.hamastars.ebook.socket.MessagePackageController;
import jalsanor.hamastars.ebook.socket.ServiceManager;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.utility.WebService;

/**
 * Sync lobby. ShowWhich "LobbyView": the user's meetings from the room-list web service; a tap
 * joins that room (starts ServiceManager). ShowWhich "ConsoleView" (the host): the room's
 * members and a button that ends the session for all.
 */
public class LobbyActivity extends Activity
{
	private LinearLayout root;
	private TextView titleView;
	private TextView infoView;
	private ListView listView;
	private ArrayAdapter<String> adapter;
	/**
	 * {id, name} pairs kept in the same order as the adapter rows and changed only on the UI
	 * thread, so a tapped position indexes this list directly.
	 */
	private final ArrayList<String[]> rooms = new ArrayList<String[]>();
	/**
	 * Non-null only while registered, so onDestroy and endSession each unregister at most once.
	 */
	private BroadcastReceiver membersReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setPadding(20, 20, 20, 20);
		titleView = new TextView(this);
		titleView.setTextSize(22);
		titleView.setTextColor(Color.BLACK);
		infoView = new TextView(this);
		infoView.setTextColor(Color.DKGRAY);
		listView = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		root.addView(titleView);
		root.addView(infoView);
		// Height 0 with weight 1 lets the list fill the space between the texts and the end button
		// added later.
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		// Any other value, or none, shows the lobby.
		if ("ConsoleView".equals(getIntent().getStringExtra("ShowWhich")))
			showConsoleView();
		else
			showLobbyView();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (membersReceiver != null)
		{
			unregisterReceiver(membersReceiver);
			membersReceiver = null;
		}
	}

	private void showLobbyView()
	{
		titleView.setText(Utility.getString("selectMeetingRoom", "選擇會議室"));
		infoView.setText(Utility.getString("loading", "讀取中..."));
		adapter.clear();
		rooms.clear();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Rows and rooms are filled together, so position matches.
				joinRoom(rooms.get(position));
			}
		});

		String url = getIntent().getStringExtra("getRoomListWebServiceUrl");
		String method = getIntent().getStringExtra("getRoomListWebServiceMethod");
		// Defaults used when the starter passes no URL or method.
		final String serviceUrl = url != null ? url : Config.HOST_URL + "WebService/GetConferenceData.asmx";
		final String serviceMethod = method != null ? method : "GetMeetingsOnLoginByString";
		final String account = GlobalSetting.Account;
		new Thread(new Runnable()
		{
			public void run()
			{
				// Blocks on this worker thread; a null or malformed reply makes parseMeetings
				// return an empty list.
				String reply = new WebService(serviceUrl, serviceMethod).getWebServiceReportString("docString",
						"<UserData><LoginID>" + escape(account) + "</LoginID></UserData>");
				final ArrayList<String[]> list = parseMeetings(reply);
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						// Both lists are replaced together on the UI thread to keep rows and rooms
						// in step.
						rooms.clear();
						rooms.addAll(list);
						adapter.clear();
						for (String[] room : list)
							adapter.add(room[1]);
						infoView.setText(list.isEmpty() ? Utility.getString("noMeeting", "沒有可加入的會議") : "");
					}
				});
			}
		}).start();
	}

	private void joinRoom(String[] room)
	{
		// Index 0 is the room id and index 1 the name shown in the list.
		GlobalSetting.meetingRoomID = room[0];
		GlobalSetting.meetingRoomName = room[1];
		// Stays true until the relay's Role frame clears it.
		GlobalSetting.isInWaitFlag = true;
		ServiceManager.isReconnect = false;
		Intent service = new Intent(this, ServiceManager.class);
		// a running service is still without a room or in another one
		if (ServiceManager.isRunning)
			stopService(service);
		// The new service finds the room set and connects instead of opening the lobby.
		startService(service);
		finish();
	}

	private void showConsoleView()
	{
		titleView.setText(Utility.getString("syncConsole", "同步主控台") + "  " + GlobalSetting.meetingRoomName);
		// Member rows are not clickable.
		listView.setOnItemClickListener(null);
		showMembers();

		Button endButton = new Button(this);
		endButton.setText(Utility.getString("endSync", "結束同步"));
		endButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				endSession();
				// endSession may switch this same screen back to the lobby, where the button would
				// otherwise remain.
				root.removeView(v);
			}
		});
		root.addView(endButton);

		// Reacts to every broadcast with this action, not only member updates, and rereads
		// ServiceManager.members each time.
		membersReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				showMembers();
			}
		};
		IntentFilter filter = new IntentFilter(Config.PackageName + "MAIN_RECEIVER");
		// From API 33 the flag is available; not exported keeps other apps' broadcasts out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(membersReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(membersReceiver, filter);
	}

	private void showMembers()
	{
		adapter.clear();
		adapter.addAll(Arrays.asList(ServiceManager.members));
		infoView.setText(Utility.getString("members", "成員") + ": " + ServiceManager.members.length);
	}

	/** Ends the session for every member: End=1 to the relay, then this device leaves. */
	private void endSession()
	{
		MessagePackage mp = new MessagePackage();
		// Sent before stopService, since ServiceManager's onDestroy closes the socket only after
		// the frames already queued.
		mp.addField("End", "1");
		MessagePackageController.sendMessageToServer(this, mp);
		stopService(new Intent(this, ServiceManager.class));

		if (membersReceiver != null)
		{
			unregisterReceiver(membersReceiver);
			membersReceiver = null;
		}
		// The starter's extra chooses between the lobby and closing.
		if (getIntent().getBooleanExtra("isConsoleViewBackToLobby", false))
			showLobbyView();
		else
			finish();
	}

	/** Meetings of `<Meetings><Meeting RoomID=".." RoomName=".." .../>...</Meetings>` as {id, name}. */
	static ArrayList<String[]> parseMeetings(String xml)
	{
		ArrayList<String[]> list = new ArrayList<String[]>();
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				// Only Meeting start tags count, wherever they are nested.
				if (event == XmlPullParser.START_TAG && parser.getName().equals("Meeting"))
				{
					String id = parser.getAttributeValue(null, "RoomID");
					String name = parser.getAttributeValue(null, "RoomName");
					// A Meeting without RoomID is skipped; RoomID="12" with no RoomName gives
					// {"12", "12"}.
					if (id != null)
						list.add(new String[] { id, name != null ? name : id });
				}
			}
		}
		catch (Exception e)
		{
			// "Error" or no meetings: an empty list
		}
		return list;
	}

	private static String escape(String text)
	{
		if (text == null)
			return "";
		// "&" goes first so the entities added after it are not escaped again; "a<b" becomes
		// "a&lt;b".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
