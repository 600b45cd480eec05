package jalsanor.hamastars.executiveyuan.xmlparser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Download list pushed to a synced device: a <Meeting> (Name, ID, BeginTime) into meetingDic and
 * one <File> per file (Url, Version, FileName, CategoryID, CategoryName, Position) into
 * downloadFileList.
 */
public class DownloadFileListXmlParser extends MeetingDataXmlParser
{
	public HashMap<String, Object> meetingDic;

	@SuppressWarnings("unchecked")
	@Override
	public void endDocument()
	{
		if (downloadFileList == null)
			downloadFileList = new ArrayList<HashMap<String, Object>>();
		if (meetingDataList != null)
			meetingDic = (HashMap<String, Object>) meetingDataList.get(0);
	}
}
