package jalsanor.hamastars.ebook.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Meeting-time checks. */
public class DateOperation
{
	// longest first: a shorter pattern would also accept the longer text
	private static final String[] PATTERNS = { "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd" };

	/** True when endTime plus delayHours lies in the past; false on unparsable text. */
	public static boolean isExpiredDate(String endTime, float delayHours)
	{
		if (endTime == null)
		{
			return false;
		}
		Date end = null;
		for (String pattern : PATTERNS)
		{
			try
			{
				end = new SimpleDateFormat(pattern, Locale.US).parse(endTime.trim());
				break;
			}
			catch (ParseException e)
			{
				// try the next pattern
			}
		}
		if (end == null)
		{
			return false;
		}
		long deadline = end.getTime() + (long) (delayHours * 3600000L);
		return System.currentTimeMillis() > deadline;
	}
}
