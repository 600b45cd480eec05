/*
 * Turns each incoming push intent into a system notification. Every extra is logged under its own
 * key as the tag, then the Title and Message extras become the notification's title and text, and
 * tapping it opens Main.
 */
package jalsanor.conference.GCM;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;

import jalsanor.conference.Main;
import jalsanor.conference.library.R;

public class GCMIntentService extends IntentService {
  private static final String TAG = "GCMIntentService";
  
  public GCMIntentService() {
    super("GCMIntentService");
  }

  /**
   * IntentService runs this on a worker thread, one intent at a time, and stops itself when no
   * intents are left.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    Iterator<String> iterator = extras.keySet().iterator();
    while (iterator.hasNext()) {
      String key = iterator.next();
      Log.e(key, extras.get(key).toString());
    }
    
    generateNotification(intent);
  }

  private void generateNotification(Intent intent) {
	// A missing Title or Message extra comes back as null and leaves that part of the notification
	// empty.
	String TITLE = intent.getStringExtra("Title");
    String MESSAGE = intent.getStringExtra("Message");

	Notification.Builder builder = new Notification.Builder(this);
	// Android 8+ drops a notification that has no channel
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("push", "推播", NotificationManager.IMPORTANCE_HIGH));
		builder.setChannelId("push");
	}
	builder.setSmallIcon(R.drawable.icon)
			.setWhen(System.currentTimeMillis())
			.setContentTitle(TITLE)
			.setContentText(MESSAGE)
			.setPriority(Notification.PRIORITY_HIGH)
			.setAutoCancel(true);
	// 響鈴與振動以系統預設為主
	builder.setDefaults(Notification.DEFAULT_SOUND
			| Notification.DEFAULT_VIBRATE);
    
	// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification;
	// Android 12+ refuses one without FLAG_IMMUTABLE or FLAG_MUTABLE.
	builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Main.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));	
	
	NotificationManager Nmgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	// Using id 0 for every push makes each new notification replace the previous one, so only the
	// latest message is shown.
	Nmgr.notify(0, builder.build());	
  }
}
