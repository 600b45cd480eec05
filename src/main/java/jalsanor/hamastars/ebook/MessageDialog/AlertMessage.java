package jalsanor.hamastars.ebook.MessageDialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Holds one AlertDialog.Builder showing a title; callers add buttons and show it.
 */
public class AlertMessage
{
	private Context context;
	private String title = "";
	private AlertDialog.Builder builder = null;

	public AlertMessage(Context context)
	{
		this.context = context;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void createAlertDialog()
	{
		builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
	}

	// the same builder on every call
	public AlertDialog.Builder getAlertDialog()
	{
		return builder;
	}
}
