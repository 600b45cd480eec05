/*
 * Builds a framed panel out of nine child views, each placed by absolute margins inside a
 * RelativeLayout. setPand and setWindowSize each store their numbers and then call layoutPieces,
 * which recomputes the size and position of every piece. Because of that, the two setters can be
 * called in either order, but the frame only has its real shape once both have run. The bitmap and
 * colour setters change only what a piece shows, never its size or position.
 */
package jalsanor.hamastars.ebook.Window;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Nine-slice window frame: eight border images around a centre of one colour.
 * The frame pieces are the first children, so views added by callers sit on top.
 */
public class CustomWindow extends RelativeLayout
{
	/**
	 * Until setPand and setWindowSize are called these stay 0, so every piece is laid out as 0 by
	 * 0 and nothing is visible.
	 */
	private int padLeft = 0;
	private int padTop = 0;
	private int padRight = 0;
	private int padBottom = 0;
	private int windowWidth = 0;
	private int windowHeight = 0;

	private ImageView leftTop;
	private ImageView top;
	private ImageView rightTop;
	private ImageView left;
	/**
	 * The centre is a plain View, not an ImageView, so it can only take a background colour.
	 */
	private View center;
	private ImageView right;
	private ImageView leftBottom;
	private ImageView bottom;
	private ImageView rightBottom;

	public CustomWindow(Context context)
	{
		// Children are added in drawing order from leftTop to rightBottom, each with 0 by 0
		// params; real sizes come only from layoutPieces.
		super(context);
		leftTop = addPiece(context);
		top = addPiece(context);
		rightTop = addPiece(context);
		left = addPiece(context);
		center = new View(context);
		center.setBackgroundColor(Color.TRANSPARENT);
		addView(center, new RelativeLayout.LayoutParams(0, 0));
		right = addPiece(context);
		leftBottom = addPiece(context);
		bottom = addPiece(context);
		rightBottom = addPiece(context);
	}

	private ImageView addPiece(Context context)
	{
		ImageView piece = new ImageView(context);
		// FIT_XY stretches each bitmap to fill its whole cell without keeping its aspect ratio, so
		// a short edge image is stretched along the full side.
		piece.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(piece, new RelativeLayout.LayoutParams(0, 0));
		return piece;
	}

	// border thickness: left, top, right, bottom
	public void setPand(int l, int t, int r, int b)
	{
		padLeft = l;
		padTop = t;
		padRight = r;
		padBottom = b;
		layoutPieces();
	}

	public void setWindowSize(int w, int h)
	{
		windowWidth = w;
		windowHeight = h;
		layoutPieces();
	}

	private void layoutPieces()
	{
		// Example: windowWidth 300, padLeft 20, padRight 30 gives midW 250 and rightX 270, so the
		// right column spans 270 to 300. When the pads are larger than the size, midW clamps to 0
		// and the right column starts directly after the left one.
		int midW = Math.max(0, windowWidth - padLeft - padRight);
		int midH = Math.max(0, windowHeight - padTop - padBottom);
		int rightX = padLeft + midW;
		int bottomY = padTop + midH;

		// The cells form a three by three grid, with columns starting at 0, padLeft and rightX and
		// rows starting at 0, padTop and bottomY.
		place(leftTop, 0, 0, padLeft, padTop);
		place(top, padLeft, 0, midW, padTop);
		place(rightTop, rightX, 0, padRight, padTop);
		place(left, 0, padTop, padLeft, midH);
		place(center, padLeft, padTop, midW, midH);
		place(right, rightX, padTop, padRight, midH);
		place(leftBottom, 0, bottomY, padLeft, padBottom);
		place(bottom, padLeft, bottomY, midW, padBottom);
		place(rightBottom, rightX, bottomY, padRight, padBottom);
	}

	private void place(View piece, int x, int y, int w, int h)
	{
		// Each call builds fresh params with no alignment rules, so a piece's position comes only
		// from its left and top margins, measured from the panel's top-left corner.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
		lp.leftMargin = x;
		lp.topMargin = y;
		piece.setLayoutParams(lp);
	}

	/**
	 * The bitmap setters leave the layout unchanged; each image fills whatever cell layoutPieces
	 * last gave it.
	 */
	public void setLeftTopBackGround(Bitmap b)
	{
		leftTop.setImageBitmap(b);
	}

	public void setTopBackGround(Bitmap b)
	{
		top.setImageBitmap(b);
	}

	public void setRightTopBackGround(Bitmap b)
	{
		rightTop.setImageBitmap(b);
	}

	public void setLeftBackGround(Bitmap b)
	{
		left.setImageBitmap(b);
	}

	public void setRightBackGround(Bitmap b)
	{
		right.setImageBitmap(b);
	}

	public void setLeftBottomBackGround(Bitmap b)
	{
		leftBottom.setImageBitmap(b);
	}

	public void setBottomBackGround(Bitmap b)
	{
		bottom.setImageBitmap(b);
	}

	public void setRightBottomBackGround(Bitmap b)
	{
		rightBottom.setImageBitmap(b);
	}

	/**
	 * c is a packed colour int, the same kind View.setBackgroundColor takes.
	 */
	public void setCenterBackGroundColor(int c)
	{
		center.setBackgroundColor(c);
	}
}
