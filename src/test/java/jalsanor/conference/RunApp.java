package jalsanor.conference;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: plays the host's part (a tablet screen, the permissions granted), starts Main against the server
 * stand-in and writes a picture of the screen to target/screens/. Run by
 * mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends HubTest
{
	/** the permissions Main asks for */
	public static final String[] PERMISSIONS = {
		Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
		Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.RECORD_AUDIO,
		Manifest.permission.CAMERA, Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE };

	@Test
	public void run() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		Activity main = Robolectric.buildActivity(Main.class).setup().get();
		// the version check answers from its own thread
		Thread.sleep(1000);
		screenshot(main, "main.png");
	}

	/** draws the activity's window into target/screens/<name> */
	public static File screenshot(Activity activity, String name) throws Exception
	{
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens", name);
		file.getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to " + file.getAbsolutePath());
		return file;
	}
}
