package jalsanor.hamastars.ebook.bookcaseView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * Book operations of the current room. A book lives in
 * <BaseTargetDirectoryPath>/<meetingRoomID>/Books/<bookName>/ and carries an empty marker file
 * named by its version ("1", "2", …).
 */
public class OpenBookOperation
{
	private static OpenBookOperation self;

	public static synchronized OpenBookOperation getSelf()
	{
		if (self == null)
			self = new OpenBookOperation();
		return self;
	}

	private File getBookFolder(String bookName)
	{
		return new File(Config.BaseTargetDirectoryPath + "/" + GlobalSetting.meetingRoomID + "/Books/" + bookName);
	}

	// version of a book on the device as numeric text, "0" when unknown
	public String getBookVersion(String bookName)
	{
		File folder = getBookFolder(bookName);
		String[] names = folder.list();
		if (names == null)
			return "0";

		// the marker: a file whose whole name is a number
		String version = null;
		for (String name : names)
		{
			if (name.matches("\\d+(\\.\\d+)?") && new File(folder, name).isFile())
			{
				if (version == null || Float.parseFloat(name) > Float.parseFloat(version))
					version = name;
			}
		}
		if (version != null)
			return version;

		// no marker: the version the room list holds for this folder
		HashMap<String, Object> book = findBook(folder, false);
		if (book != null && book.containsKey("Version"))
		{
			String v = book.get("Version").toString();
			if (v.matches("\\d+(\\.\\d+)?"))
				return v;
		}
		return "0";
	}

	// drop the book from GlobalSetting.RoomList (Room › CategoryList › BookList)
	public void removeBookFromRoomList(String bookName)
	{
		findBook(getBookFolder(bookName), true);
	}

	// the RoomList entry whose Path is this folder; removed from its list when remove is set
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> findBook(File folder, boolean remove)
	{
		if (GlobalSetting.RoomList == null)
			return null;
		for (Object room : GlobalSetting.RoomList)
		{
			Object categories = ((HashMap<String, Object>) room).get("CategoryList");
			if (!(categories instanceof ArrayList))
				continue;
			for (Object category : (ArrayList<Object>) categories)
			{
				Object books = ((HashMap<String, Object>) category).get("BookList");
				if (!(books instanceof ArrayList))
					continue;
				ArrayList<Object> bookList = (ArrayList<Object>) books;
				for (int i = 0; i < bookList.size(); i++)
				{
					HashMap<String, Object> book = (HashMap<String, Object>) bookList.get(i);
					Object path = book.get("Path");
					if (path != null && new File(path.toString()).equals(folder))
					{
						if (!remove)
							return book;
						bookList.remove(i);
						i--;
					}
				}
			}
		}
		return null;
	}

	// open the reader on an unzipped book folder
	public void startBook(Context context, String bookFolderPath)
	{
		Intent intent = new Intent(context, Main.class);
		intent.putExtra("BookPath", bookFolderPath);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
