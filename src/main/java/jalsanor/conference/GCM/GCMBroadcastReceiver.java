/*
 * Redirects each broadcast it receives to GCMIntentService by setting that component on the same
 * intent and starting it as a service, then answers with RESULT_OK.
 */
package jalsanor.conference.GCM;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		// Hand the intent over to GCMIntentService.
		context.startService(intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}
	
}
