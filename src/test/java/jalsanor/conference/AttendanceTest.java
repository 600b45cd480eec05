package jalsanor.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import jalsanor.conference.views.FaceImageView;
import jalsanor.conference.views.SignatureBoard;
import jalsanor.conference.views.SignatureListView;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * Attendance jobs against the server stand-in: the portal's CheckInTheTable alerts, the sign-in list, the
 * signature board, the QR e-ID, temporary attendees and face enrolment. Room 1 keeps alice unsigned (list test);
 * the sign-in tests use carol in room 1 and alice/carol in room 2. Room 3 takes sign-outs; carol is signed in there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class AttendanceTest extends HubTest
{
	private Main main;

	@Before
	public void startMain()
	{
		GlobalSetting.Account = "";
		GlobalSetting.isLogIn = false;
		GlobalSetting.meetingRoomID = "";
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RunApp.PERMISSIONS);
		main = Robolectric.buildActivity(Main.class).setup().get();
		idle();
	}

	@Test
	public void attendanceListShowsSignedAndUnsignedSearchesAndGoesBack()
	{
		SignatureListView list = list("1");
		assertEquals("1", GlobalSetting.meetingRoomID);
		assertEquals(View.GONE, Main.controller.contentView.getVisibility());

		// 已籤到: bob's card with his signature picture from the server
		assertTrue(signatureShown(list, "財務處 處長 李大華"));
		assertTrue(new File(PathInfo.signatureImagePath, "bob_1.pdiact").length() > 0);
		assertNull(find(list, "王小明"));

		// 未籤到: alice and the add card; the search keeps the cards whose department, position or name match
		tab(list, "未籤到");
		assertNotNull(find(list, "王小明"));
		assertNull(find(list, "財務處 處長 李大華"));
		GridLayout grid = first(list, v -> v instanceof GridLayout);
		int cards = grid.getChildCount();
		EditText search = first(list, v -> v instanceof EditText);
		search.setText("秘書");
		click(((ViewGroup) search.getParent().getParent()).getChildAt(2));
		assertEquals(1, grid.getChildCount());
		assertNotNull(find(grid, "王小明"));
		search.setText("");
		click(((ViewGroup) search.getParent().getParent()).getChildAt(2));
		assertEquals(cards, grid.getChildCount());

		click(find(list, "返回"));
		assertNull(Main.controller.signatureListView);
		assertEquals(View.VISIBLE, Main.controller.contentView.getVisibility());
	}

	@Test
	public void signatureBoardSignsAnUnsignedMemberIn() throws Exception
	{
		SignatureListView list = list("1");
		tab(list, "未籤到");

		// 取消 closes the board
		click((View) find(list, "陳美玲").getParent());
		SignatureBoard board = Main.controller.signatureBoard;
		assertTrue(board.isShown());
		click(find(board, "取消"));
		assertNull(Main.controller.signatureBoard);
		assertNull(board.getParent());

		// 清除 empties the drawing
		click((View) find(list, "陳美玲").getParent());
		board = Main.controller.signatureBoard;
		View drawing = first(board, v -> v.getClass().getSimpleName().equals("DrawingView"));
		draw(drawing);
		Field path = drawing.getClass().getDeclaredField("linePath");
		path.setAccessible(true);
		RectF bounds = new RectF();
		((Path) path.get(drawing)).computeBounds(bounds, true);
		assertEquals(120f, bounds.width(), 0.1f);
		click(find(board, "清除"));
		((Path) path.get(drawing)).computeBounds(bounds, true);
		assertTrue(bounds.isEmpty());

		// 確認 uploads upload.zip; the list then shows carol signed with her signature from the server
		draw(drawing);
		click(find(board, "確認"));
		assertNull(Main.controller.signatureBoard);
		result("簽到成功");
		assertTrue(waitFor(() -> find(list, "陳美玲") == null && find(list, "王小明") != null));
		List<String> names = new ArrayList<String>();
		for(Object header : new ZipFile(PathInfo.uploadFolderPath + "/upload.zip").getFileHeaders())
			names.add(((FileHeader) header).getFileName());
		assertEquals(List.of("upload.xml", "signature.jpg"), names);
		tab(list, "已籤到");
		assertTrue(signatureShown(list, "資訊處 工程師 陳美玲"));
	}

	@Test
	public void signOutMeetingListsSignOutsAndTheBoardSignsOut()
	{
		SignatureListView list = list("3");
		assertNotNull(find(list, "已籤退"));
		assertNull(find(list, "資訊處 工程師 陳美玲"));

		tab(list, "未籤退");
		click((View) find(list, "陳美玲").getParent());
		SignatureBoard board = Main.controller.signatureBoard;
		draw(first(board, v -> v.getClass().getSimpleName().equals("DrawingView")));
		click(find(board, "確認"));
		result("簽退成功");
		GridLayout grid = first(list, v -> v instanceof GridLayout);
		assertTrue(waitFor(() -> grid.getChildCount() == 1));		// the reloaded list: the add card alone
		tab(list, "已籤退");
		assertTrue(signatureShown(list, "資訊處 工程師 陳美玲"));
	}

	@Test
	public void type1AlertSignsTheLoggedInUserInByHand()
	{
		login("alice", "alice123");
		choose("2", "手寫簽到");
		SignatureBoard board = Main.controller.signatureBoard;
		draw(first(board, v -> v.getClass().getSimpleName().equals("DrawingView")));
		click(find(board, "確認"));
		result("簽到成功");

		assertTrue(signatureShown(list("2"), "秘書處 秘書長 王小明"));
	}

	@Test
	public void qrCodeOfThisRoomSignsInAndOfAnotherRoomIsRefused()
	{
		// the scanner app, as installed on the device
		ShadowPackageManager pm = shadowOf(main.getPackageManager());
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		pm.addActivityIfNotPresent(scanner);
		IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(scanner, filter);

		SignatureListView list = list("2");
		click((View) find(list, "掃描QRCode").getParent().getParent());
		scan("{\"RoomID\":\"1\",\"UserID\":\"alice\"}");
		click(dialog("無效的電子識別證").getButton(AlertDialog.BUTTON_NEGATIVE));

		// the server's "Error …" shows without its prefix
		scan("{\"RoomID\":\"2\",\"UserID\":\"nobody\"}");
		result("查無此人");

		click((View) find(list, "掃描QRCode").getParent().getParent());
		scan("{\"RoomID\":\"2\",\"UserID\":\"carol\"}");
		result("簽到成功");
		assertTrue(waitFor(() -> find(list, "資訊處 工程師 陳美玲") != null));
		assertNotNull(find(list, "已使用電子識別證報到"));
	}

	@Test
	public void temporaryAttendeeIsAddedOnceTheFormIsFilled()
	{
		SignatureListView list = list("2");
		tab(list, "未籤到");
		GridLayout grid = first(list, v -> v instanceof GridLayout);
		click(grid.getChildAt(grid.getChildCount() - 1));
		assertTrue(waitFor(() -> Main.controller.addNewMemberView != null));
		assertEquals(3, list.departmentStringList.length);

		ViewGroup form = Main.controller.addNewMemberView.dialogView;
		List<View> fields = all(form, v -> v instanceof EditText);
		((EditText) fields.get(0)).setText("顧問");
		click(find(form, "確定"));
		assertEquals("請輸入資訊", ShadowToast.getTextOfLatestToast());
		assertNotNull(Main.controller.addNewMemberView);

		((EditText) fields.get(1)).setText("林志明");
		click(find(form, "確定"));
		assertNull(Main.controller.addNewMemberView);
		assertTrue(waitFor(() -> find(list, "林志明") != null));
		assertNotNull(find(list, "秘書處 顧問"));
	}

	@Test
	public void facePhotoIsUploadedAndThenShown() throws Exception
	{
		login("carol", "carol123");
		choose("1", "臉部建檔");

		// no face on record: the camera is asked to write face.jpg through the FileProvider
		assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("jalsanor.conference.NUTC.provider", uri.getAuthority());
		File face = new File(PathInfo.rootPath + "/nonBookFolder/face.jpg");
		assertTrue(uri.getPath().endsWith("/Conference/nonBookFolder/face.jpg"));
		Files.copy(new File("stubs/server/data/signatures/bob_1.png").toPath(), face.toPath());
		// no server to reach: the waiting message goes, the failure is told and the photo kept
		String host = jalsanor.hamastars.ebook.Loader.Config.HOST_URL;
		jalsanor.hamastars.ebook.Loader.Config.HOST_URL = "http://127.0.0.1:1/";
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		click(dialog("上傳失敗").getButton(AlertDialog.BUTTON_NEGATIVE));
		loaded();
		assertTrue(face.exists());
		jalsanor.hamastars.ebook.Loader.Config.HOST_URL = host;
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		AlertDialog reply = dialog("上傳成功");
		assertFalse(face.exists());

		// the next 臉部建檔 shows the stored face
		click(reply.getButton(AlertDialog.BUTTON_NEGATIVE));
		choose("1", "臉部建檔");
		FaceImageView view = Main.controller.faceImageView;
		assertTrue(waitFor(() -> view.getVisibility() == View.VISIBLE));
		ImageView image = first(view, v -> v instanceof ImageView);
		assertNotNull(image.getDrawable());
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	// ---------------------------------------------------------------- helpers

	/** the portal's alert Type 0: the sign-in list of room rid, once loaded */
	private static SignatureListView list(String rid)
	{
		alert("{\"Type\":\"0\",\"rid\":\"" + rid + "\"}");
		loaded();
		return Main.controller.signatureListView;
	}

	/** the portal's alert Type 1 for room rid, answered with the dialog's button named choice */
	private static void choose(String rid, String choice)
	{
		alert("{\"Type\":\"1\",\"rid\":\"" + rid + "\"}");
		click(first(dialog("請選擇簽到方式").getWindow().getDecorView(), v -> v instanceof Button && ((Button) v).getText().toString().equals(choice)));
	}

	/** taps the list's tab named name and waits for its members */
	private static void tab(SignatureListView list, String name)
	{
		click((View) find(list, name).getParent().getParent());
		loaded();
	}

	/** waits until the request behind the waiting dialog has come back */
	private static void loaded()
	{
		assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
	}

	/** logs in through LoginThread with the login dialog's handler */
	private void login(String account, String password)
	{
		GlobalSetting.Account = account;
		GlobalSetting.PassWord = password;
		new LoginThread(main, Main.controller.settingView.LoginThreadhandler).start();
		assertTrue(waitFor(() -> GlobalSetting.isLogIn));
		idle();
	}

	/** a finger stroke on the signature board */
	private static void draw(View drawing)
	{
		long t = SystemClock.uptimeMillis();
		drawing.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
		drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 140, 30, 0));
		drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 140, 30, 0));
	}

	/** the scanner app's answer to the scan intent the app started */
	private void scan(String text)
	{
		assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		idle();
	}

	/** the upload's result dialog titled title, answered with its 確定 (reloads the portal page) */
	private static void result(String title)
	{
		click(dialog(title).getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/** waits for the message dialog showing text as its title or message */
	private static AlertDialog dialog(String text)
	{
		AlertDialog[] found = new AlertDialog[1];
		assertTrue("no dialog " + text, waitFor(() -> {
			for(Dialog dialog : ShadowDialog.getShownDialogs())
				if(dialog.isShowing() && dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)
						&& (text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))
							|| text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))))
					found[0] = (AlertDialog) dialog;
			return found[0] != null;
		}));
		return found[0];
	}

	/** whether the signed card titled title holds a signature picture */
	private static boolean signatureShown(View list, String title)
	{
		ViewGroup content = (ViewGroup) ((ViewGroup) find(list, title).getParent().getParent()).getChildAt(1);
		return content.getChildCount() == 1 && content.getChildAt(0).getBackground() instanceof BitmapDrawable;
	}

	/** the portal's CheckInTheTable page raising a JS alert */
	private static void alert(String json)
	{
		WebView webView = Main.controller.contentView.meetingWebView.webView;
		String url = jalsanor.hamastars.ebook.Loader.Config.HOST_URL + "CheckInTheTable/index.aspx";
		assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, url, json, new JsResult(r -> {})));
		idle();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(View view)
	{
		assertTrue(view.performClick());
		idle();
	}

	/** the first TextView under root whose text is text, or null */
	private static TextView find(View root, String text)
	{
		return first(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T first(View root, Predicate<View> test)
	{
		List<View> found = all(root, test);
		return found.isEmpty() ? null : (T) found.get(0);
	}

	/** the views under root (itself included, depth first) that pass test */
	private static List<View> all(View root, Predicate<View> test)
	{
		List<View> found = new ArrayList<View>();
		if(test.test(root))
			found.add(root);
		if(root instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(all(((ViewGroup) root).getChildAt(i), test));
		return found;
	}
}
