// Stand-in for the discontinued Google Cloud Messaging client (com.google.android.gms.gcm).
// The push service is not served: register() makes up a registration id for this app
// (package name + a random UUID), the same for every call in this process.
package com.google.android.gms.gcm;

import java.io.IOException;
import java.util.UUID;

import android.content.Context;

public class GoogleCloudMessaging
{
	private static GoogleCloudMessaging instance;
	private static String registrationId;

	private String packageName;

	private GoogleCloudMessaging(Context context)
	{
		packageName = context.getPackageName();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context)
	{
		if(instance == null)
			instance = new GoogleCloudMessaging(context);
		return instance;
	}

	/**
	 * The registration id of this app; the sender ids are not used.
	 */
	public String register(String... senderIds) throws IOException
	{
		synchronized(GoogleCloudMessaging.class)
		{
			if(registrationId == null)
				registrationId = packageName + ":" + UUID.randomUUID().toString();
			return registrationId;
		}
	}
}
