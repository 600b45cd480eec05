/*
 * Downloads and installs a room's books one by one from lists stored by the setters. For each
 * entry, batchDownload calls downloadBook, which runs four steps: fetch the archive, unzip it into
 * an emptied book folder, write the marker, watermark and index2.dat files, and insert the book
 * row. Call the setters before batchDownload. It also reads GlobalSetting.meetingRoomID, the
 * Config paths and GlobalSetting.dataOpenHelper when it runs.
 */
package jalsanor.hamastars.ebook.MeetingHub.Web;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jalsanor.hamastars.ebook.EventFunction.BookEventFunction;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.database.SellingBookData;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * Batch download of a room's books ("DownloadAll.aspx"). batchDownload() works synchronously on
 * the calling (worker) thread: every file of the list is downloaded and unzipped into
 * <BaseTargetDirectoryPath>/<RoomID>/Books/<book>/ like Unzipper does (pages renamed to .dat),
 * with its version marker file, watermark.png, index2.dat and a book row in the database.
 * The caller updates roomList.xml itself.
 */
public class MeetingHubDownloader
{
	private static final String DEV = "MeetingHubDownloader";

	private Context context;
	private ArrayList<HashMap<String, Object>> needUpdatedBookList;
	private ArrayList<HashMap<String, Object>> webBookList;
	/**
	 * Used only for RoomName in index2.dat and as the MeetingCode fallback; may be null.
	 */
	private HashMap<String, Object> roomInfo;

	public MeetingHubDownloader(Context context)
	{
		this.context = context;
	}

	// the books to fetch; null means every book of the web list
	public void setNeedUpdatedBookList(ArrayList<HashMap<String, Object>> list)
	{
		needUpdatedBookList = list;
	}

	public void setWebBookList(ArrayList<HashMap<String, Object>> list)
	{
		webBookList = list;
	}

	public void setRoomInfo(HashMap<String, Object> info)
	{
		roomInfo = info;
	}

	public void batchDownload()
	{
		// A non-null needUpdatedBookList wins even when it is empty, so an empty list downloads
		// nothing instead of falling back to webBookList.
		ArrayList<HashMap<String, Object>> list = needUpdatedBookList != null ? needUpdatedBookList : webBookList;
		if (list == null)
			return;

		// the callers file the books under GlobalSetting.meetingRoomID
		String roomID = GlobalSetting.meetingRoomID;
		for (int i = 0; i < list.size(); i++)
		{
			try
			{
				// The index i in the chosen list is written to index2.dat as Position.
				downloadBook(list.get(i), roomID, i);
			}
			catch (IOException e)
			{
				Log.e(DEV, "batchDownload: " + e.toString());
			}
		}
	}

	private void downloadBook(HashMap<String, Object> file, String roomID, int position) throws IOException
	{
		// The URL is taken from eBookUrl, else Url, else "". For "", both lastIndexOf calls give
		// -1, so the check below returns.
		String url = text(file, "eBookUrl", text(file, "Url", ""));
		if (url.lastIndexOf('.') <= url.lastIndexOf('/'))
			return;
		String bookName = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
		String extension = url.substring(url.lastIndexOf('.') + 1);
		// bookName becomes a folder under Books, so an empty name, ".", ".." or any name with a
		// backslash is skipped.
		if (bookName.length() == 0 || bookName.equals(".") || bookName.equals("..") || bookName.indexOf('\\') >= 0)
			return;
		// The version is taken from Version, else Ver, else "1". It becomes a marker file only if
		// it is digits with one optional decimal part: "2.5" qualifies, "1.2.3" or "v2" do not.
		String version = text(file, "Version", text(file, "Ver", "1"));

		// 1. the archive
		File archive = new File(Config.ZipRootDirectoryPath, bookName + "." + extension);
		archive.getParentFile().mkdirs();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try
		{
			// On a non-200 reply the book is neither unpacked nor registered.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				Log.e(DEV, "download " + url + " answered " + conn.getResponseCode());
				return;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(archive);
			copy(in, out);
			out.close();
			in.close();
		}
		finally
		{
			conn.disconnect();
		}

		// 2. unzip into a fresh book folder, every page renamed to .dat (swf kept)
		String targetUnzipPath = Config.BaseTargetDirectoryPath + "/" + roomID + "/Books/" + bookName;
		File folder = new File(targetUnzipPath);
		// The old folder is removed first, so pages from a previous version cannot remain.
		FileOperation.delFolder(targetUnzipPath);
		folder.mkdirs();
		// The trailing separator keeps a sibling such as "Books/Book1x" from passing a prefix
		// check against "Books/Book1".
		String base = folder.getCanonicalPath() + File.separator;

		ZipFile zipFile = new ZipFile(archive);
		try
		{
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				String name = targetUnzipPath + File.separator + entry.getName();
				if (entry.isDirectory())
				{
					if (new File(name).getCanonicalPath().startsWith(base))
						new File(name).mkdirs();
					continue;
				}
				// If the part after the last '/' has an extension other than swf, that extension
				// becomes dat: "img/p1.jpg" becomes "img/p1.dat", while "intro.swf" and "README"
				// stay unchanged.
				if (name.lastIndexOf('.') > name.lastIndexOf('/') && !name.substring(name.lastIndexOf('.') + 1).equals("swf"))
					name = name.substring(0, name.lastIndexOf('.')) + ".dat";
				File target = new File(name);
				// entries resolving outside the book folder are skipped
				if (!target.getCanonicalPath().startsWith(base))
					continue;
				target.getParentFile().mkdirs();
				InputStream in = zipFile.getInputStream(entry);
				OutputStream out = new BufferedOutputStream(new FileOutputStream(target), 2048);
				copy(in, out);
				out.close();
				in.close();
			}
		}
		finally
		{
			zipFile.close();
		}
		if (Config.isDownloadAndImportWithDeleteApa)
			BookEventFunction.deleteBook(archive.getAbsolutePath());

		// 3. version marker, watermark, index2.dat
		if (version.matches("\\d+(\\.\\d+)?"))
			new File(folder, version).createNewFile();
		// The shared watermark is copied only if it exists at the base path; otherwise the book
		// has none.
		if (new File(Config.BaseTargetDirectoryPath + "/watermark.png").exists())
			FileOperation.copyFile(Config.BaseTargetDirectoryPath + "/watermark.png", targetUnzipPath + "/watermark.png");

		String attachName = text(file, "AttachName", bookName);
		if (Config.conferenceBookcase)
		{
			// A null roomInfo gives an empty RoomName.
			String roomName = roomInfo != null ? text(roomInfo, "RoomName", "") : "";
			String xml = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><Book RoomName=\"" + escape(roomName)
					+ "\" CategoryName=\"" + escape(text(file, "CategoryName", ""))
					+ "\" AttachName=\"" + escape(attachName) + "\" Position=\"" + position + "\" />";
			OutputStream out = new FileOutputStream(targetUnzipPath + "/index2.dat");
			out.write(xml.getBytes("UTF-8"));
			out.close();
		}

		// 4. the book row, as Unzipper registers it
		int categoryId = 0;
		try
		{
			// A missing or non-numeric CategoryID leaves 0.
			categoryId = Integer.parseInt(text(file, "CategoryID", "0"));
		}
		catch (NumberFormatException e)
		{
		}
		// Taken from the clock modulo 100000, so it ranges from 0 to 99999 and repeats every 100
		// seconds.
		int id = (int) (System.currentTimeMillis() % 100000);
		// MeetingCode is taken from the file entry, else from roomInfo, else "".
		String meetingCode = text(file, "MeetingCode", roomInfo != null ? text(roomInfo, "MeetingCode", "") : "");
		SellingBookData bd = new SellingBookData(id, text(file, "BookID", ""), categoryId, "", "", "", "", 0, "",
				text(file, "Outline", ""), "", targetUnzipPath, "0", GlobalSetting.Account, meetingCode, attachName,
				false, "Y", "N", "1", "", version);
		SellingDataOperator.Books.insert(GlobalSetting.dataOpenHelper, bd);
		Log.d(DEV, "book ready: " + targetUnzipPath);
	}

	private static String text(HashMap<String, Object> map, String key, String def)
	{
		Object value = map.get(key);
		// A missing key or a null value yields def; other objects go through toString.
		return value != null ? value.toString() : def;
	}

	private static String escape(String value)
	{
		// '&' is replaced first so the entities made by the later replaces are not escaped again:
		// "<" becomes "&lt;", not "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		// Neither stream is closed here; callers close both.
		byte[] buf = new byte[8192];
		int read;
		while ((read = in.read(buf)) != -1)
			out.write(buf, 0, read);
	}
}
