package jalsanor.hamastars.ebook.socket;

import java.util.LinkedHashMap;
import java.util.Map;

import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * One outgoing sync frame. Fields are key=value pairs; the frame goes to the relay as one line,
 * the fields separated by TAB and each value URL-encoded (see ServiceManager).
 * App frames carry Message (the ScreenSyncMessage code) and optionMsg (its payload), plus
 * optional BookVersion and BrowserURL.
 */
public class MessagePackage
{
	private final LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();

	public MessagePackage()
	{
	}

	public void addMessageDataTypeConnectionMessage(GlobalSetting.ScreenSyncMessage message, String value)
	{
		addMessage(message, value);
	}

	public void addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage message, String value)
	{
		addMessage(message, value);
	}

	public void addMessageDataTypeBrowserSyncMessage(GlobalSetting.ScreenSyncMessage message, String value)
	{
		addMessage(message, value);
	}

	public void addMessageDataTypeBookVersion(String version)
	{
		addField("BookVersion", version);
	}

	public void addMessageDataType(GlobalSetting.MessageDataType type, String value)
	{
		if (type == GlobalSetting.MessageDataType.messageDataTypeBrowserURL)
			addField("BrowserURL", value);
	}

	/** A raw field, e.g. the relay's End=1. */
	public void addField(String key, String value)
	{
		fields.put(key, value == null ? "" : value);
	}

	private void addMessage(GlobalSetting.ScreenSyncMessage message, String value)
	{
		addField("Message", String.valueOf(message.getCode()));
		addField("optionMsg", value);
	}

	/** The frame line (without its line break). A frame sent by the room's host is marked Host=1. */
	String toFrame()
	{
		StringBuilder line = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet())
		{
			if (line.length() > 0)
				line.append('\t');
			line.append(field.getKey()).append('=').append(ServiceManager.encode(field.getValue()));
		}
		if (ServiceManager.isHost && !fields.containsKey("Host"))
			line.append("\tHost=1");
		return line.toString();
	}
}
