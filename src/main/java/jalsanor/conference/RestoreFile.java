/*
 * Groups the login, account and meeting room fields as public fields so they can be saved and
 * restored through Java serialization.
 */
package jalsanor.conference;

import java.io.Serializable;

/** Serializable snapshot of the login information. */
public class RestoreFile implements Serializable
{
	public String UID;
	public String meetingRoomName;
	public String EMail;
	public String PinCode;
	public String meetingRoomID;
	public String Account;
	public String PassWord;
	public boolean isLogIn;
	public long UIDValidTime;
}
