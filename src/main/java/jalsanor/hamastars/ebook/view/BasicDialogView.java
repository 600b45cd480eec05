/*
 * Builds a dimmed full-screen overlay that holds a white bordered box, with a bold title above a
 * vertical content area. Every scale-dependent size goes through applyScale. The constructor and
 * calculateNonScaledSize apply the dpi ratio with unscaled text, and setSize applies the ratio
 * pair that CheckDeviceLayout.scaledRatioOfView computes from the measured box and the screen
 * size. Callers fill the content, call calculateNonScaledSize, then call setSize. Release empties
 * and drops the children, after which the view cannot be used again.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;

/**
 * Full-screen dimmed overlay holding a white dialog box: a title over a content area.
 * Callers fill getContent(), then calculateNonScaledSize() and setSize() fit the box to the screen.
 */
public class BasicDialogView extends RelativeLayout
{
	// base sizes, before scaling
	private static final float titleTextSize = 22;
	private static final int boxPadding = 15;
	private static final int boxMargin = 20;
	private static final int titleGap = 10;
	private static final int cornerRadius = 8;

	private LinearLayout dialogBox;
	private TextView titleView;
	private LinearLayout content;
	private GradientDrawable boxBackground;
	private int dialogWidth = 0;
	private int dialogHeight = 0;

	public BasicDialogView(Context context)
	{
		super(context);
		// Black at alpha 0x99, about 60 percent opaque, dims the screen behind the box.
		setBackgroundColor(0x99000000);
		// the overlay takes the touches meant for the views under it
		setClickable(true);
		setGravity(Gravity.CENTER);

		dialogBox = new LinearLayout(context);
		dialogBox.setOrientation(LinearLayout.VERTICAL);
		boxBackground = new GradientDrawable();
		boxBackground.setColor(Color.WHITE);
		dialogBox.setBackground(boxBackground);
		dialogBox.setClickable(true);

		titleView = new TextView(context);
		titleView.setTextColor(0xFF222222);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams titleLP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleLP.gravity = Gravity.CENTER_HORIZONTAL;
		dialogBox.addView(titleView, titleLP);

		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		dialogBox.addView(content, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		addView(dialogBox, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		// applyScale reads the LayoutParams of both the title and the box, so it can only run
		// after the addView calls above have attached them.
		applyScale(1, CheckDeviceLayout.scaledRatioByDpi());
	}

	public void setTitle(String title)
	{
		titleView.setText(title);
	}

	// where the box sits inside the overlay (Gravity flags)
	public void setDialogGravity(int gravity)
	{
		setGravity(gravity);
	}

	public ViewGroup getContent()
	{
		return content;
	}

	// measure the box from its content at the unscaled (dpi only) sizes
	public void calculateNonScaledSize()
	{
		// The dpi-only scale is reapplied first, so a box already resized by setSize is measured
		// at its base sizes rather than at its previous ratio.
		applyScale(1, CheckDeviceLayout.scaledRatioByDpi());
		// An UNSPECIFIED spec lets the box take its natural size with no limit from the screen.
		// The result includes the box's padding but not the margins held in its LayoutParams.
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		dialogBox.measure(unspecified, unspecified);
		dialogWidth = dialogBox.getMeasuredWidth();
		dialogHeight = dialogBox.getMeasuredHeight();
	}

	public int getDialogWidth()
	{
		return dialogWidth;
	}

	public int getDialogHeight()
	{
		return dialogHeight;
	}

	// scale the box frame the way callers scale its children
	public void setSize()
	{
		// This must follow calculateNonScaledSize, because dialogWidth and dialogHeight stay 0
		// until that method measures the box. ratio[0] scales the text and ratio[1] scales the
		// frame.
		float[] ratio = CheckDeviceLayout.scaledRatioOfView(dialogWidth, dialogHeight, Config.ScreenWidth, Config.ScreenHeight);
		applyScale(ratio[0], ratio[1]);
		requestLayout();
	}

	private void applyScale(float textRatio, float sizeRatio)
	{
		// TextView.setTextSize(float) takes scaled pixels, so the title is 22 sp times textRatio.
		// The constructor passes a textRatio of 1, so the title is not changed by the dpi ratio
		// there.
		titleView.setTextSize(titleTextSize * textRatio);
		LinearLayout.LayoutParams titleLP = (LinearLayout.LayoutParams) titleView.getLayoutParams();
		titleLP.bottomMargin = (int) (titleGap * sizeRatio);
		titleView.setLayoutParams(titleLP);

		// Example with sizeRatio 1.5: padding is (int) 22.5 = 22, margin 30, title gap 15, corner
		// radius 12, and the stroke is max(1, 1) = 1 pixel.
		int pad = (int) (boxPadding * sizeRatio);
		dialogBox.setPadding(pad, pad, pad, pad);
		boxBackground.setCornerRadius(cornerRadius * sizeRatio);
		boxBackground.setStroke(Math.max(1, (int) sizeRatio), Color.GRAY);

		RelativeLayout.LayoutParams boxLP = (RelativeLayout.LayoutParams) dialogBox.getLayoutParams();
		int margin = (int) (boxMargin * sizeRatio);
		boxLP.setMargins(margin, margin, margin, margin);
		dialogBox.setLayoutParams(boxLP);
	}

	public void release()
	{
		content.removeAllViews();
		dialogBox.removeAllViews();
		removeAllViews();
		content = null;
		titleView = null;
		dialogBox = null;
		boxBackground = null;
	}
}
