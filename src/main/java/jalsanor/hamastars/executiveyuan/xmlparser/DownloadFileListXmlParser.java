package jalsanor.hamastars.executiveyuan.xmlparser;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Download list pushed to a synced device: a <Meeting> (Name, ID, BeginTime) into meetingDic and
 * one <File> per file (Url, Version, FileName, CategoryID, CategoryName, Position) into
 * downloadFileList; values may be attributes or child elements.
 */
public class DownloadFileListXmlParser extends DefaultHandler
{
	public ArrayList<HashMap<String, Object>> downloadFileList = new ArrayList<HashMap<String, Object>>();
	public HashMap<String, Object> meetingDic;

	private HashMap<String, Object> current;
	private StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		String name = localName.length() > 0 ? localName : qName;
		text.setLength(0);
		if (name.equals("Meeting"))
		{
			current = toMap(attributes);
			meetingDic = current;
		}
		else if (name.equals("File"))
		{
			current = toMap(attributes);
			downloadFileList.add(current);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		String name = localName.length() > 0 ? localName : qName;
		if (name.equals("Meeting") || name.equals("File"))
			current = null;
		else if (current != null)
			current.put(name, text.toString().trim());
	}

	private static HashMap<String, Object> toMap(Attributes attributes)
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < attributes.getLength(); i++)
			map.put(attributes.getQName(i), attributes.getValue(i));
		return map;
	}
}
