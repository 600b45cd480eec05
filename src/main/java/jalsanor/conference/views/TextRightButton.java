/*
 * Lays out a horizontal row: a 30-unit spacer, a 60-by-60 square whose background holds the icon,
 * and a centred label that takes the remaining width. A white four-unit frame is drawn around the
 * whole control by the inner layout. release recycles the icon's bitmap.
 */
package jalsanor.conference.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalsanor.conference.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;

public class TextRightButton extends RelativeLayout{
	
	/**
	 * Held so the inner layout can read the outer view's size.
	 */
	private TextRightButton textRightButton=null;
	private Context context=null;
	public LinearLayout baseLayout=null;
	private Paint frameLinePaint=null;
	public RelativeLayout button=null;
	public TextView buttonText=null;
	public int textColor=0xffffffff;
	
	@SuppressWarnings("deprecation")
	public TextRightButton(Context context) {
		super(context);
		this.context=context;

		textRightButton=this;

		baseLayout=new CustomLinearLayout(context);
		baseLayout.setOrientation(LinearLayout.HORIZONTAL);
		baseLayout.setGravity(Gravity.CENTER_VERTICAL);
		LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		this.addView(baseLayout,params);
		
		View spacer=new View(context);
		// The spacer is one pixel tall; it only pushes the icon to the right.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)(30*Main.scaledRatioWithDeviceSize), 1);
		baseLayout.addView(spacer, layoutParams);
		
		button=new RelativeLayout(context);
		layoutParams = new LinearLayout.LayoutParams((int)(60*Main.scaledRatioWithDeviceSize), (int)(60*Main.scaledRatioWithDeviceSize));
		baseLayout.addView(button,layoutParams);

		buttonText=new TextView(context);
		// textColor is applied once here, so changing the field later does not recolour the label.
		buttonText.setTextColor(textColor);
		buttonText.setTextSize(CheckDeviceLayout.getDeviceSize(context)*22/10);
		buttonText.setGravity(Gravity.CENTER);
		layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin=(int)(10*Main.scaledRatioWithDeviceSize);
		baseLayout.addView(buttonText,layoutParams);
		
		frameLinePaint=new Paint();
		frameLinePaint.setColor(0xffffffff);
		frameLinePaint.setStrokeWidth((int)(4*Main.scaledRatioWithDeviceSize));
		frameLinePaint.setStyle(Paint.Style.STROKE);
	}
	
	private class CustomLinearLayout extends LinearLayout{
		public CustomLinearLayout(Context context) {
			super(context);
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The frame uses the outer view's layout-param width and height. These must be
			// explicit pixel sizes, because MATCH_PARENT and WRAP_CONTENT are negative constants.
			canvas.drawRect(0, 0, textRightButton.getLayoutParams().width, textRightButton.getLayoutParams().height, frameLinePaint);
		}

	}

	public void doingDraw(){
		// Giving the layout any background, even a transparent one, stops the view group from
		// skipping its own drawing, so the frame's onDraw runs.
		baseLayout.setBackgroundColor(0x00000000);
	}
	
	public void release(){
		context=null;
		this.removeAllViews();
		// Assumes the icon background is a BitmapDrawable, and recycles its bitmap.
		if(button!=null&&button.getBackground()!=null){
			((BitmapDrawable)button.getBackground()).getBitmap().recycle();
		}
		button=null;
		buttonText=null;
	}
}
