/*
 * Builds a dialog for adding a member and attaches it to a caller-supplied RelativeLayout. The
 * dialog has a department spinner whose last entry takes typed text, plus job title and name
 * fields. Callers construct it, call setParentLayout, then build; build lays out the views with
 * Main.scaledRatio and then setSize rescales them against the dialog's measured size. OK checks
 * the input, packs it into a HashMap for signatureListView.addNewMember and hides the dialog;
 * cancel only hides. Hiding releases every view and clears Main.controller.addNewMemberView, so an
 * instance cannot be shown again after hide.
 */
package jalsanor.conference.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

import jalsanor.conference.Main;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.BasicDialogView;
import jalsanor.hamastars.ebook.view.BlackTextButton;
import jalsanor.hamastars.ebook.view.CustomEditText;

public class AddNewMemberView
{
	private String TAG="AddNewMemberView";
	
	private Context context=null;
	private RelativeLayout parentLayout=null;
	
	/**
	 * Null until build runs and again after release; public so other code can reach the dialog
	 * while it is shown.
	 */
	public BasicDialogView dialogView=null;
	
	//******widget
	private LinearLayout departmentLayout=null;
	private LinearLayout positionLayout=null;
	private LinearLayout userNameLayout=null;
	private TextView departmentTextView=null;
	private TextView positionTextView=null;
	private TextView userNameTextView=null;
	private Spinner departmentSpinner=null;
	private CustomEditText positionEditText=null;
	private CustomEditText userNameEditText=null;
	private BlackTextButton okButton=null;	
	private BlackTextButton cancelButton=null;
	
	//******Basic setting
	private float textViewSize=20;
	/**
	 * Base sizes in unscaled units; build multiplies them by Main.scaledRatio, e.g. textViewWidth
	 * 90 at a ratio of 1.5 gives a 135 pixel label, and setSize later recomputes some of them with
	 * the dialog's own ratios.
	 */
	private int buttonWidth=70;
	private int departmentSpinnerWidth=200;
	private int departmentSpinnerHeight=40;
	private int textViewWidth=90;
	private int textViewHeight=40;
	private int editTextWidth=200;
	private int editTextHeight=40;
	private int margin=5;
	
	//******variable
	private String departmentID="";
	
	/**
	 * Only stores the context; no views exist until build, and setParentLayout must be called
	 * first because build adds the dialog to parentLayout.
	 */
	public AddNewMemberView(Context context)
	{
		this.context=context;
	}
	
	public void setParentLayout(RelativeLayout parentLayout)
	{
		this.parentLayout=parentLayout;
	}
	
	/**
	 * Order matters: the dialog shell and content layout are created and attached to the parent
	 * before the rows and buttons are added, and the buttons are sized before the dialog is
	 * measured so setSize can scale against the measured dialog.
	 */
	public void build()
	{
		dialogView=new BasicDialogView(context);
		dialogView.setTitle(Utility.getString("newField", "新增欄位"));
		dialogView.setDialogGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
		
		//******build view
		LinearLayout contentLayout=new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams contentLayoutLP=new LinearLayout.LayoutParams
			(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dialogView.getContent().addView(contentLayout, contentLayoutLP);
		
		//******add to parent
		RelativeLayout.LayoutParams dialogViewLP=new RelativeLayout.LayoutParams
			(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// A null parentLayout throws NullPointerException here, which is why setParentLayout must
		// precede build.
		parentLayout.addView(dialogView, dialogViewLP);
		
		departmentLayout=new LinearLayout(context);
		LinearLayout.LayoutParams departmentLayoutLP=new LinearLayout.LayoutParams
			(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		departmentLayoutLP.bottomMargin=(int)(margin*Main.scaledRatio);
		contentLayout.addView(departmentLayout, departmentLayoutLP);
			
		departmentTextView=new TextView(context);		
		departmentTextView.setText(Utility.getString("department", "單位"));
		departmentTextView.setGravity(Gravity.CENTER_VERTICAL);
		departmentTextView.setTextColor(Color.BLACK);
		departmentTextView.setTextSize(textViewSize);
		LinearLayout.LayoutParams departmentTextViewLP=new LinearLayout.LayoutParams
			((int)(textViewWidth*Main.scaledRatio), (int)(textViewHeight*Main.scaledRatio));
		departmentLayout.addView(departmentTextView, departmentTextViewLP);
		
		departmentSpinner=new Spinner(context);		
		LinearLayout.LayoutParams departmentSpinnerLP=new LinearLayout.LayoutParams
			((int)(departmentSpinnerWidth*Main.scaledRatio), (int)(departmentSpinnerHeight*Main.scaledRatio));
		departmentLayout.addView(departmentSpinner, departmentSpinnerLP);
		// The adapter reads the shared departmentStringList; its last element is treated as a
		// free-entry slot rather than an existing department.
		ArrayAdapter<String> arrayAdapter=new ArrayAdapter<String>
			(context, android.R.layout.simple_spinner_item, Main.controller.signatureListView.departmentStringList)
		{
			// For the last position the closed spinner shows a new CustomEditText instead of the
			// TextView, so the user can type a department; the OK listener casts getSelectedView
			// to CustomEditText and relies on this.
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView tv=(TextView)super.getView(position, convertView, parent);
				tv.setTextSize(textViewSize);
				
				// the last entry lets the user type a new department name
				if(position==Main.controller.signatureListView.departmentStringList.length-1)
				{
					CustomEditText editText=new CustomEditText(context);
					editText.setTextSize(textViewSize);
					return editText;
				}
				else
				{
					return tv;
				}
			}
			
			// Reuses the recycled row or inflates simple_spinner_item; every drop-down row, the
			// last included, shows plain text from departmentStringList.
			public View getDropDownView(final int position, View contentView, 
				final ViewGroup parent)
			{
				if(contentView==null)
				{
					LayoutInflater inflater=LayoutInflater.from(AddNewMemberView.this.context);
	                contentView=inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
				}
					
				//******build UI		
				TextView tv=(TextView)contentView.findViewById(android.R.id.text1);
				
				//******build data
				String titleString=Main.controller.signatureListView.departmentStringList[position];
				tv.setText(titleString);
				tv.setTextSize(textViewSize);
				
				return contentView;
			}
		};
		departmentSpinner.setAdapter(arrayAdapter);
		departmentSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id)
			{
				// Picking the last entry clears departmentID, which OK reads as a new department,
				// and makes the spinner 10 units taller, e.g. 40 to 50 times the ratio, to fit the
				// edit field. Other positions read departmentID from departmentList at the same
				// index, so the two lists must stay aligned.
				if(position==Main.controller.signatureListView.departmentStringList.length-1)
				{
					departmentID="";
					
					//******set spinner background size
					LinearLayout.LayoutParams params=new LinearLayout.LayoutParams
						((int)(departmentSpinnerWidth*Main.scaledRatio), 
						(int)((departmentSpinnerHeight+10)*Main.scaledRatio));
					departmentSpinner.setLayoutParams(params);
				}
				else
				{
					departmentID=Main.controller.signatureListView.departmentList.get(position)
						.get("departmentID").toString();
					
					//******set spinner background size
					LinearLayout.LayoutParams params=new LinearLayout.LayoutParams
						((int)(departmentSpinnerWidth*Main.scaledRatio), 
						(int)(departmentSpinnerHeight*Main.scaledRatio));
					departmentSpinner.setLayoutParams(params);
				}
			}

			// With nothing selected, departmentID keeps its previous value.
			public void onNothingSelected(AdapterView<?> parent){}
		});
		
		positionLayout=new LinearLayout(context);
		LinearLayout.LayoutParams positionLayoutLP=new LinearLayout.LayoutParams
			(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		positionLayoutLP.bottomMargin=(int)(margin*Main.scaledRatio);
		contentLayout.addView(positionLayout, positionLayoutLP);
			
		positionTextView=new TextView(context);		
		positionTextView.setText(Utility.getString("jobTitle", "職級"));
		positionTextView.setGravity(Gravity.CENTER_VERTICAL);
		positionTextView.setTextColor(Color.BLACK);
		positionTextView.setTextSize(textViewSize);
		LinearLayout.LayoutParams positionTextViewLP=new LinearLayout.LayoutParams
			((int)(textViewWidth*Main.scaledRatio), (int)(textViewHeight*Main.scaledRatio));
		positionLayout.addView(positionTextView, positionTextViewLP);
		
		positionEditText=new CustomEditText(context);
		positionEditText.setSingleLine(true);
		positionEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		positionEditText.setImeActionLabel("完成", EditorInfo.IME_ACTION_DONE);
		positionEditText.setTextColor(Color.BLACK);
		positionEditText.setTextSize(textViewSize);
		LinearLayout.LayoutParams positionEditTextLP=new LinearLayout.LayoutParams
			((int)(editTextWidth*Main.scaledRatio), (int)(editTextHeight*Main.scaledRatio));
		positionLayout.addView(positionEditText, positionEditTextLP);
		
		userNameLayout=new LinearLayout(context);
		LinearLayout.LayoutParams userNameLayoutLP=new LinearLayout.LayoutParams
			(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		userNameLayoutLP.bottomMargin=(int)(margin*Main.scaledRatio);
		contentLayout.addView(userNameLayout, userNameLayoutLP);
			
		userNameTextView=new TextView(context);		
		userNameTextView.setText(Utility.getString("userName", "姓名"));
		userNameTextView.setGravity(Gravity.CENTER_VERTICAL);
		userNameTextView.setTextColor(Color.BLACK);
		userNameTextView.setTextSize(textViewSize);
		LinearLayout.LayoutParams userNameTextViewLP=new LinearLayout.LayoutParams
			((int)(textViewWidth*Main.scaledRatio), (int)(textViewHeight*Main.scaledRatio));
		userNameLayout.addView(userNameTextView, userNameTextViewLP);
			
		userNameEditText=new CustomEditText(context);
		userNameEditText.setSingleLine(true);
		userNameEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		userNameEditText.setImeActionLabel("完成", EditorInfo.IME_ACTION_DONE);
		userNameEditText.setTextColor(Color.BLACK);
		userNameEditText.setTextSize(textViewSize);
		LinearLayout.LayoutParams userNameEditTextLP=new LinearLayout.LayoutParams
			((int)(editTextWidth*Main.scaledRatio), (int)(editTextHeight*Main.scaledRatio));
		userNameLayout.addView(userNameEditText, userNameEditTextLP);
		
		//******button area
		LinearLayout buttonLayout=new LinearLayout(context);
		LinearLayout.LayoutParams buttonLayoutLP=new LinearLayout.LayoutParams
			(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		buttonLayout.setOrientation(LinearLayout.VERTICAL);
		buttonLayout.setGravity(Gravity.CENTER);
		contentLayout.addView(buttonLayout, buttonLayoutLP);
		
		LinearLayout subButtonLayout=new LinearLayout(context);
		LinearLayout.LayoutParams subButtonLayoutLP=new LinearLayout.LayoutParams
			(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonLayout.addView(subButtonLayout, subButtonLayoutLP);
		
		//******ok button
		okButton=new BlackTextButton(context, Utility.getString("okMsg", "確定"), "blueButton"+File.separator);
		okButton.setButtonWidth(buttonWidth);
		okButton.setParentBoundedSize(Config.ScreenWidth, Config.ScreenHeight);
		okButton.setOnClickListener(okButtonListener);
		LinearLayout.LayoutParams okButtonLP=new LinearLayout.LayoutParams
			(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		okButtonLP.rightMargin=(int)(10*Main.scaledRatio);
		subButtonLayout.addView(okButton, okButtonLP);
		
		//******cancel button
		cancelButton=new BlackTextButton(context, Utility.getString("cancelMsg", "取消"), "blueButton"+File.separator);
		cancelButton.setButtonWidth(buttonWidth);
		cancelButton.setParentBoundedSize(Config.ScreenWidth, Config.ScreenHeight);
		cancelButton.setOnClickListener(cancelButtonListener);
		subButtonLayout.addView(cancelButton);
		
		okButton.setSize();
		cancelButton.setSize();
		
		//******scale to dialog size
		dialogView.calculateNonScaledSize();
		// calculateNonScaledSize has to run first so getDialogWidth and getDialogHeight return the
		// measured dialog size used by the buttons and by setSize.
		okButton.setParentSize(dialogView.getDialogWidth(), dialogView.getDialogHeight());
		cancelButton.setParentSize(dialogView.getDialogWidth(), dialogView.getDialogHeight());
		setSize();
	}

	private void setSize()
	{	
		// Index 0 scales text sizes and index 1 scales widths, heights and margins; only the
		// position and name rows are resized here, while the department row keeps the sizes set in
		// build.
		float[] scaledRatios=CheckDeviceLayout.scaledRatioOfView
			(dialogView.getDialogWidth(), dialogView.getDialogHeight(), 
			Config.ScreenWidth, Config.ScreenHeight);
		
		LinearLayout.LayoutParams positionLayoutLP=new LinearLayout.LayoutParams
			(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		positionLayoutLP.bottomMargin=(int)(margin*scaledRatios[1]);
		positionLayout.setLayoutParams(positionLayoutLP);
		
		LinearLayout.LayoutParams userNameLayoutLP=new LinearLayout.LayoutParams
			(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		userNameLayoutLP.bottomMargin=(int)(margin*scaledRatios[1]);
		userNameLayout.setLayoutParams(userNameLayoutLP);
		
		positionTextView.setTextSize(textViewSize*scaledRatios[0]);
		LinearLayout.LayoutParams positionTextViewLP=new LinearLayout.LayoutParams
			((int)(textViewWidth*scaledRatios[1]), (int)(textViewHeight*scaledRatios[1]));
		positionTextView.setLayoutParams(positionTextViewLP);
		
		// The edit text size is cast to int while the label's is not, e.g. 20 times 0.93 gives 18
		// for the field and 18.6 for the label.
		positionEditText.setTextSize((int)(textViewSize*scaledRatios[0]));
		LinearLayout.LayoutParams positionEditTextLP=new LinearLayout.LayoutParams
			((int)(editTextWidth*scaledRatios[1]), (int)(editTextHeight*scaledRatios[1]));
		positionEditText.setLayoutParams(positionEditTextLP);
		
		userNameTextView.setTextSize(textViewSize*scaledRatios[0]);
		LinearLayout.LayoutParams userNameTextViewLP=new LinearLayout.LayoutParams
			((int)(textViewWidth*scaledRatios[1]), (int)(textViewHeight*scaledRatios[1]));
		userNameTextView.setLayoutParams(userNameTextViewLP);
		
		userNameEditText.setTextSize((int)(textViewSize*scaledRatios[0]));
		LinearLayout.LayoutParams userNameEditTextLP=new LinearLayout.LayoutParams
			((int)(editTextWidth*scaledRatios[1]), (int)(editTextHeight*scaledRatios[1]));
		userNameEditText.setLayoutParams(userNameEditTextLP);
		
		// Buttons are resized before dialogView.setSize so the dialog lays out with their final
		// sizes.
		okButton.setSize();
		cancelButton.setSize();
		dialogView.setSize();
	}
	
	
	
	/**
	 * The keyboard is hidden before release, because release sets context to null.
	 */
	public void hide()
	{
		Utility.hideKeyboard(context);
		release();
	}
		
	/**
	 * Tears down every view, removes the dialog from its parent and clears the controller's
	 * reference. Fields are nulled as it goes, so calling it twice, or before build, throws
	 * NullPointerException.
	 */
	public void release()
	{
		context=null;
		
		departmentLayout.removeAllViews();
		departmentLayout=null;
		positionLayout.removeAllViews();
		positionLayout=null;
		userNameLayout.removeAllViews();
		userNameLayout=null;
		departmentTextView=null;
		positionTextView=null;
		userNameTextView=null;
		departmentSpinner=null;
		positionEditText=null;
		userNameEditText=null;
		
		okButton.release();
		cancelButton.release();
		okButton=null;
		cancelButton=null;
		
		// The dialog is detached from the parent before its own release, and parentLayout is
		// cleared only after that removal.
		parentLayout.removeView(dialogView);
		parentLayout=null;
		dialogView.release();
		dialogView=null;
		
		// Clears the controller's reference so it no longer holds this instance once the dialog is
		// gone.
		Main.controller.addNewMemberView=null;
	}
	
	
	
	//******cancel button
	private OnClickListener cancelButtonListener=new OnClickListener()
	{	
		// Discards whatever was typed; nothing is sent to signatureListView.
		public void onClick(View v)
		{
			hide();
		}
	};
		
	
	
	//******ok button
	private OnClickListener okButtonListener=new OnClickListener()
	{	
		public void onClick(View v)
		{				
			// Only the job title and name must be non-empty; the typed department is not checked,
			// and whitespace-only text passes because the test is equals("").
			if(positionEditText.getText().toString().equals("")==false &&
				userNameEditText.getText().toString().equals("")==false)
			{
				// The new member gets a userID made of "Create" plus a random UUID string, the
				// room of signatureListView, depID from the spinner selection (empty for a typed
				// department) and signInStatus 0.
				HashMap<String, Object> memberMap=new HashMap<String, Object>();
				
				//******build data
				memberMap.put("userID", 
					"Create"+UUID.randomUUID().toString());
				memberMap.put("userName", 
					userNameEditText.getText().toString());
				memberMap.put("roomID", 
					Main.controller.signatureListView.roomID);
				memberMap.put("depID", 
					departmentID);
			
				// An empty departmentID means the free-entry row is selected, so the name comes
				// from the edit field that getView returned for that row; otherwise it is the
				// spinner's item text.
				if(departmentID.equals("")==true)
				{
					memberMap.put("depName", 
						((CustomEditText)departmentSpinner.getSelectedView()).getEditableText().toString());
				}
				else
				{
					memberMap.put("depName", 
						departmentSpinner.getSelectedItem().toString());
				}
					
				memberMap.put("positionName", 
					positionEditText.getText().toString());
				memberMap.put("signInStatus", 
					0);
				
				//******change UI
				Main.controller.signatureListView.addNewMember(memberMap);
				hide();
			}
			else
			{
				// When either field is empty only a toast is shown, and the dialog stays open with
				// its input intact.
				new ToastMsg(context, Utility.getString("pleaseEnterInfo", "請輸入資訊"));
			}
		}
	};
}
