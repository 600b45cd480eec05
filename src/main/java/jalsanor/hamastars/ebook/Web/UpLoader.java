package jalsanor.hamastars.ebook.Web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

/**
 * Uploads local files as multipart/form-data (file part "file") on a worker thread. For each
 * file finishHandler gets what 1 with obj "Finish &lt;reply&gt;", or what 0 with obj
 * "Error &lt;reply or reason&gt;". While it runs, a ProgressDialog is shown when the context is an
 * Activity.
 */
public class UpLoader
{
	private static final String TAG = "UpLoader";
	private static final int TIMEOUT = 15000;

	public Handler finishHandler;
	public boolean successWithMessage = true;
	public boolean failWithMessage = true;

	private Context context;
	private ArrayList<String[]> uploadList = new ArrayList<String[]>();

	public UpLoader(Context context)
	{
		this.context = context;
	}

	/**
	 * Queues localFile for upload to url. extra is not used.
	 */
	public void addUploadData(String url, String localFile, String extra)
	{
		uploadList.add(new String[] { url, localFile });
	}

	/**
	 * Uploads the queued files in order.
	 *
	 * @param waitMsg dialog message
	 * @param progressTitle dialog title
	 * @param cancelable the dialog can be cancelled by the user
	 * @param horizontal a percentage bar instead of a spinner
	 * @param indeterminate the bar shows no percentage
	 */
	public void uploadFile(String waitMsg, String progressTitle, final boolean cancelable, final boolean horizontal, final boolean indeterminate)
	{
		final Activity activity = context instanceof Activity ? (Activity) context : null;
		final ProgressDialog[] dialog = new ProgressDialog[1];

		if(activity != null)
		{
			final String message = waitMsg;
			final String title = progressTitle;
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					dialog[0] = new ProgressDialog(activity);
					dialog[0].setTitle(title);
					dialog[0].setMessage(message);
					dialog[0].setCancelable(cancelable);
					dialog[0].setProgressStyle(horizontal ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
					dialog[0].setIndeterminate(indeterminate);
					dialog[0].setMax(100);
					dialog[0].show();
				}
			});
		}

		final ArrayList<String[]> list = new ArrayList<String[]>(uploadList);
		uploadList.clear();

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				ArrayList<String> results = new ArrayList<String>();
				for(String[] item : list)
					results.add(upload(item[0], item[1], horizontal && !indeterminate ? activity : null, dialog));

				if(activity != null)
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if(dialog[0] != null && dialog[0].isShowing())
								dialog[0].dismiss();
						}
					});
				}

				for(final String result : results)
				{
					boolean success = result.startsWith("Finish ");

					if(activity != null && ((success && successWithMessage) || (!success && failWithMessage)))
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
							}
						});
					}

					if(finishHandler != null)
						finishHandler.sendMessage(Message.obtain(finishHandler, success ? 1 : 0, result));
				}
			}
		}).start();
	}

	/**
	 * Sends one file, updating the dialog's percentage when progressActivity is not null.
	 * Returns "Finish <reply>" or "Error <reply or reason>".
	 */
	private String upload(String url, String localFile, Activity progressActivity, final ProgressDialog[] dialog)
	{
		HttpURLConnection connection = null;
		try
		{
			File file = new File(localFile);
			String boundary = "----" + UUID.randomUUID().toString().replace("-", "");

			//組成 multipart 內容
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while((count = in.read(buffer)) != -1)
				body.write(buffer, 0, count);
			in.close();
			body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			byte[] data = body.toByteArray();

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			connection.setFixedLengthStreamingMode(data.length);

			//分段送出並更新進度
			OutputStream out = connection.getOutputStream();
			int sent = 0;
			while(sent < data.length)
			{
				int size = Math.min(8192, data.length - sent);
				out.write(data, sent, size);
				sent += size;
				if(progressActivity != null)
				{
					final int percent = (int) (sent * 100L / data.length);
					progressActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if(dialog[0] != null)
								dialog[0].setProgress(percent);
						}
					});
				}
			}
			out.close();

			int code = connection.getResponseCode();
			InputStream reply = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			String text = "";
			if(reply != null)
			{
				ByteArrayOutputStream replyBody = new ByteArrayOutputStream();
				while((count = reply.read(buffer)) != -1)
					replyBody.write(buffer, 0, count);
				reply.close();
				text = replyBody.toString("UTF-8");
			}

			if(code != HttpURLConnection.HTTP_OK)
				return "Error " + (text.equals("") ? "HTTP " + code : text);
			if(text.startsWith("Error"))
				return text;
			return "Finish " + text;
		}
		catch(Exception e)
		{
			Log.e(TAG, "upload " + e.toString());
			return "Error " + e.toString();
		}
		finally
		{
			if(connection != null)
				connection.disconnect();
		}
	}
}
