package jalsanor.hamastars.ebook.Web;

/**
 * One entry of DownloadQueue: the book URL and the thread that downloads it.
 */
public class DownloadingBook
{
	private String urlPath;
	private volatile Thread downloadThread;

	/**
	 * @param urlPath the book's URL
	 * @param folderType the kind of folder it goes to ("Books"); not used here
	 * @param extra not used
	 */
	public DownloadingBook(String urlPath, String folderType, String extra)
	{
		this.urlPath = urlPath;
	}

	public String getUrlPath()
	{
		return urlPath;
	}

	public Thread getDownloadThread()
	{
		return downloadThread;
	}

	public void setDownloadThread(Thread thread)
	{
		downloadThread = thread;
	}
}
