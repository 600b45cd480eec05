/*
 * Draws a single-line black label over a two-state background loaded from an asset folder, and
 * sizes itself from base units. Two ratios drive its look: textRatio multiplies the base text
 * size, and sizeRatio multiplies padding, width and height. setSize recomputes both ratios, from
 * the parent and bounded sizes when all four are positive and from the dpi ratio otherwise.
 * onMeasure lets the label widen the button but fixes its height. release recycles the bitmaps, so
 * the button must not be drawn afterwards.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.TextView;

import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

/**
 * Text button over the images normal.png / pressed.png of an asset folder.
 * Widths and heights are base units, scaled by the dpi ratio, or once setParentSize has
 * been given, by CheckDeviceLayout.scaledRatioOfView(parent size, bounded size).
 */
public class BlackTextButton extends TextView
{
	// base sizes, before scaling
	private static final int defaultButtonHeight = 30;
	private static final float defaultTextSize = 18;
	private static final int sidePadding = 8;

	private Bitmap normalBitmap;
	private Bitmap pressedBitmap;

	private int buttonWidth = 0;	// 0: as wide as the label
	private int buttonHeight;
	private int buttonTotalHeight = 0;	// pixels, used as is when set
	private int boundedWidth = 0;
	private int boundedHeight = 0;
	private int parentWidth = 0;
	private int parentHeight = 0;

	private float sizeRatio;
	private float textRatio;
	private float baseTextSize;

	public BlackTextButton(Context context, String label, String assetFolder)
	{
		super(context);
		buttonHeight = defaultButtonHeight;
		baseTextSize = defaultTextSize;
		textRatio = 1;
		sizeRatio = CheckDeviceLayout.scaledRatioByDpi();

		setText(label);
		setGravity(Gravity.CENTER);
		setSingleLine(true);
		setTextColor(Color.BLACK);
		// Calls the superclass directly because baseTextSize is already set and textRatio is 1 at
		// this point.
		super.setTextSize(baseTextSize);
		setSidePadding();

		normalBitmap = LoadAssetsImage.loadBitmap(assetFolder + "normal.png");
		pressedBitmap = LoadAssetsImage.loadBitmap(assetFolder + "pressed.png");
		StateListDrawable states = new StateListDrawable();
		// StateListDrawable uses the first state set that matches, so the pressed entry must come
		// before the empty set, which matches every state. A missing image falls back to solid
		// blue, darker when pressed.
		states.addState(new int[] { android.R.attr.state_pressed }, pressedBitmap != null
				? new BitmapDrawable(context.getResources(), pressedBitmap) : new ColorDrawable(0xFF2B5C9E));
		states.addState(new int[] {}, normalBitmap != null
				? new BitmapDrawable(context.getResources(), normalBitmap) : new ColorDrawable(0xFF4A8AD4));
		setBackground(states);
		setClickable(true);
	}

	// base width
	public void setButtonWidth(int w)
	{
		buttonWidth = w;
		requestLayout();
	}

	// base height
	public void setButtonHeight(int h)
	{
		buttonHeight = h;
		requestLayout();
	}

	// final height in pixels
	public void setButtonTotalHeight(int px)
	{
		buttonTotalHeight = px;
		requestLayout();
	}

	// the reference (screen) size
	public void setParentBoundedSize(int w, int h)
	{
		// Neither this setter nor setParentSize requests layout, so the sizes take effect only at
		// the next setSize.
		boundedWidth = w;
		boundedHeight = h;
	}

	// the size of the view the button sits in
	public void setParentSize(int w, int h)
	{
		parentWidth = w;
		parentHeight = h;
	}

	public void setSize()
	{
		if (parentWidth > 0 && parentHeight > 0 && boundedWidth > 0 && boundedHeight > 0)
		{
			float[] ratio = CheckDeviceLayout.scaledRatioOfView(parentWidth, parentHeight, boundedWidth, boundedHeight);
			textRatio = ratio[0];
			sizeRatio = ratio[1];
		}
		else
		{
			textRatio = 1;
			sizeRatio = CheckDeviceLayout.scaledRatioByDpi();
		}
		super.setTextSize(baseTextSize * textRatio);
		setSidePadding();
		requestLayout();
	}

	@Override
	public void setTextSize(float size)
	{
		// The base size is kept apart from the applied size, so a later setSize can reapply it
		// with a new textRatio without compounding.
		baseTextSize = size;
		super.setTextSize(size * textRatio);
	}

	private void setSidePadding()
	{
		int pad = (int) (sidePadding * sizeRatio);
		setPadding(pad, 0, pad, 0);
	}

	// the background image does not set a minimum size
	@Override
	protected int getSuggestedMinimumWidth()
	{
		return 0;
	}

	@Override
	protected int getSuggestedMinimumHeight()
	{
		return 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Example with sizeRatio 2: a buttonWidth of 0 keeps the label's measured width, while a
		// buttonWidth of 50 gives at least 100 pixels. The height becomes 60 pixels from the
		// default 30, unless buttonTotalHeight is positive, in which case it is used as is.
		int w = Math.max(getMeasuredWidth(), Math.round(buttonWidth * sizeRatio));
		int h = buttonTotalHeight > 0 ? buttonTotalHeight : Math.round(buttonHeight * sizeRatio);
		// resolveSize keeps these sizes under AT_MOST specs only up to the limit, and replaces
		// them with the given size under EXACTLY specs.
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	public void release()
	{
		// The background is detached before the bitmaps are recycled, so no drawable is left to
		// draw a recycled bitmap.
		setBackground(null);
		if (normalBitmap != null)
		{
			normalBitmap.recycle();
			normalBitmap = null;
		}
		if (pressedBitmap != null)
		{
			pressedBitmap.recycle();
			pressedBitmap = null;
		}
	}
}
