package jalsanor.hamastars.ebook.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

/**
 * Bitmap helpers: load from a URL or a file, scale, and save.
 */
public class BitmapOperation
{
	private static final String TAG = "BitmapOperation";
	private static final int TIMEOUT = 15000;

	//最大邊長, 超過就縮小
	private static final int MAX_SIDE = 2048;

	/**
	 * Downloads and decodes an image. Null on failure. Blocks, so call it off the UI thread.
	 */
	public static Bitmap getUrlBitMap(String url)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			InputStream in = connection.getInputStream();
			try
			{
				return BitmapFactory.decodeStream(in);
			}
			finally
			{
				in.close();
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "getUrlBitMap " + e.toString());
			return null;
		}
		finally
		{
			if(connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Decodes a local image file whatever its extension. Null if it is missing or not an image.
	 */
	public static Bitmap getBitMap(String path)
	{
		if(path == null || !new File(path).isFile())
			return null;
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Scales the bitmap to width x height.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height)
	{
		if(bitmap == null)
			return null;
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Scales the bitmap down, keeping its aspect, when a side is longer than MAX_SIDE.
	 * Otherwise returns the same bitmap.
	 */
	public static Bitmap BitmapTooLargeScale(Bitmap bitmap)
	{
		if(bitmap == null)
			return null;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int longSide = Math.max(width, height);
		if(longSide <= MAX_SIDE)
			return bitmap;

		float scale = (float) MAX_SIDE / longSide;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
	}

	/**
	 * Saves the bitmap as JPEG to dir/fileName (dir is created when missing) and returns that
	 * File. A null bitmap writes nothing.
	 */
	public static File saveBitmapToFile(Bitmap bitmap, String dir, String fileName)
	{
		File folder = new File(dir);
		if(!folder.exists())
			folder.mkdirs();
		File file = new File(folder, fileName);

		if(bitmap == null)
			return file;

		try
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			finally
			{
				out.close();
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "saveBitmapToFile " + e.toString());
		}
		return file;
	}
}
