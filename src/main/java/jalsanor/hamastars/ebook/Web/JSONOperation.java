package jalsanor.hamastars.ebook.Web;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

import android.util.Log;

/**
 * Posts a map as a JSON object and returns the reply body.
 */
public class JSONOperation
{
	private static final String TAG = "JSONOperation";
	private static final int TIMEOUT = 15000;

	/**
	 * POSTs params as a JSON object (UTF-8) to url. Returns the body, or "" on any failure.
	 * Blocks, so call it off the UI thread.
	 */
	public static String post(String url, HashMap<String, Object> params)
	{
		HttpURLConnection connection = null;
		try
		{
			byte[] data = new JSONObject(params).toString().getBytes("UTF-8");

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setFixedLengthStreamingMode(data.length);

			OutputStream out = connection.getOutputStream();
			out.write(data);
			out.close();

			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				Log.e(TAG, "post HTTP " + connection.getResponseCode() + " " + url);
				return "";
			}

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while((count = in.read(buffer)) != -1)
				body.write(buffer, 0, count);
			in.close();
			return body.toString("UTF-8");
		}
		catch(Exception e)
		{
			Log.e(TAG, "post " + e.toString());
			return "";
		}
		finally
		{
			if(connection != null)
				connection.disconnect();
		}
	}
}
