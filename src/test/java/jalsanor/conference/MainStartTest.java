/*
 * Starts the Main activity under Robolectric on an extra-large landscape screen, with the app's
 * permissions granted, and checks what the first screen shows. With no stored account, the top
 * bar's login button, the content list and the settings dialog must be visible, and
 * GlobalSetting.currentActivity must point at the new activity. The other test starts Main with
 * meetingVersion set to 1.0 and sets it back to 1.1 afterwards.
 */
package jalsanor.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jalsanor.hamastars.ebook.utility.GlobalSetting;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class MainStartTest extends HubTest
{
	@Test
	public void startShowsTopBarListAndLoginDialog()
	{
		// An empty account is the start-up state this test expects to bring up the login dialog.
		GlobalSetting.Account = "";
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RunApp.PERMISSIONS);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The condition is true at once, so only whatever waitFor does before its first check
		// takes effect.
		waitFor(() -> true);

		Controller controller = Main.controller;
		assertTrue(controller.buttonController.loginButton.isShown());
		assertEquals(View.VISIBLE, controller.contentView.getVisibility());
		assertTrue(controller.contentView.isShown());
		assertNotNull(controller.settingView);
		assertTrue(controller.settingView.dialogView.isShown());
		assertEquals(main, GlobalSetting.currentActivity);
	}

	@Test
	public void aMeetingVersionOtherThan11Or12StartsToo()
	{
		jalsanor.hamastars.ebook.Loader.Config.meetingVersion = "1.0";
		try
		{
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RunApp.PERMISSIONS);
			Robolectric.buildActivity(Main.class).setup();
			waitFor(() -> true);
			assertTrue(Main.controller.contentView.isShown());
		}
		finally
		{
			// Config.meetingVersion is static and outlives this test, so it is set back in
			// finally.
			jalsanor.hamastars.ebook.Loader.Config.meetingVersion = "1.1";
		}
	}
}
