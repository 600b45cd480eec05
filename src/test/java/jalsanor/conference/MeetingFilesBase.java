package jalsanor.conference;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/** Helpers of the meeting-file tests: Main started logged in, portal links played, books and roomList.xml put on the device. */
public abstract class MeetingFilesBase extends HubTest
{
	protected static final String ROOM1 = "1;年度預算審查會議";
	protected static final String ROOM2 = "2;資訊系統工作會報";

	protected Application app;

	/** starts Main with alice's log-in state set as LoginThread leaves it */
	protected Main startMain()
	{
		app = RuntimeEnvironment.getApplication();
		GlobalSetting.Account = "alice";
		GlobalSetting.PassWord = "alice123";
		GlobalSetting.AccountName = "王小明";
		GlobalSetting.UID = "alice";
		GlobalSetting.isLogIn = true;
		GlobalSetting.isGuestLogin = false;
		GlobalSetting.preStateTime = System.nanoTime();
		GlobalSetting.meetingRoomID = "";
		GlobalSetting.isDownloading = false;
		FliperBookCase.openCount = 0;
		shadowOf(app).grantPermissions(RunApp.PERMISSIONS);
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/** <SD>/Conference, the app's base folder */
	protected static File base()
	{
		return new File(Environment.getExternalStorageDirectory(), "Conference");
	}

	protected static String link(String page)
	{
		return Config.HOST_URL + page;
	}

	/** a link of a portal page, as MeetingWebView's WebViewClient gets it */
	protected static boolean click(String url)
	{
		WebView webView = Main.controller.contentView.meetingWebView.webView;
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	protected static WebView portal()
	{
		return Main.controller.contentView.meetingWebView.webView;
	}

	/** waits for the start of an activity of class c (other starts are passed over) */
	protected Intent waitForStart(Class<?> c)
	{
		Intent[] found = new Intent[1];
		waitFor(() -> {
			for(Intent i = shadowOf(app).getNextStartedActivity(); i != null && found[0] == null; i = shadowOf(app).getNextStartedActivity())
				if(i.getComponent() != null && i.getComponent().getClassName().equals(c.getName()))
					found[0] = i;
			return found[0] != null;
		});
		assertNotNull(c.getSimpleName() + " not started", found[0]);
		return found[0];
	}

	/** a book as an unzip leaves it: the stand-in's archive entries as .dat and the version marker */
	protected static File putBook(String roomID, String name, String version) throws IOException
	{
		File book = new File(base(), roomID + "/Books/" + name);
		book.mkdirs();
		for(File entry : new File("stubs/server/data/books/" + name).listFiles())
			Files.copy(entry.toPath(), new File(book, entry.getName().replaceAll("\\.[^.]*$", ".dat")).toPath());
		new File(book, version).createNewFile();
		return book;
	}

	/** roomList.xml holding the rooms <Room ...>...</Room> given */
	protected static void putRoomList(String... rooms) throws IOException
	{
		base().mkdirs();
		Files.write(new File(base(), "roomList.xml").toPath(),
				("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><RoomList>" + String.join("", rooms) + "</RoomList>")
						.getBytes(StandardCharsets.UTF_8));
	}

	/** a <Room> of roomList.xml with one category and its books (name:version) */
	protected static String room(String id, String name, String start, String end, String... books)
	{
		StringBuilder sb = new StringBuilder("<Room RoomID=\"" + id + "\" RoomName=\"" + name + "\" StartTime=\"" + start
				+ "\" EndTime=\"" + end + "\" DelayDeletingHours=\"24\"><Category CategoryID=\"1\" CategoryName=\"議程\">");
		for(String book : books)
			sb.append("<Book AttachName=\"" + book.split(":")[0] + "\" Path=\"" + new File(base(), id + "/Books/" + book.split(":")[0])
					+ "\" Version=\"" + book.split(":")[1] + "\" WaterMarkAlpha=\"0.3\" />");
		return sb.append("</Category></Room>").toString();
	}

	protected static String read(File file) throws IOException
	{
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** the views under root whose tag or text is key */
	protected static List<View> find(View root, String key)
	{
		List<View> found = new ArrayList<View>();
		if(key.equals(root.getTag()) || (root instanceof TextView && key.contentEquals(((TextView) root).getText())))
			found.add(root);
		if(root instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(find(((ViewGroup) root).getChildAt(i), key));
		return found;
	}

	protected static View find(Activity activity, String key)
	{
		List<View> found = find(activity.getWindow().getDecorView(), key);
		assertNotNull(key + " not shown", found.isEmpty() ? null : found);
		return found.get(0);
	}

	/** the tags of the meeting list's rows, top down */
	protected static List<Object> rows()
	{
		List<Object> tags = new ArrayList<Object>();
		ViewGroup list = Main.controller.contentView.dataSectionView;
		for(int i = 0; i < list.getChildCount(); i++)
			if(list.getChildAt(i).getTag() != null)
				tags.add(list.getChildAt(i).getTag());
		return tags;
	}

	/** a meeting row's tap, its bookcase, and a tap on the book there: the reader */
	protected jalsanor.hamastars.ebook.Main openReader(Main main, String roomTag, String book)
	{
		find(main, roomTag).performClick();
		FliperBookCase bookcase = Robolectric.buildActivity(FliperBookCase.class, waitForStart(FliperBookCase.class)).setup().get();
		find(bookcase, book).performClick();
		return Robolectric.buildActivity(jalsanor.hamastars.ebook.Main.class, waitForStart(jalsanor.hamastars.ebook.Main.class))
				.setup().get();
	}
}
