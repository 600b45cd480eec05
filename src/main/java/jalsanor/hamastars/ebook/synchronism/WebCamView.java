// Stand-in: the web-cam video overlay (camera and video stream) is not rebuilt. It is an empty
// view with the members the app calls.
package jalsanor.hamastars.ebook.synchronism;

import android.content.Context;
import android.view.View;

public class WebCamView extends View
{
	public View thisView;

	public WebCamView(Context context)
	{
		super(context);
		thisView = this;
	}

	public void release()
	{
		thisView = null;
	}
}
