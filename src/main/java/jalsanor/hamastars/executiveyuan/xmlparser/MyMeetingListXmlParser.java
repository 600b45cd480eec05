package jalsanor.hamastars.executiveyuan.xmlparser;

import java.util.ArrayList;

/**
 * Meeting list (confList.xml): one <Meeting> per meeting with Name, BeginTime, EndTime, Location,
 * OrganizerName, ID, PinCode as attributes or child elements.
 */
public class MyMeetingListXmlParser extends MeetingDataXmlParser
{
	public ArrayList<Object> meetingListList = new ArrayList<Object>();

	@Override
	public void endDocument()
	{
		if (meetingDataList != null)
			meetingListList = meetingDataList;
	}
}
