package jalsanor.hamastars.ebook.Web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One multipart/form-data POST: setPost sends the fields and a file, getResult reads the reply.
 * Blocks, so use it off the UI thread.
 */
public class HttpClient
{
	private String url;
	private HashMap<String, String> headers;
	private int connectTimeout = 15000;
	private int readTimeout = 15000;
	private HttpURLConnection connection;

	/**
	 * headers are sent as extra request headers; the Content-Type is always the multipart one.
	 */
	public HttpClient(String url, HashMap<String, String> headers)
	{
		this.url = url;
		this.headers = headers;
	}

	public void setConnectTimeout(int ms)
	{
		connectTimeout = ms;
	}

	public void setReadTimeout(int ms)
	{
		readTimeout = ms;
	}

	/**
	 * Sends the text fields (may be null) and the file as the part fileField with the given
	 * MIME type.
	 */
	public void setPost(HashMap<String, String> fields, String fileField, File file, String mime) throws IOException
	{
		String boundary = "----" + UUID.randomUUID().toString().replace("-", "");

		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		if(headers != null)
		{
			for(Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
		}
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeMultipart(body, boundary, fields, fileField, file, mime);
		connection.setFixedLengthStreamingMode(body.size());

		OutputStream out = connection.getOutputStream();
		try
		{
			body.writeTo(out);
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * The reply body (also for an HTTP error status).
	 */
	public String getResult() throws IOException
	{
		try
		{
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			if(in == null)
				return "Error HTTP " + connection.getResponseCode();
			try
			{
				return readAll(in);
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			connection.disconnect();
		}
	}

	/**
	 * Writes text fields and one file part as multipart/form-data.
	 */
	private static void writeMultipart(OutputStream out, String boundary, HashMap<String, String> fields, String fileField, File file, String mime) throws IOException
	{
		if(fields != null)
		{
			for(Map.Entry<String, String> field : fields.entrySet())
			{
				out.write(("--" + boundary + "\r\n"
						+ "Content-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
						+ (field.getValue() == null ? "" : field.getValue()) + "\r\n").getBytes("UTF-8"));
			}
		}

		out.write(("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + file.getName() + "\"\r\n"
				+ "Content-Type: " + mime + "\r\n\r\n").getBytes("UTF-8"));
		InputStream in = new FileInputStream(file);
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		}
		finally
		{
			in.close();
		}
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
	}

	private static String readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while((count = in.read(buffer)) != -1)
			body.write(buffer, 0, count);
		return body.toString("UTF-8");
	}
}
