package jalsanor.conference;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import jalsanor.hamastars.ebook.Loader.Config;
import server.MeetingHubServer;

/** Base of the tests that talk to the meeting-server stand-in, started on its default ports once per class. */
public abstract class HubTest
{
	protected static MeetingHubServer server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = MeetingHubServer.start(18080, 18081, new File("stubs/server/data"));
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	/** the Config set-up of Main.initial, for tests that run the app's classes without Main */
	protected static Application initConfig()
	{
		Application app = RuntimeEnvironment.getApplication();
		Config.assetManager = app.getAssets();
		Config.PackageName = app.getPackageName();
		return app;
	}

	/** runs the main looper until the condition holds or ten seconds pass */
	protected static boolean waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while(!condition.getAsBoolean())
		{
			if(System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(20);
			}
			catch(InterruptedException e)
			{
				return false;
			}
		}
		return true;
	}
}
