/*
 * Receives broadcast sync messages for the shared web view and queues each known string extra in
 * SyncWebviewActivity.MessageBuffer. It then launches the activity, or, once the activity is ready
 * and in front, opens the URL or applies the scroll directly. Broadcasts are ignored while Main is
 * the current activity.
 */
package jalsanor.conference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jalsanor.conference.web.SyncWebviewActivity;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

public class MeetingWebPageReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(GlobalSetting.currentActivity instanceof jalsanor.hamastars.ebook.Main)
			return;
		// Messages are queued before the readiness check, so they stay in the buffer while the
		// activity is still opening.
		if (intent.getExtras() != null && intent.getExtras().containsKey("ApplicationSyncMessage"))
		{
			String messageData = intent.getExtras().getString("ApplicationSyncMessage");
			SyncWebviewActivity.MessageBuffer.add(messageData);
		}
		if (intent.getExtras() != null && intent.getExtras().containsKey("BrowserURLString"))
		{
			String url = intent.getExtras().getString("BrowserURLString");
			SyncWebviewActivity.MessageBuffer.add(url);
		}
		if (intent.getExtras() != null && intent.getExtras().containsKey("BrowserScrollString"))
		{
			String scrollString = intent.getExtras().getString("BrowserScrollString");
			SyncWebviewActivity.MessageBuffer.add(scrollString);
		}
		// A missing flag counts as false and takes the URL path; an intent with no extras takes
		// the scroll path.
		if (intent.getExtras() != null && !intent.getExtras().getBoolean("isBrowserSyncMessageRequestBrowserScroll", false))
		{
			if (!SyncWebviewActivity.isReady)
			{
				if (!SyncWebviewActivity.getIsOpening())
				{
					// The opening flag prevents a second launch while one is in progress; NEW_TASK
					// is needed because a receiver context is not an Activity.
					SyncWebviewActivity.setIsOpening(true);
					Intent startIntent = new Intent();
					startIntent.setClass(context, SyncWebviewActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("syncEnable", true);
					startIntent.putExtras(bundle);
					startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(startIntent);
				}
			} else
			{
				if (GlobalSetting.currentActivity instanceof SyncWebviewActivity)
				{
					// The buffered copies are dropped because the URL is applied at once.
					SyncWebviewActivity.MessageBuffer.clear();
				    if (intent.getExtras() != null && intent.getExtras().containsKey("BrowserURLString"))
				    {
				      String url = intent.getExtras().getString("BrowserURLString");
				      ((SyncWebviewActivity) GlobalSetting.currentActivity).NAVIGATETO(url, true);
				    }
				}
			}
		} else
		{
			if (!SyncWebviewActivity.isReady)
			{
				if (!SyncWebviewActivity.getIsOpening())
				{
					SyncWebviewActivity.setIsOpening(true);
					Intent startIntent = new Intent();
					startIntent.setClass(context, SyncWebviewActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("syncEnable", true);
					startIntent.putExtras(bundle);
					startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(startIntent);
				}
			} else
			{
				if (GlobalSetting.currentActivity instanceof SyncWebviewActivity)
				{
					if (intent.getExtras() != null && intent.getExtras().containsKey("BrowserScrollString"))
					{
						String scrollString = intent.getExtras().getString("BrowserScrollString");
						if (scrollString.contains(":"))
						{
							// Takes the text after the last colon and splits it on semicolons, so
							// a value ending in :12.5;40 scrolls to x 12.5, y 40.
							int begin = scrollString.lastIndexOf(":") +1;
							scrollString = scrollString.substring(begin, scrollString.length());
							String scrollValue[] = scrollString.split(";");
							double x = Double.parseDouble(scrollValue[0]);
							double y = Double.parseDouble(scrollValue[1]);
							((SyncWebviewActivity) GlobalSetting.currentActivity).delayScrollTo(x,y);
							
						}
						// The buffer is cleared only when a scroll string was present.
						SyncWebviewActivity.MessageBuffer.clear();
					}
				}
			}
		}
	}
}
