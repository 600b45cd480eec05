package jalsanor.hamastars.ebook.Web;

import android.content.Context;

/**
 * App-wide alert/announcement component, created once at start-up.
 */
public class WebViewForAlertInform
{
	private static WebViewForAlertInform self;

	private Context context;

	private WebViewForAlertInform(Context context)
	{
		//保留應用程式的 Context, 不持有 Activity
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * The single instance, created on the first call.
	 */
	public static synchronized WebViewForAlertInform getSelf(Context context)
	{
		if(self == null)
			self = new WebViewForAlertInform(context);
		return self;
	}
}
