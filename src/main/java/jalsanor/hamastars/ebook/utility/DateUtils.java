package jalsanor.hamastars.ebook.utility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.content.Context;
import android.content.pm.PackageManager;

/** Date helpers for the info dialog. */
public class DateUtils
{
	/** millis formatted with pattern. */
	public static String getDate(String pattern, long millis)
	{
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
	}

	/** Build time of the installed APK (its file time; else the install time). */
	public static long getBuildDate(Context c)
	{
		String apk = c.getApplicationInfo().sourceDir;
		long time = apk == null ? 0 : new File(apk).lastModified();
		if (time > 0)
		{
			return time;
		}
		try
		{
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).lastUpdateTime;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return 0;
		}
	}
}
