/*
 * Shows one book folder as a page reader: ReaderController lists the folder's numbered .dat page
 * files, builds a full-screen ImageSection and a tool bar with a slide handle, and moves between
 * pages on taps and horizontal flings. ImageSection draws the current page fitted to the view, the
 * book's watermark fitted over the page, any pictures put on that page, and a page counter. The
 * activity makes the book the shared target folder on start and returns it to the enclosing room
 * folder on close. The tool bar opens a saved web-search list kept in websearch.txt, a hyperlink
 * entry whose URL field is published in a static field while its dialog is open, and a sync button
 * that joins, manages or leaves a screen-sync session.
 */
package jalsanor.hamastars.ebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import jalsanor.conference.web.SyncWebviewActivity;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.ToolBar.ToolBarDisplayButton;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.socket.MessagePackage;
import jalsanor.hamastars.ebook.socket.MessagePackageController;
import jalsanor.hamastars.ebook.synchronism.lobby.LobbyActivity;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * The e-book reader: shows the page files of one book folder (extra "BookPath") one at a
 * time with the book's watermark, and a tool bar that slides in and out.
 */
public class Main extends Activity
{
	// URL field of the open hyperlink entry (null when none is open)
	public static EditText editTextInHyperLinkObjectForURL;
	// set by Unzipper while a book is being unzipped
	public static boolean isOpening = false;
	/**
	 * Holds the most recently created reader; onResume compares its activity with this one because
	 * a newer Main may have replaced it.
	 */
	public static ReaderController controller;

	private String bookPath;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Without the extra, the book folder falls back to the current target folder.
		bookPath = getIntent().getStringExtra("BookPath");
		if (bookPath == null)
			bookPath = Config.getTargetDirectoryPath();
		// the open book is the target folder (captures go to its Resource folder)
		Config.setTargetDirectoryPath(bookPath);

		controller = new ReaderController(this, bookPath);
		setContentView(controller.mainLayout);
		// Shows the first page; with no page files showPage ignores index 0 and the view stays
		// blank apart from the watermark.
		controller.showPage(0);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		GlobalSetting.currentActivity = this;
		// Returning from the sync console or lobby may have changed the sync state, so the button
		// text is refreshed here.
		if (controller != null && controller.activity == this)
			controller.buttonController.buttonImageControl(controller.buttonController.synButton);
	}

	@Override
	protected void onDestroy()
	{
		// give the target folder back to the room, unless another book took it meanwhile
		String roomPath = roomFolder(bookPath);
		// Only restores the room when the target still equals this book; if another reader took
		// the folder meanwhile, it is left alone.
		if (roomPath != null && bookPath.equals(Config.getTargetDirectoryPath()))
			Config.setTargetDirectoryPath(roomPath);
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

	// <room>/Books/<book> gives <room>; null for other layouts
	static String roomFolder(String bookPath)
	{
		// For "/s/Room1/Books/B1" the parent is "Books", so the result is "/s/Room1"; a parent
		// with any other name, or none, gives null.
		File books = new File(bookPath).getParentFile();
		if (books == null || !books.getName().equals("Books") || books.getParentFile() == null)
			return null;
		return books.getParentFile().getAbsolutePath();
	}

	// opens the browser; object/action as SyncWebviewActivity reads them (null = plain)
	static void openBrowser(Activity activity, String url, String object, String action)
	{
		Intent intent = new Intent(activity, SyncWebviewActivity.class);
		// A null or empty URL is not passed, leaving the browser to choose its own start page.
		if (url != null && !url.equals(""))
			intent.putExtra("NAVIGATETO", url);
		if (object != null)
		{
			intent.putExtra("object", object);
			intent.putExtra("action", action);
		}
		activity.startActivity(intent);
	}

	/** Views and state of the open book. */
	public static class ReaderController
	{
		public WebSearchDialogView webSearchDialogView;
		/**
		 * Zero-based index into pages; also the key into ImageSection's picture map.
		 */
		public int CurrentSlice = 0;
		/**
		 * Position used by addExternalPicture for the next picture put on the current page.
		 */
		public int externalPictureX;
		public int externalPictureY;
		public ImageSection imageSection;
		public ToolBarButtonClickFunction toolBarButtonClickFunction;
		public boolean toolBarIsShowed = true;
		public HorizontalScrollView topToolBarScroll;
		public ScrollView toolBarScroll;
		public LinearLayout toolBar;
		public ViewFlipper toolBarFlipper;
		public ToolBarDisplayButton toolBarDisplayButton;
		public ButtonController buttonController;

		Main activity;
		RelativeLayout mainLayout;
		private String bookPath;
		private File[] pages;

		ReaderController(Main activity, String bookPath)
		{
			this.activity = activity;
			this.bookPath = bookPath;
			// The page list is read once here, so files added to the folder later are not shown
			// until a new reader is created.
			pages = listPages(new File(bookPath));

			mainLayout = new RelativeLayout(activity);
			mainLayout.setBackgroundColor(Color.BLACK);

			// Watermark opacity from 0 to 1, 0.3 when the preference was never saved.
			float alpha = activity.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE)
					.getFloat("WaterMarkAlpha", 0.3f);
			imageSection = new ImageSection(activity, this, new File(bookPath, "watermark.png"), alpha);
			// Pictures captured earlier for this book are restored from its Resource folder.
			imageSection.loadSavedPictures(new File(bookPath, Config.ResourceDirectoryPath));
			mainLayout.addView(imageSection, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

			toolBarButtonClickFunction = new ToolBarButtonClickFunction(this);
			buttonController = new ButtonController(activity);
			webSearchDialogView = new WebSearchDialogView(activity, new File(bookPath, "websearch.txt"));
			// Must follow the two lines above it, because buildToolBar reads listeners from
			// toolBarButtonClickFunction and buttonController.
			buildToolBar();
		}

		// the book's page files: *.dat except the index files, in numeric order
		static File[] listPages(File folder)
		{
			File[] files = folder.listFiles();
			if (files == null)
				return new File[0];
			ArrayList<File> list = new ArrayList<File>();
			for (File f : files)
			{
				// Index files are excluded even though they also end in .dat.
				if (f.isFile() && f.getName().endsWith(".dat") && !f.getName().startsWith("index"))
					list.add(f);
			}
			File[] result = list.toArray(new File[0]);
			Arrays.sort(result, new Comparator<File>()
			{
				public int compare(File a, File b)
				{
					// Pages sort by number, so "2.dat" comes before "10.dat"; names that are not
					// numbers all get Long.MAX_VALUE, go last, and fall back to name order among
					// themselves.
					int c = Long.compare(pageNumber(a), pageNumber(b));
					return c != 0 ? c : a.getName().compareTo(b.getName());
				}
			});
			return result;
		}

		private static long pageNumber(File f)
		{
			// Removes the four characters of ".dat"; listPages only passes names with that ending.
			String name = f.getName().substring(0, f.getName().length() - 4);
			try
			{
				return Long.parseLong(name);
			}
			catch (NumberFormatException e)
			{
				return Long.MAX_VALUE;
			}
		}

		public int getPageCount()
		{
			return pages.length;
		}

		void showPage(int index)
		{
			// Out-of-range indexes are ignored, so next on the last page and previous on the first
			// page do nothing.
			if (index < 0 || index >= pages.length)
				return;
			CurrentSlice = index;
			imageSection.setPage(pages[index]);
		}

		void nextPage()
		{
			showPage(CurrentSlice + 1);
		}

		void prevPage()
		{
			showPage(CurrentSlice - 1);
		}

		private Button toolButton(String text, View.OnClickListener listener)
		{
			Button button = new Button(activity);
			button.setText(text);
			button.setOnClickListener(listener);
			// Buttons are added to toolBar in call order, so toolBar must be created before the
			// first call.
			toolBar.addView(button);
			return button;
		}

		// tool bar in its flipper, and the handle that slides it
		private void buildToolBar()
		{
			// Any buttonSide other than top gives a vertical bar, placed left or right further
			// down.
			boolean top = Config.buttonSide == GlobalSetting.ButtonSide.top;
			toolBar = new LinearLayout(activity);
			toolBar.setOrientation(top ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
			toolBar.setBackgroundColor(Color.argb(220, 40, 40, 40));

			toolButton(Utility.getString("backToBookCase", "返回書櫃"), toolBarButtonClickFunction.backToBookCase);
			if (Config.screenSynchronousEnable)
			{
				// The sync button only exists when screen sync is enabled; otherwise synButton
				// stays null and buttonImageControl returns at once.
				buttonController.synButton = toolButton("", buttonController.syncClick);
				buttonController.buttonImageControl(buttonController.synButton);
			}
			toolButton(Utility.getString("webSearch", "網路搜尋"), toolBarButtonClickFunction.webSearch);
			toolButton(Utility.getString("hyperLink", "超連結"), toolBarButtonClickFunction.hyperLink);

			// the top bar scrolls sideways, the side bars up and down
			topToolBarScroll = new HorizontalScrollView(activity);
			toolBarScroll = new ScrollView(activity);
			if (top)
				topToolBarScroll.addView(toolBar);
			else
				toolBarScroll.addView(toolBar);
			toolBarFlipper = new ViewFlipper(activity);
			toolBarFlipper.addView(topToolBarScroll);
			toolBarFlipper.addView(toolBarScroll);
			// Child 0 is the horizontal scroller used for a top bar, child 1 the vertical one for
			// side bars.
			toolBarFlipper.setDisplayedChild(top ? 0 : 1);

			int screenWidth = Config.ScreenWidth;
			int screenHeight = Config.ScreenHeight;
			// Falls back to the display size when the app has not stored a screen size yet.
			if (screenWidth <= 0 || screenHeight <= 0)
			{
				DisplayMetrics dm = activity.getResources().getDisplayMetrics();
				screenWidth = dm.widthPixels;
				screenHeight = dm.heightPixels;
			}
			float ratio = CheckDeviceLayout.scaledRatioByDpi();
			// Handle size in unscaled units: 110 by 36 for a top bar, 36 by 90 for a side bar,
			// both multiplied by the dpi ratio.
			int buttonWidth = (int) ((top ? 110 : 36) * ratio);
			int buttonHeight = (int) ((top ? 36 : 90) * ratio);

			RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams handleParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
			String side;
			if (top)
			{
				side = "top";
				// On a 1280-pixel-wide screen with a 110-pixel handle the margin is 1280 - 110 -
				// 60 = 1110; narrow screens are held at 50.
				handleParams.leftMargin = Math.max(50, screenWidth - buttonWidth - 60);
			}
			else if (Config.buttonSide == GlobalSetting.ButtonSide.left)
			{
				side = "left";
				// Centres the handle vertically: on an 800-pixel screen with a 90-pixel handle the
				// top margin is 400 - 45 = 355, never below 50.
				handleParams.topMargin = Math.max(50, screenHeight / 2 - buttonHeight / 2);
			}
			else
			{
				side = "right";
				barParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// Leaves room for the handle so the right-hand bar sits just inside it.
				barParams.rightMargin = buttonWidth;
				handleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				handleParams.topMargin = Math.max(50, screenHeight / 2 - buttonHeight / 2);
			}
			mainLayout.addView(toolBarFlipper, barParams);

			toolBarDisplayButton = new ToolBarDisplayButton(activity);
			// the bar starts shown, so the handle shows its "in" picture
			Bitmap handle = LoadAssetsImage.loadBitmap("toolBarDisplayButton/type"
					+ GlobalSetting.toolBarButtonVersion + "/" + side + "In.png");
			if (handle != null)
				toolBarDisplayButton.setBackground(new BitmapDrawable(activity.getResources(), handle));
			else
				toolBarDisplayButton.setBackgroundColor(Color.argb(160, 128, 128, 128));
			// Height is passed before width here.
			toolBarDisplayButton.setParentWH(screenHeight, screenWidth);
			toolBarDisplayButton.initial(handleParams);
			mainLayout.addView(toolBarDisplayButton);
		}
	}

	/** The page view: page picture, watermark, and pictures put on the page. */
	public static class ImageSection extends View
	{
		private ReaderController controller;
		private Bitmap pageBitmap;
		private Bitmap waterMark;
		private Paint waterMarkPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// page index → pictures put on that page
		private HashMap<Integer, ArrayList<ExternalPicture>> pictures = new HashMap<Integer, ArrayList<ExternalPicture>>();
		private GestureDetector gestureDetector;

		ImageSection(Context context, ReaderController controller, File waterMarkFile, float alpha)
		{
			super(context);
			this.controller = controller;
			if (waterMarkFile.exists())
				waterMark = BitmapFactory.decodeFile(waterMarkFile.getAbsolutePath());
			// Alpha is clamped to 0–1 before scaling to 0–255, so the default 0.3 gives a paint
			// alpha of 76.
			waterMarkPaint.setAlpha((int) (Math.max(0f, Math.min(1f, alpha)) * 255));
			paint.setColor(Color.LTGRAY);
			paint.setTextSize(24);
			gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
			{
				@Override
				public boolean onDown(MotionEvent e)
				{
					// Returning true on down is what lets the detector receive the rest of the
					// gesture, so taps and flings are reported.
					return true;
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e)
				{
					// right half: next page, left half: previous page
					if (e.getX() >= getWidth() / 2f)
						ImageSection.this.controller.nextPage();
					else
						ImageSection.this.controller.prevPage();
					return true;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy)
				{
					// A fling counts only when it moves at least 50 pixels sideways and is faster
					// horizontally than vertically; otherwise it is not consumed.
					if (e1 == null || Math.abs(e2.getX() - e1.getX()) < 50
							|| Math.abs(vx) < Math.abs(vy))
						return false;
					// Swiping left moves forward, swiping right moves back.
					if (e2.getX() < e1.getX())
						ImageSection.this.controller.nextPage();
					else
						ImageSection.this.controller.prevPage();
					return true;
				}
			});
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			return gestureDetector.onTouchEvent(event);
		}

		// pictures captured earlier: Resource/<page>_<id>.dat, put in the middle of the page
		void loadSavedPictures(File folder)
		{
			File[] files = folder.listFiles();
			if (files == null)
				return;
			// Sorting gives a stable order for pictures that share a page.
			Arrays.sort(files);
			for (File f : files)
			{
				String name = f.getName();
				int cut = name.indexOf('_');
				// For "3_a.dat" the cut is at 1 and the picture goes to the page with index 3;
				// names starting with '_', without '_', or not ending in .dat are skipped.
				if (cut <= 0 || !name.endsWith(".dat"))
					continue;
				try
				{
					int page = Integer.parseInt(name.substring(0, cut));
					// -1, -1 marks a picture to be drawn at the view's centre.
					picturesOf(page).add(new ExternalPicture(f.getAbsolutePath(), -1, -1));
				}
				catch (NumberFormatException e)
				{
				}
			}
		}

		private ArrayList<ExternalPicture> picturesOf(int page)
		{
			ArrayList<ExternalPicture> list = pictures.get(page);
			if (list == null)
			{
				list = new ArrayList<ExternalPicture>();
				pictures.put(page, list);
			}
			return list;
		}

		void setPage(File page)
		{
			// Pages are decoded at full allowance (extra 1); pictures on pages use half of it.
			pageBitmap = decode(page.getAbsolutePath(), 1);
			// keep only the current page's pictures decoded
			for (ArrayList<ExternalPicture> list : pictures.values())
			{
				// Bitmaps of all pictures are dropped on each page change; onDraw decodes the
				// current page's pictures again when needed.
				for (ExternalPicture p : list)
					p.bitmap = null;
			}
			invalidate();
		}

		/** Puts the picture at path on the current page at externalPictureX/Y. */
		public void addExternalPicture(String path)
		{
			// Saved only in memory; the picture is not written to the Resource folder by this
			// method.
			picturesOf(controller.CurrentSlice).add(
					new ExternalPicture(path, controller.externalPictureX, controller.externalPictureY));
			invalidate();
		}

		// decoded no larger than about twice the screen, divided further by extra
		private Bitmap decode(String path, int extra)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// With a 1080×1920 display and extra 1 the limit is 3840; a 5000-pixel-wide image is
			// sampled at 2 to 2500. With extra 2 the limit is 1920 and sampling starts at 2,
			// giving 4 for the same image (1250 pixels).
			int limit = 2 * Math.max(dm.widthPixels, dm.heightPixels) / extra;
			int sample = extra;
			// The limit > 0 check stops the loop when the limit rounds to zero; an unreadable file
			// reports negative sizes and skips the loop.
			while (Math.max(options.outWidth, options.outHeight) / sample > limit && limit > 0)
				sample *= 2;
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			return BitmapFactory.decodeFile(path, options);
		}

		// rect of a w×h picture fitted into box, centred
		private static RectF fit(int w, int h, RectF box)
		{
			// Keeps the aspect ratio: a 1000×500 picture in an 800×800 box scales by 0.8 to
			// 800×400, placed from y 200 to 600.
			float scale = Math.min(box.width() / w, box.height() / h);
			float dw = w * scale;
			float dh = h * scale;
			return new RectF(box.centerX() - dw / 2, box.centerY() - dh / 2,
					box.centerX() + dw / 2, box.centerY() + dh / 2);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			RectF view = new RectF(0, 0, getWidth(), getHeight());
			// Without a page the whole view acts as the page area, so the watermark still fits the
			// screen.
			RectF pageRect = view;
			if (pageBitmap != null)
			{
				pageRect = fit(pageBitmap.getWidth(), pageBitmap.getHeight(), view);
				canvas.drawBitmap(pageBitmap, null, pageRect, paint);
			}
			if (waterMark != null)
				canvas.drawBitmap(waterMark, null, fit(waterMark.getWidth(), waterMark.getHeight(), pageRect), waterMarkPaint);

			ArrayList<ExternalPicture> list = pictures.get(controller.CurrentSlice);
			if (list != null)
			{
				for (ExternalPicture p : list)
				{
					if (p.bitmap == null)
						p.bitmap = decode(p.path, 2);
					if (p.bitmap == null)
						continue;
					// half the view wide, centred on its point
					float cx = p.x < 0 ? view.centerX() : p.x;
					float cy = p.y < 0 ? view.centerY() : p.y;
					RectF box = new RectF(cx - view.width() / 4, cy - view.height() / 4,
							cx + view.width() / 4, cy + view.height() / 4);
					canvas.drawBitmap(p.bitmap, null, fit(p.bitmap.getWidth(), p.bitmap.getHeight(), box), paint);
				}
			}

			if (controller.getPageCount() > 0)
			{
				// The counter is one-based: index 0 of 12 pages shows "1 / 12".
				String text = (controller.CurrentSlice + 1) + " / " + controller.getPageCount();
				canvas.drawText(text, getWidth() - paint.measureText(text) - 20, getHeight() - 20, paint);
			}
		}
	}

	/** A picture put on a page; x/y &lt; 0 = the middle. */
	static class ExternalPicture
	{
		String path;
		int x;
		int y;
		Bitmap bitmap;

		ExternalPicture(String path, int x, int y)
		{
			this.path = path;
			this.x = x;
			this.y = y;
		}
	}

	/** Click handlers of the tool bar. */
	public static class ToolBarButtonClickFunction
	{
		private ReaderController controller;

		ToolBarButtonClickFunction(ReaderController controller)
		{
			this.controller = controller;
		}

		// close the book; a tap with no bookcase under the reader opens the room's bookcase
		public View.OnClickListener backToBookCase = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Main activity = controller.activity;
				String roomPath = roomFolder(controller.bookPath);
				// The room bookcase is only opened for a real tap, when no bookcase is open and
				// the book sits in a Books folder; a null view just closes the reader.
				if (v != null && FliperBookCase.openCount == 0 && roomPath != null)
				{
					Config.setTargetDirectoryPath(roomPath);
					GlobalSetting.conferenceBookCaseState = 1;
					activity.startActivity(new Intent(activity, FliperBookCase.class));
				}
				// The reader closes in every case, and onDestroy then hands the target folder back
				// to the room.
				activity.finish();
			}
		};

		View.OnClickListener webSearch = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				WebSearchDialogView view = controller.webSearchDialogView;
				// The same view is reused for each dialog, and a view can have only one parent, so
				// it is detached from the previous dialog first.
				if (view.getParent() != null)
					((ViewGroup) view.getParent()).removeView(view);
				new AlertDialog.Builder(controller.activity)
						.setTitle(Utility.getString("webSearch", "網路搜尋"))
						.setView(view)
						.setNegativeButton(Utility.getString("closeMsg", "關閉"), null)
						.show();
			}
		};

		// hyperlink entry: a URL field the browser can fill ("copy URL"), opened on 開啟
		View.OnClickListener hyperLink = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				final Main activity = controller.activity;
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				final EditText urlText = new EditText(activity);
				urlText.setHint("http://");
				urlText.setSingleLine(true);
				layout.addView(urlText);
				Button browse = new Button(activity);
				browse.setText(Utility.getString("browseWeb", "瀏覽網頁"));
				browse.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// The browser is opened in HyperLinkObject/new mode, even when the field
						// is empty, so it can hand a URL back through
						// editTextInHyperLinkObjectForURL.
						openBrowser(activity, urlText.getText().toString(), "HyperLinkObject", "new");
					}
				});
				layout.addView(browse);
				// Published while the dialog is open, for other code to fill in.
				editTextInHyperLinkObjectForURL = urlText;

				AlertDialog dialog = new AlertDialog.Builder(activity)
						.setTitle(Utility.getString("hyperLink", "超連結"))
						.setView(layout)
						.setPositiveButton(Utility.getString("openMsg", "開啟"), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								String url = urlText.getText().toString().trim();
								if (!url.equals(""))
									openBrowser(activity, url, null, null);
							}
						})
						.setNegativeButton(Utility.getString("closeMsg", "關閉"), null)
						.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface d)
					{
						// Cleared only when it still refers to this dialog's field, so a newer
						// entry's field is not lost.
						if (editTextInHyperLinkObjectForURL == urlText)
							editTextInHyperLinkObjectForURL = null;
					}
				});
				dialog.show();
			}
		};
	}

	/** The reader's sync button. */
	public static class ButtonController
	{
		public Button synButton;
		private Main activity;

		ButtonController(Main activity)
		{
			this.activity = activity;
		}

		/** Sets the button's text from the sync state. */
		public void buttonImageControl(Button button)
		{
			if (button == null)
				return;
			String text;
			// Receiver and sender get their own labels; any other state shows the plain system
			// label.
			if (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateReceiver)
				text = Utility.getString("syncReceiving", "同步接收端");
			else if (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender)
				text = Utility.getString("syncSend", "同步發送端");
			else
				text = Utility.getString("syncsystem", "同步系統");
			// The host suffix is added only while in a session, so for example a sending host
			// reads as the sender label followed by the host label in brackets.
			if (GlobalSetting.screenSynState != GlobalSetting.ScreenSynState.screenSynStateNone
					&& GlobalSetting.screenSynHostState == GlobalSetting.ScreenSynHostState.screenSyncStateHost)
				text = text + "(" + Utility.getString("syncHost", "主控") + ")";
			button.setText(text);
		}

		// as the app's sync button: join, open the console, or leave
		View.OnClickListener syncClick = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Checked in order: not logged in, no session, a non-host not allowed to leave,
				// host, sender, and otherwise a receiver who may leave.
				if (!GlobalSetting.isLogIn)
				{
					new ToastMsg(activity, Utility.getString("pleaseLogin", "請先登入"));
				}
				else if (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateNone)
				{
					// starting the sync service or lobby is the app's own handler
					if (jalsanor.conference.Main.controller != null)
						jalsanor.conference.Main.controller.clickFunction.syncButtonListener.onClick(v);
				}
				else if (Config.isCanNotInterruptSync
						&& GlobalSetting.screenSynHostState == GlobalSetting.ScreenSynHostState.screenSyncStateNonHost)
				{
					new AlertDialog.Builder(activity)
							.setMessage(Utility.getString("canNotInterruptSync", "不可中斷同步系統"))
							.setPositiveButton(Utility.getString("okMsg", "確定"), null)
							.show();
				}
				else if (GlobalSetting.screenSynHostState == GlobalSetting.ScreenSynHostState.screenSyncStateHost)
				{
					Intent intent = new Intent(activity, LobbyActivity.class);
					intent.putExtra("ShowWhich", "ConsoleView");
					activity.startActivity(intent);
				}
				else if (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender)
				{
					// A sender cannot leave from here; it only sees a message.
					new ToastMsg(activity, Config.StringsDic.get("sendcannotstop"), 30);
				}
				else
				{
					new AlertDialog.Builder(activity)
							.setMessage(Config.StringsDic.get("suretodisconnect") + "？")
							.setPositiveButton(Config.StringsDic.get("yesMsg"), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									disconnect();
								}
							})
							.setNegativeButton(Config.StringsDic.get("noMsg"), null)
							.show();
				}
				// Refreshed right after the click; the leave dialog's outcome comes later, so
				// disconnect refreshes the text again itself.
				buttonImageControl(synButton);
			}
		};

		// leave the sync session as a receiver
		private void disconnect()
		{
			MessagePackage mp = new MessagePackage();
			// The close message type depends on the server protocol version in Config.
			if (Config.screenSyncVersion >= 1.6)
				mp.addMessageDataTypeConnectionMessage(GlobalSetting.ScreenSyncMessage.connectionMessageCloseConnection, "");
			else
				mp.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageCloseConnection, "");
			MessagePackageController.sendMessageToServer(activity, mp);
			// The local state is reset straight after the send call, without waiting for any
			// reply.
			GlobalSetting.screenSynState = GlobalSetting.ScreenSynState.screenSynStateNone;
			GlobalSetting.UID = null;

			// Asks the app's main receiver, named from the package name, to stop the sync service.
			Intent stopIntent = new Intent(Config.PackageName + "MAIN_RECEIVER");
			stopIntent.putExtra("StopService", "");
			activity.sendBroadcast(stopIntent);
			if (jalsanor.conference.Main.controller != null)
				jalsanor.conference.Main.controller.buttonController.buttonImageControl();
			buttonImageControl(synButton);
		}
	}

	/** Saved web searches of the book: a keyword and the page found for it. */
	public static class WebSearchDialogView extends LinearLayout
	{
		public EditText editText;
		private LinearLayout listLayout;
		private ArrayList<WebSearchObject> objects = new ArrayList<WebSearchObject>();
		private WebSearchObject current;
		private File saveFile;
		private Activity activity;

		WebSearchDialogView(Activity activity, File saveFile)
		{
			super(activity);
			this.activity = activity;
			this.saveFile = saveFile;
			setOrientation(VERTICAL);

			LinearLayout row = new LinearLayout(activity);
			editText = new EditText(activity);
			editText.setSingleLine(true);
			editText.setHint(Utility.getString("keyword", "關鍵字"));
			row.addView(editText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			Button search = new Button(activity);
			search.setText(Utility.getString("search", "搜尋"));
			search.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					search();
				}
			});
			row.addView(search);
			addView(row);

			listLayout = new LinearLayout(activity);
			listLayout.setOrientation(VERTICAL);
			ScrollView scroll = new ScrollView(activity);
			scroll.addView(listLayout);
			addView(scroll);
			// Saved searches are loaded before the list is built, so the dialog opens with them.
			load();
			refresh();
		}

		private void search()
		{
			String keyword = editText.getText().toString().trim();
			if (keyword.equals(""))
				return;
			String url = keyword;
			if (!keyword.startsWith("http://") && !keyword.startsWith("https://"))
			{
				try
				{
					url = "https://www.google.com/search?q=" + URLEncoder.encode(keyword, "UTF-8");
				}
				catch (Exception e)
				{
				}
			}
			// No search is current after a new search until addWebSearchObject sets one.
			current = null;
			openBrowser(activity, url, "WebSearchObject", "new");
		}

		/** Saves a new search and makes it the current one. */
		public void addWebSearchObject(String keyword, String url)
		{
			// Added searches are saved to the file at once, and the list is rebuilt.
			current = new WebSearchObject(this, keyword, url);
			objects.add(current);
			save();
			refresh();
		}

		/** The search being edited (the one last added or opened), or null. */
		public WebSearchObject getWebSearchObject()
		{
			return current;
		}

		void refresh()
		{
			// Rebuilt from scratch on each change, one button per saved search in saved order.
			listLayout.removeAllViews();
			for (final WebSearchObject o : objects)
			{
				Button button = new Button(activity);
				button.setAllCaps(false);
				button.setText(o.keyword + "\n" + o.searchUrl);
				button.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Opening a saved search makes it current and uses edit mode, so a later
						// setSearchUrl updates that entry.
						current = o;
						editText.setText(o.keyword);
						openBrowser(activity, o.searchUrl, "WebSearchObject", "edit");
					}
				});
				listLayout.addView(button);
			}
		}

		// one line per search: keyword TAB url, both URL-encoded
		void save()
		{
			try
			{
				StringBuilder sb = new StringBuilder();
				for (WebSearchObject o : objects)
					sb.append(URLEncoder.encode(o.keyword, "UTF-8")).append('\t')
							.append(URLEncoder.encode(o.searchUrl, "UTF-8")).append('\n');
				// The whole file is rewritten each time; a failure shows the exception text in a
				// toast.
				FileOutputStream out = new FileOutputStream(saveFile);
				out.write(sb.toString().getBytes("UTF-8"));
				out.close();
			}
			catch (Exception e)
			{
				new ToastMsg(activity, e.toString());
			}
		}

		private void load()
		{
			if (!saveFile.exists())
				return;
			try
			{
				FileInputStream in = new FileInputStream(saveFile);
				// Reads the whole file, stopping early if the stream ends before its reported
				// length.
				byte[] data = new byte[(int) saveFile.length()];
				int n = 0;
				while (n < data.length)
				{
					int r = in.read(data, n, data.length - n);
					if (r < 0)
						break;
					n += r;
				}
				in.close();
				for (String line : new String(data, 0, n, "UTF-8").split("\n"))
				{
					String[] parts = line.split("\t");
					// Lines without exactly two tab-separated parts are skipped.
					if (parts.length == 2)
						objects.add(new WebSearchObject(this, URLDecoder.decode(parts[0], "UTF-8"),
								URLDecoder.decode(parts[1], "UTF-8")));
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/** One saved web search. */
	public static class WebSearchObject
	{
		private WebSearchDialogView owner;
		String keyword;
		String searchUrl;

		WebSearchObject(WebSearchDialogView owner, String keyword, String searchUrl)
		{
			this.owner = owner;
			this.keyword = keyword;
			this.searchUrl = searchUrl;
		}

		/**
		 * Changing the URL saves all searches and rebuilds the owner's list.
		 */
		public void setSearchUrl(String url)
		{
			searchUrl = url;
			owner.save();
			owner.refresh();
		}
	}
}
