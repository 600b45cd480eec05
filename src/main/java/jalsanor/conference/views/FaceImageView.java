/*
 * Shows the signed-in account's registered face photo in a white panel centred on the main layout,
 * with buttons to retake the photo or close. show() stores the user data and requests the attendee
 * list for a room. The handler looks for the account's entry in that list. If it has a face image
 * URL, the image is downloaded on a worker thread and displayed on the UI thread. If there is no
 * URL, or the download fails, the device camera is launched through takePhoto().
 */
package jalsanor.conference.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import jalsanor.conference.FaceSignInOut.FaceAPI;
import jalsanor.conference.Main;
import jalsanor.conference.webService.GetAttendMember;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.BitmapOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.Utility;

public class FaceImageView extends RelativeLayout {

    private Context context = null;
    /**
     * Self-reference so the anonymous Runnables can reach this view; inside them `this` would mean
     * the Runnable.
     */
    private FaceImageView faceImageView = null;
    /**
     * Set by show() and read by getMemberList(). Because getMemberList() is public, calling it
     * before show() would use a null map.
     */
    HashMap<String, Object> userData = null;

    private ImageView faceImage = null;
    private Button photoButton = null;
    private Button closeButton = null;



    public FaceImageView(Context context) {
        super(context);
        this.faceImageView = this;
        this.context = context;
        this.setBackgroundColor(Color.WHITE);

        // The panel attaches itself to Main.mainLayout in the constructor, so Main.mainLayout must
        // already exist and building the view puts it on screen.
        RelativeLayout.LayoutParams rParam = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        Main.mainLayout.addView(this, rParam);

        //顯示圖片
        int imageSize = (int) (360 * Main.scaledRatioWithDeviceSize);
        faceImage = new ImageView(context);
        LayoutParams layoutParams = new LayoutParams(
                imageSize, imageSize);
        faceImage.setLayoutParams(layoutParams);
        faceImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.addView(faceImage);

        //按鈕
        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams buttonRowParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonRowParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The margin pushes the button row just under the image. With a ratio of 1.5, the image is
        // 540 px and the margin is 540 + 7 = 547 px.
        buttonRowParams.topMargin = imageSize+(int) (5 * Main.scaledRatioWithDeviceSize);
        this.addView(buttonRow, buttonRowParams);

        photoButton = new Button(context);
        photoButton.setText("重新拍照");
        buttonRow.addView(photoButton);
        photoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is hidden before the camera starts, so it is not left showing behind
                // the capture.
                hide();
                takePhoto();
            }
        });

        closeButton = new Button(context);
        closeButton.setText("關閉");
        buttonRow.addView(closeButton);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

    }

    /**
     * Only stores the data and starts the fetch; the panel becomes visible later, and only after
     * an image has loaded.
     */
    public void show(HashMap<String,Object> userData){
        this.userData = userData;
        getMemberList();
    }

    private void hide(){
        this.setVisibility(View.GONE);
    }

    /**
     * The waiting message shown here is dismissed at the start of getAttendMemberHandler, which
     * receives the list.
     */
    public void getMemberList(){
        GetAttendMember getAttendMember = new GetAttendMember();
        Utility.showWaitingMessage(context, 1, "", false);

        // default room, overridden by the user's own room if given
        String curRoomID = GlobalSetting.meetingRoomID;

        // A "roomID" entry in the user data takes priority over the global meeting room.
        if(userData.containsKey("roomID")) {
            curRoomID = userData.get("roomID").toString();

        }
        getAttendMember.getList(curRoomID, getAttendMemberHandler);

    }
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this view, so
     * handleMessage runs on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler getAttendMemberHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Utility.showWaitingMessage(context, 0, "", false);
            // A null result only dismisses the waiting message; nothing is shown and the camera is
            // not opened.
            if (msg.obj != null) {
                List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) msg.obj;
                for (int i = 0; i < list.size(); i++) {
                    // User IDs are compared without regard to case, and the break below stops at
                    // the first matching entry. If no entry matches, nothing further happens.
                    if (list.get(i).get("userID").toString().equalsIgnoreCase(GlobalSetting.Account)) {

                        if(list.get(i).containsKey("faceImgSrc")) {

                            // Both an empty string and the literal text "null" are treated as
                            // having no stored face image.
                            if(list.get(i).get("faceImgSrc").toString().equals("") || list.get(i).get("faceImgSrc").toString().equals("null")){
                                takePhoto();
                                return;
                            }

                            final String imgSrc = list.get(i).get("faceImgSrc").toString();
                            Utility.showWaitingMessage(context, 1, "", false);
                            // The download runs off the handler's thread, and every view change is
                            // posted back through runOnUiThread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    final Bitmap bm = BitmapOperation.getUrlBitMap(imgSrc);
                                    if(bm != null){

                                        ((Activity)context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                faceImage.setImageBitmap(bm);
                                            }
                                        });

                                        // Visibility is only forced on when it is not already
                                        // VISIBLE, e.g. after hide() set it to GONE.
                                        if (faceImageView.getVisibility() != View.VISIBLE) {
                                            ((Activity)context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    faceImageView.setVisibility(View.VISIBLE);
                                                }
                                            });
                                        }

                                    }
                                    else {
                                        // A missing or unreadable image sends the user to the
                                        // camera instead.
                                        takePhoto();
                                    }
                                    Utility.showWaitingMessage(context, 0, "", false);

                                }
                            }).start();

                        } else {
                            takePhoto();
                        }
                        break;
                    }
                }
            }
        }
    };

    private void takePhoto(){

        // The account is recorded on FaceAPI before the camera opens.
        FaceAPI.userID = GlobalSetting.Account;

        // The file name is fixed, so every capture is written to the same face.jpg.
        String pictureName = Config.SDCardRoot +File.separator+ Config.ModifyRootDirectoryPath + File.separator + "nonBookFolder" + File.separator + "face.jpg";


// 建立啟動相機功能的intent
        Intent cameraIntent =new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(pictureName); //將存放照片路徑的檔名稱放入檔案

        // The authority must match a FileProvider declared as the package name plus ".provider",
        // or getUriForFile throws.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                this.context,this.context.getApplicationContext().getPackageName()+".provider",file));
        // The read grant lets the camera app access the content URI. The result arrives in the
        // hosting Activity's onActivityResult with request code 0, which is why context must be an
        // Activity.
        cameraIntent.addFlags(Intent. FLAG_GRANT_READ_URI_PERMISSION);
        ((Activity) this.context).startActivityForResult(cameraIntent,0);
    }
}
