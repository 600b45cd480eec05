package jalsanor.hamastars.ebook.socket;

import java.io.File;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import jalsanor.conference.Main;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.bookcaseView.OpenBookOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * Receives ServiceManager's broadcasts (Config.PackageName + "MAIN_RECEIVER") for the main
 * screen and hands them to the Controller's handlers, which the Controller sets after
 * construction.
 */
public class ConferenceReceiver extends BroadcastReceiver
{
	public Handler stopServiceHandler;
	public Handler buttonImageControlHandler;
	public Handler downloadHandler;
	public Handler screenShotHandler;

	private Context context;

	public ConferenceReceiver(Context context)
	{
		this.context = context;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();
		if (extras == null)
			return;

		if (extras.containsKey("StopService"))
		{
			send(stopServiceHandler, 0, null);
			return;
		}
		// the relay stays lost after the reconnect tries
		if (extras.containsKey("RetryDialog") && Main.controller != null)
			Main.controller.socketTimeoutException();
		if (extras.containsKey("SyncStateChanged"))
			send(buttonImageControlHandler, 0, null);

		if (extras.containsKey("DesktopImage"))
		{
			// the image is in GlobalSetting.desktopSyncImageByte
			if (extras.getBoolean("DesktopImage"))
			{
				send(screenShotHandler, 2, null);
				send(screenShotHandler, 1, null);
			}
			else
				send(screenShotHandler, 0, null);
			return;
		}

		String code = extras.getString("Message");
		if (String.valueOf(GlobalSetting.ScreenSyncMessage.screenSyncMessageOpenBook.getCode()).equals(code))
			openBook(context, extras.getString("optionMsg"));
	}

	/** The host opened a book: open it here too, or have the Controller download it first. */
	private void openBook(Context context, String bookName)
	{
		if (bookName == null || bookName.equals(""))
			return;
		String folder = Config.BaseTargetDirectoryPath + "/" + GlobalSetting.meetingRoomID + "/Books/" + bookName;
		if (new File(folder).isDirectory())
		{
			Config.setTargetDirectoryPath(folder);
			OpenBookOperation.getSelf().startBook(context != null ? context : this.context, folder);
		}
		else
			send(downloadHandler, 0, bookName);
	}

	private static void send(Handler handler, int what, Object obj)
	{
		if (handler != null)
			handler.sendMessage(Message.obtain(handler, what, obj));
	}
}
