/*
 * Holds the 22 values of one row in the book table and converts them in both directions.
 * toContentValues supplies them for an insert, and fromCursor rebuilds an object from a query row.
 * Both methods use the column names from SellingDataOperator's CREATE TABLE. The table's own _id
 * column is not part of this class, so it is neither written nor read here.
 */
package jalsanor.hamastars.ebook.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.UUID;

/**
 * One row of the book table (SellingDataOperator): a book unzipped on this device.
 */
public class SellingBookData
{
	/**
	 * This is the log tag used by outValues.
	 */
	private static final String TAG = "SellingBookData";

	/**
	 * This is the ID column, which is separate from the table's auto-increment _id.
	 */
	private int id;
	private String bookID;
	private int categoryID;
	private String bookName;
	private String author;
	private String publisher;
	private String publishDate;
	private int price;
	private String coverPath;
	private String outline;
	private String isbn;
	private String filePath;
	/**
	 * The last page is kept as text, exactly as it was given.
	 */
	private String lastPage;
	private String account;
	private String meetingCode;
	private String attachName;
	/**
	 * The only boolean field; it is stored as INTEGER 1 or 0.
	 */
	private boolean isFree;
	/**
	 * isDownloaded and isUpdated are free text and are stored unchanged, with no parsing.
	 */
	private String isDownloaded;
	private String isUpdated;
	private String bookType;
	private String expiryDate;
	private String version;

	/**
	 * The parameters follow the column order of the table, without _id, and fromCursor passes them
	 * in that same order.
	 */
	public SellingBookData(int id, String bookID, int categoryID, String bookName, String author, String publisher,
			String publishDate, int price, String coverPath, String outline, String isbn, String filePath,
			String lastPage, String account, String meetingCode, String attachName, boolean isFree,
			String isDownloaded, String isUpdated, String bookType, String expiryDate, String version)
	{
		this.id = id;
		// an empty id gets a generated one so the row can be deleted by it
		this.bookID = (bookID == null || bookID.length() == 0) ? UUID.randomUUID().toString() : bookID;
		this.categoryID = categoryID;
		this.bookName = bookName;
		this.author = author;
		this.publisher = publisher;
		this.publishDate = publishDate;
		this.price = price;
		this.coverPath = coverPath;
		this.outline = outline;
		this.isbn = isbn;
		this.filePath = filePath;
		this.lastPage = lastPage;
		this.account = account;
		this.meetingCode = meetingCode;
		this.attachName = attachName;
		this.isFree = isFree;
		this.isDownloaded = isDownloaded;
		this.isUpdated = isUpdated;
		this.bookType = bookType;
		this.expiryDate = expiryDate;
		this.version = version;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public String getBookID()
	{
		return bookID;
	}

	/**
	 * Writes every field on a single debug log line, with null values printed as "null".
	 */
	public void outValues()
	{
		Log.d(TAG, "ID=" + id + " BookID=" + bookID + " CategoryID=" + categoryID + " BookName=" + bookName
				+ " Author=" + author + " Publisher=" + publisher + " PublishDate=" + publishDate + " Price=" + price
				+ " CoverPath=" + coverPath + " Outline=" + outline + " ISBN=" + isbn + " FilePath=" + filePath
				+ " LastPage=" + lastPage + " Account=" + account + " MeetingCode=" + meetingCode
				+ " AttachName=" + attachName + " IsFree=" + isFree + " IsDownloaded=" + isDownloaded
				+ " IsUpdated=" + isUpdated + " BookType=" + bookType + " ExpiryDate=" + expiryDate
				+ " Version=" + version);
	}

	// column values for SellingDataOperator (names as in its CREATE TABLE)
	ContentValues toContentValues()
	{
		// The keys must match the column names exactly. Renaming a column means changing it here,
		// in fromCursor and in createTable together. A null field is stored as NULL.
		ContentValues v = new ContentValues();
		v.put("ID", id);
		v.put("BookID", bookID);
		v.put("CategoryID", categoryID);
		v.put("BookName", bookName);
		v.put("Author", author);
		v.put("Publisher", publisher);
		v.put("PublishDate", publishDate);
		v.put("Price", price);
		v.put("CoverPath", coverPath);
		v.put("Outline", outline);
		v.put("ISBN", isbn);
		v.put("FilePath", filePath);
		v.put("LastPage", lastPage);
		v.put("Account", account);
		v.put("MeetingCode", meetingCode);
		v.put("AttachName", attachName);
		// Maps true to 1 and false to 0. fromCursor reads any nonzero value back as true.
		v.put("IsFree", isFree ? 1 : 0);
		v.put("IsDownloaded", isDownloaded);
		v.put("IsUpdated", isUpdated);
		v.put("BookType", bookType);
		v.put("ExpiryDate", expiryDate);
		v.put("Version", version);
		return v;
	}

	// one row of a query on the book table
	static SellingBookData fromCursor(Cursor c)
	{
		// getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so the
		// cursor must include every column. The operator's query selects all of them.
		return new SellingBookData(
				c.getInt(c.getColumnIndexOrThrow("ID")),
				c.getString(c.getColumnIndexOrThrow("BookID")),
				c.getInt(c.getColumnIndexOrThrow("CategoryID")),
				c.getString(c.getColumnIndexOrThrow("BookName")),
				c.getString(c.getColumnIndexOrThrow("Author")),
				c.getString(c.getColumnIndexOrThrow("Publisher")),
				c.getString(c.getColumnIndexOrThrow("PublishDate")),
				c.getInt(c.getColumnIndexOrThrow("Price")),
				c.getString(c.getColumnIndexOrThrow("CoverPath")),
				c.getString(c.getColumnIndexOrThrow("Outline")),
				c.getString(c.getColumnIndexOrThrow("ISBN")),
				c.getString(c.getColumnIndexOrThrow("FilePath")),
				c.getString(c.getColumnIndexOrThrow("LastPage")),
				c.getString(c.getColumnIndexOrThrow("Account")),
				c.getString(c.getColumnIndexOrThrow("MeetingCode")),
				c.getString(c.getColumnIndexOrThrow("AttachName")),
				c.getInt(c.getColumnIndexOrThrow("IsFree")) != 0,
				c.getString(c.getColumnIndexOrThrow("IsDownloaded")),
				c.getString(c.getColumnIndexOrThrow("IsUpdated")),
				c.getString(c.getColumnIndexOrThrow("BookType")),
				c.getString(c.getColumnIndexOrThrow("ExpiryDate")),
				c.getString(c.getColumnIndexOrThrow("Version")));
	}
}
