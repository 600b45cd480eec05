/*
 * Plays portal links into the meeting WebView's WebViewClient and checks the files the app leaves
 * under the Conference folder. startMain logs alice in, click hands a URL to
 * shouldOverrideUrlLoading, and waitForStart or waitFor poll until the reader starts or background
 * work ends. The download tests check the unzipped book folder, received.xml, roomList.xml and the
 * database row. Other tests cover the &bookname= reload of Download.aspx, viewer intents for
 * attachments, and Unzipper's handling of dotted folder names and XML-escaped attributes.
 */
package jalsanor.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import jalsanor.conference.web.MeetingWebView;
import jalsanor.conference.web.Unzipper;
import jalsanor.hamastars.ebook.database.SellingBookData;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/** Portal links: one meeting file (J14), a whole meeting (J16), the Download.aspx reload (J17), other attachments (J18). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class MeetingDownloadTest extends MeetingFilesBase
{
	// a file link of the meeting's Download.aspx page
	private static final String AGENDA = link("Books/agenda.apa?rurl=") + link("MeetingRoom/Download.aspx?rid=1");

	@Test
	public void fileLinkDownloadsUnzipsRegistersAndOpensTheBook() throws Exception
	{
		startMain();
		base().mkdirs();
		// The watermark placed in the base folder is expected later among the book's unzipped
		// files.
		Files.copy(new File("stubs/server/data/books/report/1.png").toPath(), new File(base(), "watermark.png").toPath());

		// click returns what shouldOverrideUrlLoading returns, so true means the app took the link
		// over from the WebView.
		assertTrue(click(AGENDA));
		assertFalse(click(link("MeetingRoom/Vote.aspx")));		// another link while the file's description is asked for
		Intent reader = waitForStart(jalsanor.hamastars.ebook.Main.class);

		// The book lands in base/room id/Books/name: rid=1 and agenda.apa give 1/Books/agenda, the
		// path the reader gets as BookPath.
		File book = new File(base(), "1/Books/agenda");
		assertEquals(book.getPath(), reader.getStringExtra("BookPath"));
		assertTrue(read(new File(base(), "bookcase/received.xml")).contains("AttachName=\"agenda\""));
		// The downloaded archive is kept in Download/ under its original name, apart from the
		// unzipped folder.
		assertTrue(new File(base(), "Download/agenda.apa").exists());
		List<String> files = Arrays.asList(book.list());
		// The list's toString is the failure message, so a failed check shows what the folder
		// really holds.
		assertTrue(files.toString(), files.containsAll(Arrays.asList("1.dat", "2.dat", "3.dat", "index.dat", "index2.dat", "1", "watermark.png")));
		assertTrue(read(new File(book, "index2.dat")).contains("RoomName=\"年度預算審查會議\" CategoryName=\"議程\" AttachName=\"agenda\""));
		// roomList.xml is polled, as the room entry may be written after the reader starts; a
		// missing file reads as an empty string and an exception counts as not yet.
		assertTrue(waitFor(() -> {
			try
			{
				String list = read(new File(base(), "roomList.xml"));
				return list.contains("RoomID=\"1\"") && list.contains("Path=\"" + book.getPath() + "\"");
			}
			catch(Exception e)
			{
				return false;
			}
		}));
		boolean registered = false;
		// Every row is scanned; the check passes if any one row pairs this book's path with book
		// ID 1.
		for(SellingBookData row : SellingDataOperator.Books.lookupData(GlobalSetting.dataOpenHelper))
			registered |= row.getFilePath().equals(book.getPath()) && row.getBookID().equals("1");
		assertTrue(registered);
	}

	@Test
	public void sameLinkAsksFirstAndAnUnknownFileStops() throws Exception
	{
		startMain();
		click(AGENDA);
		waitForStart(jalsanor.hamastars.ebook.Main.class);

		// again: asked whether to download again; declining opens the copy on the device
		click(AGENDA);
		// A one-element array lets the lambda hand out the dialog it found, since captured locals
		// must be effectively final.
		AlertDialog[] asked = new AlertDialog[1];
		assertTrue(waitFor(() -> (asked[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
				&& "是否要重新下載？".equals(String.valueOf(shadowOf(asked[0]).getMessage()))));
		asked[0].getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(new File(base(), "1/Books/agenda").getPath(),
				waitForStart(jalsanor.hamastars.ebook.Main.class).getStringExtra("BookPath"));

		// a name the server does not know: the description fails, the download is called off
		assertTrue(click(link("Books/nosuch.apa?rurl=") + link("MeetingRoom/Download.aspx?rid=1")));
		// isDownloading is already set when the link is taken and is cleared once the failed
		// description ends the attempt, after which neither the folder nor the archive may exist.
		assertTrue(GlobalSetting.isDownloading);
		assertTrue(waitFor(() -> !GlobalSetting.isDownloading));
		assertFalse(new File(base(), "1/Books/nosuch").exists());
		assertFalse(new File(base(), "Download/nosuch.apa").exists());
	}

	@Test
	public void downloadAllFetchesEveryFileOfTheMeeting() throws Exception
	{
		startMain();
		String page = link("MeetingRoom/Download.aspx?rid=1");
		// Starting from the page with an empty bookname list lets the test see the final reload
		// back to the plain page URL.
		Main.controller.contentView.meetingWebView.updateURL(page + "&bookname=");

		assertTrue(click(link("MeetingRoom/DownloadAll.aspx?rid=1")));
		// the last step reloads the page without &bookname=
		assertTrue(waitFor(() -> page.equals(portal().getUrl())));
		// The worker is traced through stack frames: the wait ends when no live thread has a frame
		// in an inner class of MeetingWebView.
		assertTrue(waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(f -> f.getClassName().startsWith(MeetingWebView.class.getName() + "$"))));	// its worker ends

		for(String book : new String[] { "agenda", "budget" })
			assertTrue(book, new File(base(), "1/Books/" + book + "/1.dat").exists());
		assertTrue(waitFor(() -> {
			try
			{
				String list = read(new File(base(), "roomList.xml"));
				return list.contains("AttachName=\"agenda\"") && list.contains("AttachName=\"budget\"");
			}
			catch(Exception e)
			{
				return false;
			}
		}));
		Main.controller.buttonController.watchDownloadFilesButton.performClick();
		// Both books belong to room 1, so the list has a single row.
		assertEquals(Arrays.asList(ROOM1), rows());
	}

	@Test
	public void downloadPageIsReloadedNamingTheLocalBooks() throws Exception
	{
		// Two local books, agenda at version 1 and budget at version 2, should come back as
		// name_version pairs joined by commas.
		putRoomList(room("1", "年度預算審查會議", "2027/01/20 09:00:00", "2027/01/20 12:00:00", "agenda:1", "budget:2"));
		startMain();
		String page = link("MeetingRoom/Download.aspx?rid=1");
		// Calling onPageStarted directly stands in for the WebView starting to load the page.
		shadowOf(portal()).getWebViewClient().onPageStarted(portal(), page, null);
		assertEquals(page + "&bookname=agenda_1,budget_2", portal().getUrl());

		// the reloaded page is left as it is
		shadowOf(portal()).getWebViewClient().onPageStarted(portal(), page + "&bookname=agenda_1", null);
		assertEquals(page + "&bookname=agenda_1,budget_2", portal().getUrl());
	}

	@Test
	public void attachmentLinksStartTheirViewers()
	{
		startMain();
		// Drains the activities recorded during start-up, so each getNextStartedActivity below
		// returns that link's viewer intent.
		while(shadowOf(app).getNextStartedActivity() != null)
			;
		String[][] links = { { "a.mp4", "video/mp4" }, { "b.pptx", "application/vnd.ms-powerpoint" }, { "c.jpg", "image/jpeg" },
				{ "d.docx", "application/*" }, { "e.xls", "application/*" }, { "f.pdf", "application/*" } };
		for(String[] l : links)
		{
			assertTrue(click(link("Files/" + l[0])));
			Intent viewer = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, viewer.getAction());
			assertEquals(link("Files/" + l[0]), viewer.getDataString());
			assertEquals(l[1], viewer.getType());
		}
		// With checkActivities(true), Robolectric fails a start that no activity resolves, which
		// should bring up the can't-open toast.
		shadowOf(app).checkActivities(true);		// no viewer app on the device
		assertTrue(click(link("Files/a.mp4")));
		assertTrue(ShadowToast.showedToast("無法開啟此檔案"));
	}

	@Test
	public void unzipKeepsFoldersWithDotsAndEscapesTheBookDescription() throws Exception
	{
		Main main = startMain();
		File book = new File(base(), "1/Books/odd");
		// The &, quotes and angle brackets check that index2.dat escapes its attributes: the XML
		// parse below would fail on them raw, and getAttribute returns the unescaped text.
		Main.controller.meetingFileInfo = new HashMap<String, Object>(Map.of("RoomName", "R&D", "CategoryName", "\"議程\"", "AttachName", "<odd>"));
		Unzipper unzipper = new Unzipper(main);
		// The zip holds the folder v1.2/ and the file v1.2/notes; notes.dat must appear, so the
		// dot in the folder name must not be treated as the file's extension.
		unzipper.setPath(zip(new File(base(), "Download/odd.apa"), "v1.2/", "v1.2/notes").getPath());
		unzipper.setTargetUnzipPath(book.getPath());
		unzipper.unZipFile();
		// The reader's start marks the end of the unzip.
		waitForStart(jalsanor.hamastars.ebook.Main.class);

		assertTrue(new File(book, "v1.2/notes.dat").exists());
		Element desc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(book, "index2.dat")).getDocumentElement();
		assertEquals("R&D \"議程\" <odd>", desc.getAttribute("RoomName") + " " + desc.getAttribute("CategoryName") + " " + desc.getAttribute("AttachName"));
	}

	/** a zip at file holding the entries named (a name ending in / is a folder) */
	private static File zip(File file, String... names) throws IOException
	{
		// FileOutputStream does not create missing folders, so Download/ is made first.
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
		{
			for(String name : names)
			{
				zip.putNextEntry(new ZipEntry(name));
				// Folder entries get no data; each file's content is the bytes of its own name.
				if(!name.endsWith("/"))
					zip.write(name.getBytes());
			}
		}
		return file;
	}
}
