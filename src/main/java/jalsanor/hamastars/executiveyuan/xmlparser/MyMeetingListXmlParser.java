package jalsanor.hamastars.executiveyuan.xmlparser;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Meeting list (confList.xml): one <Meeting> per meeting with Name, BeginTime, EndTime, Location,
 * OrganizerName, ID, PinCode as attributes or child elements.
 */
public class MyMeetingListXmlParser extends DefaultHandler
{
	public ArrayList<Object> meetingListList;

	private HashMap<String, Object> current;
	private StringBuilder text = new StringBuilder();

	public MyMeetingListXmlParser()
	{
		meetingListList = new ArrayList<Object>();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		String name = localName.length() > 0 ? localName : qName;
		text.setLength(0);
		if (name.equals("Meeting"))
		{
			current = new HashMap<String, Object>();
			for (int i = 0; i < attributes.getLength(); i++)
				current.put(attributes.getQName(i), attributes.getValue(i));
			meetingListList.add(current);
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
		if (name.equals("Meeting"))
			current = null;
		else if (current != null)
			current.put(name, text.toString().trim());
	}
}
