/*
 * SAX handler that, on a MeetingFileInfo start tag, copies each attribute into a new map and files
 * it under that one key; all other elements are ignored. Run a SAX parse with it first, then read
 * getEbookhub; if no such element appeared, the map stays empty.
 */
package jalsanor.hamastars.ebook.MeetingHub.Loader;

import android.content.Context;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the file description answered by the conference web service:
 * <MeetingFileInfo RoomID="…" RoomName="…" eBookUrl="…" Version="…" … />.
 * getEbookhub().get("MeetingFileInfo") holds that element's attributes.
 */
public class ConferenceFileXMLParser extends DefaultHandler
{
	private HashMap<String, Object> ebookhub = new HashMap<String, Object>();

	public ConferenceFileXMLParser(Context context)
	{
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		// Namespace-aware parsers fill localName, others leave it empty, so qName is the fallback
		// (the same rule is applied to attribute names below).
		String name = localName.length() > 0 ? localName : qName;
		if (!name.equals("MeetingFileInfo"))
			return;

		HashMap<String, Object> info = new HashMap<String, Object>();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			String key = attributes.getLocalName(i);
			if (key == null || key.length() == 0)
				key = attributes.getQName(i);
			info.put(key, attributes.getValue(i));
		}
		// A second MeetingFileInfo element replaces the first map, so only the last one survives.
		ebookhub.put("MeetingFileInfo", info);
	}

	public HashMap<String, Object> getEbookhub()
	{
		return ebookhub;
	}
}
