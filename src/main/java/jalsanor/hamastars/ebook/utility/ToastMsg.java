package jalsanor.hamastars.ebook.utility;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/** Shows a toast when constructed. */
public class ToastMsg
{
	public ToastMsg(Context c, String text)
	{
		Toast.makeText(c, text == null ? "" : text, Toast.LENGTH_SHORT).show();
	}

	/** Toast raised yOffset pixels above the bottom edge, shown longer. */
	public ToastMsg(Context c, String text, int yOffset)
	{
		Toast toast = Toast.makeText(c, text == null ? "" : text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, yOffset);
		toast.show();
	}
}
