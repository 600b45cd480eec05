/*
 * Puts books and a roomList.xml on the device with the MeetingFilesBase helpers, starts Main and
 * checks the local meeting list and where it leads. Rows are identified by their "id;name" tags.
 * The tests cover newest-first order, opening a bookcase and paging in the reader, deleting one
 * meeting while another stays, and the start-up clean-up of meetings past their kept time. Both
 * room constants end in 2099, so they never count as expired.
 */
package jalsanor.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.database.SellingBookData;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/** The local meeting list (J10), bookcase and reader (J11), delete (J12), expired meetings (J13). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class MeetingListTest extends MeetingFilesBase
{
	private static final String ROOM_1 = room("1", "年度預算審查會議", "2027/01/20 09:00:00", "2099/01/20 12:00:00", "agenda:1");
	private static final String ROOM_2 = room("2", "資訊系統工作會報", "2027/02/10 14:00:00", "2099/02/10 16:00:00", "report:1");

	@Test
	public void listShowsTheDownloadedMeetingsNewestFirst() throws Exception
	{
		putRoomList(ROOM_1, ROOM_2);
		startMain();
		// Room 2 starts after room 1, so in newest-first order it comes first.
		assertEquals(Arrays.asList(ROOM2, ROOM1), rows());

		// button 4 brings the list back from the portal
		Main.controller.showWebView();
		Main.controller.buttonController.watchDownloadFilesButton.performClick();
		assertEquals(View.GONE, Main.controller.contentView.meetingWebView.getVisibility());
		assertTrue(Main.controller.contentView.dataSectionView.isShown());
		assertEquals(Arrays.asList(ROOM2, ROOM1), rows());
	}

	@Test
	public void meetingOpensItsBookcaseAndTheReaderTurnsPagesAndGoesBack() throws Exception
	{
		putBook("1", "agenda", "1");
		putRoomList(ROOM_1);
		Main main = startMain();
		jalsanor.hamastars.ebook.Main reader = openReader(main, ROOM1, "agenda");
		assertEquals("1", GlobalSetting.meetingRoomID);

		jalsanor.hamastars.ebook.Main.ReaderController pages = jalsanor.hamastars.ebook.Main.controller;
		// The agenda stub copied by putBook holds three pages; CurrentSlice counts from 0.
		assertEquals(3, pages.getPageCount());
		assertEquals(0, pages.CurrentSlice);
		View page = pages.imageSection;
		// A tap three quarters across turns forward and one a quarter across turns back: two
		// forward taps go from 0 to 2, one back gives 1.
		tap(page, page.getWidth() * 3 / 4);
		tap(page, page.getWidth() * 3 / 4);
		assertEquals(2, pages.CurrentSlice);
		tap(page, page.getWidth() / 4);
		assertEquals(1, pages.CurrentSlice);

		find(reader, "返回書櫃").performClick();
		assertTrue(reader.isFinishing());
	}

	private static void tap(View view, float x)
	{
		// Down and up share a down time and are 50 ms apart, so the view sees a short tap at x and
		// y 100.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 100, 0));
	}

	@Test
	public void deleteRemovesTheMeetingsFolderListEntryAndRows() throws Exception
	{
		putBook("2", "report", "1");
		putRoomList(ROOM_2);
		startMain();
		// Room 1 is fetched through the portal rather than put with putBook, so its book also gets
		// a database row for the delete to remove.
		click(link("Books/agenda.apa?rurl=") + link("MeetingRoom/Download.aspx?rid=1"));
		waitForStart(jalsanor.hamastars.ebook.Main.class);
		Main.controller.buttonController.watchDownloadFilesButton.performClick();
		assertEquals(Arrays.asList(ROOM2, ROOM1), rows());

		assertFalse(SellingDataOperator.Books.lookupData(GlobalSetting.dataOpenHelper).isEmpty());
		View delete = null;
		// find matches ROOM1 by tag or text; among the matches, the BlackTextButton is the row's
		// delete button.
		for(View v : find(Main.controller.contentView, ROOM1))
			if(v.getClass().getSimpleName().equals("BlackTextButton"))
				delete = v;
		delete.performClick();
		// Confirms the delete in the dialog the button opens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertTrue(waitFor(() -> !new File(base(), "1").exists()));
		assertTrue(new File(base(), "2/Books/report").exists());
		assertEquals(Arrays.asList(ROOM2), rows());
		for(SellingBookData row : SellingDataOperator.Books.lookupData(GlobalSetting.dataOpenHelper))
			assertFalse(row.getFilePath(), row.getFilePath().contains("/1/Books/"));
		assertTrue(waitFor(() -> {
			try
			{
				String list = read(new File(base(), "roomList.xml"));
				return list.contains("RoomID=\"2\"") && !list.contains("RoomID=\"1\"");
			}
			catch(Exception e)
			{
				return false;
			}
		}));
	}

	@Test
	public void expiredMeetingsAreDeletedAtStartUp() throws Exception
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// One day in milliseconds; the long literal keeps the product from overflowing int.
		long day = 24 * 3600 * 1000L;
		String daysAgo40 = format.format(new Date(System.currentTimeMillis() - 40 * day));
		String inTenDays = format.format(new Date(System.currentTimeMillis() + 10 * day));
		String hoursAgo23 = format.format(new Date(System.currentTimeMillis() - 23 * 3600 * 1000L));
		// 24 hours kept after the end: room 1 (ended 25 hours ago) goes, room 3 (23 hours ago) stays;
		// room 2 started 40 days ago and is still on: only its books go
		putBook("1", "agenda", "1");
		putBook("2", "report", "1");
		putBook("3", "budget", "2");
		putRoomList(room("1", "A", "2020/01/01 09:00:00", format.format(new Date(System.currentTimeMillis() - 25 * 3600 * 1000L)), "agenda:1"),
				room("2", "B", daysAgo40, inTenDays, "report:1"), room("3", "C", hoursAgo23, hoursAgo23, "budget:2"));
		Main main = startMain();

		// Checked with no wait: the clean-up has finished by the time startMain returns.
		assertFalse(new File(base(), "1").exists());
		assertFalse(new File(base(), "2/Books").exists());
		assertTrue(new File(base(), "3/Books/budget/1.dat").exists());
		// Room 3 started later than room 2, so it heads the list, and room 1 has no row.
		assertEquals(Arrays.asList("3;C", "2;B"), rows());

		// room 2's bookcase, with no download running, says it has no files (in English, the test device's language)
		find(main, "2;B").performClick();
		// find fails the test unless some view in the bookcase has the text No files.
		find(Robolectric.buildActivity(FliperBookCase.class, waitForStart(FliperBookCase.class)).setup().get(), "No files");
	}
}
