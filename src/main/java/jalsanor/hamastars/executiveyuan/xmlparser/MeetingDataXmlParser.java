/*
 * A SAX handler that turns a meeting reply into plain maps. startElement opens a map of the
 * attributes of each Meeting or File element and appends it to that element's list. Each child
 * element's trimmed text is added to the open map at its end tag, and the end of a Meeting or File
 * closes the map.
 */
package jalsanor.hamastars.executiveyuan.xmlparser;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reply of MeetingDataService (Executive Yuan): <LoginState>1</LoginState>, one <Meeting> per
 * meeting (ID, Name, BeginTime, …) and one <File> per file (Url, Version, FileName, …); values
 * may be attributes or child elements. The lists stay null when the reply has none.
 */
public class MeetingDataXmlParser extends DefaultHandler
{
	public String loginState;
	public ArrayList<Object> meetingDataList;
	public ArrayList<HashMap<String, Object>> downloadFileList;

	private HashMap<String, Object> current;
	private StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		// localName is empty when the parser is not namespace-aware, so the qualified name is used
		// instead.
		String name = localName.length() > 0 ? localName : qName;
		// The buffer is cleared at each start tag, so only a leaf element's own text reaches
		// endElement.
		text.setLength(0);
		// A LoginState attribute on any element is taken, and so is the text of a LoginState
		// element.
		if (attributes.getValue("LoginState") != null)
			loginState = attributes.getValue("LoginState");

		if (name.equals("Meeting"))
		{
			current = toMap(attributes);
			if (meetingDataList == null)
				meetingDataList = new ArrayList<Object>();
			meetingDataList.add(current);
		}
		else if (name.equals("File"))
		{
			current = toMap(attributes);
			if (downloadFileList == null)
				downloadFileList = new ArrayList<HashMap<String, Object>>();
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
		if (name.equals("LoginState"))
			loginState = text.toString().trim();
		else if (name.equals("Meeting") || name.equals("File"))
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
