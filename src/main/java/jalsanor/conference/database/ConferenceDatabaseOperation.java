/*
 * Reads, writes and deletes rows of the temporary member table through a helper passed into each
 * call, exposed as a lazily created shared instance. addMember maps a key/value map onto the six
 * columns, the room lookup turns matching rows into member objects through the private query
 * reader, and two delete methods remove rows by user or by room inside a transaction. The query
 * and delete methods close the database they opened, while addMember and deleteTable leave it
 * open.
 */
package jalsanor.conference.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.utility.DebugMessage;

public class ConferenceDatabaseOperation {

    private static final String TAG = "ConferenceDatabaseOperation";

    /**
     * Filled on the first getSelf call and handed out on every later one.
     */
    public static ConferenceDatabaseOperation conferenceDatabaseOperation = null;

    // ========== ========== ========== ========== ========== Initial Class

    public static ConferenceDatabaseOperation getSelf() {
        if(conferenceDatabaseOperation == null)
            conferenceDatabaseOperation = new ConferenceDatabaseOperation();
        return conferenceDatabaseOperation;
    }

    // ========== ========== ========== ========== ========== Temporary Member

    public boolean addMember(ConferenceDatabaseOpenHelper databaseOpenHelper,
                               HashMap<String, Object> dataMap) {
        // A null map returns false without touching the database, the same result a failed insert
        // gives.
        if(dataMap == null)
            return false;

        ContentValues values = new ContentValues();

        // Each missing key is stored as an empty string rather than NULL, so a row holds six text
        // values; present values go through toString, e.g. an Integer 12 under roomID is stored as
        // "12".
        if (dataMap.containsKey("userID"))
            values.put("UserID", dataMap.get("userID").toString());
        else
            values.put("UserID", "");

        if (dataMap.containsKey("userName"))
            values.put("UserName", dataMap.get("userName").toString());
        else
            values.put("UserName", "");

        if (dataMap.containsKey("roomID"))
            values.put("RoomID", dataMap.get("roomID").toString());
        else
            values.put("RoomID", "");

        if (dataMap.containsKey("depID"))
            values.put("DepID", dataMap.get("depID").toString());
        else
            values.put("DepID", "");

        if (dataMap.containsKey("depName"))
            values.put("DepName", dataMap.get("depName").toString());
        else
            values.put("DepName", "");

        if (dataMap.containsKey("positionName"))
            values.put("PositionName", dataMap.get("positionName").toString());
        else
            values.put("PositionName", "");

        // Insert
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        // insert returns the new row ID or -1 on error, which is reduced here to a success flag.
        long rowIndex = db.insert(ConferenceDatabaseOpenHelper.TEMPORARY_MEMBER_TABLENAME, null, values);
        return rowIndex != -1;
    }

    public List<ConferenceTemporaryMemberData> getTemporaryMemberListByRoomID(ConferenceDatabaseOpenHelper databaseOpenHelper,
                                                                               String roomIDString) {
        // The ? placeholder binds the room ID as an argument instead of splicing it into the SQL
        // text.
        String selectQuery =
                "SELECT * FROM " + ConferenceDatabaseOpenHelper.TEMPORARY_MEMBER_TABLENAME +
                " WHERE RoomID=?";
        // String.valueOf turns a null room ID into the text "null", so only rows holding that
        // exact text would match.
        return query(databaseOpenHelper, selectQuery, new String[]{String.valueOf(roomIDString)});
    }

    private List<ConferenceTemporaryMemberData> query(ConferenceDatabaseOpenHelper databaseOpenHelper,
                                                      String query, String[] selectionArgs) {
        List<ConferenceTemporaryMemberData> conferenceTemporaryMemberDataList = new ArrayList<ConferenceTemporaryMemberData>();

        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, selectionArgs);
        // Columns are read by index 0 to 5, relying on SELECT * returning them in creation order
        // UserID, UserName, RoomID, DepID, DepName, PositionName. On an empty result moveToFirst
        // leaves the cursor after the last row, so the loop adds nothing and an empty list is
        // returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ConferenceTemporaryMemberData conferenceTemporaryMemberData =
                    new ConferenceTemporaryMemberData(
                            cursor.getString(0), cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4), cursor.getString(5));
            conferenceTemporaryMemberDataList.add(conferenceTemporaryMemberData);

            cursor.moveToNext();
        }
        cursor.close();
        // The database is closed here, so the next call reopens it through the helper.
        db.close();

        return conferenceTemporaryMemberDataList;
    }

    public void deleteTemporaryMemberListByUserID(ConferenceDatabaseOpenHelper databaseOpenHelper,
                                                  String userID) {
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        // An exception is logged and swallowed; setTransactionSuccessful is then skipped, so
        // endTransaction rolls the delete back and the caller gets no sign of failure.
        db.beginTransaction();
        try {
            db.delete(
                    ConferenceDatabaseOpenHelper.TEMPORARY_MEMBER_TABLENAME,
                    "UserID = ?",
                    new String[]{String.valueOf(userID)}
            );
            db.setTransactionSuccessful();
        } catch (Exception e) {
            DebugMessage.errorLog(TAG, "deleteTemporaryMemberListFromRoomID",
                    "Exception: " + e.toString());
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public void deleteTemporaryMemberListByRoomID(ConferenceDatabaseOpenHelper databaseOpenHelper,
                                                  String roomID) {
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Removes every member of the given room, with the same rollback-on-error handling as
            // the delete by user.
            db.delete(
                    ConferenceDatabaseOpenHelper.TEMPORARY_MEMBER_TABLENAME,
                    "RoomID = ?",
                    new String[]{String.valueOf(roomID)}
            );
            db.setTransactionSuccessful();
        } catch (Exception e) {
            DebugMessage.errorLog(TAG, "deleteTemporaryMemberListFromRoomID",
                    "Exception: " + e.toString());
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    // ========== ========== ========== ========== ========== Universality

    public void deleteTable(ConferenceDatabaseOpenHelper databaseOpenHelper, String tableName) {
        // A null helper makes this a no-op. The table name is concatenated into the SQL, so it
        // must be a plain identifier such as TEMPORARY_MEMBER_TABLENAME; the helper's rebuild
        // recreates the member table afterwards.
        if(databaseOpenHelper != null) {
            SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
        }
    }

}
