package jalsanor.hamastars.ebook.socket;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import android.content.Context;

/**
 * Sends frames over ServiceManager's connection. Callers are on the UI thread, so frames go
 * through one sending thread, in order; closing the connection is queued on the same thread,
 * so a frame sent just before stopService (or before System.exit) still goes out.
 */
public class MessagePackageController
{
	private static final ExecutorService queue = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r, "sync-sender");
			t.setDaemon(true);
			return t;
		}
	});

	static
	{
		// System.exit right after a close-connection frame: let the queue drain first
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				flush(1000);
			}
		});
	}

	public static void sendMessageToServer(Context context, MessagePackage messagePackage)
	{
		final String frame = messagePackage.toFrame();
		post(new Runnable()
		{
			public void run()
			{
				ServiceManager.writeFrame(frame);
			}
		});
	}

	/** Runs r on the sending thread, after every frame queued before it. */
	static void post(Runnable r)
	{
		queue.execute(r);
	}

	/** Waits up to ms for the frames queued so far to be written. */
	static void flush(long ms)
	{
		try
		{
			queue.submit(new Runnable()
			{
				public void run()
				{
				}
			}).get(ms, TimeUnit.MILLISECONDS);
		}
		catch (Exception e)
		{
		}
	}
}
