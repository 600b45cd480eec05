/*
 * Compares two room HashMaps by StartTime, or by BeginTime when StartTime is absent, parsed as
 * yyyy/MM/dd. Later dates sort first, and rooms whose dates do not parse sort last.
 */
package jalsanor.conference;

import android.util.Log;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/** 
 * Orders rooms by their start date, newest first.  
*/
public class RoomDateComparator implements Comparator
{
	final String DEV = "RoomDateComparator";
	@Override
	public int compare(Object obj1, Object obj2)
	{
		String startTime1 = "";
		HashMap hash1 = (HashMap)obj1;
		if(hash1.containsKey("StartTime"))
			startTime1 = hash1.get("StartTime").toString();
		else
			if(hash1.containsKey("BeginTime"))
				startTime1 = hash1.get("BeginTime").toString();
		
		String startTime2 = "";
		HashMap hash2 = (HashMap)obj2;
		if(hash2.containsKey("StartTime"))
			startTime2 = hash2.get("StartTime").toString();
		else
			if(hash2.containsKey("BeginTime"))
				startTime2 = hash2.get("BeginTime").toString();
		
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		try 
		{
			Date d1 = sdf.parse(startTime1);
			Date d2 = sdf.parse(startTime2);
			Log.d(DEV, "startTime1=" + startTime1 + "   startTime2=" + startTime2);
			
			// A negative difference means the first room is earlier, so the method returns 1 to
			// place it after the second.
			if((d1.getTime() - d2.getTime()) < 0)
				return 1;
			else if ((d1.getTime() - d2.getTime()) > 0)
				return -1;
			else
				return 0;
		}
		catch (ParseException e) {
			Log.e(DEV, e.toString());
			// a room without a readable date comes after the dated ones; two such rooms are equal
			boolean dated1 = sdf.parse(startTime1, new ParsePosition(0)) != null;
			if(dated1 != (sdf.parse(startTime2, new ParsePosition(0)) != null))
				return dated1 ? -1 : 1;
		}
		return 0;
	}
}
