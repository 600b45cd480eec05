/*
 * Shows the books and PDFs of one room folder as a scrolling list of buttons, and re-reads that
 * folder every two seconds while the activity is in the foreground. onResume starts the polling
 * loop and onPause stops it. On each pass, refreshList builds a signature string from what it
 * finds and rebuilds the buttons only when that string has changed. A book button opens the reader
 * through OpenBookOperation.startBook, while a PDF button passes the file to another app with
 * ACTION_VIEW. openCount goes up in onCreate and down in onDestroy.
 */
package jalsanor.hamastars.ebook.bookcaseView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.Loader;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * The bookcase of one meeting room: a list of the room's books (sub-folders of
 * <target>/Books) and PDFs (<target>/PDF). A tap opens the book in the reader.
 */
public class FliperBookCase extends Activity
{
	public static Loader loader = new Loader();

	// number of live bookcases (the reader starts one when none is under it)
	public static int openCount = 0;

	private String roomPath;
	private LinearLayout listLayout;
	private TextView stateText;
	/**
	 * This holds the signature of the last list that was built. It starts as null, and a signature
	 * is never null, so the first refresh always builds the list.
	 */
	private String shownList = null;
	/**
	 * The no-argument Handler binds to the thread that creates the activity, which is the main
	 * thread, so refreshTask may touch views.
	 */
	private Handler refreshHandler = new Handler();

	// re-reads the folders while shown, so queued books appear when their download ends
	private Runnable refreshTask = new Runnable()
	{
		public void run()
		{
			refreshList();
			// The task reposts itself, so the chain runs until onPause removes it.
			refreshHandler.postDelayed(this, 2000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		openCount++;
		// the room folder, fixed for this bookcase (the reader changes the target path)
		roomPath = Config.getTargetDirectoryPath();

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setBackgroundColor(Color.WHITE);

		// title line: the room name
		TextView titleText = new TextView(this);
		String title = GlobalSetting.bookCaseTitleName;
		// When the bookcase title is null or empty, the meeting name is used instead; if both are
		// null, the title line is left blank.
		if (title == null || title.equals(""))
			title = GlobalSetting.MeetingName;
		titleText.setText(title == null ? "" : title);
		titleText.setTextColor(Color.WHITE);
		titleText.setTextSize(22);
		titleText.setPadding(20, 10, 20, 10);
		titleText.setBackgroundColor(Color.DKGRAY);
		mainLayout.addView(titleText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		stateText = new TextView(this);
		stateText.setTextColor(Color.BLACK);
		stateText.setPadding(20, 10, 20, 10);
		mainLayout.addView(stateText);

		ScrollView scrollView = new ScrollView(this);
		listLayout = new LinearLayout(this);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		listLayout.setPadding(20, 10, 20, 10);
		scrollView.addView(listLayout);
		// Giving the scroll view a height of 0 with weight 1 lets it take all the space left below
		// the title and state lines.
		mainLayout.addView(scrollView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(mainLayout);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		GlobalSetting.currentActivity = this;
		// Removing the task first means only one polling chain runs even if a call is already
		// pending. The direct run() then refreshes immediately and schedules the next pass.
		refreshHandler.removeCallbacks(refreshTask);
		refreshTask.run();
	}

	@Override
	protected void onPause()
	{
		refreshHandler.removeCallbacks(refreshTask);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		openCount--;
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// any touch restarts the no-touch logout countdown
		if (Config.detectingTouchTimeOut)
			GlobalSetting.meetingHubTouchTimeoutCountdown = 1800;
		return super.dispatchTouchEvent(ev);
	}

	// true when the folder holds at least one page file
	static boolean hasPages(File folder)
	{
		// list() returns null when the folder is missing or cannot be read, and that counts as no
		// pages. A folder holding only "index.dat" gives false, while one holding "p1.dat" gives
		// true.
		String[] names = folder.list();
		if (names == null)
			return false;
		for (String name : names)
		{
			if (name.endsWith(".dat") && !name.startsWith("index"))
				return true;
		}
		return false;
	}

	private void refreshList()
	{
		// listFiles gives null for a missing folder, and the null checks below then simply skip
		// that section.
		File[] books = new File(roomPath + "/Books").listFiles();
		File[] pdfs = new File(roomPath + "/PDF").listFiles();
		ArrayList<File> bookList = new ArrayList<File>();
		ArrayList<File> pdfList = new ArrayList<File>();
		// Example signature: with isDownloading false, a book folder "A" that has pages, and a
		// file "b.pdf", the result is "falseAtrue/b.pdf/". Any change to the download flag, to a
		// book's ready state or to the set of files changes the signature and triggers a rebuild.
		StringBuilder state = new StringBuilder().append(GlobalSetting.isDownloading);
		if (books != null)
		{
			// Sorting by path keeps the button order stable from one pass to the next.
			Arrays.sort(books);
			for (File f : books)
			{
				if (f.isDirectory())
				{
					bookList.add(f);
					state.append(f.getName()).append(hasPages(f)).append('/');
				}
			}
		}
		if (pdfs != null)
		{
			Arrays.sort(pdfs);
			for (File f : pdfs)
			{
				// Lower-casing the name first lets ".PDF" match as well.
				if (f.isFile() && f.getName().toLowerCase().endsWith(".pdf"))
				{
					pdfList.add(f);
					state.append(f.getName()).append('/');
				}
			}
		}
		// rebuild only when something changed
		if (state.toString().equals(shownList))
			return;
		shownList = state.toString();

		// The whole list is rebuilt from scratch rather than patched.
		listLayout.removeAllViews();
		if (bookList.isEmpty() && pdfList.isEmpty())
		{
			// When the list is empty, the message depends on whether a download is still running.
			if (GlobalSetting.isDownloading)
				stateText.setText(Utility.getString("loadingpleasewait", "載入中，請稍候..."));
			else
				stateText.setText(Utility.getString("noBook", "沒有文件"));
		}
		else
			stateText.setText("");

		for (final File book : bookList)
		{
			// ready is captured once per rebuild. It stays correct because each book's page state
			// is part of the signature, so any change in it forces a new button.
			final boolean ready = hasPages(book);
			Button button = new Button(this);
			// Turning off all-caps keeps the file names shown exactly as they are written.
			button.setAllCaps(false);
			button.setText(ready ? book.getName()
					: book.getName() + " (" + Utility.getString("downloading", "下載中") + ")");
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (ready)
						OpenBookOperation.getSelf().startBook(FliperBookCase.this, book.getAbsolutePath());
					else
						new ToastMsg(FliperBookCase.this, Utility.getString("downloading", "下載中"));
				}
			});
			listLayout.addView(button, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		for (final File pdf : pdfList)
		{
			Button button = new Button(this);
			button.setAllCaps(false);
			button.setText(pdf.getName());
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// viewed by another app, as the download flow does
					try
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Any exception from starting the viewer, such as no app that handles this
						// type, ends in the toast below instead of a crash.
						intent.setDataAndType(Uri.fromFile(pdf), "application/pdf");
						startActivity(intent);
					}
					catch (Exception e)
					{
						new ToastMsg(FliperBookCase.this, Utility.getString("noPdfViewer", "無法開啟PDF"));
					}
				}
			});
			listLayout.addView(button, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}
}
