package jalsanor.hamastars.ebook.MeetingHub.Loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the room-and-files list of GetFileListService:
 * <ConferenceFiles><Room RoomID="…" RoomName="…" StartTime="…" EndTime="…" WaterMarkAlpha="…" />
 * <File AttachName="…" eBookUrl="…" CategoryID="…" CategoryName="…" Version="…" />…</ConferenceFiles>.
 * The water mark alpha is also taken from a <MeetingFileInfo …/> reply.
 */
public class ConferenceRoomAndFilesXmlParser extends DefaultHandler
{
	// attributes of <Room>; stays null when the reply names no room
	public HashMap<String, Object> roomInfo;
	public String RoomName = "";

	private ArrayList<HashMap<String, Object>> conferenceFilesList = new ArrayList<HashMap<String, Object>>();
	private float waterMarkAlpha = 0;
	private boolean hasRoomAlpha = false;

	public ConferenceRoomAndFilesXmlParser(Context context)
	{
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		String name = localName.length() > 0 ? localName : qName;
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			String key = attributes.getLocalName(i);
			if (key == null || key.length() == 0)
				key = attributes.getQName(i);
			map.put(key, attributes.getValue(i));
		}

		if (name.equals("Room"))
		{
			roomInfo = map;
			if (map.containsKey("RoomName"))
				RoomName = map.get("RoomName").toString();
			hasRoomAlpha = setAlpha(map) || hasRoomAlpha;
		}
		else if (name.equals("File"))
		{
			conferenceFilesList.add(map);
			// the room's value wins over a file's
			if (!hasRoomAlpha)
				setAlpha(map);
		}
		else if (name.equals("MeetingFileInfo"))
		{
			setAlpha(map);
		}
	}

	private boolean setAlpha(HashMap<String, Object> map)
	{
		if (!map.containsKey("WaterMarkAlpha"))
			return false;
		try
		{
			waterMarkAlpha = Float.parseFloat(map.get("WaterMarkAlpha").toString());
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	public ArrayList<HashMap<String, Object>> getConferenceFilesList()
	{
		return conferenceFilesList;
	}

	// 0 when the reply carries no WaterMarkAlpha
	public float getWaterMarkAlpha()
	{
		return waterMarkAlpha;
	}
}
