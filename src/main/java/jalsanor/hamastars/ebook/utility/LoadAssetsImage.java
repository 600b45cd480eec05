package jalsanor.hamastars.ebook.utility;

import java.io.InputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import jalsanor.hamastars.ebook.Loader.Config;

/** Decodes images from the app's assets (through Config.assetManager). */
public class LoadAssetsImage
{
	/** Bitmap of assets/<assetPath>, or null when it is missing. */
	public static Bitmap loadBitmap(String assetPath)
	{
		if (Config.assetManager == null)
		{
			return null;
		}
		try (InputStream in = Config.assetManager.open(assetPath))
		{
			return BitmapFactory.decodeStream(in);
		}
		catch (Exception e)
		{
			Log.w("LoadAssetsImage", "loadBitmap " + assetPath + " " + e);
			return null;
		}
	}
}
