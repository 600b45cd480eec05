/*
 * A full-screen login page: a bar with a back button sits above a WebView, and a spinner shows
 * while pages load. The client watches for a single sign-on address carrying UserID and sPWD in
 * its query. When it sees one, it stores the account and the decoded password in GlobalSetting,
 * starts a LoginThread that reports to SettingView's handler, and tears itself down. release() is
 * the teardown for both back and sign-on, and it nulls the fields, so it must run at most once and
 * the instance cannot be reused afterwards.
 */
package jalsanor.conference.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;

import jalsanor.conference.LoginThread;
import jalsanor.conference.Main;
import jalsanor.conference.views.SettingView;
import jalsanor.hamastars.ebook.EnAndDecryption.XCoder;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.BlackTextButton;

public class LoginWebView extends RelativeLayout {

	private Context	context		= null;

	private LinearLayout		baseLayout	= null;
	private RelativeLayout barView = null;
	private BlackTextButton    backButton = null;
	private WebView    webView = null;
	private ProgressBar progressCircle = null;
	
	/**
	 * Base height before scaling; for example, a scaledRatio of 1.5 gives 64 px.
	 */
	private int    barHeight = 43;

	public LoginWebView(Context context) {
		super(context);

		this.context = context;
		barHeight = (int) (barHeight * Main.scaledRatio);
		
		baseLayout = new LinearLayout(this.context);
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		this.addView(baseLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		
		// create bar view
		barView = new RelativeLayout(this.context);
		// The bar background follows the saved bookcase style, default 1, for example
		// bookcaseBg/type1/bar.jpg.
		SharedPreferences sp = this.context.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
		int sharedPreferenceBackgroundStyle = sp.getInt("bookCaseBackgroundStyle", 1);
		barView.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("bookcaseBg"+File.separator+"type"+Integer.toString(sharedPreferenceBackgroundStyle)+File.separator+"bar.jpg")));
		baseLayout.addView(barView, new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, barHeight));
		LinearLayout barLayout = new LinearLayout(this.context);
		barLayout.setOrientation(LinearLayout.HORIZONTAL);
		barView.addView(barLayout);
		// back button
		backButton = Utility.createBarButton(this.context, barView, Utility.getString("back", "返回"), null, barLayout);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				release();
			}
		});
		
		// create web view
		webView = new WebView(this.context);
		WebSettings settings = webView.getSettings();
		// Example: a screen height of 1280 and a bar of 64 give a web view 1216 px tall.
		baseLayout.addView(webView, new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, Config.ScreenHeight - barHeight));
		
		// web view setting
		settings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new CustomWebViewClient());
		
		// The spinner is added to this layout rather than baseLayout, so it sits centred over the
		// web view; it stays hidden until a page starts.
		progressCircle = new ProgressBar(this.context, null, android.R.attr.progressBarStyleInverse);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(70.0f*Main.scaledRatioWithDeviceSize), (int)(70.0f*Main.scaledRatioWithDeviceSize));
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		progressCircle.setVisibility(View.GONE);
		this.addView(progressCircle, params);
	}
	
	public void loadWebUrl(String webAddress) {
		webView.loadUrl(webAddress);
	}
	
	public void show() {
		this.setVisibility(View.VISIBLE);
		this.bringToFront();
	}
	
	public void release() {
		
		// release web view
		baseLayout.removeAllViews();
		baseLayout = null;
		
		// The bitmap is recycled because the bar is discarded; the cast relies on the
		// BitmapDrawable set in the constructor.
		if( barView.getBackground()!=null && ((BitmapDrawable)barView.getBackground()).getBitmap()!=null )
			((BitmapDrawable)barView.getBackground()).getBitmap().recycle();
		barView.removeAllViews();
		barView = null;
		
		// Loading a blank page first stops the current page before the WebView is destroyed.
		webView.loadUrl("about:blank");
		webView.clearHistory();
		webView.clearCache(true);
		webView.freeMemory();
		webView.destroy();
		webView = null;

		progressCircle = null;
		
		this.removeAllViews();
		
		if( this.getParent()!=null )
		((ViewGroup) this.getParent()).removeView(this);
		
		// Clears the controller's reference, so a fresh instance must be built next time.
		Main.controller.loginWebView = null;
	}
	
	private class CustomWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// progressCircle can already be null after release(), so both callbacks check it
			// first.
			if (progressCircle != null)
				progressCircle.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (progressCircle != null)
				progressCircle.setVisibility(View.GONE);

		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Example: "…SingleSignOn.aspx?UserID=a&sPWD=xyz" sets Account to "a" and PassWord to
			// XDecode("xyz").
			if(url.contains("SingleSignOn.aspx?")) {
				String smParseURL = url.substring(url.indexOf("?")+1);
				String[] smContent = smParseURL.split("&");
				for( int i=0; i<smContent.length; i++ ) {
					String key = smContent[i].split("=")[0];
					// A pair without '=' gets an empty value, and the -1 limit keeps an empty
					// value for "UserID="; only the text between the first and second '=' is kept.
					String value = smContent[i].contains("=") ? smContent[i].split("=", -1)[1] : "";
					if( key.equals("UserID") )
						GlobalSetting.Account = value;
					else if( key.equals("sPWD") )
						GlobalSetting.PassWord = XCoder.XDecode(value);
				}
				// Created lazily so that LoginThread has a handler to report to.
				if( Main.controller.settingView==null )
					Main.controller.settingView = new SettingView(context);
				LoginThread login = new LoginThread(context, Main.controller.settingView.LoginThreadhandler);
				login.start();
				release();
			}
			else
				view.loadUrl(url);
			return true;
		}
	}
}
