/*
 * Shows a list of meetings as a table inside a RelativeLayout. parseReceivedXML saves the received
 * XML to confList.xml and parses that file with SAX through MyMeetingListXmlParser into
 * meetingListList. updateDataSection then turns each entry into a five-column row with an enter
 * button. buildNormalTitleTextBar draws the matching header, and both use the same columnRate
 * fractions so the columns line up. searchThreadhandler lets the table be rebuilt, and the
 * progress dialog shown or hidden, on the thread that created this view. The table views it fills
 * are used without null checks, so they must be set before updateDataSection or
 * ShowNoConfImageView runs.
 */
package jalsanor.conference.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jalsanor.conference.Main;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Window.CustomWindow;
import jalsanor.hamastars.ebook.utility.CustomButton;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.executiveyuan.xmlparser.MyMeetingListXmlParser;

public class ConferenceViewBase extends RelativeLayout
{
	/**
	 * Log tag used by every Log call in this class.
	 */
	String DEV = "ConferenceViewBase";
	Context context;
	public View thisView;
	public View parentView;
	public Type viewType;
	public enum Type
	{
		myConference,
		todayConference,
		searchConference,
		jointConference,
	}
	
	int left;
	int top;
	int right;
	int bottom;
	/**
	 * Stays null until a parse succeeds, and a failed parse keeps the previous list. Each element
	 * is a HashMap holding at least Name, BeginTime, EndTime, Location and OrganizerName, which
	 * updateDataSection reads without checks.
	 */
	ArrayList<Object> meetingListList;
	

	
	//---------  title   -----------
		
	TextView titleText;

	
	
	//---------- title button ----------
	private RelativeLayout titleBarLayout;
	private RelativeLayout titleBarButtonLayout;
	private CustomButton searchButton;
	
	//------------title section ---------
	
	RelativeLayout.LayoutParams backButtonParams;
	RelativeLayout.LayoutParams titleButtonParams;
	
	//-------------  content table  --------------
	RelativeLayout.LayoutParams meetingScrollViewParams;
	RelativeLayout normalView;
	RelativeLayout.LayoutParams normalLayout;
	private RelativeLayout normalTitleTextBar;
	ScrollView dataSectionScrollView;
	LinearLayout dataSectionView;
	private ImageView noConfImageView;
		
	
	
	//-----------------  setting --------
	
	private CustomWindow baseLayout;
	/**
	 * The five column fractions add up to exactly 1.0, so the columns fill the full width. Rows
	 * and header both multiply them by the available width, and changing one here moves that
	 * column in both places.
	 */
	private final float columnRate1=0.35f;
	private final float columnRate2=0.24f;
	private final float columnRate3=0.15f;
	private final float columnRate4=0.13f;
	private final float columnRate5=0.13f;
	
	/**
	 * Only even-numbered rows, padding rows included, get this tint; odd rows keep the default
	 * background, which gives alternating stripes.
	 */
	private final String rowColor="#f1faff";
	private final String AttachColor="#d7f5f8";
	/**
	 * Pixels taken off the width of each of the first four columns. This leaves a gap before the
	 * next column, whose left margin uses the full, untrimmed width.
	 */
	int border=2;
	
	public ConferenceViewBase(Context context)
	{
		super(context);
		this.context=context;
		
		thisView=this;
		
		//------------------  loading progress bar ----------------
		pd=new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(Config.StringsDic.get("loadingpleasewait").toString());
		pd.setCancelable(false);
		
	}
	
	private ProgressDialog pd;

	

	
	private void updateTitleText()
	{
		// When the title bar is disabled, the method returns before GlobalSetting.viewType is set,
		// so the global keeps whatever value it had before.
		if(Config.enableTitleLogoBar==false)
		{
			return;
		}
		
		// Each branch sets the heading and also copies the matching type into
		// GlobalSetting.viewType. A null viewType matches no branch, so only invalidate runs.
		if(viewType== ConferenceViewBase.Type.myConference)
		{
			titleText.setText("我的會議");
			GlobalSetting.viewType = GlobalSetting.Type.myConference;
		}
		else if(viewType== ConferenceViewBase.Type.todayConference)
		{
			if(Config.isJudicial){
				titleText.setText("我的案件");
				
			}
			else{
				titleText.setText("現在會議");
			}
			GlobalSetting.viewType = GlobalSetting.Type.todayConference;
		}
		else if(viewType== ConferenceViewBase.Type.searchConference)
		{
			titleText.setText(Utility.getString("meetingsearch","會議查詢"));
			GlobalSetting.viewType = GlobalSetting.Type.searchConference;
		}
		else if(viewType== ConferenceViewBase.Type.jointConference)
		{
			titleText.setText("聯席會");
			GlobalSetting.viewType = GlobalSetting.Type.joint;
		}
		
		
		 titleText.invalidate();
		 
	}
	

  
    private void parseReceivedXML(String receivedXML)
    {
		// The XML goes to a file first and is then parsed from that file. The path is always the
		// same, so each call overwrites the previous list file.
		String xmlPath=Config.BaseTargetDirectoryPath+"/confList.xml";
		
		
		Log.d(DEV,"XMLpath"+xmlPath);
		// getBytes uses the platform default charset, so the saved bytes follow that encoding
		// rather than any encoding declared in the XML.
		byte[] bytes = receivedXML.getBytes();
		try (FileOutputStream fileOut = new FileOutputStream(xmlPath))
		{
			fileOut.write(bytes);
		}
		catch (Exception e)
		{
			// A failed write is only logged. Parsing still goes ahead and reads whatever file is
			// already at xmlPath, if there is one.
			Log.e(DEV, e.toString());
		}
		
		SAXParserFactory spf=SAXParserFactory.newInstance();
		try {
			// Turns off external general and parameter entity resolution. A parser that does not
			// support these features throws, which is logged, and parsing continues with default
			// settings.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// not every parser supports these features
			Log.d(DEV, e.toString());
		}
		MyMeetingListXmlParser xmlParser=new MyMeetingListXmlParser();

		try {
			SAXParser saxParser=spf.newSAXParser();
			saxParser.parse(new File(xmlPath), xmlParser);
			// meetingListList is replaced only if parse returns without throwing.
			meetingListList=xmlParser.meetingListList;

		}catch(Exception e){
			Log.e(DEV,e.toString());
		}
		
    }
    

    /**
     * This Handler is built without an explicit Looper, so it binds to the Looper of the thread
     * that creates the view, and messages sent from other threads run there. what=1 clears and
     * rebuilds the rows, 2 shows the progress dialog, 3 hides it, and any other code is ignored.
     */
    private  Handler searchThreadhandler=new Handler()
    {
    	public void handleMessage(Message msg)
    	{
    		switch(msg.what)
    		{
    		case 1:
    			dataSectionView.removeAllViews();
    			updateDataSection();
    			break;
    			
    		case 2:
    			pd.show();
    			break;
    			
    		case 3:
    			pd.hide();
    			break;
    			
    		}
    	}
    };
    
    
    private Thread getConfListThread;

    /**
     * Clears every row and shows the empty-state image. The column header is set to GONE, which
     * frees its space, while the two title bars are set to INVISIBLE, which keeps theirs.
     */
    public void ShowNoConfImageView(){
    	
    	
    	dataSectionView.removeAllViews();
    	normalTitleTextBar.setVisibility(View.GONE);
    	titleBarLayout.setVisibility(View.INVISIBLE);
    	titleBarButtonLayout.setVisibility(View.INVISIBLE);
    	noConfImageView.setVisibility(View.VISIBLE);
    }
    
    
    /**
     * Appends one row per meeting map, each followed by a 1-pixel separator. Callers must clear
     * dataSectionView first, as message 1 of searchThreadhandler does, or new rows are added after
     * the old ones. A null list does nothing.
     */
    public void updateDataSection()
    {
    	if(meetingListList==null)
		{
			return;
		}
    	
    	  Log.d(DEV, "size="+meetingListList.size());
        
        // The empty-state image is used only for the today type. An empty list of any other type
        // shows just the header with no rows.
        if(viewType== Type.todayConference&&meetingListList.size()==0)
        {
     		normalTitleTextBar.setVisibility(View.INVISIBLE);
     		noConfImageView.setVisibility(View.VISIBLE);
        }
        else 
        {
        	normalTitleTextBar.setVisibility(View.VISIBLE);
        	noConfImageView.setVisibility(View.GONE);
		}
        
        int count = 0;
        for (int i = 0; i < meetingListList.size(); i++)
        {
        	HashMap<String,Object> map = (HashMap) meetingListList.get(i);
        	
        	RelativeLayout dataLine = new RelativeLayout(context);
        	
        	TextView confName=new TextView(context);
        	confName.setEllipsize(TextUtils.TruncateAt.END);
        	confName.setText(map.get("Name").toString());
        	confName.setTextSize(Main.tableContentTextSize);
        	confName.setGravity(Gravity.CENTER_VERTICAL);
        	confName.setTextColor(Color.BLACK);
        	confName.setSingleLine(true);
        	
        	TextView confTime=new TextView(context);
        	// With Config.isControlYuan the BeginTime string is shown unchanged. Otherwise both
        	// times are cut at their last colon, so "09:30:00" becomes "09:30", and shown on two
        	// lines. Each time string must then contain a colon, since lastIndexOf returns -1 and
        	// substring(0, -1) throws.
        	if (Config.isControlYuan) {
				confTime.setText(map.get("BeginTime").toString());
			
			}
        	else
        	{	
				// begin and end time without the seconds part
				String beginTime= map.get("BeginTime").toString();
				String endTime=map.get("EndTime").toString();
				int colonIndex = map.get("BeginTime").toString().lastIndexOf(":");
				beginTime = map.get("BeginTime").toString().substring(0,colonIndex);
				
				colonIndex = map.get("EndTime").toString().lastIndexOf(":");
				endTime = map.get("EndTime").toString().substring(0,colonIndex);
				
				confTime.setText(beginTime+"\n"+endTime);
			}
			confTime.setTextSize(Main.tableContentTextSize);
			confTime.setGravity(Gravity.CENTER);
        	confTime.setTextColor(Color.BLACK);
        	confTime.setSingleLine(false);

        	TextView confLocation=new TextView(context);
			confLocation.setText(map.get("Location").toString());
			confLocation.setTextSize(Main.tableContentTextSize);
			confLocation.setGravity(Gravity.CENTER);
			confLocation.setTextColor(Color.BLACK);
			confLocation.setSingleLine(true);
			confLocation.setEllipsize(TextUtils.TruncateAt.END);
			
			TextView confOrganizer=new TextView(context);
			confOrganizer.setText(map.get("OrganizerName").toString());
			confOrganizer.setTextSize(Main.tableContentTextSize);
			confOrganizer.setGravity(Gravity.CENTER);
			confOrganizer.setTextColor(Color.BLACK);
			confOrganizer.setSingleLine(false);

			RelativeLayout btnLayout = new RelativeLayout(context);

			CustomButton enterBtn = new CustomButton(context);
			// 120x45 pixels is the button's real size: setWidth/setHeight repeat these params,
			// replacing the earlier setWidth(100).
			RelativeLayout.LayoutParams enterBtnParam=new RelativeLayout.LayoutParams(120, 45);
			enterBtn.setText("進入");
			enterBtn.setWidth(100);
			enterBtn.setWidth(enterBtnParam.width);
			enterBtn.setHeight(enterBtnParam.height);
			enterBtn.setTextSize(Main.contentTableTitleTextSize);
			// The row's meeting map and this view are set as tags on the button. The shared
			// conferenceEnter listener receives only the clicked view, so these tags are how a
			// click is tied to its row.
			GlobalSetting.parentView = this;
			enterBtn.setTag(1, map);
			enterBtn.setTag(2,GlobalSetting.parentView);
			enterBtn.setTextColor(Color.WHITE);
			enterBtn.setOnClickListener(Main.controller.clickFunction.conferenceEnter);
            
			// Worked example with contentWidth 1000: widths are 348, 238, 148, 128 and 130, at
			// left margins 0, 350, 590, 740 and 870. The fifth column has no border taken off, so
			// the row ends exactly at 1000.
			LayoutParams columnImage1Params=new LayoutParams((int) (Main.contentWidth*columnRate1)-border, Main.tableContentNormalLineHeight);
			columnImage1Params.leftMargin=0;
			columnImage1Params.topMargin=0;
			
			LayoutParams columnImage2Params=new LayoutParams((int) (Main.contentWidth*columnRate2)-border, Main.tableContentNormalLineHeight);
			columnImage2Params.leftMargin=columnImage1Params.leftMargin+(int) (Main.contentWidth*columnRate1);
			columnImage2Params.topMargin=0;
			
			LayoutParams columnImage3Params=new LayoutParams((int) (Main.contentWidth*columnRate3)-border, Main.tableContentNormalLineHeight);
			columnImage3Params.leftMargin=columnImage2Params.leftMargin+(int) (Main.contentWidth*columnRate2);
			columnImage3Params.topMargin=0;
			
			LayoutParams columnImage4Params=new LayoutParams((int) (Main.contentWidth*columnRate4)-border,Main.tableContentNormalLineHeight);
			columnImage4Params.leftMargin=columnImage3Params.leftMargin+(int) (Main.contentWidth*columnRate3);
			columnImage4Params.topMargin=0;
			

			LayoutParams columnImage5Params=new LayoutParams((int) (Main.contentWidth*columnRate5),Main.tableContentNormalLineHeight);
			columnImage5Params.leftMargin=columnImage4Params.leftMargin+(int) (Main.contentWidth*columnRate4);
			columnImage5Params.topMargin=0;

			// Centers the button in the fifth column. With the 130 example the left margin is
			// (130-120)/2 = 5. The top margin is the row height halved minus 22, since integer
			// division makes 45/2 equal 22.
			enterBtnParam.leftMargin = (columnImage5Params.width-enterBtnParam.width)/2;
			enterBtnParam.topMargin = Main.tableContentNormalLineHeight/2 - enterBtnParam.height/2;
			
			
        		
        		
        	dataLine.addView(confName,columnImage1Params);
        	dataLine.addView(confTime,columnImage2Params);
        	dataLine.addView(confLocation,columnImage3Params);
        	dataLine.addView(confOrganizer,columnImage4Params );	
        	
        	btnLayout.addView(enterBtn,enterBtnParam);
        	dataLine.addView(btnLayout, columnImage5Params);

			if(count%2==0)
				dataLine.setBackgroundColor(Color.parseColor(rowColor));
			
			
        	dataSectionView.addView(dataLine);
        	dataSectionView.addView(getSeperateView());	
        	
        	count++;
            
        }

        
        // fill the table up to seven rows with empty lines
        if(meetingListList.size()!=0)
        {
        	for(int i=count;i<7;i++)
        	{
        	
		    		RelativeLayout dataLine = new RelativeLayout(context);

		        	LayoutParams columnImage1Params=new LayoutParams(LayoutParams.MATCH_PARENT,Main.tableContentNormalLineHeight);
		        	dataLine.setLayoutParams(columnImage1Params);
		        	
		        	if(i%2==0)
			        	dataLine.setBackgroundColor(Color.parseColor(rowColor));
		        	
			        	dataSectionView.addView(dataLine);
			    		dataSectionView.addView(getSeperateView());
        	}
        	
        }
        
    	
        invalidate();
        
    	
    }
    
    
    /**
     * Builds a new full-width, 1-pixel-tall strip with the separator bitmap as its background, a
     * separate view and drawable each time. Each call also loads the bitmap through
     * LoadAssetsImage.
     */
    private RelativeLayout getSeperateView()
    {
    	RelativeLayout seperateView=new RelativeLayout(context);
		Drawable image = new BitmapDrawable(null, LoadAssetsImage.loadBitmap("tableSeperateLine.png"));
		seperateView.setBackground(image);
    	LayoutParams seperateViewParams=new LayoutParams(LayoutParams.MATCH_PARENT,1);
    	seperateView.setLayoutParams(seperateViewParams);
    	
    	return seperateView;
    }
    
    
    ///--- conference List title ----
    
    private RelativeLayout buildNormalTitleTextBar(int width)
    {
    	// Builds the column header. Config.isJudicial picks between two label sets, and each label
    	// is looked up through Utility.getString by key together with a fallback string. Every
    	// cell gets its own drawable from the same title background image.
    	RelativeLayout normalTitleTextBar = new RelativeLayout(context);
    	
    	float textSize=Main.contentTableTitleTextSize;

    	
    	
    	
    	TextView fixCName=new TextView(context);
    	String t ="";
    	if(Config.isJudicial){
    		t = Utility.getString("caseNo", "案號");
    	}else{
    		t = Utility.getString("meetingname", "會議名稱");
    	}
    	fixCName.setText(t);
    	fixCName.setTextSize(textSize);
    	fixCName.setGravity(Gravity.CENTER);
        fixCName.setTextColor(Color.WHITE);
		Drawable image = new BitmapDrawable(null,LoadAssetsImage.loadBitmap("meetingHub/contentTableTitleBg.png"));
		fixCName.setBackground(image);
		
		
		
    	TextView fixTime=new TextView(context);
    	t = "";
    	if(Config.isJudicial){
    		t = Utility.getString("publishTime", "登載時間");
    	}else{
    		t = Utility.getString("meetingtime", "會議時間");
    	}
    	fixTime.setText(t);
    	fixTime.setTextSize(textSize);
    	fixTime.setGravity(Gravity.CENTER);
        fixTime.setTextColor(Color.WHITE);
		image = new BitmapDrawable(null,LoadAssetsImage.loadBitmap("meetingHub/contentTableTitleBg.png"));
		fixTime.setBackground(image);
		
		
    	TextView fixRoom=new TextView(context);
    	t = "";
    	if(Config.isJudicial){
    		t = Utility.getString("court", "法院");
    	}else{
    		t = Utility.getString("place", "地點");
    	}
    	fixRoom.setText(t);
    	fixRoom.setTextSize(textSize);
    	
    	fixRoom.setGravity(Gravity.CENTER);
        fixRoom.setTextColor(Color.WHITE);
		image = new BitmapDrawable(null,LoadAssetsImage.loadBitmap("meetingHub/contentTableTitleBg.png"));
		fixRoom.setBackground(image);

    	TextView fixChairman=new TextView(context);
    	t = "";
    	if(Config.isJudicial){
    		t = Utility.getString("trialJudge", "審判法官");
    	}else{
    		t = Utility.getString("meetingChairman", "會議主席");
    	}
    	fixChairman.setText(t);
    	fixChairman.setTextSize(textSize);
    	
    	fixChairman.setGravity(Gravity.CENTER);
        fixChairman.setTextColor(Color.WHITE);
		image = new BitmapDrawable(null,LoadAssetsImage.loadBitmap("meetingHub/contentTableTitleBg.png"));
		fixChairman.setBackground(image);      

    	TextView fixFunction=new TextView(context);
    	t = "";
    	if(Config.isJudicial){
    		t = Utility.getString("caseData", "案件資料");
    	}else{
    		t = Utility.getString("function", "功能");
    	}
    	fixFunction.setText(t);
    	fixFunction.setTextSize(textSize);
    	fixFunction.setGravity(Gravity.CENTER);
        fixFunction.setTextColor(Color.WHITE);
		image = new BitmapDrawable(null,LoadAssetsImage.loadBitmap("meetingHub/contentTableTitleBg.png"));
		fixFunction.setBackground(image);
		
		
		//----------------------------------------------
	    LayoutParams fixCNameParams=new LayoutParams((int) (width*columnRate1)-border, Main.contentTableTitleHeight);
	    fixCNameParams.leftMargin=0;
	    fixCNameParams.topMargin=0;
	    
		LayoutParams fixTimeParams=new LayoutParams((int) (width*columnRate2)-border, Main.contentTableTitleHeight);
		fixTimeParams.leftMargin=fixCNameParams.leftMargin+(int) (width*columnRate1);
		fixTimeParams.topMargin=0;
		
		LayoutParams fixRoomParams=new LayoutParams((int) (width*columnRate3)-border, Main.contentTableTitleHeight);
		fixRoomParams.leftMargin=fixTimeParams.leftMargin+(int) (width*columnRate2);
		fixRoomParams.topMargin=0;
		
		LayoutParams fixChairmanParams=new LayoutParams((int) (width*columnRate4)-border,Main.contentTableTitleHeight);
		fixChairmanParams.leftMargin=fixRoomParams.leftMargin+(int) (width*columnRate3); 
		fixChairmanParams.topMargin=0;
		
		// Unlike the rows, the last header cell is 2 pixels wider than its fraction instead of
		// narrower. With width 1000 it spans 130+2 = 132 from left margin 870.
		LayoutParams fixFunctionParams=new LayoutParams((int) (width*columnRate5)+2,Main.contentTableTitleHeight);
		fixFunctionParams.leftMargin=fixChairmanParams.leftMargin+(int) (width*columnRate4);
		fixFunctionParams.topMargin=0;
		
		normalTitleTextBar.addView(fixCName,fixCNameParams);
		normalTitleTextBar.addView(fixTime,fixTimeParams);
		normalTitleTextBar.addView(fixRoom,fixRoomParams);
		normalTitleTextBar.addView(fixChairman,fixChairmanParams);
		normalTitleTextBar.addView(fixFunction,fixFunctionParams);
		
    	
    	
    	return normalTitleTextBar;
	}
  
	
 
}
