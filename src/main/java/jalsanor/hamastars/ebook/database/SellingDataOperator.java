/*
 * Owns the book table. createTable defines its columns, and the shared Books operator inserts
 * rows, deletes rows by BookID, and reads either all rows or the rows of one MeetingCode. Every
 * read goes through one query method that orders rows by _id, which is insertion order. Each call
 * takes an open helper from the caller and gets the database from it.
 */
package jalsanor.hamastars.ebook.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The book table: one SellingBookData row per unzipped book.
 */
public class SellingDataOperator
{
	public static final String BOOK_TABLE = "Books";

	/**
	 * A single shared operator; it keeps no state of its own.
	 */
	public static final BooksOperator Books = new BooksOperator();

	// called from the open helper's onCreate
	public static void createTable(SQLiteDatabase db)
	{
		// IF NOT EXISTS makes a repeated call harmless. The auto-increment _id gives the insertion
		// order used when reading.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + BOOK_TABLE + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "ID INTEGER, BookID TEXT, CategoryID INTEGER, BookName TEXT, Author TEXT, Publisher TEXT, "
				+ "PublishDate TEXT, Price INTEGER, CoverPath TEXT, Outline TEXT, ISBN TEXT, FilePath TEXT, "
				+ "LastPage TEXT, Account TEXT, MeetingCode TEXT, AttachName TEXT, IsFree INTEGER, "
				+ "IsDownloaded TEXT, IsUpdated TEXT, BookType TEXT, ExpiryDate TEXT, Version TEXT)");
	}

	public static class BooksOperator
	{
		public void insert(SQLiteOpenHelper helper, SellingBookData data)
		{
			// Nothing in the table makes BookID unique, so inserting the same book twice stores
			// two rows.
			helper.getWritableDatabase().insert(BOOK_TABLE, null, data.toContentValues());
		}

		public List<SellingBookData> lookupData(SQLiteOpenHelper helper)
		{
			return query(helper, null, null);
		}

		// a row's meeting is its MeetingCode column (the app stores no room name in the row)
		public List<SellingBookData> lookupDataByRoomName(SQLiteOpenHelper helper, String roomName)
		{
			// The value is bound through "?" and must equal MeetingCode exactly.
			return query(helper, "MeetingCode = ?", new String[] { roomName });
		}

		public void delete(SQLiteOpenHelper helper, String bookID)
		{
			// Removes every row with this BookID, or none if no row has it.
			helper.getWritableDatabase().delete(BOOK_TABLE, "BookID = ?", new String[] { bookID });
		}

		private List<SellingBookData> query(SQLiteOpenHelper helper, String selection, String[] args)
		{
			List<SellingBookData> list = new ArrayList<SellingBookData>();
			// Passing null for the columns selects all of them, which fromCursor needs; ordering
			// by "_id" returns rows in insertion order.
			Cursor c = helper.getReadableDatabase().query(BOOK_TABLE, null, selection, args, null, null, "_id");
			try
			{
				while (c.moveToNext())
				{
					list.add(SellingBookData.fromCursor(c));
				}
			}
			finally
			{
				// The finally block closes the cursor even when fromCursor throws partway through.
				c.close();
			}
			return list;
		}
	}
}
