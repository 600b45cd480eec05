package jalsanor.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jalsanor.conference.GCM.GCMController;
import jalsanor.conference.GCM.GCMIntentService;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import server.MeetingHubServer;

/** Push: registration at start, the id sent after log-in, a pushed message shown as a notification. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class PushTest extends HubTest
{
	@Test
	public void registeredIdReachesTheServerAndAPushBecomesANotification() throws Exception
	{
		// a first start: the controller singleton of an earlier test holds that test's context
		Field self = GCMController.class.getDeclaredField("gcmController");
		self.setAccessible(true);
		self.set(null, null);
		GlobalSetting.Account = "";
		GlobalSetting.isLogIn = false;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(RunApp.PERMISSIONS);
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		// at start: registered with the push service, the id kept in the prefs
		assertTrue(waitFor(() -> !app.getSharedPreferences("ConferencePrefs", 0).getString("gcmID", "").equals("")));
		String id = app.getSharedPreferences("ConferencePrefs", 0).getString("gcmID", "");

		// after log-in the id goes to the server
		GlobalSetting.Account = "bob";
		GlobalSetting.PassWord = "bob123";
		new LoginThread(main, Main.controller.settingView.LoginThreadhandler).start();
		assertTrue(waitFor(() -> id.equals(gcmIDs().get("bob"))));

		// a pushed message reaches GCMIntentService, which posts a notification opening Main
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("Title", "會議通知").putExtra("Message", "會議即將開始"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records a started service: run it
		Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty()));
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("會議通知", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("會議即將開始", notification.extras.getString(Notification.EXTRA_TEXT));
		// a notification without a channel is dropped on Android 8+
		assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Main.class.getName(), open.getComponent().getClassName());
		assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
		// Android 12+ refuses a PendingIntent without a mutability flag
		assertTrue((shadowOf(notification.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
	}

	/** the ids the server stand-in stored, by user */
	@SuppressWarnings("unchecked")
	private static Map<String, String> gcmIDs()
	{
		try
		{
			Field ids = MeetingHubServer.class.getDeclaredField("gcmIDs");
			ids.setAccessible(true);
			return (Map<String, String>) ids.get(server);
		}
		catch(ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
