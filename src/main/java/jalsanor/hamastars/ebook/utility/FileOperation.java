package jalsanor.hamastars.ebook.utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * File helpers: delete, copy, write, download and read files.
 */
public class FileOperation
{
	private static final String TAG = "FileOperation";
	private static final int TIMEOUT = 15000;

	/**
	 * Deletes a file or a folder with everything in it.
	 */
	public static void delFolder(String path)
	{
		if(path == null)
			return;
		delete(new File(path));
	}

	/**
	 * Deletes everything inside a folder, keeping the folder. A null path is ignored.
	 */
	public static void delAllFileFromFolder(String path)
	{
		if(path == null)
			return;
		File[] files = new File(path).listFiles();
		if(files == null)
			return;
		for(File file : files)
			delete(file);
	}

	private static void delete(File file)
	{
		File[] children = file.listFiles();
		if(children != null)
		{
			for(File child : children)
				delete(child);
		}
		file.delete();
	}

	/**
	 * Copies src to dst, replacing dst.
	 */
	public static void copyFile(String src, String dst) throws IOException
	{
		InputStream in = new FileInputStream(src);
		try
		{
			OutputStream out = new FileOutputStream(dst);
			try
			{
				copy(in, out);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Writes text to the file as UTF-8, replacing its content.
	 */
	public static void writeStringToFile(String path, String text) throws IOException
	{
		Writer writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
		try
		{
			writer.write(text == null ? "" : text);
		}
		finally
		{
			writer.close();
		}
	}

	/**
	 * True if the name or URL ends with an image extension.
	 */
	public static boolean isImage(String url)
	{
		if(url == null)
			return false;
		String name = url.toLowerCase();
		return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
				|| name.endsWith(".gif") || name.endsWith(".bmp") || name.endsWith(".webp");
	}

	/**
	 * Downloads url into path. False (and no file) when the URL is bad or the download fails.
	 */
	public static boolean getUrlImageSaveToFile(String url, String path)
	{
		HttpURLConnection connection = null;
		File file = new File(path);
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try
			{
				copy(in, out);
			}
			finally
			{
				out.close();
				in.close();
			}
			return true;
		}
		catch(Exception e)
		{
			Log.e(TAG, "getUrlImageSaveToFile " + e.toString());
			file.delete();
			return false;
		}
		finally
		{
			if(connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Encodes the bitmap as PNG. The second argument is not used. Null for a null bitmap.
	 */
	public static byte[] Bitmap2Bytes(Bitmap bitmap, Object unused)
	{
		if(bitmap == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Reads the whole file.
	 */
	public static byte[] getBytesFromFile(File file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		int count;
		while((count = in.read(buffer)) != -1)
			out.write(buffer, 0, count);
	}
}
