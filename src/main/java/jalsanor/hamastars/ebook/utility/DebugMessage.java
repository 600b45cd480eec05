package jalsanor.hamastars.ebook.utility;

import android.util.Log;

/** Logging wrapper: tag, method name and message. */
public class DebugMessage
{
	public static void errorLog(String tag, String where, String msg)
	{
		Log.e(tag, where + ": " + msg);
	}

	public static void informationLog(String tag, String where, String msg)
	{
		Log.i(tag, where + ": " + msg);
	}

	/** Trace of a method entry. */
	public static void functionLog(String tag, String where)
	{
		Log.d(tag, where);
	}
}
