/*
 * Shows a modal dialog asking for a meeting identification code. The constructor scales every
 * design-pixel size by GlobalSetting.scaleWidth/scaleHeight and then calls build, which creates
 * and shows the dialog right away. OK dismisses the dialog and passes the meeting's "ID" together
 * with the typed text to Main.controller.requestMeetingData. Cancel only dismisses the dialog.
 */
package jalsanor.conference.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import jalsanor.conference.Main;
import jalsanor.hamastars.ebook.Window.CustomWindow;
import jalsanor.hamastars.ebook.utility.CustomButton;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.Utility;

public class EnterPinCodeView
{
	final String DEV = "EnterPinCodeView";
	private CustomWindow setupWindow;
	Dialog dialog;
	Context context;

	/**
	 * The selected meeting's map. Only its "ID" entry is read, on OK.
	 */
	HashMap<String,Object> meetingData;
	
	int textSize;
	int left;
	int top;
	int right;
	int bottom;
	int gapX;
	int gapY;
	int textHeight;
	int windowWidth;
	int windowHeight;
	int column1;
	int column2;
	int buttonWidth;
	
	TextView accountTextView;
	EditText accountEdit;
	CustomButton cancelBtn;
	CustomButton okBtn;

	public EnterPinCodeView(Context context,HashMap<String,Object> meetingData)
	{
		this.context=context;
		this.meetingData=meetingData;
		
		
		// Sizes are given for a 580x220 design window and multiplied by the global scale factors.
		// The text size stays a fixed 24 and is not scaled.
		textSize = 24;
		left = (int) (32.0 * GlobalSetting.scaleWidth);
		top = (int) (62.0 * GlobalSetting.scaleHeight);
		right = (int) (32.0 * GlobalSetting.scaleWidth);
		bottom = (int) (30.0 * GlobalSetting.scaleHeight);
		gapX = (int) (10.0* GlobalSetting.scaleWidth);
		gapY = (int) (10.0 * GlobalSetting.scaleHeight);
		textHeight = (int) (50.0 * GlobalSetting.scaleHeight);
		windowWidth = (int) (580.0 * GlobalSetting.scaleWidth);
		windowHeight = (int) (220.0 * GlobalSetting.scaleHeight);
		column1 = (int) (140.0 * GlobalSetting.scaleWidth);
		column2 = (int) (360.0 * GlobalSetting.scaleWidth);
		buttonWidth = (int) (145.0 * GlobalSetting.scaleWidth);

		
		build();
	}
	
	
	/**
	 * Calling build again makes a second window and dialog and shows that too. The constructor
	 * already calls it once.
	 */
	public void build()
	{
		setupWindow = new CustomWindow(context);
		// The nine-piece frame uses bitmaps 01 to 08 for the corners and edges, with a plain white
		// center.
		setupWindow.setPand(left, top, right, bottom);
		setupWindow.setWindowSize(windowWidth, windowHeight);
		setupWindow.setLeftTopBackGround(LoadAssetsImage.loadBitmap("meetingHub/contentViewBg/01.png"));
		setupWindow.setTopBackGround(LoadAssetsImage.loadBitmap("meetingHub/contentViewBg/02.png"));
		setupWindow.setRightTopBackGround(LoadAssetsImage.loadBitmap("meetingHub/contentViewBg/03.png"));
		setupWindow.setLeftBackGround(LoadAssetsImage.loadBitmap("meetingHub/contentViewBg/04.png"));
		setupWindow.setCenterBackGroundColor(Color.WHITE);
		setupWindow.setRightBackGround(LoadAssetsImage.loadBitmap("meetingHub/contentViewBg/05.png"));
		setupWindow.setLeftBottomBackGround(LoadAssetsImage.loadBitmap("meetingHub/contentViewBg/06.png"));
		setupWindow.setBottomBackGround(LoadAssetsImage.loadBitmap("meetingHub/contentViewBg/07.png"));
		setupWindow.setRightBottomBackGround(LoadAssetsImage.loadBitmap("meetingHub/contentViewBg/08.png"));
		
		accountTextView = new TextView(context);
		accountEdit = new EditText(context);
		cancelBtn = new CustomButton(context);
		okBtn = new CustomButton(context);
		
		accountEdit.setOnEditorActionListener(accountEditListener);
		
		
		accountTextView.setText("會議識別碼:");
		accountTextView.setGravity(Gravity.RIGHT);
		accountTextView.setTextColor(Color.BLACK);
		accountTextView.setTextSize(textSize);
		RelativeLayout.LayoutParams textParam = new RelativeLayout.LayoutParams(column1
				,textHeight);

		
		RelativeLayout.LayoutParams accountEditParam = new RelativeLayout.LayoutParams(column2
				,textHeight);
		
		RelativeLayout.LayoutParams okParam = new RelativeLayout.LayoutParams(buttonWidth
				,textHeight);
		
		RelativeLayout.LayoutParams cancelParam = new RelativeLayout.LayoutParams(buttonWidth
				,textHeight);

		
		setupWindow.addView(accountTextView, textParam);
		
		setupWindow.addView(accountEdit, accountEditParam);
		setupWindow.addView(cancelBtn, cancelParam);
		setupWindow.addView(okBtn,okParam);
		
		// setWidth/setHeight repeat the params size so the buttons keep 145 by textHeight pixels
		// regardless of their own defaults.
		okBtn.setWidth(okParam.width);
		okBtn.setHeight(okParam.height);
		
		cancelBtn.setWidth(cancelParam.width);
		cancelBtn.setHeight(cancelParam.height);
		


		// The margins are set after addView but on the same params objects, so they still apply at
		// the next layout. At scale 1 the edit field starts at 32+140+10 = 182 and ends at 542,
		// inside the 548 limit left by the right padding.
		textParam.leftMargin = left ;
		textParam.topMargin = top;

		accountEditParam.leftMargin = left + column1  + gapX;
		accountEditParam.topMargin = top ;


		// At scale 1 the OK button is at 580/2-10-145 = 135 and Cancel at 300, so the pair sits
		// centered with a 20-pixel gap. Both share a top of 62+50+10+10 = 132.
		okParam.leftMargin = windowWidth/2 - gapX - buttonWidth;
		okParam.topMargin = top + textHeight + gapY +10;
		
		
		cancelParam.leftMargin = windowWidth/2  + gapX;
		cancelParam.topMargin = top + textHeight + gapY + 10;
		
		
		okBtn.setText(Utility.getString("okMsg", "確定"));
		okBtn.setGravity(Gravity.CENTER);
		okBtn.setOnClickListener(okButtonListener);
		
		okBtn.setTextSize(textSize);
		okBtn.setPadding(1, 1, 1, 1);
		
		
		cancelBtn.setText(Utility.getString("cancelMsg", "取消"));

		cancelBtn.setOnClickListener(cancelButtonListener);
		cancelBtn.setTextSize(textSize);
		
		cancelBtn.setPadding(1, 1, 1, 1);


		// The dialog has no title and a transparent window background, so only the framed
		// CustomWindow is visible. Because it cannot be cancelled, back and outside touches are
		// ignored, and only the two buttons close it.
		dialog = new Dialog(context);
        
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
		dialog.getWindow().setContentView(setupWindow);
		dialog.show();
		
   	        
}

	private android.view.View.OnClickListener okButtonListener=  new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The dialog is dismissed before the request. meetingData must contain "ID", and the
			// entered code is passed as typed, even if it is empty.
			dialog.dismiss();
			Main.controller.requestMeetingData(meetingData.get("ID").toString(),accountEdit.getText().toString());
		}
	};
	
	
	private android.view.View.OnClickListener cancelButtonListener=  new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			dialog.dismiss();
		}
	};
	
	
	/**
	 * Every editor action, Done included, only clears focus and hides the soft keyboard. It
	 * returns true, which consumes the event and does not submit the code.
	 */
	public android.widget.TextView.OnEditorActionListener accountEditListener=new TextView.OnEditorActionListener()
	{         
	       @Override        
	       public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	       {   
	               accountEdit.clearFocus();
	               InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);            
	               imm.hideSoftInputFromWindow(accountEdit.getWindowToken(), 0);  
	               return true;  
	       }
	 };
	
	
  
	

}
