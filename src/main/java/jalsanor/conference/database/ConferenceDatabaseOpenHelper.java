/*
 * Creates and versions the local SQLite database that holds the temporary member table, which the
 * operation class opens through getWritableDatabase. onCreate builds the six-column text table,
 * onUpgrade drops and recreates it, discarding stored rows, and rebuild reruns the create
 * statement so a dropped table comes back.
 */
package jalsanor.conference.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ConferenceDatabaseOpenHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    public static final String TEMPORARY_MEMBER_TABLENAME = "TemporaryMember"; // 臨時會議成員資料表名稱

    private static final String DATABASE_NAME = "ConferenceDB";

    public ConferenceDatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        final String CREATE_TEMPORARY_MEMBER_TABLE = "CREATE TABLE IF NOT EXISTS " + TEMPORARY_MEMBER_TABLENAME +
                String.format(" (UserID TEXT, UserName TEXT, RoomID TEXT, DepID TEXT, DepName TEXT, PositionName TEXT);");
        db.execSQL(CREATE_TEMPORARY_MEMBER_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop the table and create it again
        db.execSQL("DROP TABLE IF EXISTS " + TEMPORARY_MEMBER_TABLENAME);
        onCreate(db);
    }

    public void rebuild() {
        // Restores the table after deleteTable drops it; because of IF NOT EXISTS this does
        // nothing when the table is already present.
        onCreate(getWritableDatabase());
    }

}
