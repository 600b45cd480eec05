package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.EditText;

/**
 * Plain single-line text field with a light box, used in the login and new-member dialogs.
 */
public class CustomEditText extends EditText
{
	public CustomEditText(Context context)
	{
		super(context);
		setSingleLine(true);
		setTextColor(Color.BLACK);
		setHintTextColor(Color.GRAY);

		// white box with a grey border
		float density = context.getResources().getDisplayMetrics().density;
		GradientDrawable box = new GradientDrawable();
		box.setColor(Color.WHITE);
		box.setStroke(Math.max(1, (int) density), Color.GRAY);
		box.setCornerRadius(4 * density);
		setBackground(box);
		int pad = (int) (4 * density);
		setPadding(pad, 0, pad, 0);
	}
}
