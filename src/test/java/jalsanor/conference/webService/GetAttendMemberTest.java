package jalsanor.conference.webService;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jalsanor.conference.HubTest;
import jalsanor.conference.PathInfo;

@RunWith(RobolectricTestRunner.class)
public class GetAttendMemberTest extends HubTest
{
	private List<HashMap<String, Object>> members;

	@SuppressWarnings("unchecked")
	@Test
	public void membersComeWithTheirSignatures()
	{
		initConfig();
		PathInfo.initial();
		new GetAttendMember().getList("1", new Handler(Looper.getMainLooper(), msg -> {
			members = (List<HashMap<String, Object>>) msg.obj;
			return true;
		}));
		assertTrue(waitFor(() -> members != null));

		HashMap<String, Object> signed = null, unsigned = null;
		for(HashMap<String, Object> member : members)
		{
			if(member.get("signInStatus").equals("1"))
				signed = member;
			else
				unsigned = member;
		}
		assertNotNull(signed);
		assertNotNull(unsigned);
		String url = signed.get("signInPictureUrl").toString();
		String name = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.')) + ".pdiact";
		assertTrue(new File(PathInfo.signatureImagePath, name).length() > 0);
	}
}
