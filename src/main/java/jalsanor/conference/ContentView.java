/*
 * Shows the list of meeting rooms as a four-column table and switches between that table and an
 * embedded meeting web page. The constructor fixes sizes from global scale factors. initial() must
 * then run before any data arrives: it sizes this view below the button bar, creates the web view
 * and base window, and builds the title bar and an empty scrolling list. updateDataSection() fills
 * the list from row maps, first pruning expired rooms through the controller when configured.
 * showWebView(), showNormalView() and setWebViewInVisible() toggle the shared web view, base
 * window, title bar and list.
 */
package jalsanor.conference;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import jalsanor.conference.views.SettingView;
import jalsanor.conference.web.MeetingWebView;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Window.CustomWindow;
import jalsanor.hamastars.ebook.utility.DateOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.BlackTextButton;

public class ContentView extends RelativeLayout {
	/**
	 * Tag used for the debug log lines this view writes.
	 */
	String DEV = "ContentView";
	Context context;
	/**
	 * Window that holds the title bar and scrolling list, created in initial(). In the 1.1 layout
	 * it also holds the web view, so hiding it hides the meeting page too.
	 */
	private CustomWindow baseLayout;
	Activity activity;
	ScrollView dataSectionScrollView;
	LinearLayout dataSectionView;
	LinearLayout detaildataSectionView;
	View mOxcacheList;
	/**
	 * Stays null until initial() runs, which is why showNormalView checks it before use.
	 */
	public MeetingWebView meetingWebView = null;
	RelativeLayout titleTextBar;

	/**
	 * Split of the width left after the two fixed right-hand columns: 60% for the name column and
	 * 40% for the time column. The title bar and every row use the same split, so headers line up
	 * with cells.
	 */
	private final float normalColumnRate1 = 0.6f, normalColumnRate2 = 0.4f;
	/**
	 * Background for rows at even indices, giving the list alternating stripes.
	 */
	private final String rowColor = "#f1faff";
	private int deleteBtnHeight = 0;
	int detailLineHeight;

	/**
	 * Width of each of the two right-hand columns (browse and delete). The table subtracts it
	 * twice from the total width before splitting the rest.
	 */
	int columnWidth3;

	int titleY;

	/**
	 * Pixels trimmed from a cell's width so a gap shows between neighbouring columns; the time
	 * column loses twice this amount.
	 */
	int border = 2; // 分隔線

	/**
	 * These stay zero until initial() scales them, so the table only gets its insets once
	 * initial() has run.
	 */
	private int leftMargin = 0, rightMargin = 0, topMargin = 0, bottomMargin = 0;

	/**
	 * True for meeting versions 1.1 and 1.2; buildDetailView hides the base window only in this
	 * mode.
	 */
	boolean newStyle = false;

	public ContentView(Context context) {
		super(context);
		this.context = context;
		if (Config.meetingVersion.equals("1.1") || Config.meetingVersion.equals("1.2"))
			newStyle = true;
		// 50 units scaled by the device ratio, applied to every row's delete button.
		deleteBtnHeight = (int) (50 * Main.scaledRatioWithDeviceSize);

		// Both branches scale detailLineHeight and columnWidth3 the same way. They differ only in
		// titleY, which is 70 on phones versus 80 on tablets before scaling.
		if(Config.platForm != GlobalSetting.PlatForm.Tablet){ //手機版界面縮放
			
			detailLineHeight = (int) (50 * GlobalSetting.scaleHeight);
			columnWidth3 = (int) (150 * GlobalSetting.scaleWidth);
			titleY = (int) (70 * GlobalSetting.scaleHeight);
		}
		else{
			detailLineHeight = (int) (50 * GlobalSetting.scaleHeight);
			columnWidth3 = (int) (150 * GlobalSetting.scaleWidth);
			titleY = (int) (80 * GlobalSetting.scaleHeight);
		}
		
		// Without the title logo bar, a fixed unscaled 10 pixels overrides either scaled title
		// offset.
		if(!Config.enableTitleLogoBar)
			titleY = 10;
	}

	public void initial() {
		// Sizes this view to the shared content area, centres it horizontally and pushes it down
		// by the button bar's background height so the two do not overlap.
		LayoutParams params = new LayoutParams(Main.contentWidth, Main.contentHeight);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.topMargin = Main.controller.buttonController.bgHeight;
		setLayoutParams(params);
		requestFocus(View.FOCUS_DOWN);

		// Each margin is 10 units scaled for the device, and every later table width is the
		// content width minus these insets.
		leftMargin = (int) (10 * Main.scaledRatioWithDeviceSize);
		rightMargin = (int) (10 * Main.scaledRatioWithDeviceSize);
		topMargin = (int) (10 * Main.scaledRatioWithDeviceSize);
		bottomMargin = (int) (10 * Main.scaledRatioWithDeviceSize);

		// The web view starts invisible, and only showWebView() reveals it.
		meetingWebView = new MeetingWebView(Main.activity);
		meetingWebView.setVisibility(View.INVISIBLE);

		// Both branches create a settings view on the controller only if none exists yet. Bookcase
		// mode also points the global web URL at the third configured address.
		if (Config.conferenceBookcase) // 開始會議網址
		{
			GlobalSetting.webURL = Config.webViewURL3;
			if (Main.controller.settingView == null) {
				Main.controller.settingView = new SettingView(Main.activity);
			}
		} else {
			if (Main.controller.settingView == null) {
				Main.controller.settingView = new SettingView(Main.activity);
			}
		}
		meetingWebView.setFocusableInTouchMode(true);
		meetingWebView.requestFocus(View.FOCUS_DOWN);

		// Every branch creates baseLayout, and buildNormalView adds its children into it.
		if (Config.meetingVersion.equals("1.2")) {
			// The 1.2 layout frames the whole content area with a drawn border, using the margins
			// as padding.
			LayoutParams params2 = new LayoutParams(Main.contentWidth, Main.contentHeight);
			params2.topMargin = 0;params2.leftMargin = 0;
			baseLayout = new CustomWindow(context);
			addView(baseLayout);
			baseLayout.setPand(leftMargin, topMargin, rightMargin, bottomMargin);
			baseLayout.setWindowSize(params2.width, params2.height);
			baseLayout.setLayoutParams(params2);
			buildCustomWindowBG(baseLayout);
		} else if (Config.meetingVersion.equals("1.1")) {
			LayoutParams params2 = new LayoutParams(Main.contentWidth, Main.contentHeight);
			params2.topMargin = 0;params2.leftMargin = 0;
			baseLayout = new CustomWindow(context);
			addView(baseLayout);
			baseLayout.setPand(leftMargin, topMargin, rightMargin, bottomMargin);
			baseLayout.setWindowSize(params2.width, params2.height);
			baseLayout.setLayoutParams(params2);
			baseLayout.setBackgroundColor(Color.TRANSPARENT);

			// In 1.1 the web view goes inside baseLayout, inset by the margins, so it sits within
			// the window's frame.
			RelativeLayout.LayoutParams paramsWebLayoutParams = new RelativeLayout.LayoutParams(Main.contentWidth -
					leftMargin - rightMargin, Main.contentHeight - topMargin - bottomMargin);
			paramsWebLayoutParams.topMargin = 0 + topMargin;
			paramsWebLayoutParams.leftMargin = 0 + leftMargin;
			baseLayout.addView(meetingWebView, paramsWebLayoutParams);

		} else {
			// Any other version adds the web view directly to this view, beside baseLayout rather
			// than inside it.
			baseLayout = new CustomWindow(context);
			addView(baseLayout);
			addView(meetingWebView);
		}
		buildNormalView();
	}

	/**
	 * Frames the window with eight edge and corner images, numbered 01 to 08 in reading order from
	 * top-left to bottom-right, around a plain white centre.
	 */
	private void buildCustomWindowBG(CustomWindow window) {
		window.setLeftTopBackGround(LoadAssetsImage.loadBitmap("meetingHub/contentViewBg/01.png"));
		window.setTopBackGround(LoadAssetsImage.loadBitmap("meetingHub/contentViewBg/02.png"));
		window.setRightTopBackGround(LoadAssetsImage.loadBitmap("meetingHub/contentViewBg/03.png"));
		window.setLeftBackGround(LoadAssetsImage.loadBitmap("meetingHub/contentViewBg/04.png"));
		window.setCenterBackGroundColor(Color.WHITE);
		window.setRightBackGround(LoadAssetsImage.loadBitmap("meetingHub/contentViewBg/05.png"));
		window.setLeftBottomBackGround(LoadAssetsImage.loadBitmap("meetingHub/contentViewBg/06.png"));
		window.setBottomBackGround(LoadAssetsImage.loadBitmap("meetingHub/contentViewBg/07.png"));
		window.setRightBottomBackGround(LoadAssetsImage.loadBitmap("meetingHub/contentViewBg/08.png"));

	}

	public void buildNormalView() {
		// The title bar and the list both go into baseLayout, offset by the margins, so they hide
		// and show with that window.
		LayoutParams params = new LayoutParams(Main.contentWidth - leftMargin - rightMargin,
				Main.contentTableTitleHeight);
		params.topMargin = topMargin;
		params.leftMargin = leftMargin;

		titleTextBar = buildNormalTitleTextBar(Main.contentWidth - leftMargin - rightMargin);
		baseLayout.addView(titleTextBar, params);

		// The list fills the space left below the title. For example, 1000x800 content, 10px
		// margins and a 60px title give a 980x720 scroll area starting 70px from the top.
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(Main.contentWidth - leftMargin
				- rightMargin, Main.contentHeight - topMargin - bottomMargin - Main.contentTableTitleHeight);
		params2.topMargin = topMargin + Main.contentTableTitleHeight;
		params2.leftMargin = leftMargin;
		baseLayout.addView(buildDataSection(), params2);
	}

	/**
	 * In the new style this hides the entire base window, and the list and title bar with it; the
	 * classic style is left unchanged. showWebView or showNormalView makes the window visible
	 * again.
	 */
	public void buildDetailView(String roomID) {
		if (newStyle) {
			baseLayout.setVisibility(View.GONE);
		}
	}

	private ScrollView buildDataSection() {
		// dataSectionView must exist before updateDataSection receives real data, because that
		// method clears and refills it. The null call just below returns at once, so the list
		// stays empty until data arrives.
		dataSectionView = new LinearLayout(context);
		dataSectionView.setOrientation(LinearLayout.VERTICAL);
		dataSectionScrollView = new ScrollView(context);
		updateDataSection(null);
		dataSectionScrollView.addView(dataSectionView);

		return dataSectionScrollView;
	}

	/**
	 * Walks the room rows and asks the controller to delete each one whose EndTime, plus a grace
	 * period in whole hours, has passed. A missing or non-integer DelayDeletingHours counts as 0,
	 * so "1.5" gives no grace at all. Rows without EndTime are never deleted.
	 */
	private void deleteExpiredRoom(ArrayList<Object> list) {
		for (int i = 0; i < list.size(); i++) {
			int delaydeleteHour = 0;
			HashMap<String, Object> dataRow = (HashMap<String, Object>) list.get(i);
			if (dataRow.containsKey("DelayDeletingHours")) {
				Log.d(DEV, "DelayDeletingHours = " + dataRow.get("DelayDeletingHours").toString());
				try {
					delaydeleteHour = Integer.parseInt(dataRow.get("DelayDeletingHours").toString());
				} catch (NumberFormatException e) {
					delaydeleteHour = 0;
				}
			}
			if (dataRow.containsKey("EndTime")) {
				if (DateOperation.isExpiredDate(dataRow.get("EndTime").toString(), delaydeleteHour)) {
					Main.controller.deleteRoomByRoomID(dataRow.get("RoomID").toString());
					i--; // Room已刪除, 重新檢查同一索引
				}
			}
		}
	}

	/**
	 * Same pruning as deleteExpiredRoom, but the grace period is parsed as a float, so fractional
	 * hours such as "0.5" take effect. An unparsable value leaves the grace period at 0.
	 */
	private void deleteExpiredRoomByMinute(ArrayList<Object> list) {
		for (int i = 0; i < list.size(); i++) {
			float delaydeleteHour = 0;
			HashMap<String, Object> dataRow = (HashMap<String, Object>) list.get(i);
			if (dataRow.containsKey("DelayDeletingHours")) {
				Log.d(DEV, "DelayDeletingHours = " + dataRow.get("DelayDeletingHours").toString());
				try {
					delaydeleteHour = Float.parseFloat(dataRow.get("DelayDeletingHours").toString());
				} catch (NumberFormatException e) {
				}
			}
			if (dataRow.containsKey("EndTime")) {
				if (DateOperation.isExpiredDate(dataRow.get("EndTime").toString(), delaydeleteHour)) {
					Main.controller.deleteRoomByRoomID(dataRow.get("RoomID").toString());
					i--; // Room已刪除, 重新檢查同一索引
				}
			}
		}
	}

	/**
	 * Rebuilds the table from a list of row maps keyed by RoomID, RoomName and StartTime or
	 * BeginTime. A null list returns before anything is cleared, so the rows already shown stay on
	 * screen.
	 */
	public void updateDataSection(ArrayList<Object> dataArray) {
		int contentWidth = Main.contentWidth - leftMargin - rightMargin;
		// The table always shows at least this many rows; shorter lists are padded with empty
		// striped rows.
		int maxListItemPerPage = 7;
		if (dataArray == null) {
			return;
		}
		Log.e("RoomList", "RoomList = " + dataArray.size());
		// Pruning runs before the views are cleared and rebuilt, so the loop below reads the list
		// as it stands after any deletions.
		if (Config.deleteExpiredRoom) {
			if (Config.deleteExpiredRoomByMinute) {
				deleteExpiredRoomByMinute(dataArray);
			} else {
				deleteExpiredRoom(dataArray);
			}
		}

		dataSectionView.removeAllViews();

		Log.d(DEV, "size=" + dataArray.size());
		int i = 0;
		// i is declared outside the loop because the padding loop below continues from the last
		// index reached.
		for (i = 0; i < dataArray.size(); i++) {
			HashMap<String, Object> dataRow = (HashMap<String, Object>) dataArray.get(i);

			// Rows with an empty RoomID get no views but still use up an index, so striping and
			// padding count them.
			if (dataRow.get("RoomID").equals("")) // 略過RoomID為空的資料
				continue;

			RelativeLayout viewGroup = new RelativeLayout(context);

			TextView name = new TextView(context);
			name.setPadding(10, 0, 10, 0);
			name.setEllipsize(TextUtils.TruncateAt.END);
			name.setText(dataRow.get("RoomName").toString());
			name.setTextSize(Main.tableContentTextSize);
			name.setGravity(Gravity.CENTER_VERTICAL);
			name.setTextColor(Color.BLACK);
			name.setSingleLine(true);

			// The time cell prefers StartTime and falls back to BeginTime; with neither key it
			// stays blank. It allows several lines so a long time string wraps inside the fixed
			// row height.
			TextView date = new TextView(context);
			if (dataRow.containsKey("StartTime")) { // begin
				date.setText(dataRow.get("StartTime").toString());
			} else if (dataRow.containsKey("BeginTime")) {
				date.setText(dataRow.get("BeginTime").toString());
			}
			date.setTextSize(Main.tableContentTextSize);
			date.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			date.setTextColor(Color.BLACK);
			date.setSingleLine(false);

			RelativeLayout file = new RelativeLayout(context);

			RelativeLayout delete = new RelativeLayout(context);
			Button browser = new Button(context);
			Bitmap browserImage = LoadAssetsImage.loadBitmap("meetingHub/browsingFile.png");
			// The browse button is sized from its image scaled by the device ratio. These params
			// are positioned further down, once the column width is known.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					(int) (browserImage.getWidth() * Main.scaledRatioWithDeviceSize),
					(int) (browserImage.getHeight() * Main.scaledRatioWithDeviceSize));

			// The row, browse button and delete button all carry the same "RoomID;RoomName" tag.
			// The row and browse button share the bookcase listener, so a tap anywhere on the row
			// acts like the browse button.
			browser.setTag(dataRow.get("RoomID").toString() + ";" + dataRow.get("RoomName").toString());// RoomID;RoomName
			browser.setOnClickListener(Main.controller.clickFunction.bookcase);
			viewGroup.setTag(dataRow.get("RoomID").toString() + ";" + dataRow.get("RoomName").toString());// RoomID;RoomName
			viewGroup.setOnClickListener(Main.controller.clickFunction.bookcase);
			browser.setOnTouchListener(Main.controller.clickFunction.TouchLight);

			browser.setBackground(new BitmapDrawable(null, browserImage));

			BlackTextButton deleteBtn = new BlackTextButton(context, Utility.getString("deleteMsg", "刪除"),
					"blueButton" + File.separator);
			deleteBtn.setButtonTotalHeight(deleteBtnHeight);
			deleteBtn.setTextSize(Main.contentTableTitleTextSize);
			deleteBtn.setTag(dataRow.get("RoomID").toString() + ";" + dataRow.get("RoomName").toString());
			deleteBtn.setTextColor(Color.WHITE);
			deleteBtn.setOnClickListener(Main.controller.clickFunction.deleteRoom);
			RelativeLayout.LayoutParams caseDeleteParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			caseDeleteParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			delete.addView(deleteBtn, caseDeleteParams);

			// column 1
			RelativeLayout.LayoutParams textCaseParams = new RelativeLayout.LayoutParams(
					(int) ((contentWidth - columnWidth3 * 2) * normalColumnRate1) - border,
					Main.tableContentNormalLineHeight);
			// Example with a 1000px content width and columnWidth3 of 150: the two right columns
			// take 300, leaving 700. The name cell starts at x 0 and is 0.6 × 700 − 2 = 418 wide.
			textCaseParams.leftMargin = 0;
			viewGroup.addView(name, textCaseParams);

			// column 2
			RelativeLayout.LayoutParams textDateParams = new RelativeLayout.LayoutParams(
					(int) ((contentWidth - columnWidth3 * 2) * normalColumnRate2) - border * 2,
					Main.tableContentNormalLineHeight);
			// Continuing the example, the time cell starts at 420 and is 0.4 × 700 − 4 = 276 wide,
			// so it ends at 696.
			textDateParams.leftMargin = (int) ((contentWidth - columnWidth3 * 2) * normalColumnRate1);
			viewGroup.addView(date, textDateParams);

			// column 3
			RelativeLayout.LayoutParams fileParams = new RelativeLayout.LayoutParams(columnWidth3,
					Main.tableContentNormalLineHeight);
			// The browse column starts at 1000 − 300 − 2 = 698 and the delete column at 1000 − 150
			// = 850, so together they reach the right edge.
			fileParams.leftMargin = contentWidth - columnWidth3 * 2 - border;

			// column 4
			RelativeLayout.LayoutParams deleteParams = new RelativeLayout.LayoutParams(columnWidth3,
					Main.tableContentNormalLineHeight);
			deleteParams.leftMargin = contentWidth - columnWidth3;

			// 將瀏覽按鈕置於欄位中央
			params.leftMargin = fileParams.width / 2 - params.width / 2;
			// Vertical centring uses the row height: a 60px row and a 40px image give a top offset
			// of 10.
			params.topMargin = Main.tableContentNormalLineHeight / 2 - params.height / 2;
			file.addView(browser, params);

			viewGroup.addView(file, fileParams);
			viewGroup.addView(delete, deleteParams);

			// The stripe colour goes on each of the four cells rather than on the row group, so
			// the border gaps between cells stay unstriped.
			if (i % 2 == 0) {
				name.setBackgroundColor(Color.parseColor(rowColor));
				date.setBackgroundColor(Color.parseColor(rowColor));
				file.setBackgroundColor(Color.parseColor(rowColor));
				delete.setBackgroundColor(Color.parseColor(rowColor));
			}

			// Each row is followed by a 1px separator line, and padding rows get one as well.
			dataSectionView.addView(viewGroup);
			dataSectionView.addView(getSeperateView());
		}

		// Pads the table up to seven rows. With 3 rooms, i runs from 3 to 6 and adds four empty
		// rows; with seven or more rooms it adds none. Stripe parity carries on from the data
		// rows.
		for (; i < maxListItemPerPage; i++) {
			RelativeLayout viewGroup = new RelativeLayout(context);
			viewGroup.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					Main.tableContentNormalLineHeight));

			if (i % 2 == 0) {
				viewGroup.setBackgroundColor(Color.parseColor(rowColor));
			}

			dataSectionView.addView(viewGroup);
			dataSectionView.addView(getSeperateView());
		}

		this.invalidate();
	}

	/**
	 * Builds a full-width separator one pixel tall from the tableSeperateLine.png asset. Each call
	 * makes a new view because a view can have only one parent.
	 */
	private ImageView getSeperateView() {
		ImageView view = new ImageView(context);
		view.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("tableSeperateLine.png")));
		view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1));
		return view;
	}

	/**
	 * Builds the header row with the same column math as updateDataSection, using the given width,
	 * so each header sits over its column. Judicial mode swaps the first three labels for
	 * case-related keys; the fourth label is the same in both modes.
	 */
	private RelativeLayout buildNormalTitleTextBar(int width) {
		RelativeLayout bar = new RelativeLayout(context);

		TextView name = new TextView(context);
		if (Config.isJudicial) {
			name.setText(Utility.getString("caseNo", "案號"));
		} else {
			name.setText(Utility.getString("meetingname", "會議名稱"));
		}
		name.setTextSize(Main.contentTableTitleTextSize);
		name.setGravity(Gravity.CENTER);
		name.setTextColor(Color.WHITE);
		name.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("meetingHub/contentTableTitleBg.png")));

		TextView date = new TextView(context);
		if (Config.isJudicial) {
			date.setText(Utility.getString("publishTime", "登載時間"));
		} else {
			date.setText(Utility.getString("meetingtime", "會議時間"));
		}
		date.setTextSize(Main.contentTableTitleTextSize);
		date.setGravity(Gravity.CENTER);
		date.setTextColor(Color.WHITE);
		date.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("meetingHub/contentTableTitleBg.png")));

		TextView browser = new TextView(context);
		if (Config.isJudicial) {
			browser.setText(Utility.getString("caseData", "案件資料"));
		} else {
			browser.setText(Utility.getString("filebrowser", "文件瀏覽"));
		}
		browser.setTextSize(Main.contentTableTitleTextSize);
		browser.setGravity(Gravity.CENTER);
		browser.setTextColor(Color.WHITE);
		browser.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("meetingHub/contentTableTitleBg.png")));

		TextView delete = new TextView(context);
		delete.setText(Utility.getString("function", "功能"));
		delete.setTextSize(Main.contentTableTitleTextSize);
		delete.setGravity(Gravity.CENTER);
		delete.setTextColor(Color.WHITE);
		delete.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("meetingHub/contentTableTitleBg.png")));

		RelativeLayout.LayoutParams nameParams;
		nameParams = new RelativeLayout.LayoutParams(
				(int) ((width - columnWidth3 * 2) * normalColumnRate1) - border, Main.contentTableTitleHeight);
		nameParams.leftMargin = 0;
		nameParams.topMargin = 0;
		bar.addView(name, nameParams);

		RelativeLayout.LayoutParams dateParams;
		
			dateParams = new RelativeLayout.LayoutParams(
					(int) ((width - columnWidth3 * 2) 
							* normalColumnRate2) - border * 2, 
					Main.contentTableTitleHeight);
			dateParams.leftMargin = (int) ((width - columnWidth3 * 2) 
												* normalColumnRate1);
			dateParams.topMargin = 0;
		bar.addView(date, dateParams);

		RelativeLayout.LayoutParams browserParams;
		browserParams = new RelativeLayout.LayoutParams(columnWidth3, Main.contentTableTitleHeight);
		browserParams.leftMargin = width - columnWidth3 * 2 - border;
		browserParams.topMargin = 0;
		bar.addView(browser, browserParams);

		RelativeLayout.LayoutParams deleteParams;
		deleteParams = new RelativeLayout.LayoutParams(columnWidth3, Main.contentTableTitleHeight);
		deleteParams.leftMargin = width - columnWidth3;
		deleteParams.topMargin = 0;
		bar.addView(delete, deleteParams);

		return bar;
	}

	/**
	 * 隱藏WebView
	 */
	public void setWebViewInVisible() {
			// Passing true clears the web view's cached disk files as well before hiding it. GONE
			// means it takes no layout space.
			meetingWebView.webView.clearCache(true);
			meetingWebView.setVisibility(View.GONE);
	}

	/**
	 * 顯示WebView
	 */
	public void showWebView() {// 啟動會議網頁
			// Reverse of showNormalView: the page appears while the list and title bar are removed
			// from layout. meetingWebView is used here without a null check, so initial() must
			// have run first.
			meetingWebView.setVisibility(View.VISIBLE);
			// in 1.1 the web view sits in baseLayout, which buildDetailView may have hidden
			if (baseLayout != null)
				baseLayout.setVisibility(View.VISIBLE);
			if (dataSectionScrollView != null)
				dataSectionScrollView.setVisibility(View.GONE);
			if (titleTextBar != null)
				titleTextBar.setVisibility(View.GONE);
	}

	/**
	 * Restores the room list by hiding the web view and showing the base window, list and title
	 * bar. Each view is null-checked, so this can be called before initial().
	 */
	public void showNormalView() {// 切到選取會議畫面
			if (meetingWebView != null)
				meetingWebView.setVisibility(View.GONE);
		
			if (baseLayout != null)
				baseLayout.setVisibility(View.VISIBLE);
			
			if (dataSectionScrollView != null)
				dataSectionScrollView.setVisibility(View.VISIBLE);
			
			if (titleTextBar != null)
				titleTextBar.setVisibility(View.VISIBLE);
		
	}

	public void update() {
	}

	public void release() {
	}

}
