package jalsanor.hamastars.ebook.utility;

import java.io.File;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.view.BlackTextButton;

/** Shared helpers of the app and the framework. */
public class Utility
{
	private static final String TAG = "Utility";

	// the one global busy dialog (touched only on the main thread)
	private static ProgressDialog waitingDialog;

	/** UI string for key, else def. */
	public static String getString(String key, String def)
	{
		String value = Config.StringsDic == null ? null : Config.StringsDic.get(key);
		return value != null ? value : def;
	}

	/**
	 * Global busy dialog: mode 1 shows msg, mode 0 hides it. Runs on the main thread.
	 * A non-Activity context uses the current activity. flag is not used.
	 */
	public static void showWaitingMessage(final Context ctx, final int mode, final String msg, boolean flag)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mode == 0)
				{
					dismissWaitingDialog();
					return;
				}
				Activity activity = ctx instanceof Activity ? (Activity) ctx : GlobalSetting.currentActivity;
				if (activity == null || activity.isFinishing())
				{
					return;
				}
				if (waitingDialog != null && waitingDialog.getOwnerActivity() == activity && waitingDialog.isShowing())
				{
					waitingDialog.setMessage(msg);
					return;
				}
				dismissWaitingDialog();
				waitingDialog = new ProgressDialog(activity);
				waitingDialog.setOwnerActivity(activity);
				waitingDialog.setCancelable(false);
				waitingDialog.setMessage(msg);
				try
				{
					waitingDialog.show();
				}
				catch (RuntimeException e)
				{
					Log.e(TAG, "showWaitingMessage " + e);
					waitingDialog = null;
				}
			}
		});
	}

	private static void dismissWaitingDialog()
	{
		if (waitingDialog == null)
		{
			return;
		}
		try
		{
			waitingDialog.dismiss();
		}
		catch (RuntimeException e)
		{
			// its window is already gone
		}
		waitingDialog = null;
	}

	/** {width, height} of the display in pixels. */
	public static int[] getScreenSize(Activity a)
	{
		DisplayMetrics dm = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	/** True when the active network is connected or connecting. */
	public static boolean isConnectingToNetwork(Context c)
	{
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
		{
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnectedOrConnecting();
	}

	/** Hides the soft keyboard of the activity's window. */
	public static void hideKeyboard(Context c)
	{
		if (!(c instanceof Activity))
		{
			return;
		}
		Activity a = (Activity) c;
		View focus = a.getCurrentFocus();
		View view = focus != null ? focus : a.getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
		{
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/** Starts the app again from its launcher activity and finishes this one. */
	public static void restartApp(Activity a)
	{
		Intent intent = a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
		if (intent != null)
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			a.startActivity(intent);
		}
		a.finish();
	}

	/** The view drawn into a new bitmap of cfg. */
	public static Bitmap getScreenshot(View v, Object unused, Bitmap.Config cfg)
	{
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), cfg);
		v.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Opens the book database as GlobalSetting.dataOpenHelper. flag is not used. */
	public static void initSQLite(Context c, boolean flag, String dbName)
	{
		GlobalSetting.dataOpenHelper = new SQLiteOpenHelper(c.getApplicationContext(), dbName, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				SellingDataOperator.createTable(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
				SellingDataOperator.createTable(db);
			}
		};
	}

	/** A blue tool-bar button with label, added to container. */
	public static BlackTextButton createBarButton(Context c, RelativeLayout bar, String label, Object unused, LinearLayout container)
	{
		BlackTextButton button = new BlackTextButton(c, label, "blueButton" + File.separator);
		container.addView(button);
		return button;
	}

	/** The reader keeps no touch state between books, so there is nothing to reset. */
	public static void clearBookTouchState()
	{
	}
}
