package jalsanor.hamastars.ebook.Web;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.util.Log;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * Resumable downloader of the queued books (DownloadQueue). Each book's file goes to
 * Config.ZipRootDirectoryPath under the file name of its URL; when a download ends, its entry
 * leaves the queue and the next entry's download starts.
 */
public class DownLoader
{
	private static final String TAG = "ebook.DownLoader";
	private static final int TIMEOUT = 15000;

	private String url;

	/**
	 * A downloader for MyDownloadThread; the context is not needed here.
	 */
	public DownLoader(Context context)
	{
	}

	public DownLoader(Context context, String url)
	{
		this.url = url;
	}

	/**
	 * Starts the download of this downloader's URL and attaches the thread to its queue entry.
	 *
	 * @param resume continue a partly downloaded file
	 * @param unusedFlag not used here
	 * @param unusedText not used here
	 */
	public void downloadToSDCard(boolean resume, boolean unusedFlag, String unusedText)
	{
		MyDownloadThread thread = new MyDownloadThread(resume, url);
		synchronized(DownloadQueue.downloadURLQueue)
		{
			for(DownloadingBook book : DownloadQueue.downloadURLQueue)
			{
				if(book.getUrlPath().equals(url) && book.getDownloadThread() == null)
				{
					book.setDownloadThread(thread);
					break;
				}
			}
		}
		thread.start();
	}

	/**
	 * Downloads one URL into Config.ZipRootDirectoryPath, with an HTTP Range header when
	 * resuming a partly downloaded file, then starts the next queued book.
	 */
	public class MyDownloadThread extends Thread
	{
		private boolean resume;
		private String downloadUrl;

		public MyDownloadThread(boolean resume, String url)
		{
			this.resume = resume;
			this.downloadUrl = url;
		}

		@Override
		public void run()
		{
			download();
			startNext();
		}

		private void download()
		{
			HttpURLConnection connection = null;
			try
			{
				File folder = new File(Config.ZipRootDirectoryPath);
				if(!folder.exists())
					folder.mkdirs();
				File file = new File(folder, downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1));

				long offset = resume && file.exists() ? file.length() : 0;

				connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				if(offset > 0)
					connection.setRequestProperty("Range", "bytes=" + offset + "-");

				int code = connection.getResponseCode();
				if(code == 416)
				{
					//檔案已下載完成
					Log.d(TAG, "already complete: " + file.getPath());
					return;
				}
				if(code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
				{
					Log.e(TAG, "HTTP " + code + " " + downloadUrl);
					return;
				}

				//206 續傳接在檔尾, 200 重新下載
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file, code == HttpURLConnection.HTTP_PARTIAL);
				try
				{
					byte[] buffer = new byte[8192];
					int count;
					while((count = in.read(buffer)) != -1)
						out.write(buffer, 0, count);
				}
				finally
				{
					out.close();
					in.close();
				}
				Log.d(TAG, "downloaded " + file.getPath());
			}
			catch(Exception e)
			{
				Log.e(TAG, "download " + downloadUrl + " " + e.toString());
			}
			finally
			{
				if(connection != null)
					connection.disconnect();
			}
		}

		/**
		 * Removes this download from the queue and starts the next queued book.
		 */
		private void startNext()
		{
			synchronized(DownloadQueue.downloadURLQueue)
			{
				for(int i = 0; i < DownloadQueue.downloadURLQueue.size(); i++)
				{
					DownloadingBook book = DownloadQueue.downloadURLQueue.get(i);
					if(book.getDownloadThread() == this || (book.getDownloadThread() == null && book.getUrlPath().equals(downloadUrl)))
					{
						DownloadQueue.downloadURLQueue.remove(i);
						break;
					}
				}

				if(DownloadQueue.downloadURLQueue.isEmpty())
				{
					GlobalSetting.isDownloading = false;
					return;
				}

				DownloadingBook next = DownloadQueue.downloadURLQueue.get(0);
				if(next.getDownloadThread() == null)
					next.setDownloadThread(new MyDownloadThread(true, next.getUrlPath()));
				if(next.getDownloadThread().getState() == Thread.State.NEW)
					next.getDownloadThread().start();
			}
		}
	}
}
