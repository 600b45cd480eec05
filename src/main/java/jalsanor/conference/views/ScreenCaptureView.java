/*
 * Displays screen images received as encoded bytes, under a top bar with a Close button that hides
 * the view. Each call to updateView decodes one frame, scales it down, shows it and frees the
 * previous bitmap.
 */
package jalsanor.conference.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jalsanor.hamastars.ebook.utility.BitmapOperation;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

public class ScreenCaptureView extends LinearLayout {
    Context context = null;
    ScreenCaptureView screenCaptureView = null;
    Button closeButton;
    LinearLayout buttonLayout;
    ImageView imageView;
    /**
     * The bitmap currently on screen, kept so it can be recycled when the next frame replaces it.
     */
    Bitmap thisbm;
    final String DEV = "ScreenCaptureView";

    public ScreenCaptureView(Context context) {
        super(context);
        this.context = context;
        screenCaptureView = this;
        this.setBackgroundColor(Color.WHITE);
        this.setOrientation(LinearLayout.VERTICAL);

        buttonLayout  = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(buttonLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The bar's background is a bitmap loaded from the app's assets.
        buttonLayout.setBackground(new BitmapDrawable( null , LoadAssetsImage.loadBitmap("screenSyncButtonBg.png")));

        closeButton = new Button(context);
        closeButton.setText("  Close  ");
        closeButton.setPadding(5, 1, 5, 1);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                screenCaptureView.setVisibility(View.GONE);
            }
        });
        buttonLayout.addView(closeButton);


        imageView = new ImageView(context);

        this.addView(imageView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // FIT_END keeps the aspect ratio and aligns the image to the bottom-right end of the area.
        imageView.setScaleType(ImageView.ScaleType.FIT_END);



    }

    /**
     * Bytes that cannot be decoded give a null bitmap and are ignored, so the previous frame stays
     * visible.
     */
    public void updateView(byte[] b) {

        Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);
        if (bm != null) {
            Log.d(DEV, "bm not null");
            Bitmap smallImg = BitmapOperation.BitmapTooLargeScale(bm);
            imageView.setImageBitmap(smallImg);

            // The old bitmap is recycled only after the ImageView has been switched to the new
            // one, so the view never draws a recycled bitmap.
            if (thisbm != null)
                thisbm.recycle();

            this.thisbm = smallImg;
        }
    }
}
