/*
 * Shows a full-screen signature pad and uploads what the user draws. The constructor builds a
 * frame from eight asset bitmaps laid out as a nine-cell grid sized to Main.contentWidth and
 * Main.contentHeight, and puts the inner DrawingView in the centre cell. The title goes inside the
 * top strip and three buttons go inside the bottom strip. show stores the user data and raises the
 * board. Confirm saves a snapshot of the drawing, hands its path and the user data to
 * UploadSignature, then calls release, which dismantles the board and clears the controller's
 * reference to it.
 */
package jalsanor.conference.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import jalsanor.conference.Main;
import jalsanor.conference.PathInfo;
import jalsanor.conference.webService.UploadSignature;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.BitmapOperation;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.BlackTextButton;

public class SignatureBoard extends RelativeLayout{
	private Context context=null;
	private RelativeLayout topLeftView=null;
	private RelativeLayout topView=null;
	private RelativeLayout topRightView=null;
	private RelativeLayout middleLeftView=null;
	private RelativeLayout middleRightView=null;
	private RelativeLayout bottomLeftView=null;
	private RelativeLayout bottomView=null;
	private RelativeLayout bottomRightView=null;
	private Bitmap topLeftViewBitmap=null;
	private Bitmap topViewBitmap=null;
	private Bitmap topRightViewBitmap=null;
	private Bitmap middleLeftViewBitmap=null;
	private Bitmap middleRightViewBitmap=null;
	private Bitmap bottomLeftViewBitmap=null;
	private Bitmap bottomViewBitmap=null;
	private Bitmap bottomRightViewBitmap=null;
	private DrawingView drawingView = null;
	private TextView titleText=null;
	private LinearLayout buttonContainer=null;
	private BlackTextButton returnButton=null;
	private BlackTextButton reSignatureButton=null;
	private BlackTextButton confirmButton=null;
	/**
	 * All four margins are the same scaled value; they set the frame's inset from the board's
	 * edges.
	 */
	private int leftMargin=0;
	private int rightMargin=0;
	private int topMargin=0;
	private int bottomMargin=0;
	/**
	 * Set by show, passed to UploadSignature on confirm, and cleared in release.
	 */
	private HashMap<String, Object> userData=null;
	
	public SignatureBoard(Context context) {
		super(context);
		this.setBackgroundColor(0xffffffff);
		this.context=context;
		
		leftMargin=(int)(10*Main.scaledRatioWithDeviceSize);
		rightMargin=(int)(10*Main.scaledRatioWithDeviceSize);
		topMargin=(int)(10*Main.scaledRatioWithDeviceSize);
		bottomMargin=(int)(10*Main.scaledRatioWithDeviceSize);
		
		// eight frame pieces surrounding the drawing area
		topLeftViewBitmap=LoadAssetsImage.loadBitmap("meetingHub/signatureBoard/01.png");
		topViewBitmap=LoadAssetsImage.loadBitmap("meetingHub/signatureBoard/02.png");
		topRightViewBitmap=LoadAssetsImage.loadBitmap("meetingHub/signatureBoard/03.png");
		middleLeftViewBitmap=LoadAssetsImage.loadBitmap("meetingHub/signatureBoard/04.png");
		middleRightViewBitmap=LoadAssetsImage.loadBitmap("meetingHub/signatureBoard/06.png");
		bottomLeftViewBitmap=LoadAssetsImage.loadBitmap("meetingHub/signatureBoard/07.png");
		bottomViewBitmap=LoadAssetsImage.loadBitmap("meetingHub/signatureBoard/08.png");
		bottomRightViewBitmap=LoadAssetsImage.loadBitmap("meetingHub/signatureBoard/09.png");

		topLeftView=new RelativeLayout(context);
		topLeftView.setBackground(new BitmapDrawable(null,topLeftViewBitmap));
		// Corner pieces keep their bitmap's size times the device scale.
		LayoutParams params=new LayoutParams((int)(topLeftViewBitmap.getWidth()*Main.scaledRatioWithDeviceSize),(int)(topLeftViewBitmap.getHeight()*Main.scaledRatioWithDeviceSize));
		params.leftMargin=leftMargin;
		params.topMargin=topMargin;
		this.addView(topLeftView,params);

		topView=new RelativeLayout(context);
		topView.setBackground(new BitmapDrawable(null,topViewBitmap));
		// The top strip stretches to fill what the two corners and margins leave: with
		// contentWidth 800, scale 1, margins 10 and 40-pixel corners, the width is 800-10-10-40-40
		// = 700.
		params=new LayoutParams(Main.contentWidth-leftMargin-rightMargin-(int)((topLeftViewBitmap.getWidth()+topRightViewBitmap.getWidth())*Main.scaledRatioWithDeviceSize),(int)(topViewBitmap.getHeight()*Main.scaledRatioWithDeviceSize));
		params.leftMargin=leftMargin+topLeftView.getLayoutParams().width;
		params.topMargin=topMargin;
		this.addView(topView,params);

		topRightView=new RelativeLayout(context);
		topRightView.setBackground(new BitmapDrawable(null,topRightViewBitmap));
		params=new LayoutParams((int)(topRightViewBitmap.getWidth()*Main.scaledRatioWithDeviceSize),(int)(topRightViewBitmap.getHeight()*Main.scaledRatioWithDeviceSize));
		// The right column's x is the sum of the left margin, the corner width and the top strip
		// width, so it meets the top strip's right edge.
		params.leftMargin=leftMargin+topLeftView.getLayoutParams().width+topView.getLayoutParams().width;
		params.topMargin=topMargin;
		this.addView(topRightView,params);

		middleLeftView=new RelativeLayout(context);
		middleLeftView.setBackground(new BitmapDrawable(null,middleLeftViewBitmap));
		// The middle height is what is left after the margins and the top and bottom corners:
		// contentHeight 600, margins 10 and 60-pixel corners give 600-10-10-60-60 = 460.
		params=new LayoutParams((int)(middleLeftViewBitmap.getWidth()*Main.scaledRatioWithDeviceSize),
								Main.contentHeight-topMargin-bottomMargin-topLeftView.getLayoutParams().height-(int)(bottomRightViewBitmap.getHeight()*Main.scaledRatioWithDeviceSize));
		params.leftMargin=leftMargin;
		params.topMargin=topMargin+topLeftView.getLayoutParams().height;
		this.addView(middleLeftView,params);
		
		middleRightView=new RelativeLayout(context);
		middleRightView.setBackground(new BitmapDrawable(null,middleRightViewBitmap));
		params=new LayoutParams((int)(middleRightViewBitmap.getWidth()*Main.scaledRatioWithDeviceSize),middleLeftView.getLayoutParams().height);
		// Uses the same x as topRightView so the right edge stays in one column.
		params.leftMargin=leftMargin+topLeftView.getLayoutParams().width+topView.getLayoutParams().width;
		params.topMargin=topMargin+topRightView.getLayoutParams().height;
		this.addView(middleRightView,params);
		
		bottomLeftView=new RelativeLayout(context);
		bottomLeftView.setBackground(new BitmapDrawable(null,bottomLeftViewBitmap));
		params=new LayoutParams((int)(bottomLeftViewBitmap.getWidth()*Main.scaledRatioWithDeviceSize),(int)(bottomLeftViewBitmap.getHeight()*Main.scaledRatioWithDeviceSize));
		params.leftMargin=leftMargin;
		// The bottom row starts just below the middle rows.
		params.topMargin=topMargin+topLeftView.getLayoutParams().height+middleLeftView.getLayoutParams().height;
		this.addView(bottomLeftView,params);
		
		bottomView=new RelativeLayout(context);
		bottomView.setBackground(new BitmapDrawable(null,bottomViewBitmap));
		params=new LayoutParams(topView.getLayoutParams().width,(int)(bottomViewBitmap.getHeight()*Main.scaledRatioWithDeviceSize));
		params.leftMargin=leftMargin+bottomLeftView.getLayoutParams().width;
		params.topMargin=topMargin+topLeftView.getLayoutParams().height+middleLeftView.getLayoutParams().height;
		this.addView(bottomView,params);
		
		bottomRightView=new RelativeLayout(context);
		bottomRightView.setBackground(new BitmapDrawable(null,bottomRightViewBitmap));
		params=new LayoutParams((int)(bottomRightViewBitmap.getWidth()*Main.scaledRatioWithDeviceSize),(int)(bottomRightViewBitmap.getHeight()*Main.scaledRatioWithDeviceSize));
		params.leftMargin=leftMargin+bottomLeftView.getLayoutParams().width+bottomView.getLayoutParams().width;
		params.topMargin=topMargin+topRightView.getLayoutParams().height+middleRightView.getLayoutParams().height;
		this.addView(bottomRightView,params);
		
		drawingView = new DrawingView(context);
		// The drawing area fills the centre cell exactly: as wide as the top strip and as tall as
		// the side strips.
		params=new LayoutParams(topView.getLayoutParams().width,middleLeftView.getLayoutParams().height);
		params.leftMargin=leftMargin+middleLeftView.getLayoutParams().width;
		params.topMargin=topMargin+topView.getLayoutParams().height;
		this.addView(drawingView,params);

		titleText=new TextView(context);
		titleText.setText(Utility.getString("pleaseSignature","請簽名"));
		titleText.setTextColor(0xffffffff);
		titleText.setTextSize(CheckDeviceLayout.scaledRatioOfText(context, 19));
		params=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.topMargin=(int)(6*Main.scaledRatioWithDeviceSize);
		// The title is a child of the top frame strip, so that strip's bitmap height must leave
		// room for the text.
		topView.addView(titleText,params);

		// The scale is divided back out, so the result is 38 or 35 minus
		// 11*scaledRatio/scaledRatioWithDeviceSize. For example, on a tablet with both ratios at 2
		// this gives 38-11 = 27 before the int cast.
		int buttonHeight=(int)(Config.isTablet(context)?(38*Main.scaledRatioWithDeviceSize-11*Main.scaledRatio)/Main.scaledRatioWithDeviceSize:(35*Main.scaledRatioWithDeviceSize-11*Main.scaledRatio)/Main.scaledRatioWithDeviceSize);
		buttonContainer=new LinearLayout(context);
		buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
		params=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.topMargin=(int)(15*Main.scaledRatioWithDeviceSize);
		// The buttons sit inside the bottom frame strip, centred, 15 scaled units down.
		bottomView.addView(buttonContainer,params);
		
		confirmButton=new BlackTextButton(context,Utility.getString("confirm","確認"),"blueButton"+File.separator);
		confirmButton.setTextSize(CheckDeviceLayout.scaledRatioOfText(context, 19));
		confirmButton.setButtonHeight(buttonHeight);
		confirmButton.setParentBoundedSize(Config.ScreenWidth, Config.ScreenHeight);
		confirmButton.setOnClickListener(confirmButtonListener);
		LinearLayout.LayoutParams buttonParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		// Buttons appear left to right as confirm, clear, cancel; every button after the first
		// gets a 7-unit left gap.
		buttonContainer.addView(confirmButton,buttonParams);
		
		reSignatureButton=new BlackTextButton(context,Utility.getString("reSignature","清除"),"blueButton"+File.separator);
		reSignatureButton.setTextSize(CheckDeviceLayout.scaledRatioOfText(context, 19));
		reSignatureButton.setButtonHeight(buttonHeight);
		reSignatureButton.setParentBoundedSize(Config.ScreenWidth, Config.ScreenHeight);
		reSignatureButton.setOnClickListener(reSignatureButtonListener);
		buttonParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.leftMargin=(int)(7*Main.scaledRatioWithDeviceSize);
		buttonContainer.addView(reSignatureButton,buttonParams);
		
		returnButton=new BlackTextButton(context,Utility.getString("cancel","取消"),"blueButton"+File.separator);
		returnButton.setTextSize(CheckDeviceLayout.scaledRatioOfText(context, 19));
		returnButton.setButtonHeight(buttonHeight);
		returnButton.setParentBoundedSize(Config.ScreenWidth, Config.ScreenHeight);
		returnButton.setOnClickListener(returnButtonListener);
		buttonParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.leftMargin=(int)(7*Main.scaledRatioWithDeviceSize);
		buttonContainer.addView(returnButton,buttonParams);
	}
	
	/**
	 * Must be called before confirm so that the upload receives the user data; it also brings the
	 * board in front of its siblings.
	 */
	public void show(HashMap<String, Object> userData){
		this.userData=userData;
		this.setVisibility(View.VISIBLE);
		this.bringToFront();
	}
	
	private View.OnClickListener returnButtonListener=new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			release();
		}
	};

	private View.OnClickListener reSignatureButtonListener=new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			// Clears the strokes only, leaving the board open.
			drawingView.clean(); 
		}
	};

	private View.OnClickListener confirmButtonListener=new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			// Creates the upload folder if needed before the file is written into it.
			File uploadFolderFile = new File(PathInfo.uploadFolderPath);
			if(!uploadFolderFile.exists()){
				uploadFolderFile.mkdirs();
			}

			// Captures the drawing view, which has a white background, at RGB_565, and saves it to
			// the upload folder under a fixed name.
			BitmapOperation.saveBitmapToFile(
				Utility.getScreenshot(drawingView, null, Bitmap.Config.RGB_565),
				PathInfo.uploadFolderPath,
				"signature.jpg");
			
			// The upload starts first and the board is torn down right after, so the upload must
			// not depend on this view.
			new UploadSignature(context,userData).startZipFile(PathInfo.uploadFolderPath+File.separator+"signature.jpg");
			release();
		}
	};

	/**
	 * Runs once per instance. Afterwards the views and bitmaps are null, so signing again needs a
	 * new SignatureBoard.
	 */
	public void release(){
		userData=null;
		topLeftView=null;
		// Detaches the title before the strip reference is dropped.
		topView.removeAllViews();
		topView=null;
		topRightView=null;
		middleLeftView=null;
		middleRightView=null;
		bottomLeftView=null;
		// Detaches the button container from the bottom strip.
		bottomView.removeAllViews();
		bottomView=null;
		bottomRightView=null;
		// Each frame bitmap is recycled to free its pixel memory, then nulled.
		topLeftViewBitmap.recycle();
		topLeftViewBitmap=null;
		topViewBitmap.recycle();
		topViewBitmap=null;
		topRightViewBitmap.recycle();
		topRightViewBitmap=null;
		middleLeftViewBitmap.recycle();
		middleLeftViewBitmap=null;
		middleRightViewBitmap.recycle();
		middleRightViewBitmap=null;
		bottomLeftViewBitmap.recycle();
		bottomLeftViewBitmap=null;
		bottomViewBitmap.recycle();
		bottomViewBitmap=null;
		bottomRightViewBitmap.recycle();
		bottomRightViewBitmap=null;
		// Resets the path and drops the gesture detector and path.
		drawingView.release();
		drawingView=null;
		titleText=null;
		buttonContainer.removeAllViews();
		buttonContainer=null;
		returnButton.release();
		returnButton=null;
		reSignatureButton.release();
		reSignatureButton=null;
		confirmButton.release();
		confirmButton=null;
		// Removes every child, then detaches the board from its parent if it has one.
		this.removeAllViews();
		if(this.getParent()!=null){
			((ViewGroup)this.getParent()).removeView(this);
		}
		// Clears the controller's reference so the board can be garbage-collected.
		Main.controller.signatureBoard = null;
	}
	
	/**
	 * Records finger strokes into one Path and paints it on each redraw; the GestureDetector is
	 * used only to claim the touch stream.
	 */
	private class DrawingView extends RelativeLayout implements OnTouchListener, GestureDetector.OnGestureListener {
		private GestureDetector gestureDetector = null;
		private Path linePath = null;
		private Paint paint = null;
		
		public DrawingView(Context context) {
			super(context);
			gestureDetector = new GestureDetector(context, this);
			
	        // Black, stroke-only paint 3 scaled units wide, so the path is drawn as lines rather
	        // than filled.
	        linePath = new Path();
	        paint = new Paint();
	        paint.setColor(0xff000000);
	        paint.setStrokeWidth(3*Main.scaledRatioWithDeviceSize);
	        paint.setStyle(Paint.Style.STROKE);
	        
			this.setBackgroundColor(0xffffffff);
			this.setOnTouchListener(this);
		}
		
		/**
		 * Empties the path and asks for a redraw, which leaves a blank white area.
		 */
		private void clean(){
			linePath.reset();
			invalidate();
		}
		
		private void release(){
			clean(); 
			gestureDetector = null;
			linePath = null;
		} 
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Masking drops the pointer index, so only the first finger's DOWN and MOVE events
			// match; other actions add nothing.
			int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
			switch(actionCode){
				case MotionEvent.ACTION_DOWN:{
					// Each touch-down starts a new subpath, so separate strokes stay unconnected
					// but all remain in the same Path.
					linePath.moveTo(event.getX(), event.getY());
					break;
				}
				case MotionEvent.ACTION_MOVE:{
					// Extends the current stroke to the finger and redraws it.
					linePath.lineTo(event.getX(), event.getY());
					invalidate();
					break;
				}
			}
			// The detector returns true for ACTION_DOWN because onDown returns true; without that,
			// the view would not receive the MOVE events that follow.
			return gestureDetector.onTouchEvent(event);
		}

		@Override
		public void onDraw(Canvas canvas) {
			// Draws every stroke made since the last clean.
			canvas.drawPath(linePath, paint);
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true here claims the gesture, which keeps the MOVE events coming.
			return true;
		}
		@Override
		public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
				float arg3) {
			return false;
		}
		@Override
		public void onLongPress(MotionEvent arg0) {
		}
		@Override
		public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
				float arg3) {
			return false;
		}
		@Override
		public void onShowPress(MotionEvent arg0) {
		}
		@Override
		public boolean onSingleTapUp(MotionEvent arg0) {
			return false;
		}
	}
}
