/*
 * Holds one temporary member row as six public string fields, filled in column order by the
 * database query reader, and can dump them to the error log.
 */
package jalsanor.conference.database;

import android.util.Log;

public class ConferenceTemporaryMemberData {
    public String userID;
    public String userName;
    public String roomID;
    public String depID;
    public String depName;
    public String positionName;

    public ConferenceTemporaryMemberData(String userID, String userName, String roomID,
                                         String depID, String depName, String positionName) {
        // Initial
        this.userID = ""; this.userName = ""; this.roomID = "";
        this.depID = ""; this.depName = ""; this.positionName = "";
        // Assign
        this.userID = userID; this.userName = userName; this.roomID = roomID;
        this.depID = depID; this.depName = depName; this.positionName = positionName;
    }

    public void outValues() {
        // The "" + prefix makes a null field show up as the text null.
        Log.e("userID", "" + userID);
        Log.e("userName", "" + userName);
        Log.e("roomID", "" + roomID);
        Log.e("depID", "" + depID);
        Log.e("depName", "" + depName);
        Log.e("positionName", "" + positionName);
    }
}
