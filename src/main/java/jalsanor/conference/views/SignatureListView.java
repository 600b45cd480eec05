/*
 * Shows a full-screen attendance panel for one meeting room: a top bar with tabs, a search box and
 * a back button, and below it a scrolling grid of member cards. show stores the room id and calls
 * getMemberList, which empties the grid, shows a waiting message and passes getAttendMemberHandler
 * to a GetAttendMember request. The handler sizes the cards, then fills the grid with the members
 * whose signInStatus matches the selected tab, and adds an add card on the unsigned tab. Tapping
 * the add card loads the department names once, then opens the add-member view; addNewMember posts
 * the new attendee on a worker thread and reloads the list if the post succeeds. hide runs
 * release, which frees views, bitmaps and lists, and then clears the controller's reference to
 * this panel.
 */
package jalsanor.conference.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jalsanor.conference.Main;
import jalsanor.conference.PathInfo;
import jalsanor.conference.webService.GetAttendMember;
import jalsanor.conference.webService.GetDepartmentList;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Web.JSONOperation;
import jalsanor.hamastars.ebook.utility.BitmapOperation;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.BlackTextButton;

/**
 * Root view of the panel; its fields hold the card size, column count and card list that
 * getAttendMemberHandler writes and doingSearch reads.
 */
public class SignatureListView extends RelativeLayout {
    /**
     * Reference to the outer view, so that handlers and inner classes can pass it to
     * Main.controller.showAddNewMemberView.
     */
    private SignatureListView signatureListView = null;
    private Context context = null;
    private LinearLayout baseLayout = null;
    private RelativeLayout topBarLayout = null;
    private TagView signedTag = null;
    private TagView unsignedTag = null;
    private TagView qrcodeSignInTag = null;
    private TagView faceSignInTag = null;
    private SearchBarView searchBarView = null;
    private View seperator = null;
    /**
     * Cards built for the tab that is selected, in grid order; it stays null until the first
     * getMemberList and is the full set that doingSearch filters.
     */
    private List<SignatureCardView> signatureCardList = null;
    private ScrollView signatureCardScrollView = null;
    private GridLayout signatureCardContentLayout = null;

    /**
     * The four margins are 10 units scaled by Main.scaledRatioWithDeviceSize, set in the
     * constructor; the left and right ones also reduce the usable width in cardNumberPerRow.
     */
    private int leftMargin = 0;
    private int rightMargin = 0;
    private int topMargin = 0;
    private int bottomMargin = 0;
    /**
     * Card size in pixels, taken from signedBg.png each time a member response arrives; it stays
     * zero before the first response.
     */
    private int signatureCardWidth = 0;
    private int signatureCardHeight = 0;
    /**
     * Number of grid columns. The handler and doingSearch both divide by it, so it must be set by
     * the handler before any card is placed, which the handler does first.
     */
    private int cardNumberPerRow = 0;
    /**
     * Member rows from the last response; each map is read by keys such as signInStatus, userName,
     * depName and positionName.
     */
    private List<HashMap<String, Object>> memberList = null;
    /**
     * Room id sent with the member and department requests; show sets it, and an unsigned card
     * writes it into its userData when clicked.
     */
    public String roomID = "";
    /**
     * Department names with one extra custom entry at the end; while it is null the add card takes
     * that to mean the departments are not loaded yet.
     */
    public String[] departmentStringList = null;
    public List<HashMap<String, Object>> departmentList = null;

    private static final String TAG = "SignInView";

    /**
     * Which members the grid shows; only the first two tabs change it.
     */
    private enum TagState {
        signed,
        unsigned
    }

    /**
     * Starts as signed, matching the constructor marking signedTag as selected.
     */
    private TagState currentTagState = TagState.signed;

    /**
     * Builds the view tree from top to bottom: a vertical baseLayout holding the top bar (tabs on
     * the left, search and back on the right), a separator, and a scroll view wrapping the card
     * grid. The scroll view's fixed height is computed from the measured heights of the parts
     * above it.
     */
    public SignatureListView (Context context) {
        super(context);
        this.context = context;
        signatureListView = this;
        leftMargin = (int)(10 * Main.scaledRatioWithDeviceSize);
        rightMargin = (int)(10 * Main.scaledRatioWithDeviceSize);
        topMargin = (int)(10 * Main.scaledRatioWithDeviceSize);
        bottomMargin = (int)(10 * Main.scaledRatioWithDeviceSize);
        baseLayout = new LinearLayout(this.context);
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        // The base layout fills the content area minus the margins, e.g. contentWidth 1000 at
        // ratio 1 gives a width of 1000 - 10 - 10 = 980.
        LayoutParams baseLayoutLP = new LayoutParams(Main.contentWidth - leftMargin - rightMargin, Main.contentHeight - topMargin - bottomMargin);
        baseLayoutLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(baseLayout, baseLayoutLP);

        topBarLayout = new RelativeLayout(this.context);
        LinearLayout.LayoutParams topBarLayoutLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        baseLayout.addView(topBarLayout, topBarLayoutLP);

        LinearLayout tagLayout = new LinearLayout(this.context);
        tagLayout.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams tagLayoutLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tagLayoutLP.topMargin = (int)(13 * Main.scaledRatioWithDeviceSize);
        topBarLayout.addView(tagLayout, tagLayoutLP);

        signedTag = new TagView(this.context, Utility.getString("isSigned", "已籤到"));
        LinearLayout.LayoutParams signedTagLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        signedTagLP.leftMargin = (int)(20 * Main.scaledRatioWithDeviceSize);
        // The first tab starts selected, to match the initial currentTagState.
        signedTag.setSelected();
        tagLayout.addView(signedTag, signedTagLP);
        // Only getAttendMemberHandler fills the grid, so switching tabs sets the state and then
        // sends a new request instead of filtering the cards it already has.
        signedTag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                currentTagState = TagState.signed;
                signedTag.setSelected();
                unsignedTag.setUnSelected();
                getMemberList();
            }
        });

        unsignedTag = new TagView(this.context, Utility.getString("isUnsigned", "未籤到"));
        LinearLayout.LayoutParams unsignedTagLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        unsignedTagLP.leftMargin = (int)(20 * Main.scaledRatioWithDeviceSize);
        unsignedTag.setUnSelected();
        tagLayout.addView(unsignedTag, unsignedTagLP);
        unsignedTag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                currentTagState = TagState.unsigned;
                unsignedTag.setSelected();
                signedTag.setUnSelected();
                getMemberList();
            }
        });

        qrcodeSignInTag = new TagView(this.context, Utility.getString("qrcodeSignIn", "掃描QRCode"));
        LinearLayout.LayoutParams qrcodeSignInTagLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        qrcodeSignInTagLP.leftMargin = (int)(20 * Main.scaledRatioWithDeviceSize);
        qrcodeSignInTag.setUnSelected();
        tagLayout.addView(qrcodeSignInTag, qrcodeSignInTagLP);
        qrcodeSignInTag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The context must be an Activity. IntentIntegrator starts the scanner from it, so
                // the scan result comes back to that Activity's onActivityResult and not to this
                // view.
                IntentIntegrator integrator = new IntentIntegrator((Activity)SignatureListView.this.context);
                integrator.initiateScan();
            }
        });

        // the face sign-in tag is set up but not added to the tag layout
        faceSignInTag = new TagView(this.context, Utility.getString("faceSignIn", "臉部辨識"));
        LinearLayout.LayoutParams faceSignInTagLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        faceSignInTagLP.leftMargin = (int)(20 * Main.scaledRatioWithDeviceSize);
        faceSignInTag.setUnSelected();
        faceSignInTag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fixed path for the captured photo under Config.SDCardRoot; every capture writes
                // to the same file.
                String fullPhotoPath = Config.SDCardRoot + File.separator + Config.ModifyRootDirectoryPath + File.separator + "nonBookFolder" + File.separator + "face.jpg";

                Intent firstcameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File outputImage = new File(fullPhotoPath);
                // FileProvider needs a content URI whose authority is the package name plus
                // ".provider", and it has to match a provider the app declares; a raw file path
                // would not reach the camera app.
                firstcameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(SignatureListView.this.context,
                        SignatureListView.this.context.getApplicationContext().getPackageName() + ".provider", outputImage));
                // Lets the camera app use the URI. The result, under request code 2, goes to the
                // Activity's onActivityResult.
                firstcameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ((Activity)SignatureListView.this.context).startActivityForResult(firstcameraIntent, 2);
            }
        });

        LinearLayout searchBarViewContainer = new LinearLayout(this.context);
        searchBarViewContainer.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams searchBarViewContainerLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The search box and back button are pinned to the right of the top bar, while the tab row
        // sits at its top left.
        searchBarViewContainerLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        topBarLayout.addView(searchBarViewContainer, searchBarViewContainerLP);
        searchBarView = new SearchBarView(this.context);
        LinearLayout.LayoutParams searchBarViewLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        searchBarViewLP.rightMargin = (int)(10 * Main.scaledRatioWithDeviceSize);
        searchBarViewContainer.addView(searchBarView, searchBarViewLP);

        BlackTextButton backButton = new BlackTextButton(this.context, Utility.getString("back", "返回"), "blueButton" + File.separator);
        backButton.setButtonWidth(60);
        backButton.setButtonHeight(25);
        backButton.setParentBoundedSize(Config.ScreenWidth, Config.ScreenHeight);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the main content again before hide takes this panel out of its parent.
                Main.controller.contentView.setVisibility(VISIBLE);
                hide();
            }
        });
        searchBarViewContainer.addView(backButton);

        seperator = new View(this.context);
        // The separator is 2 scaled units high but never less than one pixel, e.g. a ratio of 0.3
        // gives 0.6, so max(1, 0.6) = 1 pixel.
        LinearLayout.LayoutParams seperatorLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)Math.max(1, 2 * Main.scaledRatioWithDeviceSize));
        seperatorLP.bottomMargin = (int)(10 * Main.scaledRatioWithDeviceSize);
        seperatorLP.topMargin = (int)(5 * Main.scaledRatioWithDeviceSize);
        seperator.setBackgroundColor(Color.GRAY);
        baseLayout.addView(seperator, seperatorLP);

        signatureCardScrollView = new ScrollView(this.context);
        // measure(0, 0) means an unspecified spec, so these views report their natural heights
        // now, before layout, and the scroll view height below can use them.
        searchBarView.measure(0, 0);
        seperator.measure(0, 0);
        // Scroll height is the content height minus the margins, the search bar, the separator and
        // 20 more scaled units; e.g. 800 - 10 - 10 - 40 - 2 - 20 = 718 at ratio 1.
        LinearLayout.LayoutParams signatureCardScrollViewLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                (int)(Main.contentHeight - topMargin - bottomMargin - searchBarView.getMeasuredHeight() - seperator.getMeasuredHeight() - 20 * Main.scaledRatioWithDeviceSize));
        signatureCardScrollView.setLayoutParams(signatureCardScrollViewLP);
        baseLayout.addView(signatureCardScrollView);

        signatureCardContentLayout = new GridLayout(this.context);
        // The grid wraps its content and is centered horizontally, so width that is too small for
        // another column is split on both sides.
        FrameLayout.LayoutParams signatureCardContentLayoutLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        signatureCardContentLayoutLP.gravity = Gravity.CENTER_HORIZONTAL;
        signatureCardScrollView.addView(signatureCardContentLayout, signatureCardContentLayoutLP);
    }

    /**
     * bringToFront puts the panel above its siblings, then the room id is stored before the first
     * fetch, because getMemberList sends it.
     */
    public void show (String meetingRoomID) {
        setVisibility(View.VISIBLE);
        bringToFront();
        roomID = meetingRoomID;
        getMemberList();
    }

    /**
     * release runs before the panel is detached. Afterwards the controller's field is set to null,
     * so the controller no longer points at a panel whose views have been freed.
     */
    public void hide () {
        release();
        if (getParent() != null) {
            ((ViewGroup)this.getParent()).removeView(this);
        }
        Main.controller.signatureListView = null;
    }

    /**
     * Filters the current cards by substring match on department, position or user name;
     * String.contains is case-sensitive. An empty query brings back the full list. Matches are
     * placed again from grid index 0, so a filtered grid has no gaps: with 3 columns the fifth
     * match (i = 4) goes to row 1, column 1.
     */
    private void doingSearch (String searchCriteria) {
        List<SignatureCardView> searchResult = null;
        if (searchCriteria.equals("")) {
            searchResult = signatureCardList;
        } else {
            searchResult = new ArrayList<>();
            for (int i = 0; i < signatureCardList.size(); i++) {
                HashMap<String, Object> userData = signatureCardList.get(i).userData;
                boolean matchResult = false;
                // The add card has no userData, so it never matches a non-empty query but comes
                // back when the query is empty.
                if (userData != null) {
                    if (userData.get("depName") != null && userData.get("depName").toString().contains(searchCriteria)) {
                        matchResult = true;
                    }
                    if (userData.get("positionName") != null && userData.get("positionName").toString().contains(searchCriteria)) {
                        matchResult = true;
                    }
                    if (userData.get("userName") != null && userData.get("userName").toString().contains(searchCriteria)) {
                        matchResult = true;
                    }
                }
                if (matchResult) {
                    searchResult.add(signatureCardList.get(i));
                }
            }
        }

        // Cards are only taken out of the grid, not released; they stay in signatureCardList, so a
        // later empty search can add them back.
        signatureCardContentLayout.removeAllViews();

        for (int i = 0; i < searchResult.size(); i++) {
            GridLayout.Spec rowSpec = GridLayout.spec(i / cardNumberPerRow);
            GridLayout.Spec columnSpec = GridLayout.spec(i % cardNumberPerRow);
            GridLayout.LayoutParams cardViewLP = new GridLayout.LayoutParams(rowSpec, columnSpec);
            cardViewLP.width = signatureCardWidth;
            cardViewLP.height = signatureCardHeight;
            signatureCardContentLayout.addView(searchResult.get(i), cardViewLP);
        }
    }

    /**
     * Runs on the looper of the thread that constructs this view. It hides the waiting message,
     * works out the card size and column count, sets the tab labels, then places the cards.
     * getMemberList must have emptied signatureCardList beforehand, since the handler only appends
     * to it.
     */
    @SuppressLint("HandlerLeak")
    private Handler getAttendMemberHandler = new Handler () {
        @Override
        public void handleMessage(Message msg) {
            Utility.showWaitingMessage(context, 0, "", false);

            // All cards, signed or not, are sized from signedBg.png; only its dimensions are
            // needed, so the bitmap is recycled right away.
            Bitmap bgBitmap = LoadAssetsImage.loadBitmap("meetingHub" + File.separator + "signatureCard" +  File.separator + "signedBg.png");
            signatureCardWidth = (int)(bgBitmap.getWidth() * Main.scaledRatioWithDeviceSize);
            signatureCardHeight = (int)(bgBitmap.getHeight() * Main.scaledRatioWithDeviceSize);
            bgBitmap.recycle();
            // Integer division gives whole columns only, e.g. (1000 - 20) / 320 = 3 for a card
            // width of 320 pixels.
            cardNumberPerRow = (Main.contentWidth - leftMargin - rightMargin) / signatureCardWidth;

            // update tag hint
            if (msg.what == 0) {
                signedTag.setText(Utility.getString("isSigned", "已籤到"));
                unsignedTag.setText(Utility.getString("isUnsigned", "未籤到"));
            } else {
                signedTag.setText(Utility.getString("isSignout", "已籤退"));
                unsignedTag.setText(Utility.getString("isUnsignout", "未籤退"));
            }

            // add signature card
            int showCardCount = 0;
            // With no result object the grid stays empty, apart from the add card on the unsigned
            // tab.
            if (msg.obj != null) {
                // Replaces the list from the previous response; the cards built from the old rows
                // were already released in getMemberList.
                memberList = (List<HashMap<String, Object>>)msg.obj;
                for (int i = 0; i < memberList.size(); i++) {
                    // check is need to add new card
                    boolean addNewCard = false;

                    // signInStatus "1" counts as signed and any other value as unsigned. Every row
                    // must carry a signInStatus key, because it is read with toString.
                    if (currentTagState.equals(TagState.signed) && (memberList.get(i).get("signInStatus").toString().equals("1"))) {
                        addNewCard = true;
                    } else if (currentTagState.equals(TagState.unsigned) && (!memberList.get(i).get("signInStatus").toString().equals("1"))) {
                        addNewCard = true;
                    }


                    if (addNewCard) {
                        HashMap<String, Object> data = memberList.get(i);
                        SignatureCardView cardView = new SignatureCardView(data);
                        signatureCardList.add(cardView);

                        // showCardCount is both the index into signatureCardList and the grid
                        // position, and the two match because the list started out empty. With 3
                        // columns the seventh card (count 6) goes to row 2, column 0.
                        GridLayout.Spec rowSpec = GridLayout.spec(showCardCount / cardNumberPerRow);
                        GridLayout.Spec columnSpec = GridLayout.spec(showCardCount % cardNumberPerRow);
                        GridLayout.LayoutParams cardViewLP = new GridLayout.LayoutParams(rowSpec, columnSpec);
                        cardViewLP.width = signatureCardWidth;
                        cardViewLP.height = signatureCardHeight;

                        signatureCardContentLayout.addView(signatureCardList.get(showCardCount), cardViewLP);
                        showCardCount++;
                    }
                }
            }

            // The add card goes right after the last member card. It takes index showCardCount,
            // which is not incremented again because nothing follows it; with 4 unsigned members
            // and 3 columns it lands at row 1, column 1.
            if (currentTagState.equals(TagState.unsigned)) {
                // add add-new-card
                SignatureCardView cardView = new SignatureCardView(null);
                signatureCardList.add(cardView);

                GridLayout.Spec rowSpec = GridLayout.spec(showCardCount / cardNumberPerRow);
                GridLayout.Spec columnSpec = GridLayout.spec(showCardCount % cardNumberPerRow);
                GridLayout.LayoutParams cardViewLP = new GridLayout.LayoutParams(rowSpec, columnSpec);
                cardViewLP.width = signatureCardWidth;
                cardViewLP.height = signatureCardHeight;
                signatureCardContentLayout.addView(signatureCardList.get(showCardCount), cardViewLP);
            }
        }
    };


    /**
     * Clears the grid and releases the old cards before sending the request, so the handler starts
     * from an empty list and a new grid. The waiting message shown here is hidden by the handler.
     * The first call creates the card list.
     */
    public void getMemberList () {
        GetAttendMember getMember = new GetAttendMember();
        Utility.showWaitingMessage(this.context, 1, "", false);

        signatureCardContentLayout.removeAllViews();

        if (signatureCardList != null) {
            for (int i = 0; i < signatureCardList.size(); i++) {
                // Card release recycles the card bitmaps, which is safe only because
                // removeAllViews above has already taken the cards out of the grid.
                signatureCardList.get(i).release();
            }
            signatureCardList.clear();
        } else {
            signatureCardList = new ArrayList<>();
        }
        getMember.getList(roomID, getAttendMemberHandler);
    }

    /**
     * Builds the picker names: each department's name, then a custom entry at the end. With 3
     * departments the array has length 4 and the custom entry at index 3; with no result it holds
     * only the custom entry. Then it opens the add-member view.
     */
    @SuppressLint("HandlerLeak")
    private Handler getDepartmentListHandler = new Handler () {
        @Override
        public void handleMessage(Message msg) {
            Utility.showWaitingMessage(context, 0, "", false);
            if (msg.obj != null) {
                departmentList = (List<HashMap<String, Object>>)msg.obj;
                departmentStringList = new String[departmentList.size() + 1];
                for (int i = 0; i < departmentList.size(); i ++) {
                    // Every department row must carry a departmentName key, because it is read
                    // with toString.
                    departmentStringList[i] = departmentList.get(i).get("departmentName").toString();
                }
                departmentStringList[departmentList.size()] = Utility.getString("custom", "自訂");
            } else {
                departmentStringList = new String[1];
                departmentStringList[0] = Utility.getString("custom", "自訂");
            }
            Main.controller.showAddNewMemberView(signatureListView);
        }
    };

    /**
     * Sends the new attendee to AddAttendOther.ashx on a worker thread, renaming the keys of
     * userData (roomID, userName, depID, depName, positionName) to the server's field names. The
     * result is handled on the UI thread: a toast on failure, otherwise a full reload that shows
     * the new member.
     */
    public void addNewMember (final HashMap<String, Object> userData) {
        Utility.showWaitingMessage(context, 1, "", false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String finalServerInternetURL = Config.HOST_URL + "/Api/AddAttendOther.ashx";
                HashMap<String, Object> postDataHashMap = new HashMap<>();
                postDataHashMap.put("RoomID", userData.get("roomID"));
                postDataHashMap.put("UserName", userData.get("userName"));
                postDataHashMap.put("DepID", userData.get("depID"));
                postDataHashMap.put("DepName", userData.get("depName"));
                postDataHashMap.put("PositionName", userData.get("positionName"));

                String result = JSONOperation.post(finalServerInternetURL, postDataHashMap);
                // The waiting message is hidden from the worker thread, before the result is
                // posted to the UI thread.
                Utility.showWaitingMessage(context, 0, "", false);
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any response text that contains "Error" counts as a failure; every other
                        // response triggers a reload.
                        if (result.contains("Error")) {
                            new ToastMsg(context, Utility.getString("addFailed", "新增失敗"));
                        } else {
                            getMemberList();
                        }
                    }
                });
            }
        }).start();
    }


    /**
     * Frees everything built in the constructor or loaded since: tabs, search bar bitmaps, cards,
     * member and department rows, and the child views. Every field ends up null, so after this the
     * instance is only fit to be dropped, as hide does.
     */
    public void release () {

        context = null;

        baseLayout.removeAllViews();
        baseLayout = null;

        topBarLayout.removeAllViews();
        topBarLayout = null;

        // These tabs are null-checked before their release, which recycles each tab's mark bitmap.
        if (signedTag != null) {
            signedTag.release();
            signedTag = null;
        }

        if (unsignedTag != null) {
            unsignedTag.release();
            unsignedTag = null;
        }

        if (qrcodeSignInTag != null) {
            qrcodeSignInTag.release();
            qrcodeSignInTag = null;
        }

        searchBarView.release();
        searchBarView = null;

        seperator = null;

        if (signatureCardList != null) {
            for (int i = 0; i < signatureCardList.size(); i++) {
                signatureCardList.get(i).release();
            }
            signatureCardList.clear();
            signatureCardList = null;
        }

        signatureCardScrollView.removeAllViews();
        signatureCardScrollView = null;
        signatureCardContentLayout.removeAllViews();
        signatureCardContentLayout = null;

        // Each card holds the same map object as its memberList row, so the card release above has
        // already emptied those maps; this loop clears whatever is left.
        if (memberList != null) {
            for (int i = 0; i < memberList.size(); i++) {
                memberList.get(i).clear();
            }
            memberList.clear();
            memberList = null;
        }

        if (departmentList != null) {
            for (int i = 0; i < departmentList.size(); i++) {
                departmentList.get(i).clear();
            }
            departmentList.clear();
            departmentList = null;
        }

        departmentStringList = null;

        currentTagState = null;

        removeAllViews();
    }

    /**
     * A tab with a title above a selection mark. Selecting or deselecting only shows or hides the
     * mark; which tab is logically selected is kept by the outer view.
     */
    private class TagView extends RelativeLayout {
        private LinearLayout baseLayout = null;
        private TextView title = null;
        private RelativeLayout selectedMark = null;
        private Bitmap selectedMarkBitmap = null;

        public TagView (Context context, String title) {
            super(context);
            baseLayout = new LinearLayout(context);
            baseLayout.setOrientation(LinearLayout.VERTICAL);
            LayoutParams baseLayoutLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            baseLayoutLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
            addView(baseLayout, baseLayoutLP);

            this.title = new TextView(context);
            this.title.setText(title);
            // The text size goes through CheckDeviceLayout so that labels scale with the device,
            // as the images do with Main.scaledRatioWithDeviceSize.
            this.title.setTextSize(CheckDeviceLayout.scaledRatioOfText(context, 20));
            this.title.setTextColor(Color.parseColor("#202078"));
            LinearLayout.LayoutParams titleLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleLP.gravity = Gravity.CENTER_HORIZONTAL;
            baseLayout.addView(this.title, titleLP);

            selectedMark = new RelativeLayout(context);
            selectedMarkBitmap = LoadAssetsImage.loadBitmap("meetingHub" + File.separator + "tag" + File.separator + "selectedMark.png");
            selectedMark.setBackground(new BitmapDrawable(null, selectedMarkBitmap));
            // The mark is drawn at its bitmap size times the device ratio.
            LinearLayout.LayoutParams selectedMarkLP = new LinearLayout.LayoutParams((int)(selectedMarkBitmap.getWidth() * Main.scaledRatioWithDeviceSize),
                    (int)(selectedMarkBitmap.getHeight() * Main.scaledRatioWithDeviceSize));
            selectedMarkLP.gravity = Gravity.CENTER_HORIZONTAL;
            baseLayout.addView(selectedMark, selectedMarkLP);
        }

        public void setText (String text) {
            title.setText(text);
        }

        public void setSelected () {
            selectedMark.setVisibility(View.VISIBLE);
        }

        /**
         * INVISIBLE, not GONE, keeps the mark's space, so the title does not move when the
         * selection changes.
         */
        public void setUnSelected () {
            selectedMark.setVisibility(View.INVISIBLE);
        }

        /**
         * Recycles the mark bitmap and drops the children; the outer release calls it for the tabs
         * it null-checks.
         */
        private void release () {
            baseLayout.removeAllViews();
            baseLayout = null;

            title = null;

            selectedMark = null;

            if (selectedMarkBitmap != null) {
                selectedMarkBitmap.recycle();
                selectedMarkBitmap = null;
            }
            removeAllViews();
        }
    }

    /**
     * Search box built from three image pieces: left and right caps at their bitmap sizes, and a
     * middle piece 250 scaled units wide that holds the EditText. Searching happens only when the
     * right cap is tapped, not while typing.
     */
    private class SearchBarView extends RelativeLayout {
        private LinearLayout baseLayout = null;
        private RelativeLayout leftBg = null;
        private RelativeLayout middleBg = null;
        private RelativeLayout rightBg = null;
        private Bitmap leftBgBitmap = null;
        private Bitmap middleBgBitmap = null;
        private Bitmap rightBgBitmap = null;
        private EditText inputText = null;

        public SearchBarView (Context context) {
            super(context);

            baseLayout = new LinearLayout(context);
            baseLayout.setOrientation(LinearLayout.HORIZONTAL);
            addView(baseLayout);

            leftBg = new RelativeLayout(context);
            leftBgBitmap = LoadAssetsImage.loadBitmap("meetingHub" + File.separator + "signatureSearch" + File.separator + "leftBg.png");
            leftBg.setBackground(new BitmapDrawable(null, leftBgBitmap));
            LinearLayout.LayoutParams leftBgLP = new LinearLayout.LayoutParams((int)(leftBgBitmap.getWidth() * Main.scaledRatioWithDeviceSize),
                    (int)(leftBgBitmap.getHeight() * Main.scaledRatioWithDeviceSize));
            baseLayout.addView(leftBg, leftBgLP);

            middleBg = new RelativeLayout(context);
            middleBgBitmap = LoadAssetsImage.loadBitmap("meetingHub" + File.separator + "signatureSearch" + File.separator + "middleBg.png");
            middleBg.setBackground(new BitmapDrawable(null, middleBgBitmap));
            // Only the middle piece has a fixed width; its height still comes from its bitmap.
            LinearLayout.LayoutParams middleBgLP = new LinearLayout.LayoutParams((int)(250 * Main.scaledRatioWithDeviceSize),
                    (int)(middleBgBitmap.getHeight() * Main.scaledRatioWithDeviceSize));
            baseLayout.addView(middleBg, middleBgLP);
            inputText = new EditText(context);
            inputText.setTextSize(CheckDeviceLayout.scaledRatioOfText(context, 25));
            inputText.setBackgroundColor(Color.TRANSPARENT);
            // Transparent background and top gravity let the middle bitmap show through behind the
            // typed text.
            inputText.setGravity(Gravity.TOP);
            middleBg.addView(inputText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            rightBg = new RelativeLayout(context);
            rightBgBitmap = LoadAssetsImage.loadBitmap("meetingHub" + File.separator + "signatureSearch" + File.separator + "rightBg.png");
            rightBg.setBackground(new BitmapDrawable(null, rightBgBitmap));
            LinearLayout.LayoutParams rightBgLP = new LinearLayout.LayoutParams((int)(rightBgBitmap.getWidth() * Main.scaledRatioWithDeviceSize),
                    (int)(rightBgBitmap.getHeight() * Main.scaledRatioWithDeviceSize));
            baseLayout.addView(rightBg, rightBgLP);
            // The right cap works as the search button and sends the current text to doingSearch.
            rightBg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    doingSearch(inputText.getText().toString());
                }
            });
        }

        /**
         * Recycles the three background bitmaps and drops the child views.
         */
        private void release () {
            leftBg = null;
            middleBg = null;
            rightBg = null;

            if (leftBgBitmap != null) {
                leftBgBitmap.recycle();
                leftBgBitmap = null;
            }

            if (middleBgBitmap != null) {
                middleBgBitmap.recycle();
                middleBgBitmap = null;
            }

            if (rightBgBitmap != null) {
                rightBgBitmap.recycle();
                rightBgBitmap = null;
            }

            inputText = null;
            baseLayout.removeAllViews();
            baseLayout = null;
            removeAllViews();
        }
    }

    /**
     * One grid card in one of three forms. A signed member shows the full title and a signature
     * image or an e-card icon. An unsigned member shows the department and position, the name with
     * a sign-in icon, and opens the signature board when tapped. The add card, with null userData,
     * opens the add-member view.
     */
    private class SignatureCardView extends RelativeLayout {
        private Bitmap bgBitmap = null;
        private TextView signatureName = null;
        private RelativeLayout contentArea = null;
        private RelativeLayout signedIcon = null;
        private Bitmap signatureBitmap = null;
        private TextView signInHint = null;
        private RelativeLayout signInImage = null;
        private Bitmap signInBitmap = null;
        private String faceImageSrc = "";
        private HashMap<String, Object> userData = null;

        public SignatureCardView (HashMap<String, Object> userData) {
            // Uses the outer view's context, so cards can only be built before release clears it.
            super(context);

            this.userData = userData;

            if (this.userData != null) {
                // A horizontal scroll view holds the single-line title, so a long title scrolls
                // instead of being cut off.
                HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
                LayoutParams horizontalScrollViewLP = new LayoutParams((int)(300 * Main.scaledRatioWithDeviceSize),
                        (int)(37 * Main.scaledRatioWithDeviceSize));
                horizontalScrollViewLP.topMargin = (int)(9 * Main.scaledRatioWithDeviceSize);
                horizontalScrollViewLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
                addView(horizontalScrollView, horizontalScrollViewLP);

                signatureName = new TextView(context);
                signatureName.setSingleLine();
                signatureName.setGravity(Gravity.CENTER);
                String depName = "";
                // A missing key and a value whose text is "null" both become an empty string; the
                // same rule applies to the position, the user name and the face image source.
                if (this.userData.containsKey("depName")) {
                    depName = this.userData.get("depName").toString();
                }
                if (depName.equals("null")) {
                    depName = "";
                }
                String positionName = "";
                if (this.userData.containsKey("positionName")) {
                    positionName = this.userData.get("positionName").toString();
                }
                if (positionName.equals("null")) {
                    positionName = "";
                }
                String userName = "";
                if (this.userData.containsKey("userName")) {
                    userName = this.userData.get("userName").toString();
                }
                if (userName.equals("null")) {
                    userName = "";
                }
                // Signed cards show "dep position name" in the title, e.g. "A B C". Unsigned cards
                // show only "A B" here and put the name in signInHint inside the content area.
                if (this.userData.get("signInStatus").toString().equals("1")) {
                    signatureName.setText(depName + " " + positionName + " " + userName);
                } else {
                    signatureName.setText(depName + " " + positionName);
                }
                signatureName.setTextSize(CheckDeviceLayout.scaledRatioOfText(context, 20));
                if (this.userData.containsKey("faceImgSrc")) {
                    this.faceImageSrc = this.userData.get("faceImgSrc").toString();
                }
                if (faceImageSrc.equals("null")) {
                    faceImageSrc = "";
                }
                horizontalScrollView.addView(signatureName);

                contentArea = new RelativeLayout(context);
                LayoutParams contentAreaLP;
                // The content area is 220 scaled units wide for signed cards and 270 for unsigned
                // ones; both are 95 high and start 61 down and 15 in.
                if (this.userData.get("signInStatus").toString().equals("1")) {
                    contentAreaLP = new LayoutParams((int)(220 * Main.scaledRatioWithDeviceSize),
                            (int)(95 * Main.scaledRatioWithDeviceSize));
                } else {
                    contentAreaLP = new LayoutParams((int)(270 * Main.scaledRatioWithDeviceSize),
                            (int)(95 * Main.scaledRatioWithDeviceSize));
                }
                contentAreaLP.topMargin = (int)(61 * Main.scaledRatioWithDeviceSize);
                contentAreaLP.leftMargin = (int)(15 * Main.scaledRatioWithDeviceSize);
                addView(contentArea, contentAreaLP);

                if (this.userData.get("signInStatus").toString().equals("1")) {
                    bgBitmap = LoadAssetsImage.loadBitmap("meetingHub" + File.separator + "signatureCard" +  File.separator + "signedBg.png");
                    contentArea.setBackgroundColor(Color.WHITE);
                    // An empty signInPictureUrl leads to the e-card icon; any other value is
                    // turned into a local signature file name in setSignatureImage.
                    setSignatureImage(this.userData.get("signInPictureUrl").toString());
                } else {
                    bgBitmap = LoadAssetsImage.loadBitmap("meetingHub" + File.separator + "signatureCard" +  File.separator + "unsignedBg.png");
                    contentArea.setBackgroundColor(Color.TRANSPARENT);

                    signInHint = new TextView(context);
                    signInHint.setText(this.userData.get("userName").toString());
                    signInHint.setTextColor(Color.parseColor("#3050A2"));
                    signInHint.setTextSize(CheckDeviceLayout.scaledRatioOfText(context, 20));
                    signInHint.setGravity(Gravity.CENTER);
                    LayoutParams signInHintLP = new LayoutParams((int)(160 * Main.scaledRatioWithDeviceSize),
                            (int)(95 * Main.scaledRatioWithDeviceSize));
                    signInHintLP.leftMargin = (int)(10 * Main.scaledRatioWithDeviceSize);
                    contentArea.addView(signInHint, signInHintLP);

                    signInImage = new RelativeLayout(context);
                    signInBitmap = LoadAssetsImage.loadBitmap("meetingHub" + File.separator + "signatureCard" +  File.separator + "signInIcon.png");
                    LayoutParams signInImageLP = new LayoutParams((int)(signInBitmap.getWidth() * Main.scaledRatioWithDeviceSize),
                            (int)(signInBitmap.getHeight() * Main.scaledRatioWithDeviceSize));
                    // Centers the icon in the 95-unit-high area. The offset is worked out in
                    // unscaled integer units and then scaled, e.g. an icon height of 44 gives (95
                    // - 44) / 2 = 25, then 25 times the ratio.
                    signInImageLP.topMargin = (int)((95 - signInBitmap.getHeight()) / 2 * Main.scaledRatioWithDeviceSize);
                    signInImageLP.leftMargin = (int)(170 * Main.scaledRatioWithDeviceSize);
                    signInImage.setBackground(new BitmapDrawable(null, signInBitmap));
                    contentArea.addView(signInImage, signInImageLP);

                    contentArea.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Writes the room id into the shared member map so that the signature
                            // board receives it with the rest of the row.
                            SignatureCardView.this.userData.put("roomID", roomID);
                            Main.controller.showSignatureBoard(SignatureCardView.this.userData);
                        }
                    });
                }
            } else {
                // The add card has no children; its background image is the whole card.
                bgBitmap = LoadAssetsImage.loadBitmap("meetingHub" + File.separator + "signatureCard" +  File.separator + "addNewCard.png");
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Departments are fetched only the first time; later taps reuse
                        // departmentStringList and open the add-member view right away.
                        if (departmentStringList == null) {
                            GetDepartmentList getList = new GetDepartmentList();
                            Utility.showWaitingMessage(signatureListView.context, 1, "", false);
                            getList.getList(roomID, getDepartmentListHandler);
                        } else {
                            Main.controller.showAddNewMemberView(signatureListView);
                        }
                    }
                });
            }

            setBackground(new BitmapDrawable(null, bgBitmap));
        }

        /**
         * An empty path adds the e-card icon and its hint text. Otherwise it takes the last path
         * segment, replaces the extension with ".pdiact" and loads that file from
         * PathInfo.signatureImagePath, e.g. "x/y/sig01.png" gives "sig01.pdiact". If that load
         * returns null, nothing is added and the area stays plain white.
         */
        public void setSignatureImage (String signatureImagePath) {
            if (signatureImagePath.equals("")) {
                signedIcon = new RelativeLayout(context);
                signedIcon.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("meetingHub" + File.separator + "signatureCard" +  File.separator + "signedByECardIcon.png")));
                LayoutParams signedIconLP = new LayoutParams((int)(52 * Main.scaledRatioWithDeviceSize),
                        (int)(63 * Main.scaledRatioWithDeviceSize));
                signedIconLP.leftMargin = (int)(15 * Main.scaledRatioWithDeviceSize);
                signedIconLP.addRule(RelativeLayout.CENTER_VERTICAL);
                contentArea.addView(signedIcon, signedIconLP);


                signInHint = new TextView(context);
                signInHint.setText(Utility.getString("signedByECard", "已使用電子識別證報到"));
                signInHint.setTextSize(CheckDeviceLayout.scaledRatioOfText(context, 25));
                LayoutParams signInHintLP = new LayoutParams((int)(120 * Main.scaledRatioWithDeviceSize),
                        (int)(70 * Main.scaledRatioWithDeviceSize));
                signInHintLP.leftMargin = (int)(77 * Main.scaledRatioWithDeviceSize);
                signInHintLP.addRule(RelativeLayout.CENTER_VERTICAL);
                contentArea.addView(signInHint, signInHintLP);
            } else {
                String signatureFileName = signatureImagePath.substring(signatureImagePath.lastIndexOf(File.separator) + 1);
                // The name must contain a dot; lastIndexOf returns -1 without one, and
                // substring(0, -1) throws.
                signatureFileName = signatureFileName.substring(0, signatureFileName.lastIndexOf("."));
                signatureFileName = signatureFileName + ".pdiact";
                signatureBitmap = BitmapOperation.getBitMap(PathInfo.signatureImagePath + File.separator + signatureFileName);
                if (signatureBitmap != null) {
                    // The loaded signature is scaled by BitmapOperation.zoomBitmap toward a 215 by
                    // 95 scaled box, and the icon view takes the size of the scaled result,
                    // centered in the content area.
                    signatureBitmap = BitmapOperation.zoomBitmap(signatureBitmap, (int)(215 * Main.scaledRatioWithDeviceSize),
                            (int)(95 * Main.scaledRatioWithDeviceSize));
                    signedIcon = new RelativeLayout(context);
                    signedIcon.setBackground(new BitmapDrawable(null, signatureBitmap));
                    LayoutParams signedIconLP = new LayoutParams(signatureBitmap.getWidth(), signatureBitmap.getHeight());
                    signedIconLP.addRule(RelativeLayout.CENTER_IN_PARENT);
                    contentArea.addView(signedIcon, signedIconLP);
                }
            }
        }

        /**
         * Recycles the card's bitmaps and empties its userData. That map is the same object as its
         * memberList row, so the row is emptied too; getMemberList does this before the next
         * response replaces memberList.
         */
        private void release () {
            signatureName = null;

            if (contentArea != null) {
                contentArea.removeAllViews();
                contentArea = null;
            }

            signedIcon = null;

            if (signatureBitmap != null) {
                signatureBitmap.recycle();
                signatureBitmap = null;
            }

            signInHint = null;
            signInImage = null;

            if (bgBitmap != null) {
                bgBitmap.recycle();
                bgBitmap = null;
            }

            if (signInBitmap != null) {
                signInBitmap.recycle();
                signInBitmap = null;
            }

            if (userData != null) {
                userData.clear();
                userData = null;
            }
        }
    }
}
