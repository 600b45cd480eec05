/*
 * A bordered in-app browser pane that hosts a WebView inside a nine-part framed window, with an
 * optional back-button strip on top. The constructor sizes the title strip from the platform and
 * scale factors, and initial() then builds the frame, the WebView and its listeners. initial()
 * must run before either update method, because both use webview. update() chooses its target from
 * the Config flags, and update(String) loads any given address after clearing the cache and
 * history. Links ending in .pdf are rerouted through the Google Docs viewer, and each touch
 * release saves a PNG snapshot of the whole window.
 */
package jalsanor.conference.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.FileOutputStream;

import jalsanor.conference.Main;
import jalsanor.hamastars.ebook.EnAndDecryption.MD5;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Window.CustomWindow;
import jalsanor.hamastars.ebook.utility.CustomButton;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

public class WebURLView extends RelativeLayout {

	final String DEV = "WebURLView";

	public WebView webview;
	public RelativeLayout.LayoutParams thisViewLayout;
	private CustomWindow baseLayout;

	/**
	 * Frame padding in pixels, set in initial() from a base of 7 scaled by GlobalSetting.
	 */
	int left, top, right, bottom;
	/**
	 * Top padding plus title height; initial() subtracts this from the web view height.
	 */
	int scrollBorderT;
	int titleHeight;
	int titleLogoTextSize;

	CustomButton backButton;

	Context context;
	RelativeLayout thisView;

	/**
	 * Prefix put in front of a PDF address, which is appended without encoding, so the PDF opens
	 * in the embedded viewer.
	 */
	final String googleDocs = "http://docs.google.com/gview?embedded=true&url=";

	public WebURLView(Context context) {
		super(context);
		this.context = context;
		thisView = this;
		// Example: a tablet with scaleHeight 1.5 gets a title strip 120 px tall.
		if (Config.platForm == GlobalSetting.PlatForm.Tablet) {
			titleLogoTextSize = (int) (26 * GlobalSetting.scaleWidth);
			titleHeight = (int) (80 * GlobalSetting.scaleHeight);
		} else {
			titleLogoTextSize = (int) (19 * GlobalSetting.scaleWidth);
			titleHeight = (int) (50 * GlobalSetting.scaleHeight);
		}

		// With isExecutiveYuan there is no title strip, and initial() also leaves out the back
		// button.
		if (Config.isExecutiveYuan) {
			titleHeight = 0;
		}
	}

	public void initial() {
		left = (int) (7 * GlobalSetting.scaleWidth);
		top = (int) (7 * GlobalSetting.scaleHeight);
		right = (int) (7 * GlobalSetting.scaleWidth);
		bottom = (int) (7 * GlobalSetting.scaleHeight);
		// Example: scaleHeight 2 and titleHeight 100 give top 14 and scrollBorderT 114.
		scrollBorderT = top + titleHeight;

		thisViewLayout = new RelativeLayout.LayoutParams(Main.contentWidth,
				Main.contentHeight);
		thisViewLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Places the pane below the strip whose height the button controller keeps in bgHeight.
		thisViewLayout.topMargin = Main.controller.buttonController.bgHeight;

		thisView.setLayoutParams(thisViewLayout);

		// Spans the whole content area; the frame uses it, and the web view size is derived from
		// it.
		RelativeLayout.LayoutParams bp = new RelativeLayout.LayoutParams(
				Main.contentWidth, Main.contentHeight);
		bp.topMargin = 0;
		bp.leftMargin = 0;

		setBackgroundColor(Color.TRANSPARENT);

		baseLayout = new CustomWindow(context);
		this.addView(baseLayout);
		baseLayout.setPand(left, top, right, bottom);
		baseLayout.setWindowSize(bp.width, bp.height);
		baseLayout.setLayoutParams(bp);
		buildCustomWindowBG(baseLayout);

		webview = new WebView(context);

		// Example: content height 800, scrollBorderT 114 and bottom 14 give a web view 672 px
		// tall, placed titleHeight below the top.
		RelativeLayout.LayoutParams wp = new RelativeLayout.LayoutParams(
				bp.width, bp.height - scrollBorderT - bottom);
		wp.topMargin = titleHeight;
		wp.leftMargin = 0;
		wp.height = bp.height - scrollBorderT - bottom;

		RelativeLayout.LayoutParams pln = new RelativeLayout.LayoutParams(
				140, titleHeight);
		pln.topMargin = 10;
		// Right-aligns the 140 px button strip: leftMargin is contentWidth minus 140.
		pln.leftMargin = Main.contentWidth - pln.width;

		if (!Config.isExecutiveYuan) {
			baseLayout.addView(buildTitleButton(), pln);
		}

		baseLayout.addView(webview, wp);

		// Build.VERSION.SDK is a string, so it is parsed; layer types exist from API 11, and the
		// whole pane is switched to software rendering.
		if (Integer.valueOf(Build.VERSION.SDK).intValue() >= 11) {
			this.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		webview.getSettings().setJavaScriptEnabled(true);
		webview.requestFocusFromTouch();
		webview.requestFocus();
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					int idx = url.indexOf("docs.google.com");

					Log.d(DEV, "index=" + idx);
					// Only PDFs not already on docs.google.com are wrapped, so the viewer address
					// is never wrapped twice; returning true stops the WebView from loading the
					// raw URL.
					if (url.endsWith(".pdf") && idx == -1) {
						String sURL = googleDocs + url;
						Log.d(DEV, "URL=" + sURL);
						view.loadUrl(sURL);
						return true;
					} else {
						return false;
					}
				} catch (Exception e) {
					return false;
				}
			}
		});

		WebSettings webSettings = webview.getSettings();
		int dpi = this.getResources().getDisplayMetrics().densityDpi;
		ZoomDensity zd = ZoomDensity.MEDIUM;

		// Zoom follows screen density: 120 dpi gives CLOSE, 240 gives FAR, and 160 or any other
		// value keeps MEDIUM.
		switch (dpi) {
		case 160:
			zd = ZoomDensity.MEDIUM;
			break;
		case 120:
			zd = ZoomDensity.CLOSE;
			break;
		case 240:
			zd = ZoomDensity.FAR;
			break;
		}

		webSettings.setDefaultZoom(zd);
		webSettings.setDefaultTextEncodingName("UTF-8");

		webview.setOnTouchListener(new OnTouchListener() {
			int i = 0;

			public boolean onTouch(View v, MotionEvent event) {
				// Every finger lift takes a full-window snapshot; returning false still lets the
				// WebView scroll and handle taps.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Log.d(DEV, "onTouch ACTION_UP " + System.nanoTime());
					captureContent();
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Log.d(DEV, "onTouch ACTION_DOWN " + System.nanoTime());
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				}
				return false;
			}
		});
	}

	/**
	 * Draws the activity's decor view into an ARGB_4444 bitmap and writes it as a PNG named by the
	 * current milliseconds into the app's files directory. The context must be an Activity, or the
	 * cast throws. Write errors are only printed.
	 */
	private void captureContent() {
		View view = ((Activity) context).getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bmp);
		view.draw(canvas);

		String fileName = context.getFilesDir() + "/" + System.currentTimeMillis()
				+ ".png";
		try (FileOutputStream out = new FileOutputStream(fileName)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Eight border images go around a white centre, numbered row by row: 01–03 top, 04 and 05 the
	 * sides, 06–08 bottom.
	 */
	private void buildCustomWindowBG(CustomWindow customView) {
		customView.setLeftTopBackGround(LoadAssetsImage
				.loadBitmap("meetingHub/contentViewBg/01.png"));
		customView.setTopBackGround(LoadAssetsImage
				.loadBitmap("meetingHub/contentViewBg/02.png"));
		customView.setRightTopBackGround(LoadAssetsImage
				.loadBitmap("meetingHub/contentViewBg/03.png"));
		customView.setLeftBackGround(LoadAssetsImage
				.loadBitmap("meetingHub/contentViewBg/04.png"));

		customView.setCenterBackGroundColor(Color.WHITE);
		customView.setRightBackGround(LoadAssetsImage
				.loadBitmap("meetingHub/contentViewBg/05.png"));
		customView.setLeftBottomBackGround(LoadAssetsImage
				.loadBitmap("meetingHub/contentViewBg/06.png"));
		customView.setBottomBackGround(LoadAssetsImage
				.loadBitmap("meetingHub/contentViewBg/07.png"));
		customView.setRightBottomBackGround(LoadAssetsImage
				.loadBitmap("meetingHub/contentViewBg/08.png"));
	}

	/**
	 * Without isControlYuan or isExecutiveYuan, urlPath stays empty and that empty address is
	 * loaded.
	 */
	public void update() {
		String urlPath = "";
		String postData = null;
		if (Config.isControlYuan) {
			String mac = "";
			// Example: "AA:BB:CC" becomes "AA-BB-CC"; a null address or one without a colon leaves
			// mac empty.
			if (GlobalSetting.MacAddress != null
					&& GlobalSetting.MacAddress.indexOf(":") != -1) {
				mac = GlobalSetting.MacAddress.replace(":", "-");
			}

			// the account and the password hash go in the request body, over HTTPS
			urlPath = "https://voting.example/SingleSignOnForVoting.aspx";
			// The values are joined as they are, without URL encoding.
			postData = "UserID="
					+ GlobalSetting.Account
					+ "&sPWD="
					+ MD5.md5(GlobalSetting.PassWord)
					+ "&RoomID="
					+ GlobalSetting.meetingRoomID
					+ "&mac="
					+ mac + "&v=m";

		} else if (Config.isExecutiveYuan) {
			urlPath = Config.HOST_URL + "signinlist.aspx?meetingID="
					+ GlobalSetting.initialMeetingRoomID;
		}
		Log.d(DEV, "URL=" + urlPath);

		webview.clearView();
		// postData is set only in the isControlYuan branch, so that case is sent as a POST and the
		// others as a GET.
		if (postData != null)
			webview.postUrl(urlPath, postData.getBytes());
		else
			webview.loadUrl(urlPath);
	}

	/**
	 * Unlike update(), this drops the cache and history, so back navigation cannot reach earlier
	 * pages.
	 */
	public void update(String urlPath) {
		Log.d(DEV, "URL=" + urlPath);
		webview.clearView();
		webview.clearCache(true);
		webview.clearHistory();
		webview.loadUrl(urlPath);
	}

	/**
	 * Back only hides the pane; the view and its loaded page stay attached.
	 */
	private OnClickListener backButtonListener = new OnClickListener() {
		public void onClick(View v) {
			thisView.setVisibility(View.GONE);
		}
	};

	public RelativeLayout buildTitleButton() {
		RelativeLayout titleLayout = new RelativeLayout(context);
		LayoutParams lp;

		backButton = new CustomButton(context);
		backButton.setText("回上層");
		backButton.setTextSize(titleLogoTextSize);
		backButton.setOnClickListener(backButtonListener);

		// The button size is fixed in pixels, while its text size is scaled.
		lp = new LayoutParams(120, 39);
		lp.leftMargin = 0;

		titleLayout.addView(backButton, lp);

		return titleLayout;
	}
}
