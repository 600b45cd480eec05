package jalsanor.conference;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

public class TextImageButton extends RelativeLayout {

	/**top-buttonSelect component background */
	private ImageView buttonImage;
	public TextView buttonText;
	private LinearLayout.LayoutParams layoutParams;
	private int buttonXGap;
	private int buttonYGap;
	private int textWidth;
	public GlobalSetting.ButtonState buttonState;

	public TextImageButton(Context context, 
			int iconWidth,
			int iconHeight,
			int windowWidth,
			int windowHeight,
			float textSize,
			Bitmap iconImage,
			View.OnClickListener onClickListener,
			String text) {
		super(context);
		buttonImage = null;
		buttonText = null;
		layoutParams = null;
		buttonState = null;

		buttonImage= new ImageView(context);

		buttonXGap = (int) (Main.scaledRatioWithDeviceSize * 18);

		/**determine button position for v1.1**/
		if (Config.meetingVersion.equals("1.1")) {
			buttonXGap = 0;
			buttonYGap = (int) (Main.scaledRatioWithDeviceSize * 20);
		}

		textWidth = windowWidth - buttonXGap * 2;	    
		buttonImage.setBackground(new BitmapDrawable(null, iconImage));

		/** add onclick listener **/
		this.setOnClickListener(onClickListener);

		/** add onTouch listener **/
		this.setOnTouchListener(TouchLight);

		/**making the size and padding for button Icon**/
		LayoutParams buttonLayoutParams = new LayoutParams(iconWidth, iconHeight);
		buttonLayoutParams.leftMargin = windowWidth / 2 - iconWidth / 2;
		buttonLayoutParams.topMargin = buttonYGap;
		this.addView(buttonImage, buttonLayoutParams);

		/**making text and padding for button Text**/
		buttonText = new TextView(context); 
		buttonText.setGravity(Gravity.CENTER);
		buttonText.setText(text);
		buttonText.setTextSize(textSize);
		/**set Text color in button: white for v1.1, black otherwise**/
		if (Config.meetingVersion.equals("1.1")) {
			buttonText.setTextColor(0xffffffff);
		}
		else
			buttonText.setTextColor(0xff000000);
		RelativeLayout.LayoutParams textLayoutParams = new LayoutParams(textWidth, LayoutParams.WRAP_CONTENT);
		/** button text's left margin is the button gap, top margin is below the icon **/
		textLayoutParams.leftMargin = buttonXGap;
		textLayoutParams.topMargin = buttonYGap + iconHeight;
		this.addView(buttonText,textLayoutParams);

		/** initialize other component inside button **/
		layoutParams = new LinearLayout.LayoutParams(windowWidth, windowHeight);
		this.setLayoutParams(layoutParams);
	}
	/** click the image and the image effect */
	public OnTouchListener TouchLight = new OnTouchListener() {

		// Color RGB for focus
		public final float BT_SELECTED[] = {
				1, 0, 0, 0, 50,
				0, 1, 0, 0, 50,
				0, 0, 1, 0, 50,
				0, 0, 0, 1, 0};
		// Color RGB for unfocus
		public final float BT_NOT_SELECTED[] = {
				1, 0, 0, 0, 0,
				0, 1, 0, 0, 0,
				0, 0, 1, 0, 0,
				0, 0, 0, 1, 0};

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			/** click the image that show the image with different effect depend on the state of the image */
			try 
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					buttonImage.getBackground().setColorFilter(
							new ColorMatrixColorFilter(BT_SELECTED));
					buttonImage.setBackground(buttonImage.getBackground());
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					buttonImage.getBackground().setColorFilter(
							new ColorMatrixColorFilter(BT_NOT_SELECTED));
					buttonImage.setBackground(buttonImage.getBackground());
				}
			}
			catch (Exception e) {
			}

			return false; // Keep usual click effects.
		}
	};

	
	
	public void changeBackgoundImage(Bitmap image)
	{
		if(image != null && this.getBackground() != null)
		{
			((BitmapDrawable)this.getBackground()).getBitmap().recycle();
			this.setBackground(new BitmapDrawable(null, image));
		}
	}
	
	public void changeIconImage(Bitmap image)
	{
		if(image != null && buttonImage.getBackground() != null)
		{
			((BitmapDrawable)buttonImage.getBackground()).getBitmap().recycle();
			buttonImage.setBackground(new BitmapDrawable(null, image));
		}
	}
	
	public void release()
	{
		if(buttonImage != null && buttonImage.getBackground() != null)
		{
			((BitmapDrawable)buttonImage.getBackground()).getBitmap().recycle();
		}
		buttonImage = null;
		buttonText = null;
		layoutParams = null;
		buttonState = null;
		this.removeAllViews();
		if(this.getBackground() != null)
		{
			((BitmapDrawable)this.getBackground()).getBitmap().recycle();
		}
	}
	
}
