/*
 * Runs LoginThread against a login URL where nothing answers and checks the first message code it
 * posts back to a main-looper handler. setUp clears the log-in globals before each test. login()
 * puts the credentials in GlobalSetting, starts the thread, waits until a code is recorded and
 * returns that code. The test puts Config.loginURL back in a finally block.
 */
package jalsanor.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

@RunWith(RobolectricTestRunner.class)
public class LoginThreadTest extends HubTest
{
	private final List<Integer> results = new ArrayList<Integer>();
	private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
		// Codes 2 and 3 are passed over, so results.get(0) in login() is the first other code the
		// thread posts.
		if(msg.what != 2 && msg.what != 3)
			results.add(msg.what);
		return true;
	});

	@Before
	public void setUp()
	{
		initConfig();
		GlobalSetting.isLogIn = false;
		GlobalSetting.isGuestLogin = false;
		GlobalSetting.AccountName = null;
	}

	private int login(String account, String password)
	{
		GlobalSetting.Account = account;
		GlobalSetting.PassWord = password;
		new LoginThread(org.robolectric.RuntimeEnvironment.getApplication(), handler).start();
		// If waitFor gives up, this assert fails the test, so the next line never reads from an
		// empty list.
		assertTrue(waitFor(() -> !results.isEmpty()));
		return results.get(0);
	}

	@Test
	public void unreachableServerReportsNoConnection()
	{
		String loginURL = Config.loginURL;
		// Port 1 on the loopback address has no service, so the call cannot connect; the thread
		// should post 5 and leave isLogIn false.
		Config.loginURL = "http://127.0.0.1:1/WebService/LoginService.asmx";
		try
		{
			assertEquals(5, login("alice", "alice123"));
			assertFalse(GlobalSetting.isLogIn);
		}
		finally
		{
			Config.loginURL = loginURL;
		}
	}
}
