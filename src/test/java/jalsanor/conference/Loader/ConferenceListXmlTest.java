package jalsanor.conference.Loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jalsanor.hamastars.ebook.Loader.Config;

@RunWith(RobolectricTestRunner.class)
public class ConferenceListXmlTest
{
	@SuppressWarnings("unchecked")
	@Test
	public void savedRoomListIsReadBack() throws Exception
	{
		HashMap<String, Object> book = new HashMap<String, Object>();
		book.put("AttachName", "agenda");
		book.put("Path", "/1/Books/agenda");
		book.put("Version", "2");
		ArrayList<HashMap<String, Object>> books = new ArrayList<HashMap<String, Object>>();
		books.add(book);
		HashMap<String, Object> category = new HashMap<String, Object>();
		category.put("CategoryID", "1");
		category.put("CategoryName", "議程");
		category.put("BookList", books);
		ArrayList<HashMap<String, Object>> categories = new ArrayList<HashMap<String, Object>>();
		categories.add(category);
		HashMap<String, Object> room = new HashMap<String, Object>();
		room.put("RoomID", "1");
		room.put("RoomName", "董事會");
		room.put("CategoryList", categories);
		ArrayList<Object> rooms = new ArrayList<Object>();
		rooms.add(room);

		ConferenceListXml xml = new ConferenceListXml();
		File file = new File(Config.SDCardRoot + File.separator + Config.ModifyRootDirectoryPath + File.separator + "roomList.xml");
		file.delete();
		xml.saveFile(rooms);
		long end = System.currentTimeMillis() + 10000;
		while(file.length() == 0 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();

		ArrayList<Object> read = new ConferenceListXml().loadFile();
		assertEquals(1, read.size());
		HashMap<String, Object> readRoom = (HashMap<String, Object>) read.get(0);
		assertEquals("董事會", readRoom.get("RoomName"));
		HashMap<String, Object> readCategory = ((ArrayList<HashMap<String, Object>>) readRoom.get("CategoryList")).get(0);
		assertEquals("議程", readCategory.get("CategoryName"));
		HashMap<String, Object> readBook = ((ArrayList<HashMap<String, Object>>) readCategory.get("BookList")).get(0);
		assertEquals("agenda", readBook.get("AttachName"));
		assertEquals("2", readBook.get("Version"));
		assertTrue(file.delete());
	}
}
