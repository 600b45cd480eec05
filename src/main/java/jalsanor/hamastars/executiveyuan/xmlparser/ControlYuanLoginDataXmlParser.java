package jalsanor.hamastars.executiveyuan.xmlparser;

/**
 * Reply of GetConferenceData.GetMeetingByID: one <Meeting> per meeting (ID, Name, BeginTime,
 * StartTime, DelayDeletingHours) and one <File> per file (eBookUrl, Version, AttachAbstract,
 * CategoryID, CategoryName, …), read as MeetingDataXmlParser reads them.
 */
public class ControlYuanLoginDataXmlParser extends MeetingDataXmlParser
{
}
