package jalsanor.hamastars.ebook.Web;

import java.util.ArrayList;

/**
 * The books waiting for, or in, a download. Synchronize on downloadURLQueue to use it.
 */
public class DownloadQueue
{
	public static ArrayList<DownloadingBook> downloadURLQueue = new ArrayList<DownloadingBook>();

	/**
	 * True when the download thread of a queued book is running.
	 */
	public static boolean isHaveBookDownloading()
	{
		synchronized(downloadURLQueue)
		{
			for(DownloadingBook book : downloadURLQueue)
			{
				if(book.getDownloadThread() != null && book.getDownloadThread().isAlive())
					return true;
			}
			return false;
		}
	}
}
