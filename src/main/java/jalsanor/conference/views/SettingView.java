/*
 * Shows a login dialog inside a caller-supplied RelativeLayout. It collects either an account and
 * password or, in guest mode, a meeting code and user name, then starts a LoginThread that reports
 * back through LoginThreadhandler. Construct it on a thread with a Looper, because both handlers
 * bind to the constructing thread, then call setParentLayout and then build. The OK listener
 * checks the input, writes the credentials into GlobalSetting statics and preference flags, tears
 * the dialog down with hide, and posts BUTTON_OK to handler, which starts the thread. On success
 * the login handler reconfigures the shared Main.controller: greeting, buttons, single sign-on
 * URLs, web view, broadcast receiver and socket service.
 */
package jalsanor.conference.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import jalsanor.conference.GCM.GCMController;
import jalsanor.conference.LoginThread;
import jalsanor.conference.Main;
import jalsanor.hamastars.ebook.EnAndDecryption.CipherUtility;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.MessageDialog.AlertMessage;
import jalsanor.hamastars.ebook.socket.ConferenceReceiver;
import jalsanor.hamastars.ebook.socket.ServiceManager;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSynState;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.BasicDialogView;
import jalsanor.hamastars.ebook.view.BlackTextButton;
import jalsanor.hamastars.ebook.view.CustomEditText;

public class SettingView
{
	/**
	 * Log tag used by the success branch of LoginThreadhandler.
	 */
	private String 						DEV							= "SettingView";
	private Context 					context 					= null;
	/**
	 * Null until build runs, and null again after release.
	 */
	public BasicDialogView 				dialogView 					= null;
	private RelativeLayout 				parentLayout 				= null;
	private LinearLayout 				accountLayout 				= null;
	private LinearLayout 				passwordLayout 				= null;
	private LinearLayout                meetingCodeLayout           = null;
	private LinearLayout                userNameLayout              = null;
	private TextView 					accountTextView 			= null;
	private TextView 					passwordTextView 			= null;
	private TextView                    meetingCodeTextView         = null;
	private TextView                    userNameTextView            = null;
	private CustomEditText 				accountEditText 			= null;
	private CustomEditText 				passwordEditText 			= null;
	private CustomEditText              meetingCodeEditText         = null;
	private CustomEditText              userNameEditText            = null;
	private CheckBox                    isGuestCheckBox             = null;
	private BlackTextButton 			okButton 					= null;
	private BlackTextButton 			cancelButton 				= null;
	/**
	 * Base sizes in unscaled units. build multiplies them by Main.scaledRatio, and setSize
	 * multiplies them by the ratio it gets from CheckDeviceLayout. For example, an
	 * accountTextViewWidth of 90 at a Main.scaledRatio of 1.5 gives a 135-pixel label. The
	 * meeting-code and user-name rows reuse the account width and height.
	 */
	private float 						textViewSize 				= 20.0f;
	private int 						buttonWidth 				= 70;
	private int 						accountEditTextWidth 		= 220;
	private int 						passwordEditTextWidth 		= 220;
	private int 						accountEditTextHeight 		= 40;		
	private int 						passwordEditTextHeight 		= 40;
	private int 						passwordTextViewWidth 		= 90;
	private int 						accountTextViewWidth 		= 90;
	private int 						margin 						= 5;
	/**
	 * Message codes for handler: BUTTON_OK and NFC_BUTTON_OK both start a LoginThread, and
	 * LOGIN_CANCEL does nothing.
	 */
	private final int  					BUTTON_OK                   = 1;
	private final int  					LOGIN_CANCEL                = 2;
	private final int  					NFC_BUTTON_OK               = 5;
	/**
	 * Set from outside and read only when a login succeeds with single sign-on enabled. The first
	 * wraps webURL in a single sign-on URL, opens the web view and keeps the version 1.1 path from
	 * opening myConference. The second can register the receiver and start the socket service.
	 */
	public  boolean                     directToURLEnable           ;
	public  boolean                     directToSocketEnable        ;
	/**
	 * Holds the remembered Account and Password plus the isRememberAccount and isAutoLogin flags
	 * written by the OK listener.
	 */
	private SharedPreferences           sharedPreferences           = null;

	public SettingView(Context context)
	{
		this.context = context ;
		// Opened once here so that build, the OK listener and the success branch all use the same
		// private preference file.
		sharedPreferences = context.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
	}
	
	/**
	 * Must be called before build, which adds the dialog to this layout. release sets it back to
	 * null, so it has to be set again before any later build.
	 */
	public void setParentLayout(RelativeLayout layout)
	{
		parentLayout = layout ;
	}
	
	/**
	 * Creates every view of the dialog, attaches it to parentLayout, prefills account and password
	 * from preferences and sizes everything. The checkbox listener uses fields created further
	 * down this method, which works because no click can arrive before build returns.
	 */
	public void build()
	{
		dialogView = new BasicDialogView(context);
		dialogView.setFocusable(true);
    	dialogView.setFocusableInTouchMode(true);
		dialogView.setTitle(Utility.getString("login", "登入"));
		dialogView.setDialogGravity(Gravity.CENTER | Gravity.TOP);
		
		LinearLayout dialoglayout = new LinearLayout(context);
		dialoglayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams paramlogin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		dialogView.getContent().addView(dialoglayout, paramlogin);
		
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		parentLayout.addView(dialogView,param);
		
		isGuestCheckBox = new CheckBox(context);
		LinearLayout.LayoutParams checkParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Indents the checkbox by the label width so it lines up with the edit fields rather than
		// with the labels.
		checkParam.leftMargin = (int) (accountTextViewWidth * Main.scaledRatio);
		isGuestCheckBox.setText(Utility.getString("guestlogin", "訪客登入"));
		isGuestCheckBox.setTextColor(Color.BLACK);
		isGuestCheckBox.setTextSize(textViewSize);
		dialoglayout.addView(isGuestCheckBox, checkParam);
		
		isGuestCheckBox.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v){
				// Guest mode fixes the account text to guest, locks the field, hides the password
				// row and shows the meeting-code and user-name rows. Unchecking clears the account
				// text, so an account typed before checking is lost.
				if(isGuestCheckBox.isChecked()){
					accountEditText.setEnabled(false);
					accountEditText.setText("guest");
					passwordLayout.setVisibility(View.GONE);
					meetingCodeLayout.setVisibility(View.VISIBLE);
					userNameLayout.setVisibility(View.VISIBLE);
				}else{
					accountEditText.setEnabled(true);
					accountEditText.setText("");
					passwordLayout.setVisibility(View.VISIBLE);
					meetingCodeLayout.setVisibility(View.GONE);
					userNameLayout.setVisibility(View.GONE);
				}
				// The visibility change alters the content size. So the buttons are measured
				// first, then the dialog size is recalculated, and only then are the new dialog
				// dimensions handed to the buttons and to setSize. Running setSize before
				// calculateNonScaledSize would scale against the old dimensions.
				okButton.setSize();
				cancelButton.setSize();
				dialogView.calculateNonScaledSize();
				okButton.setParentSize( dialogView.getDialogWidth() , dialogView.getDialogHeight());
				cancelButton.setParentSize( dialogView.getDialogWidth() , dialogView.getDialogHeight());
				setSize();
			}
			
		});

		
		accountLayout = new LinearLayout(context);
		LinearLayout.LayoutParams accountLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		accountLayoutParams.bottomMargin = (int)(margin * Main.scaledRatio);	
		dialoglayout.addView(accountLayout, accountLayoutParams);

		accountTextView = new TextView(context);
		accountTextView.setText(Utility.getString("account","帳號"));
		accountTextView.setGravity(Gravity.CENTER_VERTICAL);
		accountTextView.setTextColor(Color.BLACK);
		accountTextView.setTextSize(textViewSize);
		LinearLayout.LayoutParams accountTextViewParams = new LinearLayout.LayoutParams((int)(accountTextViewWidth * Main.scaledRatio),(int)(accountEditTextHeight * Main.scaledRatio));
		accountLayout.addView(accountTextView,accountTextViewParams);

		accountEditText = new CustomEditText(context);
		accountEditText.setSingleLine(true);
		accountEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		accountEditText.setImeActionLabel("完成", EditorInfo.IME_ACTION_DONE);
		accountEditText.setTextColor(Color.BLACK);
		accountEditText.setTextSize(textViewSize);
		LinearLayout.LayoutParams accountEditTextParams = new LinearLayout.LayoutParams((int)(accountEditTextWidth * Main.scaledRatio),(int)(accountEditTextHeight * Main.scaledRatio));
		accountLayout.addView(accountEditText,accountEditTextParams);
		
		passwordLayout = new LinearLayout(context);
		LinearLayout.LayoutParams passwordLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		passwordLayoutParams.bottomMargin = (int) (margin * Main.scaledRatio);
		dialoglayout.addView(passwordLayout, passwordLayoutParams);
		
		passwordTextView = new TextView(context);
		passwordTextView.setTextColor(Color.BLACK);
		passwordTextView.setText(Utility.getString("password", "密碼"));
		passwordTextView.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams passwordTextViewParams = new LinearLayout.LayoutParams((int)(passwordTextViewWidth * Main.scaledRatio),(int) (passwordEditTextHeight * Main.scaledRatio));
		passwordLayout.addView(passwordTextView, passwordTextViewParams);

		passwordEditText = new CustomEditText(context);
		passwordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		passwordEditText.setImeActionLabel("完成", EditorInfo.IME_ACTION_DONE);
		passwordEditText.setSingleLine(true);
		passwordEditText.setTextColor(Color.BLACK);
		passwordEditText.setTextSize(textViewSize);
		LinearLayout.LayoutParams passwordEditTextParams = new LinearLayout.LayoutParams((int) (passwordEditTextWidth * Main.scaledRatio),(int) (passwordEditTextHeight * Main.scaledRatio));
		passwordLayout.addView(passwordEditText, passwordEditTextParams);
		// Masks the typed password; the meeting-code field below gets the same masking.
		passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		
		meetingCodeLayout = new LinearLayout( context );
		LinearLayout.LayoutParams meetingCodeLayoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		meetingCodeLayoutParams.bottomMargin = (int)(margin * Main.scaledRatio);	
		dialoglayout.addView( meetingCodeLayout, meetingCodeLayoutParams );
		// Hidden until guest mode is checked, like the user-name row below.
		meetingCodeLayout.setVisibility( View.GONE );

		meetingCodeTextView = new TextView( context );
		meetingCodeTextView.setText( Utility.getString( "meetingCode", "會議代碼" ) );
		meetingCodeTextView.setGravity( Gravity.CENTER_VERTICAL );
		meetingCodeTextView.setTextColor( Color.BLACK );
		meetingCodeTextView.setTextSize( textViewSize );
		LinearLayout.LayoutParams meetingCodeTextViewParams = new LinearLayout.LayoutParams( (int)(accountTextViewWidth * Main.scaledRatio),(int)(accountEditTextHeight * Main.scaledRatio) );
		meetingCodeLayout.addView( meetingCodeTextView, meetingCodeTextViewParams );

		meetingCodeEditText = new CustomEditText(context);
		meetingCodeEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		meetingCodeEditText.setImeActionLabel("完成", EditorInfo.IME_ACTION_DONE);
		meetingCodeEditText.setSingleLine(true);
		meetingCodeEditText.setTextColor(Color.BLACK);
		meetingCodeEditText.setTextSize(textViewSize);
		LinearLayout.LayoutParams meetingCodeEditTextParams = new LinearLayout.LayoutParams((int) (accountEditTextWidth * Main.scaledRatio),(int) (accountEditTextHeight * Main.scaledRatio));
		meetingCodeLayout.addView(meetingCodeEditText, meetingCodeEditTextParams);
		meetingCodeEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		
		userNameLayout = new LinearLayout( context );
		LinearLayout.LayoutParams userNameLayoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		userNameLayoutParams.bottomMargin = (int)(margin * Main.scaledRatio);	
		dialoglayout.addView( userNameLayout, userNameLayoutParams );
		userNameLayout.setVisibility( View.GONE );

		userNameTextView = new TextView( context );
		userNameTextView.setText( Utility.getString( "userName", "姓名" ) );
		userNameTextView.setGravity( Gravity.CENTER_VERTICAL );
		userNameTextView.setTextColor( Color.BLACK );
		userNameTextView.setTextSize( textViewSize );
		LinearLayout.LayoutParams userNameTextViewParams = new LinearLayout.LayoutParams((int)(accountTextViewWidth * Main.scaledRatio),(int)(accountEditTextHeight * Main.scaledRatio));
		userNameLayout.addView( userNameTextView, userNameTextViewParams );

		userNameEditText = new CustomEditText( context );
		userNameEditText.setSingleLine( true );
		userNameEditText.setImeOptions( EditorInfo.IME_ACTION_DONE );
		userNameEditText.setImeActionLabel( "完成", EditorInfo.IME_ACTION_DONE );
		userNameEditText.setTextColor( Color.BLACK );
		userNameEditText.setTextSize( textViewSize );
		LinearLayout.LayoutParams userNameEditTextParams = new LinearLayout.LayoutParams((int)(accountEditTextWidth * Main.scaledRatio),(int)(accountEditTextHeight * Main.scaledRatio));
		userNameLayout.addView(userNameEditText,userNameEditTextParams);
		
		LinearLayout buttonlayout = new LinearLayout(context);
		LinearLayout.LayoutParams paramButtonLayout  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonlayout.setOrientation(LinearLayout.VERTICAL);   //使元件從上排列到下
		buttonlayout.setGravity(Gravity.CENTER);
		dialoglayout.addView(buttonlayout,paramButtonLayout);
		
		// A LinearLayout is horizontal by default, so this inner row puts the two buttons side by
		// side inside the vertical, centred buttonlayout.
		LinearLayout buttonLayout = new LinearLayout(context);
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonlayout.addView(buttonLayout, buttonLayoutParams);
		
		okButton = new BlackTextButton(context ,Utility.getString("login", "登入"), "blueButton"+ File.separator);
		okButton.setButtonWidth(buttonWidth);
		// The buttons are bounded by the screen size until the dialog size is known; after
		// calculateNonScaledSize they are given the dialog size instead.
		okButton.setParentBoundedSize(Config.ScreenWidth, Config.ScreenHeight);
		okButton.setOnClickListener(okButtonListener);
		LinearLayout.LayoutParams okButtonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		okButtonParams.rightMargin = (int) (10 * Main.scaledRatio);
		buttonLayout.addView(okButton, okButtonParams);
		
		cancelButton = new BlackTextButton(context ,Utility.getString("return", "返回"), "blueButton"+ File.separator);
		cancelButton.setButtonWidth(buttonWidth);
		cancelButton.setParentBoundedSize(Config.ScreenWidth, Config.ScreenHeight);
		cancelButton.setOnClickListener(cancelButtonListener);
		buttonLayout.addView(cancelButton);
		
		okButton.setSize();
		cancelButton.setSize();
		// Same order as in the checkbox listener: size the buttons, compute the dialog size, then
		// pass the dialog size back to the buttons.
		dialogView.calculateNonScaledSize();
		okButton.setParentSize( dialogView.getDialogWidth() , dialogView.getDialogHeight());
		cancelButton.setParentSize( dialogView.getDialogWidth() , dialogView.getDialogHeight());
				
		// Prefills from preferences; a key that is absent leaves the field empty.
		accountEditText.setText(sharedPreferences.getString("Account", ""));
		passwordEditText.setText(sharedPreferences.getString("Password", ""));
		
		// Runs last because setSize reads the dialog dimensions computed just above.
		setSize();
	}
	
	
	/**
	 * Rescales the labels, the fields and the account and password row margins to the dialog's
	 * current size. ratio[0] scales text sizes; ratio[1] scales widths, heights and margins. With
	 * ratio[0] at 0.83, a text size of 20 becomes 16.6 on the TextViews, but the edit fields cast
	 * it to int and get 16. The buttons and the dialog are resized last so they measure the
	 * updated children.
	 */
	private void setSize()
	{
		float[] ratio = CheckDeviceLayout.scaledRatioOfView(dialogView.getDialogWidth(),dialogView.getDialogHeight(), Config.ScreenWidth, Config.ScreenHeight);
		
		LinearLayout.LayoutParams accountLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		accountLayoutParams.bottomMargin = (int)(margin * ratio[1]);	
		accountLayout.setLayoutParams(accountLayoutParams);
		
		LinearLayout.LayoutParams passwordLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		passwordLayoutParams.bottomMargin = (int) (margin * ratio[1]);
		passwordLayout.setLayoutParams(passwordLayoutParams);
		
		LinearLayout.LayoutParams checkparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		checkparam.leftMargin = (int) (accountTextViewWidth * ratio[1]);
		
		isGuestCheckBox.setTextSize(textViewSize * ratio[0]);
		accountTextView.setTextSize(textViewSize * ratio[0]);
		LinearLayout.LayoutParams accountTextViewParams = new LinearLayout.LayoutParams((int)(accountTextViewWidth * ratio[1]),(int)(accountEditTextHeight * ratio[1]));
		accountTextView.setLayoutParams(accountTextViewParams);
		
		accountEditText.setTextSize((int)(textViewSize * ratio[0]));
		LinearLayout.LayoutParams accountEditTextParams = new LinearLayout.LayoutParams((int)(accountEditTextWidth * ratio[1]),(int)(accountEditTextHeight * ratio[1]));
		accountEditText.setLayoutParams(accountEditTextParams);
		
		passwordTextView.setTextSize(textViewSize * ratio[0]);
		LinearLayout.LayoutParams passwordTextViewParams = new LinearLayout.LayoutParams((int)(passwordTextViewWidth * ratio[1]),(int)(passwordEditTextHeight * ratio[1]));
		passwordTextView.setLayoutParams(passwordTextViewParams);
		
		passwordEditText.setTextSize((int) (textViewSize * ratio[0]));
		LinearLayout.LayoutParams passwordEditTextParams = new LinearLayout.LayoutParams((int) (passwordEditTextWidth * ratio[1]),(int) (passwordEditTextHeight * ratio[1]));
		passwordEditText.setLayoutParams(passwordEditTextParams);
		
		meetingCodeTextView.setTextSize( textViewSize * ratio[0] );
		LinearLayout.LayoutParams meetingCodeTextViewParams = new LinearLayout.LayoutParams( (int)(accountTextViewWidth * ratio[1]),(int)(accountEditTextHeight * ratio[1]) );
		meetingCodeTextView.setLayoutParams( meetingCodeTextViewParams );

		meetingCodeEditText.setTextSize( (int)( textViewSize * ratio[0] ) );
		LinearLayout.LayoutParams meetingCodeEditTextParams = new LinearLayout.LayoutParams((int) (accountEditTextWidth * ratio[1]),(int) (accountEditTextHeight * ratio[1]));
		meetingCodeEditText.setLayoutParams(meetingCodeEditTextParams);
		
		
		
		userNameTextView.setTextSize( textViewSize * ratio[0] );
		LinearLayout.LayoutParams userNameTextViewParams = new LinearLayout.LayoutParams((int)(accountTextViewWidth * ratio[1]),(int)(accountEditTextHeight * ratio[1]));
		userNameTextView.setLayoutParams( userNameTextViewParams );

		userNameEditText.setTextSize( (int)( textViewSize * ratio[0] ) );
		LinearLayout.LayoutParams userNameEditTextParams = new LinearLayout.LayoutParams((int)(accountEditTextWidth * ratio[1]),(int)(accountEditTextHeight * ratio[1]));
		userNameEditText.setLayoutParams(userNameEditTextParams);
		
		okButton.setSize();
		cancelButton.setSize();
		dialogView.setSize();
	}
	
	/**
	 * Closes the keyboard before the views are torn down. After this, the instance can only show
	 * the dialog again through setParentLayout followed by build.
	 */
	public void hide()
	{
		Utility.hideKeyboard(context);
		release();
	}

	/**
	 * Removes the dialog from its parent, releases both buttons and the dialog, nulls the view
	 * fields and clears Main.controller.settingView. The check on accountLayout makes a second
	 * call, or a call before build, return without touching the other fields.
	 */
	private void release() 
	{
		if (accountLayout == null)	// never built: nothing to take down
			return;
		accountLayout.removeAllViews();
		accountLayout = null;
		
		passwordLayout.removeAllViews();
		passwordLayout = null;
		
		meetingCodeLayout.removeAllViews();
		meetingCodeLayout = null;
		
		
		accountTextView = null;
		
		passwordTextView = null;
		
		meetingCodeTextView = null;
		
		accountEditText = null;
		
		passwordEditText = null;
		
		meetingCodeEditText = null;
		
		
		okButton.release();
		okButton = null;
		
		cancelButton.release();
		cancelButton = null;
		
		parentLayout.removeView(dialogView);
		parentLayout= null;
		dialogView.release();
		dialogView = null;
		
		// The controller drops its reference here. The handlers of this instance remain reachable
		// through any message already posted by sendMessage.
		Main.controller.settingView = null;
	}
	
	/**
	 * Checks the form and starts a login. checkNetwork runs first and GlobalSetting.hasNetwork is
	 * read right after it; without network the click returns and the dialog stays open.
	 */
	private View.OnClickListener okButtonListener = new View.OnClickListener() 
	{
		public void onClick(View v)
		{
			Main.controller.checkNetwork();
			
			if(!GlobalSetting.hasNetwork)
				return;

			if (Config.confAutoDeleteDeadline)
			{
				Main.controller.autoDeleteDeadLineFolder();
			}
			
			// Every login global is cleared before the checks, so a rejected form leaves them
			// empty rather than holding the previous login's values.
			GlobalSetting.MeetingCode = "";
			GlobalSetting.PassWord = "";
			GlobalSetting.MeetingUserName = "";
			GlobalSetting.AccountName = "";
			GlobalSetting.Account = "";
			GlobalSetting.isGuestLogin = false;
			if( !isGuestCheckBox.isChecked() )
			{
				// Both fields are tested before returning, so every empty field gets its own hint
				// from one click; the dialog stays open.
				if (accountEditText.getText().toString().isEmpty() || passwordEditText.getText().toString().isEmpty())
				{
					if (accountEditText.getText().toString().isEmpty())
					{
						accountEditText.setHint(Utility.getString("keyInAccountMsg","請輸入帳號"));
					}
					if (passwordEditText.getText().toString().isEmpty())
					{
						passwordEditText.setHint(Utility.getString("keyInPasswordMsg","請輸入密碼"));
					}
					return;
				}
				GlobalSetting.Account = accountEditText.getText().toString();
				GlobalSetting.PassWord = passwordEditText.getText().toString();
				
				Editor editor = sharedPreferences.edit();
				// Packages whose name contains this string store false and all others store true.
				// The success branch reads the flag to decide whether to save or delete the
				// account.
				if (context.getPackageName().contains("conference.NUTC"))
				{
					editor.putBoolean("isRememberAccount", false);
				}
				else
				{
					editor.putBoolean("isRememberAccount", true);
				}
				
				editor.putBoolean("isAutoLogin", false);
				// commit writes synchronously, so the flags are stored before the login thread is
				// started and its success branch reads them.
				editor.commit();
			}
			else
			{
				// Guest mode requires the user name and the meeting code, and ignores whatever the
				// account and password fields hold.
				if( userNameEditText.getText().toString().isEmpty() || meetingCodeEditText.getText().toString().isEmpty() )
				{
					if( userNameEditText.getText().toString().isEmpty() )
					{
						userNameEditText.setHint( Utility.getString( "pleaseEnterInfo", "請輸入資訊" ) );
					}
					if(  meetingCodeEditText.getText().toString().isEmpty() )
					{
						meetingCodeEditText.setHint( Utility.getString( "pleaseEnterInfo", "請輸入資訊" ) );
					}
					return;
				}
				GlobalSetting.MeetingCode = meetingCodeEditText.getText().toString();
				GlobalSetting.isGuestLogin = true;
				GlobalSetting.AccountName = userNameEditText.getText().toString();
				GlobalSetting.Account = "guest";
				// Guests log in with a fixed account and password; the typed name goes to
				// AccountName and the typed code to MeetingCode.
				GlobalSetting.PassWord = "guest1234";
				
				Editor editor = sharedPreferences.edit();
				// Guest logins are never remembered, so a successful guest login deletes any
				// stored Account and Password.
				editor.putBoolean( "isRememberAccount", false );
				editor.putBoolean( "isAutoLogin", false );
				editor.commit();
			}

			// hide nulls the fields, so every value must be read before this line. The posted
			// message is handled on the handler's thread after this click returns.
			hide();
			sendMessage(BUTTON_OK);
		}
	};
	
	
	
	/**
	 * Clears the wait flag and closes the dialog without posting a message, so no login starts and
	 * the GlobalSetting credentials stay as they were.
	 */
	private View.OnClickListener cancelButtonListener = new View.OnClickListener() 
	{
		public void onClick(View v)
		{
			GlobalSetting.isInWaitFlag = false;
			hide();
		}
	};
	
	
	
	/**
	 * Posts the code with an empty Bundle to handler, so the work runs later on handler's Looper
	 * rather than inside the caller. Because the method is public, other code can also post
	 * NFC_BUTTON_OK to start a login without the OK button.
	 */
	public void sendMessage(int index_number)
	{
		Message msg = new Message();
		msg.what = index_number;
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	
	/**
	 * Created with the no-argument constructor, so it uses the Looper of the thread that
	 * constructs SettingView. It turns posted codes into LoginThread starts and passes
	 * LoginThreadhandler as the thread's way back.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{  
			
			if (msg.what == BUTTON_OK)  
			{
				new LoginThread(context, LoginThreadhandler).start();
			}
			else if (msg.what == LOGIN_CANCEL)
			{
				
			}
			else if ( msg.what == NFC_BUTTON_OK )
			{
				new LoginThread(context, LoginThreadhandler).start();
			}
		}  
	};
	/**
	 * Receives the login thread's results on the constructing thread. Code 2 shows the waiting
	 * message and 3 and 4 clear it; 1 is success. Codes 0, 5 and -2 each show a non-cancelable
	 * alert, call watchDownloadFiles and clear Main.isNFCLoginProcessing.
	 */
	@SuppressLint("HandlerLeak")
	public Handler LoginThreadhandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{  
			
			switch(msg.what)
			{
				case 0:
					
					AlertMessage alertMsg = new AlertMessage(context);
					// The message key depends on whether the failed attempt was a guest login.
					alertMsg.setTitle(Utility.getString(GlobalSetting.isGuestLogin ? "loginerrorOnGuest" : "loginerror", "帳號密碼錯誤"));
					alertMsg.createAlertDialog();
					
					alertMsg.getAlertDialog().setPositiveButton(Utility.getString("okMsg", "確定"), null);
					alertMsg.getAlertDialog().setCancelable(false);
					alertMsg.getAlertDialog().show();
					Main.controller.watchDownloadFiles();
					Main.isNFCLoginProcessing = false;
					break;
					
				case 1:
					new ToastMsg(context,Utility.getString("loginsuccess", "登入成功"));
					Editor editor = sharedPreferences.edit();
					// isRememberAccount was written by the OK listener for this attempt. True
					// stores the account for the next build to prefill; false deletes both the
					// stored account and password.
					if (sharedPreferences.getBoolean("isRememberAccount", false))
						editor.putString("Account", GlobalSetting.Account);
					else
					{
						editor.remove("Account");
						editor.remove("Password");
					}
					editor.commit();
					
					// Registers the push id under the logged-in account, which for a guest is the
					// fixed guest account.
					GCMController.getSelf(context).registerAndroidGCMID(GlobalSetting.Account , null);
					// Everything through the end of this block needs single sign-on enabled,
					// including the greeting, button setup, web view and socket steps.
					if (Config.isSinglesignonEnable)
					{
						// The greedy pattern removes everything up to the last &ToURL=, so
						// repeated logins replace the prefix instead of nesting it. For example,
						// H/singlesignon.aspx?UserID=a&sPWD=x&ToURL=page.aspx becomes page.aspx
						// before the new prefix is added. A URL without &ToURL= is kept whole.
						Config.webpageUrl = Config.HOST_URL + "singlesignon.aspx?UserID=" + GlobalSetting.Account + "&sPWD="+ CipherUtility.getEncodePassword(GlobalSetting.PassWord) +"&ToURL=" + Config.webpageUrl.replaceFirst("^.*&ToURL=", "");
						// The logged copy replaces the values of sPWD and code, up to the next &,
						// with ***. For example, sPWD=abc&ToURL=x is logged as sPWD=***&ToURL=x.
						Log.d(DEV, "Config.webpageUrl = " + Config.webpageUrl.replaceAll("(sPWD|code)=[^&]*", "$1=***") );
					
						String appVersion = "";
						if (Config.isShowAppVersion)
						{
							appVersion = "v" + Config.ApplicationVersion + " ";
						}
						
						// The first non-null name wins. A guest login always reaches the last
						// branch, because both earlier tests require isGuestLogin to be false.
						if (GlobalSetting.AccountName != null && !GlobalSetting.isGuestLogin)
						{
							Main.controller.nameView.setText(appVersion + GlobalSetting.AccountName + " " + Utility.getString("welcome", " 您好") + "!");
						}
						else if ( GlobalSetting.MeetingUserName != null && !GlobalSetting.isGuestLogin )
						{
							Main.controller.nameView.setText(appVersion + GlobalSetting.MeetingUserName + " " + Utility.getString("welcome", " 您好") + "!");
						}
						else
						{
							Main.controller.nameView.setText(appVersion + "訪客您好" + "!");
						}
						
						if (Config.detectingTouchTimeOut)
						{
							Main.controller.startDetectingTouchTimeoutTimer();
						}
					
						// Version 1.1 rebuilds the button views from the controller's list and
						// opens myConference unless directToURLEnable is set. Any other version
						// sets the login or logout label from GlobalSetting.isLogIn, when that
						// label exists, and opens the search page.
						if( Config.meetingVersion.equals( "1.1" ) )
						{
							ArrayList< HashMap< String , Object > > buttonList = Main.controller.buttonController.getButtonList();
							Main.controller.buttonController.buildNewButtonView( buttonList );
							Main.controller.buttonController.buttonImageControl();
							if (!directToURLEnable)
								Main.controller.clickFunction.myConference.onClick( Main.controller.buttonController.myConferenceButton );
						}
						else
						{
							if (GlobalSetting.isLogIn)
							{
								if( Main.controller.buttonController.settingText != null )
								{
									Main.controller.buttonController.settingText.setText(Utility.getString("logout", "登出"));
								}
								Main.controller.buttonController.buttonImageControl();
							}
							else
							{
								if( Main.controller.buttonController.settingText != null )
								{
									Main.controller.buttonController.settingText.setText(Utility.getString("login", "登入"));
								}
							}
							Main.controller.clickFunction.search.onClick( Main.controller.buttonController.meetingSearchButton );
						}
						
						if (Config.isKinmen)
						{
							if( GlobalSetting.isGuestLogin )
							{
								// %26 is the URL-encoded &, so v=m and rid stay inside the ToURL
								// value rather than becoming top-level parameters of
								// singlesignon.aspx. The guest URL carries an empty sPWD.
								String url = Config.HOST_URL + "MeetingRoom/Details.aspx?mode=%26v=m%26rid=" + GlobalSetting.roomID ;
								
								GlobalSetting.webURL = Config.HOST_URL + "singlesignon.aspx?UserID=" + GlobalSetting.Account 
										+ "&sPWD="
										+ "&ToURL="
										+ url
										+ "&mac=" + Config.MacAddress
										+ "&device=AndroidTablet"
										+ "&os=" + Config.osVersion
										+ "&ver=" + Config.ApplicationVersion
										+ "&code=" + GlobalSetting.MeetingCode ;
									
								Log.d( DEV, "isLogIn  URL=" + GlobalSetting.webURL.replaceAll("(sPWD|code)=[^&]*", "$1=***") );
							}
							else
							{
								// This assignment only feeds the next statement, which embeds
								// webViewURL1 as ToURL together with the encoded password and
								// device details.
								GlobalSetting.webURL = Config.webViewURL1;
								
								GlobalSetting.webURL = Config.HOST_URL + "singlesignon.aspx?UserID=" + GlobalSetting.Account 
								+ "&sPWD="
								+ CipherUtility.getEncodePassword(GlobalSetting.PassWord)
								+ "&ToURL="
								+ GlobalSetting.webURL
								+ "&mac=" + Config.MacAddress
								+ "&device=AndroidTablet"
								+ "&os=" + Config.osVersion
								+ "&ver=" + Config.ApplicationVersion
								+ "&code=" + GlobalSetting.MeetingCode ;
								
								Log.d( DEV, "notLogIn  URL=" + GlobalSetting.webURL.replaceAll("(sPWD|code)=[^&]*", "$1=***") );
							}
							
							Main.controller.showWebView();
						}
						
						if (directToURLEnable)
						{
							Log.d(DEV ,"directToURLEnable");
							// Wraps whatever webURL holds at this point; after the isKinmen branch
							// that is already a single sign-on URL.
							GlobalSetting.webURL = Config.HOST_URL + "singlesignon.aspx?UserID=" + GlobalSetting.Account
									+ "&sPWD="
									+ CipherUtility.getEncodePassword(GlobalSetting.PassWord)
									+ "&ToURL="
									+ GlobalSetting.webURL;
								
							Main.controller.showWebView();
						}
						if (directToSocketEnable)
						{
							Log.d(DEV ,"directToSocketEnable");
							// Registers the receiver and starts the socket service only when
							// screen sync is enabled and the sync state is still none. isReconnect
							// is set to false before startService, and the service is started only
							// if it is not already running.
							if (GlobalSetting.screenSynState == ScreenSynState.screenSynStateNone && Config.screenSynchronousEnable)
							{
								Log.d(DEV ,"synchronousBookServiceEnable");
								// RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent
								// from within this app.
								context.registerReceiver(Main.controller.myBroadcastReceiver, new IntentFilter(Config.PackageName+"MAIN_RECEIVER"), Context.RECEIVER_NOT_EXPORTED);
								if (!ServiceManager.isRunning)
								{
									Intent socketIntent = new Intent(context,ServiceManager.class);
									ServiceManager.isReconnect = false;
									context.startService(socketIntent);
								}
							}
						}
					}
					
					// With enforced sync, the sync button's listener is called directly with a
					// null view. Otherwise the main receiver is created if needed, wired to the
					// controller's handlers and registered.
					if (Config.isEnforcementSync)
					{
						Main.controller.clickFunction.syncButtonListener.onClick(null);
					}
					else
					{
						// Created only when absent and then reused, so later logins register the
						// same receiver object.
						if( Main.controller.myBroadcastReceiver == null )
						{
							Main.controller.myBroadcastReceiver = new ConferenceReceiver( context );
							Main.controller.myBroadcastReceiver.stopServiceHandler = Main.controller.stopServiceHandler;
							Main.controller.myBroadcastReceiver.buttonImageControlHandler = Main.controller.buttonImageControlHandler;
							Main.controller.myBroadcastReceiver.downloadHandler = Main.controller.downloadHandler;
							if( Main.scrrenCaptureEnable )
								Main.controller.myBroadcastReceiver.screenShotHandler = Main.controller.screenShotHandler;
						}
						context.registerReceiver(Main.controller.myBroadcastReceiver ,new IntentFilter(Config.PackageName+"MAIN_RECEIVER"), Context.RECEIVER_NOT_EXPORTED);
					}
					
					// Runs after every successful login, whether or not single sign-on is enabled.
					Config.writeBackRestoreFile();
					
					Main.isNFCLoginProcessing = false;
					break;
					
				case 2:
					Utility.showWaitingMessage(context, 1, Utility.getString("loginpleasewait", "登入中，請稍後!"), false);	
					break;
					
				case 3:
					Utility.showWaitingMessage(context, 0, "", false);	
					break;
				case 4:
					Utility.showWaitingMessage(context, 0, "", false);	
					break;
					
				case 5:
					AlertMessage alMsg = new AlertMessage(context);
					// msg.obj carries the error text, so code 5 needs a non-null obj.
					alMsg.setTitle(msg.obj.toString());
					alMsg.createAlertDialog();
					alMsg.getAlertDialog().setPositiveButton(Utility.getString("okMsg", "確定"), null);
					alMsg.getAlertDialog().setCancelable(false);
					alMsg.getAlertDialog().show();
					Main.controller.watchDownloadFiles();
					Main.isNFCLoginProcessing = false;
					break;
					
				// APP版本錯誤
				case -2:
					
					AlertMessage dialog1 = new AlertMessage(context);
					dialog1.setTitle(Utility.getString("appVersionError", "APP版本錯誤，請更新後再登入"));
					dialog1.createAlertDialog();
					dialog1.getAlertDialog().setPositiveButton(Utility.getString("okMsg", "確定"), null);
					dialog1.getAlertDialog().setCancelable(false);
					dialog1.getAlertDialog().show();
					Main.controller.watchDownloadFiles();
					Main.isNFCLoginProcessing = false;
					break;
					
				// Any other code is ignored.
				default:
					
					break;
			}
			
		}  
	};
	
	
	
}
