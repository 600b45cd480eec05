package jalsanor.hamastars.ebook.utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/** Screen metrics and the size ratios derived from them. */
public class CheckDeviceLayout
{
	// layout the hard-coded pixel sizes were made for
	private static final float REFERENCE_WIDTH = 1280f;
	private static final float REFERENCE_HEIGHT = 800f;

	private static float density = 0f;

	/** Reads the display metrics and sets GlobalSetting.scaleWidth/scaleHeight. */
	public CheckDeviceLayout(Activity a)
	{
		int[] size = Utility.getScreenSize(a);
		density = a.getResources().getDisplayMetrics().density;
		GlobalSetting.scaleWidth = size[0] / REFERENCE_WIDTH;
		GlobalSetting.scaleHeight = size[1] / REFERENCE_HEIGHT;
	}

	/** Size ratio from the screen density (1 at 160 dpi). */
	public static float scaledRatioByDpi()
	{
		if (density <= 0f)
		{
			return Resources.getSystem().getDisplayMetrics().density;
		}
		return density;
	}

	/** Physical screen diagonal in inches. */
	public static float getDeviceSize(Context c)
	{
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		double w = dm.widthPixels / (double) dm.xdpi;
		double h = dm.heightPixels / (double) dm.ydpi;
		return (float) Math.sqrt(w * w + h * h);
	}

	/** Text size (sp) for a base size made for a 10-inch screen. */
	public static float scaledRatioOfText(Context c, int base)
	{
		return base * getDeviceSize(c) / 10f;
	}

	/**
	 * Ratios for a dialog whose unscaled size is (w,h) px on a (screenW,screenH) px screen:
	 * [1] scales pixel sizes like the reference layout, but keeps the dialog inside the screen;
	 * [0] the same for text sizes given in sp (the system already applies the density).
	 */
	public static float[] scaledRatioOfView(int w, int h, int screenW, int screenH)
	{
		float ratio = Math.min(screenW / REFERENCE_WIDTH, screenH / REFERENCE_HEIGHT);
		if (w > 0)
		{
			ratio = Math.min(ratio, screenW * 0.9f / w);
		}
		if (h > 0)
		{
			ratio = Math.min(ratio, screenH * 0.9f / h);
		}
		return new float[] { ratio / scaledRatioByDpi(), ratio };
	}
}
