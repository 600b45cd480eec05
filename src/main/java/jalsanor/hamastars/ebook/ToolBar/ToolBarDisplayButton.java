/*
 * A draggable handle view that slides the controller's toolbar flipper in and out and carries a
 * small button for switching to another book of the current meeting room. Touch flow runs through
 * onInterceptTouchEvent, which records where a press starts, then onTouchEvent, which drags the
 * handle along one screen edge by changing its margins, and finally the GestureDetector, whose
 * onSingleTapUp toggles the toolbar. The handle shares state through the static Main.controller
 * (toolBarIsShowed, the flipper and the toolbar views), Config and GlobalSetting. The button
 * fetches the room's file list on a worker thread, shows it in a dialog, and then opens a local
 * copy or hands a download to GlobalSetting.outterHandler.
 */
package jalsanor.hamastars.ebook.ToolBar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MeetingHub.Loader.ConferenceRoomAndFilesXmlParser;
import jalsanor.hamastars.ebook.bookcaseView.OpenBookOperation;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.utility.WebService;

public class ToolBarDisplayButton extends RelativeLayout implements
		GestureDetector.OnGestureListener
{
	String DEV = "ToolBarDisplayButton";
	private int parentWidth;
	private int parentHeight;
	/**
	 * Built with this view as listener; onTouchEvent passes every event to it, which is how taps
	 * reach onSingleTapUp.
	 */
	GestureDetector gestureDetector;
	Context context;
	/**
	 * Null until initial runs; drags change this object's margins in place and reapply it.
	 */
	private RelativeLayout.LayoutParams params;
	RelativeLayout.LayoutParams initialParams;
	/**
	 * Raw screen coordinates of the previous touch point; raw values are used because the view
	 * moves under the finger, so view-relative coordinates would shift with each step.
	 */
	private float lastX;
	private float lastY;

	/**
	 * Handle backgrounds for the shown and hidden states on each side, loaded once here and
	 * swapped in onSingleTapUp.
	 */
	private Bitmap topOutBitmap;
	private Bitmap topInBitmap;
	private Bitmap leftOutBitmap;
	private Bitmap leftInBitmap;
	private Bitmap rightOutBitmap;
	private Bitmap rightInBitmap;

	private RelativeLayout changeBookButton = null;

	public ToolBarDisplayButton(Context context)
	{
		super(context);
		// For instance, a toolBarButtonVersion of 2 gives "toolBarDisplayButton/type2/" on
		// Android, where the separator is "/".
		String path = "toolBarDisplayButton" + File.separator + "type"
				+ GlobalSetting.toolBarButtonVersion
				+ File.separator;
		gestureDetector = new GestureDetector(this);
		this.context = context;
		topOutBitmap = LoadAssetsImage.loadBitmap(path + "topOut.png");
		topInBitmap = LoadAssetsImage.loadBitmap(path + "topIn.png");
		leftOutBitmap = LoadAssetsImage.loadBitmap(path + "leftOut.png");
		leftInBitmap = LoadAssetsImage.loadBitmap(path + "leftIn.png");
		rightOutBitmap = LoadAssetsImage.loadBitmap(path + "rightOut.png");
		rightInBitmap = LoadAssetsImage.loadBitmap(path + "rightIn.png");
		changeBookButton = new RelativeLayout(context);
		changeBookButton
				.setBackground(new BitmapDrawable(
						null,
						LoadAssetsImage.loadBitmap("toolbarbtn"
								+ File.separator
								+ "type"
								+ GlobalSetting.toolBarButtonVersion
								+ File.separator
								+ "changeBookButton.png")));
		// Button size and offsets scale with density; a ratio of 1.5 gives a 40 px square (27 ×
		// 1.5 = 40.5, truncated) and a 105 px left margin.
		float ratio = CheckDeviceLayout.scaledRatioByDpi();
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
				(int) (27 * ratio), (int) (27 * ratio));
		// On the top side the handle runs horizontally, so the button is pushed right; on the
		// other sides it is pushed down.
		if (Config.buttonSide == GlobalSetting.ButtonSide.top)
			buttonParams.leftMargin = (int) (70 * ratio);
		else
			buttonParams.topMargin = (int) (25 * ratio);
		this.addView(changeBookButton, buttonParams);
		changeBookButton.setOnClickListener(changeBookButtonEvent);
	}

	/**
	 * Takes height first and width second, the reverse of the field order, so callers must pass
	 * them in that order.
	 */
	public void setParentWH(int parentHeight, int parentWidth)
	{
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
	}

	/**
	 * Must be called before the first drag, since onTouchEvent dereferences params on every move.
	 */
	public void initial(RelativeLayout.LayoutParams params)
	{
		setLayoutParams(params);
		this.params = params;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Masking strips the pointer-index bits, so multi-touch action codes still compare equal
		// to the plain constants.
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		switch (action)
		{
			// ViewGroup calls this on every DOWN before dispatching it, so the start point is
			// captured even when the press lands on the change-book button.
			case MotionEvent.ACTION_DOWN:
				lastX = ev.getRawX();
				lastY = ev.getRawY();
				break;
		}
		return false; // 表示會傳至onTouchEvent
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				break;

			case MotionEvent.ACTION_MOVE:
				// The delta is taken from the previous event and lastX/lastY are then advanced, so
				// each move adds only new motion; from 100 to 112 adds 12 to the margin.
				int dx = (int) (ev.getRawX() - lastX);
				int dy = (int) (ev.getRawY() - lastY);
				lastX = ev.getRawX();
				lastY = ev.getRawY();

				if (Config.buttonSide == GlobalSetting.ButtonSide.top)
				{
					params.leftMargin += dx;
					// A step is undone if it would leave the handle within 50 px of either edge;
					// with ScreenWidth 800 and width 100, a leftMargin of 660 gives 660 + 100 + 50
					// = 810 > 800, so it is reverted.
					if (params.leftMargin < 50
							|| params.leftMargin + params.width + 50 > Config.ScreenWidth)
						params.leftMargin -= dx;

				}
				else if (Config.buttonSide == GlobalSetting.ButtonSide.left
						|| Config.buttonSide == GlobalSetting.ButtonSide.right)
				{
					params.topMargin += dy;
					// Same undo rule on the vertical axis, against Config.ScreenHeight.
					if (params.topMargin < 50
							|| params.topMargin + params.height + 50 > Config.ScreenHeight)
						params.topMargin -= dy;
				}

				// Reapplying the same params object is needed because changing its fields alone
				// does not relayout the view.
				setLayoutParams(params);
				requestLayout();
				break;
			case MotionEvent.ACTION_UP:
				break;
		}
		// Because onDown returns true, the detector reports DOWN as consumed, which keeps MOVE and
		// UP events coming to this view.
		return gestureDetector.onTouchEvent(ev);
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
	}

	/**
	 * Dragging is already done in onTouchEvent; returning true only marks the scroll as consumed.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY)
	{
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	/**
	 * Flips Main.controller.toolBarIsShowed and builds fresh WRAP_CONTENT params for the flipper,
	 * not for this view; the local params hides the drag field.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		if (Config.buttonSide == GlobalSetting.ButtonSide.top)
		{
			if (Main.controller.toolBarIsShowed)
			{
				Main.controller.toolBarIsShowed = false;
				// Animation offsets are relative to the new layout position; with a height of 120,
				// the flipper moves to top −120 and the animation starts at +120, so it visibly
				// slides up from 0.
				TranslateAnimation translateAnimation = new TranslateAnimation(
						0, 0, Main.controller.topToolBarScroll.getHeight(), 0);
				translateAnimation.setDuration(400);
				Main.controller.toolBarFlipper.startAnimation(translateAnimation);
				params.leftMargin = 0;
				params.topMargin = -Main.controller.topToolBarScroll.getHeight();
				setBackgroundDrawable(new BitmapDrawable(topOutBitmap));
			}
			else
			{
				Main.controller.toolBarIsShowed = true;
				// Showing reverses this: the new top is 0 and the animation starts at −height, so
				// the flipper slides down from its hidden place.
				TranslateAnimation translateAnimation = new TranslateAnimation(
						0, 0, -Main.controller.topToolBarScroll.getHeight(), 0);
				translateAnimation.setDuration(400);
				Main.controller.toolBarFlipper.startAnimation(translateAnimation);
				params.leftMargin = 0;
				params.topMargin = 0;
				setBackgroundDrawable(new BitmapDrawable(topInBitmap));
			}
		}
		else if (Config.buttonSide == GlobalSetting.ButtonSide.left)
		{
			if (Main.controller.toolBarIsShowed)
			{
				Main.controller.toolBarIsShowed = false;
				// Same scheme horizontally: the flipper is parked at −width and the animation
				// starts at +width, so it slides left out of view.
				TranslateAnimation translateAnimation = new TranslateAnimation(
						Main.controller.toolBarScroll.getWidth(), 0, 0, 0);
				translateAnimation.setDuration(400);
				Main.controller.toolBarFlipper.startAnimation(translateAnimation);
				params.leftMargin = -Main.controller.toolBarScroll.getWidth();
				params.topMargin = 0;
				setBackgroundDrawable(new BitmapDrawable(leftOutBitmap));
			}
			else
			{
				Main.controller.toolBarIsShowed = true;
				TranslateAnimation translateAnimation = new TranslateAnimation(
						-Main.controller.toolBarScroll.getWidth(), 0, 0, 0);
				translateAnimation.setDuration(400);
				Main.controller.toolBarFlipper.startAnimation(translateAnimation);
				params.leftMargin = 0;
				params.topMargin = 0;
				setBackgroundDrawable(new BitmapDrawable(leftInBitmap));
			}
		}
		else if (Config.buttonSide == GlobalSetting.ButtonSide.right)
		{
			if (Main.controller.toolBarIsShowed)
			{
				Main.controller.toolBarIsShowed = false;
				// Hidden, the flipper sits at ScreenWidth minus the handle width; with 800, a
				// toolbar width of 200 and a handle width of 40 that is 760, and starting at −200
				// shows it at 560, its shown position.
				TranslateAnimation translateAnimation = new TranslateAnimation(
						-Main.controller.toolBar.getWidth(), 0, 0, 0);
				translateAnimation.setDuration(400);
				Main.controller.toolBarFlipper.startAnimation(translateAnimation);
				params.leftMargin = Config.ScreenWidth
						- Main.controller.toolBarDisplayButton.getWidth();
				params.topMargin = 0;
				params.rightMargin = -2147483647;

				setBackgroundDrawable(new BitmapDrawable(rightOutBitmap));

			}
			else
			{
				Main.controller.toolBarIsShowed = true;
				TranslateAnimation translateAnimation = new TranslateAnimation(
						Main.controller.toolBar.getWidth(), 0, 0, 0);
				translateAnimation.setDuration(400);
				Main.controller.toolBarFlipper.startAnimation(translateAnimation);
				// Shown position: 800 − 200 − 40 = 560, animated in from +200, that is from 760.
				params.leftMargin = Config.ScreenWidth
						- Main.controller.toolBar.getWidth()
						- Main.controller.toolBarDisplayButton.getWidth();
				params.topMargin = 0;
				params.rightMargin = -2147483647;
				setBackgroundDrawable(new BitmapDrawable(rightInBitmap));
			}
		}
		// If buttonSide matches none of the three sides, toolBarIsShowed is unchanged and the
		// flipper just gets zero margins.
		Main.controller.toolBarFlipper.setLayoutParams(params);
		return true;
	}

	private View.OnClickListener changeBookButtonEvent = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Each exit path of the worker below makes the matching call with 0.
			Utility.showWaitingMessage(context, 1,
					"", true);
			// The web-service call runs off the main thread, which Android requires for network
			// access.
			new Thread(new Runnable()
			{
						@Override
						public void run()
						{
							String webServiceReport = "";

							// The two branches differ only in the Device value sent in the request
							// XML.
							if (Config.platForm == GlobalSetting.PlatForm.Tablet)
							{
								WebService ws = new WebService(Config.HOST_URL
										+ "WebService/GetFileListService.asmx",
										"GetListByString");
								webServiceReport = ws.getWebServiceReportString(
										"docString", "<UserData><RoomID>"
												+ GlobalSetting.meetingRoomID
												+ "</RoomID>"
												+ "<Device>AndroidPad</Device></UserData>");

							}
							else
							{
								WebService ws = new WebService(Config.HOST_URL
										+ "WebService/GetFileListService.asmx",
										"GetListByString");
								webServiceReport = ws.getWebServiceReportString(
										"docString", "<UserData><RoomID>"
												+ GlobalSetting.meetingRoomID
												+ "</RoomID>"
												+ "<Device>AndroidPhone</Device></UserData>");
							}
							if (webServiceReport.equalsIgnoreCase("Error"))
							{
								Utility.showWaitingMessage(context, 0,
										"", true);
								return;
							}

							ConferenceRoomAndFilesXmlParser conferenceRoomAndFilesXmlParser = new ConferenceRoomAndFilesXmlParser(
									context);
							ArrayList<HashMap<String, Object>> webBookList = null;
							// On any parse failure webBookList stays null and the dialog still
							// opens, with only the cancel button.
							try
							{
								SAXParserFactory factory = SAXParserFactory.newInstance();
								SAXParser parser = factory.newSAXParser();
								parser.parse(new ByteArrayInputStream(webServiceReport
										.getBytes()), conferenceRoomAndFilesXmlParser);
								webBookList = conferenceRoomAndFilesXmlParser
										.getConferenceFilesList();
							}
							catch (Exception e)
							{
							}
							Utility.showWaitingMessage(context, 0, "",
									true);
							// A final copy is needed so the UI-thread runnable and the click
							// listener can capture it.
							final ArrayList<HashMap<String, Object>> finalWebBookList = webBookList;
							((Activity) context).runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									// Runs on the UI thread; context must be an Activity because
									// of the cast above.
									AlertDialog.Builder builder = new AlertDialog.Builder(
											context);
									final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
											context, android.R.layout.select_dialog_item);
									// the list stays null when the response could not be parsed
									if (finalWebBookList != null)
									{
										for (HashMap<String, Object> map : finalWebBookList)
										{
											try
											{
												// Entries with no AttachName throw, are caught, and
												// are left out of the list.
												adapter.add(map.get("AttachName").toString());
											}
											catch (Exception e)
											{
											}
										}
									}
									builder.setNegativeButton(Utility.getString(
											"cancelMsg", "取消"),
											new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog,
														int which)
												{
													dialog.dismiss();
												}
											});
									builder.setAdapter(adapter,
											new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog,
														final int which)
												{
													String bookPath = "";
													final String bookURL = finalWebBookList
															.get(which).get("eBookUrl")
															.toString();
													String bookName = "";
													try
													{
														// For "a/b/Report.zip" this gives "Report"; if there
														// is no "." after the last separator, substring
														// throws and both strings stay empty, which leads to
														// the failure dialog.
														bookName = bookURL.substring(
																bookURL.lastIndexOf(File.separator) + 1,
																bookURL.lastIndexOf("."));
														// For example, bookName Report gives
														// SDCardRoot/ModifyRootDirectoryPath/<meetingRoomID>/Books/Report.
														bookPath = Config.SDCardRoot
																+ File.separator
																+ Config.ModifyRootDirectoryPath
																+ File.separator
																+ GlobalSetting.meetingRoomID
																+ File.separator + "Books"
																+ File.separator + bookName;
													}
													catch (Exception e)
													{
													}

													if (bookName.equals("")
															|| bookPath.equals(""))
													{ // 取得檔名或檔案路徑失敗
														AlertDialog.Builder builder = new AlertDialog.Builder(
																context);
														builder.setMessage(Utility
																.getString("downloadFailed",
																		"取得失敗"));
														builder.setNegativeButton(Utility
																.getString("okMsg", "確定"), null);
														builder.show();
													}
													else if (new File(Config
															.getTargetDirectoryPath())
															.equals(new File(bookPath)))
													{ // 這個書已經在開啟著
														// The book is already the open target, so the dialog
														// just closes with no further action.
														return;
													}
													else if (new File(bookPath).exists())
													{ // 此書已經下載過
														((Activity) context).finish();
														// The Activity is finished first, then the book is
														// started 1000 ms later through a Handler bound to
														// this UI thread's looper.
														final String finalBookPath = bookPath;
														new Handler().postDelayed(
																new Runnable()
																{
																	@Override
																	public void run()
																	{
																		OpenBookOperation
																				.getSelf()
																				.startBook(
																						context,
																						finalBookPath);
																	}
																}, 1000);
													}
													else
													{
														((Activity) context).finish();

														// The flag is set even when outterHandler is null;
														// in that case no download thread starts.
														GlobalSetting.isDownloading = true;
														if (GlobalSetting.outterHandler != null)
															new Thread(new Runnable()
															{
																@Override
																public void run()
																{
																	Utility.showWaitingMessage(
																			context,
																			1,
																			"", false);
																	try { Thread.sleep(500); }
																	catch (InterruptedException e) { }
																	WebService ws = new WebService(
																			Config.conferenceWebServiceURL,
																			Config.conferenceWebServiceMethod);
																	// FileName is the last "/" segment including its
																	// extension, for example "Report.zip".
																	String webServiceReport = ws
																			.getWebServiceReportString(
																					"FileName",
																					bookURL.substring(
																							bookURL.lastIndexOf("/") + 1,
																							bookURL.length()));
																	Utility.showWaitingMessage(
																			context,
																			0, "",
																			false);
																	if (!webServiceReport
																			.equals("Error"))
																	{
																		// The receiver gets what = 2 and a Bundle in obj
																		// holding the service reply under "webServiceReport"
																		// and the full URL under "downloadPath"; nothing is
																		// sent when the reply is "Error".
																		Message msg = new Message();
																		msg.what = 2;
																		Bundle bundle = new Bundle();
																		bundle.putString(
																				"webServiceReport",
																				webServiceReport);
																		bundle.putString(
																				"downloadPath",
																				bookURL);
																		msg.obj = bundle;
																		GlobalSetting.outterHandler
																				.sendMessage(msg);
																	}
																}
															}).start();
													}
												}
											});
									builder.show();
								}
							});
						}
					}).start();
			// Runs right after the worker thread starts, not after the dialog closes.
			Utility.clearBookTouchState();
		}
	};

	/**
	 * Recycles the top and left bitmaps and drops their references; call it only once taps are
	 * over, since onSingleTapUp builds drawables from these bitmaps.
	 */
	public void release()
	{
		topOutBitmap.recycle();
		topInBitmap.recycle();
		leftOutBitmap.recycle();
		leftInBitmap.recycle();
		topOutBitmap = null;
		topInBitmap = null;
		leftOutBitmap = null;
		leftInBitmap = null;
	}
}
