/*
 * Builds and refreshes a right-aligned top bar of icon-and-label buttons inside the supplied main
 * layout. getButtonList picks button IDs from the login and guest flags, buildNewButtonView turns
 * them into TextImageButtons in a horizontally scrolling strip between left and right cap images,
 * and buttonImageControl later restyles them from GlobalSetting's button state, screen-sync state
 * and login flag. topButtonList is the shared state that buildNewButtonView fills and that
 * buttonImageControl and recycleAllButton walk. Every pixel size is scaled once in the constructor
 * by Main.scaledRatioWithDeviceSize.
 */
package jalsanor.conference;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ButtonState;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.Utility;

public class ButtonController {
	
	/**
	 * Parent that receives the button strip, attached on the first build only.
	 */
	public RelativeLayout mainLayout;
	/**
	 * Shown or hidden by buttonImageControl when non-null; nothing in this class assigns it.
	 */
	public RelativeLayout buttonLayout;
	public ImageButton settingBtn;
	/**
	 * Label kept in step with the login flag by buttonImageControl when non-null.
	 */
	public TextView settingText;
	final String DEV = "ButtonController";
	private Context context = null;
	private HorizontalScrollView horizontalScrollView = null;
	private LinearLayout buttonLinearLayout = null;
	private LinearLayout buttonContainer = null;
	/**
	 * Recreated on every build: the login button first, then the configured buttons in list order.
	 */
	public List<TextImageButton> topButtonList = null;
	public TextImageButton loginButton = null;
	public TextImageButton myConferenceButton = null;
	public TextImageButton todayConferenceButton = null;
	public TextImageButton meetingSearchButton = null;
	public TextImageButton watchDownloadFilesButton = null;
	public TextImageButton syncSystemButton = null;
	public TextImageButton attendanceSheetButton = null;
	public TextImageButton calendarButton = null;
	RelativeLayout.LayoutParams layout;
	
	/**
	 * Unscaled defaults; the constructor overwrites all of them.
	 */
	private int leftBgWidth = 46;
	private int rightBgWidth = 20;
	public int bgHeight = 95;
	private int buttonIconWidth = 54;
	private int buttonIconHeight = 38;
    private float buttonTextSize = 30; 
    private int buttonWidth = 92;

	
	/**
	 * Scales the base sizes by Main.scaledRatioWithDeviceSize and truncates them to int, so a
	 * ratio of 1.5 turns bgHeight 95 into 142 and buttonWidth 92 into 138.
	 */
	public ButtonController(Context context,RelativeLayout mainLayout){
		this.context = context;
		this.mainLayout = mainLayout;
		leftBgWidth = (int)(46*Main.scaledRatioWithDeviceSize);
		rightBgWidth = (int)(20*Main.scaledRatioWithDeviceSize);
		bgHeight = (int)(95*Main.scaledRatioWithDeviceSize);
		buttonWidth = (int)(92*Main.scaledRatioWithDeviceSize);
		// Text size comes from the helper applied to 12, not from the field default of 30.
		buttonTextSize = CheckDeviceLayout.scaledRatioOfText(context, 12);
		
		// Icon sizes start from 64.8 by 45.6, which is 1.2 times the 54 by 38 defaults, so with a
		// ratio of 1.0 the icon is 64 by 45.
		buttonIconWidth = (int)(64.8*Main.scaledRatioWithDeviceSize);
		buttonIconHeight = (int)(45.6*Main.scaledRatioWithDeviceSize);

	}
	
	/**
	 * Returns one map per ID, each holding the ID string under the key "ID". Guests get the fixed
	 * list 1 to 5, logged-in users get Config.deaultLoginButtonStr, and logged-out users get
	 * Config.deaultLogoutButtonStr. "1;3;7" gives three maps. An empty config string still gives
	 * one map with an empty ID, which buildNewButtonView ignores.
	 */
	public ArrayList<HashMap<String,Object>> getButtonList(){
		ArrayList<HashMap<String,Object>> buttonIDArray = new ArrayList<HashMap<String,Object>>();
		
		String[] buttonStr = null;
		if(GlobalSetting.isLogIn == true){
			if(GlobalSetting.isGuestLogin==true){
				buttonStr = "1;2;3;4;5".split(";");
			}else{
				String deaultLoginButtonStr = Config.deaultLoginButtonStr;
				buttonStr = deaultLoginButtonStr.split(";");
			}
		}else{
			String deaultLogoutButtonStr = Config.deaultLogoutButtonStr;
			buttonStr = deaultLogoutButtonStr.split(";");
		}
			
		int count = buttonStr.length;
		for(int i=0;i<count;i++){
			HashMap<String,Object> hashMap = new HashMap<String,Object>();
			hashMap.put("ID", buttonStr[i]);
			buttonIDArray.add(hashMap);
		}
		
		return buttonIDArray;
	}
	
	public void buildNewButtonView(ArrayList<HashMap<String,Object>> buttonList){
		// The outer strip is created and added to mainLayout once, aligned right at bgHeight.
		// Later builds only empty it, so it is never attached twice.
		if(buttonLinearLayout!=null){
			buttonLinearLayout.removeAllViews();
		}else{
			buttonLinearLayout = new LinearLayout(context);
			buttonLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
			layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,bgHeight);
			layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mainLayout.addView(buttonLinearLayout,layout);
		}
		
		ImageView leftBg = new ImageView(context);
		BitmapDrawable leftDrawable = new BitmapDrawable(null, LoadAssetsImage.loadBitmap("meetingHub/mainPageTopBar/leftBg.png"));
		leftBg.setBackground(leftDrawable);
		buttonLinearLayout.addView(leftBg,new LinearLayout.LayoutParams(leftBgWidth,bgHeight));
		
		// The scroll view and inner container are reused across builds. Each one is emptied before
		// it is filled again, so it holds only the current children.
		if(horizontalScrollView==null){
			horizontalScrollView = new HorizontalScrollView(context);
		}
		horizontalScrollView.removeAllViews();
		buttonLinearLayout.addView(horizontalScrollView);

		if(buttonContainer==null){
			buttonContainer = new LinearLayout(context);
			buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
		}
		buttonContainer.removeAllViews();
		horizontalScrollView.addView(buttonContainer);
		
		// recycleAllButton releases the buttons held in this list.
		topButtonList = new ArrayList<TextImageButton>();

		// The login button is always present and always first. Its label says logout when logged
		// in and login otherwise, and both cases use settingListener.
		if(GlobalSetting.isLogIn==true){
			loginButton = new TextImageButton(context,buttonIconWidth,buttonIconHeight,buttonWidth,bgHeight,buttonTextSize,
					LoadAssetsImage.loadBitmap("meetingHub/mainPageTopBar/button/loginButton.png"),Main.controller.clickFunction.settingListener,Utility.getString("logout","登出"));
		}else{
			loginButton = new TextImageButton(context,buttonIconWidth,buttonIconHeight,buttonWidth,bgHeight,buttonTextSize,
					LoadAssetsImage.loadBitmap("meetingHub/mainPageTopBar/button/loginButton.png"),Main.controller.clickFunction.settingListener,Utility.getString("login","登入"));
		}
		loginButton.buttonState = ButtonState.login;
		topButtonList.add(loginButton);
		
		// A null list leaves only the login button. IDs are compared as the strings "1" to "7", so
		// maps without "ID" and unknown IDs are skipped. A repeated ID adds another button, and
		// its field then points at the newest one.
		if(buttonList!=null){
			int count = buttonList.size();
			for(int i=0;i<count;i++){
				HashMap<String,Object> hashMap = buttonList.get(i);
				
				if(hashMap.containsKey("ID")){
					if(hashMap.get("ID").toString().equals("1")){
						myConferenceButton = new TextImageButton(context,buttonIconWidth,buttonIconHeight,buttonWidth,bgHeight,buttonTextSize,
								LoadAssetsImage.loadBitmap("meetingHub/mainPageTopBar/button/myConferenceButton.png"),
								Main.controller.clickFunction.myConference,Utility.getString("myconference","我的會議"));
						// Each button's buttonState is the value buttonImageControl compares with
						// GlobalSetting.buttonState to decide which button is highlighted.
						myConferenceButton.buttonState = ButtonState.today;
						topButtonList.add(myConferenceButton);
					}else if(hashMap.get("ID").toString().equals("2")){
						todayConferenceButton = new TextImageButton(context,buttonIconWidth,buttonIconHeight,buttonWidth,bgHeight,buttonTextSize,
								LoadAssetsImage.loadBitmap("meetingHub/mainPageTopBar/button/todayConferenceButton.png"),
								Main.controller.clickFunction.todayConference,Utility.getString("meetingnews","今日會議"));
						todayConferenceButton.buttonState = ButtonState.news;
						topButtonList.add(todayConferenceButton);
					}else if(hashMap.get("ID").toString().equals("3")){
						meetingSearchButton = new TextImageButton(context,buttonIconWidth,buttonIconHeight,buttonWidth,bgHeight,buttonTextSize,
								LoadAssetsImage.loadBitmap("meetingHub/mainPageTopBar/button/meetingSearchButton.png"),Main.controller.clickFunction.search,Utility.getString("meetingsearch","會議查詢"));
						meetingSearchButton.buttonState = ButtonState.search;
						topButtonList.add(meetingSearchButton);
					}else if(hashMap.get("ID").toString().equals("4")){
						// ID 4 is labelled as viewing files when logged in and as downloaded files
						// otherwise.
						String bottonStr = Utility.getString("downloadfiles","已下載文件");
						if(GlobalSetting.isLogIn==true){
							bottonStr = Utility.getString("watchdownloadfiles","檢視文件");
						}
						watchDownloadFilesButton = new TextImageButton(context,buttonIconWidth,buttonIconHeight,buttonWidth,bgHeight,buttonTextSize,
								LoadAssetsImage.loadBitmap("meetingHub/mainPageTopBar/button/watchDownloadFilesButton.png"),
								Main.controller.clickFunction.watchDownloadFiles,bottonStr);
						watchDownloadFilesButton.buttonState = ButtonState.file;
						topButtonList.add(watchDownloadFilesButton);
					}else if(hashMap.get("ID").toString().equals("5")){
						syncSystemButton = new TextImageButton(context,buttonIconWidth,buttonIconHeight,buttonWidth,bgHeight,buttonTextSize,
								LoadAssetsImage.loadBitmap("meetingHub/mainPageTopBar/button/syncSystemButton.png"),
								Main.controller.clickFunction.syncButtonListener,Utility.getString("syncsystem","同步系統"));
						syncSystemButton.buttonState = ButtonState.screensync;
						topButtonList.add(syncSystemButton);
					}else if(hashMap.get("ID").toString().equals("6")){
						attendanceSheetButton = new TextImageButton(context,buttonIconWidth,buttonIconHeight,buttonWidth,bgHeight,buttonTextSize,
								LoadAssetsImage.loadBitmap("meetingHub/mainPageTopBar/button/attendanceSheetButton.png"),
								Main.controller.clickFunction.attendanceSheet,Utility.getString("attendanceSheet","簽到退"));
						attendanceSheetButton.buttonState = ButtonState.attendanceSheet;
						topButtonList.add(attendanceSheetButton);
					}else if(hashMap.get("ID").toString().equals("7")){
						calendarButton = new TextImageButton(context,buttonIconWidth,buttonIconHeight,buttonWidth,bgHeight,buttonTextSize,
								LoadAssetsImage.loadBitmap("meetingHub/mainPageTopBar/button/calendarButton.png"),
								Main.controller.clickFunction.calendar,Utility.getString("calendar","行事曆"));
						calendarButton.buttonState = ButtonState.calendar;
						topButtonList.add(calendarButton);
					}
				}
			}
		}
		
		// Every button starts with the unselected background. buttonImageControl swaps it later
		// when the meeting version allows highlighting.
		for(int i=0;i<topButtonList.size();i++){
			buttonContainer.addView(topButtonList.get(i));
			BitmapDrawable bitmapDrawable = new BitmapDrawable(null, LoadAssetsImage.loadBitmap("meetingHub/mainPageTopBar/middleBgOff.png"));
			topButtonList.get(i).setBackground(bitmapDrawable);
		}
		
		// Added after the scroll view, so the strip reads left cap, scrolling buttons, right cap.
		ImageView rightBg = new ImageView(context);
		BitmapDrawable rightDrawable = new BitmapDrawable(null, LoadAssetsImage.loadBitmap("meetingHub/mainPageTopBar/rightBg.png"));
		rightBg.setBackground(rightDrawable);
		buttonLinearLayout.addView(rightBg,new LinearLayout.LayoutParams(rightBgWidth,bgHeight));
		
		//-----------修正設定HorizontalScrollView Width
		horizontalScrollView.measure(0, 0);
		// measure(0, 0) uses an unspecified spec, so the measured width is the full content width.
		// If the content measures 736 px on a 1280 px screen, the width is clamped to 640 and the
		// strip scrolls. Otherwise -2 (WRAP_CONTENT) lets it shrink to fit.
		if(horizontalScrollView.getMeasuredWidth()>(Config.ScreenWidth/2)){
			horizontalScrollView.getLayoutParams().width =  Config.ScreenWidth/2;		
		}else{
			horizontalScrollView.getLayoutParams().width =  -2;	
		}
		horizontalScrollView.requestLayout();
	}

	public void buttonImageControl(){
		
		if(buttonLayout!=null){
			// Only ButtonState.hide hides buttonLayout; every other state shows it.
			if(GlobalSetting.buttonState==ButtonState.hide){
				buttonLayout.setVisibility(View.GONE);
			}else{
				buttonLayout.setVisibility(View.VISIBLE);
			}
		}
		
		// Highlighting only happens for meeting versions 1.1 and 1.2. The button whose buttonState
		// matches the global one gets black text and the On background, and all others get white
		// text and the Off background.
		if(Config.meetingVersion.equals("1.1") || Config.meetingVersion.equals("1.2")){
			for(int i=0;i<topButtonList.size();i++){
				if(topButtonList.get(i).buttonState.equals(GlobalSetting.buttonState)){
					topButtonList.get(i).buttonText.setTextColor(Color.BLACK);
					topButtonList.get(i).changeBackgoundImage(LoadAssetsImage.loadBitmap("meetingHub/mainPageTopBar/middleBgOn.png"));
				}else{
					topButtonList.get(i).buttonText.setTextColor(Color.WHITE);
					topButtonList.get(i).changeBackgoundImage(LoadAssetsImage.loadBitmap("meetingHub/mainPageTopBar/middleBgOff.png"));
				}
			}
		}
		
		// The sync button's icon and label follow the sync mode: none, receiver or sender.
		// Receiver and sender each have a separate icon for the host. For any other sync state the
		// button is left as it is but still invalidated.
		if(Config.screenSynchronousEnable==true && syncSystemButton!=null){
			if(GlobalSetting.screenSynState==GlobalSetting.ScreenSynState.screenSynStateNone){	
				syncSystemButton.changeIconImage(LoadAssetsImage.loadBitmap("meetingHub/mainPageTopBar/button/syncSystemButton.png"));
				syncSystemButton.buttonText.setText(Utility.getString("syncsystem","同步系統"));
			}else if(GlobalSetting.screenSynState==GlobalSetting.ScreenSynState.screenSynStateReceiver){
				if(GlobalSetting.screenSynHostState==GlobalSetting.ScreenSynHostState.screenSyncStateHost){
					syncSystemButton.changeIconImage(LoadAssetsImage.loadBitmap("meetingHub/mainPageTopBar/button/syncSystemButtonHostReceiver.png"));
				}else{
					syncSystemButton.changeIconImage(LoadAssetsImage.loadBitmap("meetingHub/mainPageTopBar/button/syncSystemButtonReceiver.png"));
				}
				syncSystemButton.buttonText.setText(Utility.getString("syncReceiving","同步接收端"));
			}else if(GlobalSetting.screenSynState==GlobalSetting.ScreenSynState.screenSynStateSender){
				if(GlobalSetting.screenSynHostState==GlobalSetting.ScreenSynHostState.screenSyncStateHost){
					syncSystemButton.changeIconImage(LoadAssetsImage.loadBitmap("meetingHub/mainPageTopBar/button/syncSystemButtonHostSender.png"));
				}else{
					syncSystemButton.changeIconImage(LoadAssetsImage.loadBitmap("meetingHub/mainPageTopBar/button/syncSystemButtonSender.png"));
				}
				syncSystemButton.buttonText.setText(Utility.getString("syncSend","同步發送端"));
			}
			syncSystemButton.invalidate();
		}

		// Both login labels are rewritten from the flag each time, so a login or logout needs no
		// rebuild to update the text.
		if(GlobalSetting.isLogIn==true){
			if(settingText!=null){
				settingText.setText(Utility.getString("logout","登出"));	
			}
			if(loginButton!=null){
				loginButton.buttonText.setText(Utility.getString("logout","登出"));	
			}			
		}else{
			if(settingText!=null){
				settingText.setText(Utility.getString("login","登入"));	
			}
			if(loginButton!=null){
				loginButton.buttonText.setText(Utility.getString("login","登入"));	
			}				
		}
	}
	
	/**
	 * Releases each button, then drops the list, so a second call does nothing. The per-kind
	 * fields such as loginButton are left as they are.
	 */
	public void recycleAllButton(){
		if(topButtonList!=null){
			for(int i=0;i<topButtonList.size();i++){
				topButtonList.get(i).release();
			}
			topButtonList.clear();
			topButtonList=null;
		}
	}
}
