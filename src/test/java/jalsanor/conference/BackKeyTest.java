/*
 * Drives Main's back key through a full leave while the app is in a live sync session. A logged-in
 * user joins room 1 over ServiceManager's port, next to a second member on a raw socket. The back
 * key opens a confirm dialog; its negative button must change nothing. Its positive button must
 * then send a message line to the other member, stop ServiceManager, unregister Main's receiver
 * and delete the restore file. The custom runner intercepts System.exit so that the exit ending
 * this flow does not stop the test run.
 */
package jalsanor.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.ShadowedObject;

import jalsanor.hamastars.ebook.socket.ServiceManager;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/** The back key: asks, then closes the sync connection, stops the service, drops the restore file and exits. */
@RunWith(BackKeyTest.NoExitRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class BackKeyTest extends HubTest
{
	/** Main's listeners end in System.exit; in this sandbox a call to it from Main's nested classes does nothing */
	public static class NoExitRunner extends RobolectricTestRunner
	{
		public NoExitRunner(Class<?> testClass) throws InitializationError
		{
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
		{
			// The package prefix ending in "$" matches only Main's nested and anonymous classes,
			// not Main itself, so only calls made from those classes are instrumented and have
			// System.exit intercepted.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.addInstrumentedPackage(Main.class.getName() + "$")
					.addInterceptedMethod(new MethodRef("java/lang/System", "exit")).build();
		}
	}

	@Test
	public void backKeyAsksThenLeaves() throws Exception
	{
		// the exit below must not end the test's JVM
		assertTrue(ShadowedObject.class.isAssignableFrom(Class.forName(Main.class.getName() + "$1")));
		// Clears the static login state so that Main starts logged out, as in LoginJobsTest.
		LoginJobsTest.reset();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		LoginJobsTest.login("alice", "alice123");
		// The login writes the restore file; the final assertNull shows that the positive choice
		// deleted it.
		assertTrue(LoginJobsTest.restoreFile() != null);
		Application app = RuntimeEnvironment.getApplication();
		// The action is the package name followed by MAIN_RECEIVER; it is checked again at the
		// end, where it must be gone.
		assertTrue(shadowOf(app).hasReceiverForIntent(new android.content.Intent(main.getPackageName() + "MAIN_RECEIVER")));

		// join room 1's sync with bob as the other member
		try(Socket bob = new Socket("127.0.0.1", ServiceManager.PORT))
		{
			// With a ten-second timeout, readLine throws instead of hanging when the expected line
			// never comes.
			bob.setSoTimeout(10000);
			Writer out = new OutputStreamWriter(bob.getOutputStream(), StandardCharsets.UTF_8);
			// The join line is sent before the service starts, so the second member is already in
			// room 1 when the app joins.
			out.write("Join=1\tUser=bob\tRoom=1\n");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(bob.getInputStream(), StandardCharsets.UTF_8));
			GlobalSetting.meetingRoomID = "1";
			ServiceController<ServiceManager> sync = Robolectric.buildService(ServiceManager.class).create().startCommand(0, 1);
			// Skips lines until one names the app's user; at end of stream readLine returns null,
			// so a closed connection fails with an exception instead of looping.
			while(!in.readLine().contains("alice"))
				;

			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// Declining must close the dialog and keep the restore file.
			LoginJobsTest.dialog("確定離開").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			LoginJobsTest.idle();
			assertNull(LoginJobsTest.dialog("確定離開"));
			assertTrue(LoginJobsTest.restoreFile() != null);

			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			LoginJobsTest.dialog("確定離開").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			LoginJobsTest.idle();
			String line;
			while(!(line = in.readLine()).startsWith("Message="))
				;
			// Only the first tab-separated field is compared, so any further fields in the line
			// may vary.
			assertEquals("Message=102", line.split("\t")[0]);
			assertEquals(ServiceManager.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
			assertFalse(shadowOf(app).hasReceiverForIntent(new android.content.Intent(main.getPackageName() + "MAIN_RECEIVER")));
			assertNull(LoginJobsTest.restoreFile());
			// Destroys the service built above so that it does not outlive the test.
			sync.destroy();
		}
	}
}
