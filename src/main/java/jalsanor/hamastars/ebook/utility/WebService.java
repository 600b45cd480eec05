package jalsanor.hamastars.ebook.utility;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import android.util.Log;

/**
 * Client of one ASP.NET .asmx web method through its HTTP-POST binding: the arguments go
 * form-encoded to url + "/" + method, and the reply is an XML &lt;string&gt; element whose
 * text is returned unescaped. Any failure gives exactly "Error". Blocks, so call it off the
 * UI thread.
 */
public class WebService
{
	private static final String TAG = "WebService";
	private static final int TIMEOUT = 15000;

	private String url;
	private String methodName;

	public WebService(String url, String methodName)
	{
		this.url = url;
		this.methodName = methodName;
	}

	/**
	 * Calls the method with one named argument.
	 */
	public String getWebServiceReportString(String paramName, String value)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(paramName, value);
		return getWebServiceReportString(params);
	}

	/**
	 * Calls the method with several named arguments.
	 */
	public String getWebServiceReportString(HashMap<String, String> params)
	{
		HttpURLConnection connection = null;
		try
		{
			//組成表單內容
			StringBuilder body = new StringBuilder();
			for(Map.Entry<String, String> entry : params.entrySet())
			{
				if(body.length() > 0)
					body.append('&');
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				body.append('=');
				body.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
			}
			byte[] data = body.toString().getBytes("UTF-8");

			connection = (HttpURLConnection) new URL(url + "/" + methodName).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			connection.setFixedLengthStreamingMode(data.length);

			OutputStream out = connection.getOutputStream();
			out.write(data);
			out.close();

			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				Log.e(TAG, methodName + " HTTP " + connection.getResponseCode());
				return "Error";
			}

			//取出 <string> 的內容
			InputStream in = connection.getInputStream();
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			in.close();

			NodeList nodes = document.getElementsByTagName("string");
			if(nodes.getLength() == 0)
				return "Error";

			String text = nodes.item(0).getTextContent();
			return text == null ? "" : text;
		}
		catch(Exception e)
		{
			Log.e(TAG, methodName + " " + e.toString());
			return "Error";
		}
		finally
		{
			if(connection != null)
				connection.disconnect();
		}
	}
}
