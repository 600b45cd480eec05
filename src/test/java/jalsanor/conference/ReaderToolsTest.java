package jalsanor.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.RelativeLayout;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import jalsanor.conference.library.R;
import jalsanor.conference.web.SyncWebviewActivity;
import jalsanor.hamastars.ebook.Main.ReaderController;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/** Inside the reader: the tool bar handle and change-book (J33), the web functions (J34). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class ReaderToolsTest extends MeetingFilesBase
{
	private static final String ROOM_1 = room("1", "年度預算審查會議", "2027/01/20 09:00:00", "2099/01/20 12:00:00", "agenda:1");

	private static void touch(View view, int action, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void toolBarHandleSlidesDragsAndChangesBook() throws Exception
	{
		putBook("1", "agenda", "1");
		putRoomList(ROOM_1);
		Main main = startMain();
		jalsanor.hamastars.ebook.Main reader = openReader(main, ROOM1, "agenda");
		ReaderController c = jalsanor.hamastars.ebook.Main.controller;
		View handle = c.toolBarDisplayButton;

		// a tap slides the bar out, another back in
		touch(handle, MotionEvent.ACTION_DOWN, 2, 2);
		touch(handle, MotionEvent.ACTION_UP, 2, 2);
		assertFalse(c.toolBarIsShowed);
		assertEquals(-c.topToolBarScroll.getHeight(), ((RelativeLayout.LayoutParams) c.toolBarFlipper.getLayoutParams()).topMargin);
		touch(handle, MotionEvent.ACTION_DOWN, 2, 2);
		touch(handle, MotionEvent.ACTION_UP, 2, 2);
		assertTrue(c.toolBarIsShowed);
		assertEquals(0, ((RelativeLayout.LayoutParams) c.toolBarFlipper.getLayoutParams()).topMargin);

		// dragged along the top edge, kept on the screen
		RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) handle.getLayoutParams();
		int left = at.leftMargin;
		touch(handle, MotionEvent.ACTION_DOWN, 2, 2);
		touch(handle, MotionEvent.ACTION_MOVE, -98, 40);
		assertEquals(left - 100, at.leftMargin);
		assertEquals(0, at.topMargin);
		touch(handle, MotionEvent.ACTION_MOVE, -5000, 40);
		assertEquals(left - 100, at.leftMargin);

		// change book: the meeting's files; one not on the device is downloaded and opened
		AlertDialog list = changeBook(handle);
		Adapter files = shadowOf(list).getAdapter();
		assertEquals(Arrays.asList("agenda", "budget"), Arrays.asList(files.getItem(0), files.getItem(1)));
		shadowOf(list).clickOnItem(1);
		assertTrue(reader.isFinishing());
		Intent budget = waitForStart(jalsanor.hamastars.ebook.Main.class);
		assertEquals(new File(base(), "1/Books/budget").getPath(), budget.getStringExtra("BookPath"));
		assertTrue(new File(base(), "1/Books/budget/2.dat").exists());

		// in that book, one on the device opens a second after the reader closes
		reader = Robolectric.buildActivity(jalsanor.hamastars.ebook.Main.class, budget).setup().get();
		list = changeBook(jalsanor.hamastars.ebook.Main.controller.toolBarDisplayButton);
		shadowOf(list).clickOnItem(0);
		assertTrue(reader.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(new File(base(), "1/Books/agenda").getPath(),
				waitForStart(jalsanor.hamastars.ebook.Main.class).getStringExtra("BookPath"));

		// in a book whose folder name holds another's, that other one is not taken for the open one
		File agendas = new File(base(), "1/Books/agendas");
		new File(base(), "1/Books/agenda").renameTo(agendas);
		putBook("1", "agenda", "1");
		reader = Robolectric.buildActivity(jalsanor.hamastars.ebook.Main.class, new Intent().putExtra("BookPath", agendas.getPath()))
				.setup().get();
		shadowOf(changeBook(jalsanor.hamastars.ebook.Main.controller.toolBarDisplayButton)).clickOnItem(0);
		assertTrue(reader.isFinishing());

		// a handle on the left side is dragged down no further than the screen's height
		jalsanor.hamastars.ebook.Loader.Config.buttonSide = GlobalSetting.ButtonSide.left;
		try
		{
			Robolectric.buildActivity(jalsanor.hamastars.ebook.Main.class, budget).setup();
			handle = jalsanor.hamastars.ebook.Main.controller.toolBarDisplayButton;
			at = (RelativeLayout.LayoutParams) handle.getLayoutParams();
			int top = at.topMargin;
			touch(handle, MotionEvent.ACTION_DOWN, 2, 2);
			touch(handle, MotionEvent.ACTION_MOVE, 2, 2 + jalsanor.hamastars.ebook.Loader.Config.ScreenHeight - top);
			assertEquals(top, at.topMargin);
		}
		finally
		{
			jalsanor.hamastars.ebook.Loader.Config.buttonSide = GlobalSetting.ButtonSide.top;
		}
	}

	/** the change-book button of the handle, and the list it shows */
	private AlertDialog changeBook(View handle)
	{
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		((ViewGroup) handle).getChildAt(0).performClick();
		AlertDialog[] shown = new AlertDialog[1];
		assertTrue(waitFor(() -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != before && shown[0].isShowing()
				&& shadowOf(shown[0]).getAdapter() != null));
		return shown[0];
	}

	@Test
	public void webEntriesOpenTheBrowserAndBringItsResultsBack() throws Exception
	{
		File book = putBook("1", "agenda", "1");
		putRoomList(ROOM_1);
		Main main = startMain();
		jalsanor.hamastars.ebook.Main reader = openReader(main, ROOM1, "agenda");

		// hyperlink: the browser's copy-URL fills the reader's URL field with the page it shows
		find(reader, "超連結").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		find(dialog.getWindow().getDecorView(), "瀏覽網頁").get(0).performClick();
		Intent intent = waitForStart(SyncWebviewActivity.class);
		assertEquals("HyperLinkObject", intent.getStringExtra("object"));
		SyncWebviewActivity web = Robolectric.buildActivity(SyncWebviewActivity.class, intent).setup().get();
		((WebView) web.findViewById(R.id.webView)).loadUrl(link("MeetingRoom/index.aspx"));
		web.findViewById(R.id.browser_copy_url).performClick();
		assertEquals(link("MeetingRoom/index.aspx"), jalsanor.hamastars.ebook.Main.editTextInHyperLinkObjectForURL.getText().toString());
		assertTrue(web.isFinishing());
		dialog.dismiss();

		// web search: save keeps the URL of the page found, with the keyword, in the book
		find(reader, "網路搜尋").performClick();
		jalsanor.hamastars.ebook.Main.controller.webSearchDialogView.editText.setText("預算");
		find(jalsanor.hamastars.ebook.Main.controller.webSearchDialogView, "搜尋").get(0).performClick();
		intent = waitForStart(SyncWebviewActivity.class);
		assertEquals("WebSearchObject", intent.getStringExtra("object"));
		web = Robolectric.buildActivity(SyncWebviewActivity.class, intent).setup().get();
		String found = link("Books/budget.html");
		((WebView) web.findViewById(R.id.webView)).loadUrl(found);
		web.findViewById(R.id.browser_save).performClick();
		assertEquals(URLEncoder.encode("預算", "UTF-8") + "\t" + URLEncoder.encode(found, "UTF-8") + "\n", read(new File(book, "websearch.txt")));

		// capture: the page's picture goes on the current page (the second)
		View page = jalsanor.hamastars.ebook.Main.controller.imageSection;
		touch(page, MotionEvent.ACTION_DOWN, page.getWidth() - 10, 100);
		touch(page, MotionEvent.ACTION_UP, page.getWidth() - 10, 100);
		WebView shown = web.findViewById(R.id.webView);
		// Robolectric's WebView stub drops the frame its layout gives it: set the size it was measured to
		ReflectionHelpers.setField(shown, "mRight", shown.getMeasuredWidth());
		ReflectionHelpers.setField(shown, "mBottom", shown.getMeasuredHeight());
		web.findViewById(R.id.browser_capture).performClick();
		assertTrue(web.isFinishing());
		String[] pictures = new File(book, "Resource").list();
		assertEquals(1, pictures.length);
		assertTrue(pictures[0], pictures[0].startsWith("1_") && pictures[0].endsWith(".dat"));
	}
}
