/*
 * Builds an XML login request from the shared login settings, sends it on a background thread and
 * reports the outcome to the caller's Handler through message codes. The thread picks a request
 * shape by package name, platform and guest flags. When progress reporting is on, it posts 2 and 3
 * around the call. It then maps the reply to 5 (error text in obj), -2, 0 or 1. On success it
 * writes the room ID, the login state and, for non-guest users, the account name and UID into
 * GlobalSetting before posting 1.
 */
package jalsanor.conference;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import jalsanor.hamastars.ebook.EnAndDecryption.CipherUtility;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.utility.WebService;

public class LoginThread
{
	private String DEV = LoginThread.class.getSimpleName();
	private Context context;
	private ProgressDialog dialog;
	private Handler LoginThreadhandler;
	/**
	 * Stays empty when the package lookup fails, so the Ver element is then sent empty.
	 */
	private String appVersion = "";
	public ArrayList<Object> meetingDataList;
	
	public LoginThread(Context context, Handler externalHandler)
	{
		this.context = context;
		try 
		{
			appVersion = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		// Every outcome of the login thread goes to this Handler, so it must be non-null before
		// start() is called.
		LoginThreadhandler = externalHandler;
	}
	
	public void start()
	{
		// The Thread field is created once per instance, so a second start() on the same
		// LoginThread throws IllegalThreadStateException; retrying needs a new instance.
		login.start();
	}
	
	/** escape the XML special characters of a value put into the request */
	private static String escapeXml(String value)
	{
		// A null value comes back as null, and string concatenation then writes the text null into
		// the request.
		if(value == null)
			return null;
		// The ampersand is replaced first so that entities added by the later replacements are not
		// escaped again; a<b becomes a&lt;b rather than a&amp;lt;b.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	private Thread login = new Thread()
	{
		public void run()
		{
			// Without a network this posts code 5 with a localized message and returns before the
			// wait flag at the end is cleared.
			if(!Utility.isConnectingToNetwork(context))
			{
				Message msg = new Message();
				msg.what = 5;
				msg.obj = Utility.getString("noInternet" , "無網路連線");
				LoginThreadhandler.sendMessage(msg);
				return;
			}
			
			WebService ws = new WebService(Config.loginURL, "MobileLoginByString");
			String method = "doc";
			// Seconds since the epoch; only the gs.ebook request sends it as Token, and the other
			// shapes send an empty Token.
			Config.MacAddress = String.valueOf(System.currentTimeMillis()/1000);
			String sendStr ="";
			
			// Every shape passes the password through CipherUtility and the other user values
			// through escapeXml, while appVersion is inserted as is.
			if(Config.PackageName.equals("gs.ebook"))
			{
				sendStr = "<UserData><LoginID>" + escapeXml(GlobalSetting.Account) + "</LoginID><PassWord>" + CipherUtility.getEncodePassword(GlobalSetting.PassWord) + "</PassWord><Token>" + Config.MacAddress + "</Token></UserData>";
			}
			else if(Config.platForm == GlobalSetting.PlatForm.Tablet)
			{
				if(Config.guestLoginDialog)
				{
					sendStr = "<UserData><LoginID>" + escapeXml(GlobalSetting.Account) + "</LoginID><PassWord>" + CipherUtility.getEncodePassword(GlobalSetting.PassWord) + "</PassWord><Device>AndroidPad</Device>" + "<Token></Token></UserData>";
				}
				else if(GlobalSetting.isGuestLogin)
				{
					sendStr = "<UserData><LoginID>" + escapeXml(GlobalSetting.Account) + "</LoginID><PassWord>" + CipherUtility.getEncodePassword(GlobalSetting.PassWord) + "</PassWord>"
							+ "<Name></Name><MeetingCode>" + escapeXml(GlobalSetting.MeetingCode) + "</MeetingCode><Device>AndroidPad</Device>"
							+ "<Token></Token><Ver>" + appVersion + "</Ver></UserData>";
				}
				else
					sendStr = "<UserData><LoginID>" + escapeXml(GlobalSetting.Account) + "</LoginID><PassWord>" + CipherUtility.getEncodePassword(GlobalSetting.PassWord) + "</PassWord>"
							+ "<Name>" + escapeXml(GlobalSetting.UserName) + "</Name><MeetingCode>" + escapeXml(GlobalSetting.MeetingCode) + "</MeetingCode><Device>AndroidPad</Device>"
							+ "<Token></Token><Ver>" + appVersion + "</Ver></UserData>";
			}
			else
			{
				// Phone requests match the tablet ones except for the Device value, and guest
				// requests send an empty Name.
				if(GlobalSetting.isGuestLogin)
				{
					sendStr = "<UserData><LoginID>" + escapeXml(GlobalSetting.Account) + "</LoginID><PassWord>" + CipherUtility.getEncodePassword(GlobalSetting.PassWord) + "</PassWord>"
							+ "<Name></Name><MeetingCode>" + escapeXml(GlobalSetting.MeetingCode) + "</MeetingCode><Device>AndroidPhone</Device>"
							+ "<Token></Token><Ver>" + appVersion + "</Ver></UserData>";
				}
				else
					sendStr = "<UserData><LoginID>" + escapeXml(GlobalSetting.Account) + "</LoginID><PassWord>" + CipherUtility.getEncodePassword(GlobalSetting.PassWord) + "</PassWord>"
							+ "<Name>" + escapeXml(GlobalSetting.UserName) + "</Name><MeetingCode>" + escapeXml(GlobalSetting.MeetingCode) + "</MeetingCode><Device>AndroidPhone</Device>"
							+ "<Token></Token><Ver>" + appVersion + "</Ver></UserData>";
			}
	
			String Report = "";
			
			if(Config.webserviceProgressEnable)
			{
				//notify the handler before and after the request
				LoginThreadhandler.sendEmptyMessage(2);
				Report = ws.getWebServiceReportString(method, sendStr);
				LoginThreadhandler.sendEmptyMessage(3);
			}
			else
				Report = ws.getWebServiceReportString(method, sendStr);
			
			// The regex replaces whatever sits between the PassWord tags with *** before logging;
			// the reply is logged in full.
			Log.e("sendStr", " " + sendStr.replaceAll("<PassWord>.*?</PassWord>", "<PassWord>***</PassWord>"));
			Log.e("Report", " " + Report);
			
			// Replaces the reply with a fixed string that fails the integer parse below, so the
			// success branch runs with roomID -1.
			if(Config.meetingHubFakeLogin)
			{
				GlobalSetting.Account = "demoadmin";
				GlobalSetting.PassWord = "YOUR_PASSWORD";
				Report = "ture";
			}
			
			// When isControlYuan is set, no result code is posted and only the wait flag is
			// cleared.
			if (!Config.isControlYuan)
			{
				// Any reply containing Error becomes code 5; if the reply has text from
				// ErrorMessage = onward, that text is appended to the fixed prefix.
				if (Report.contains("Error"))
				{
					String errorDetail ="";
					if(Report.contains("ErrorMessage = "))
					{
						String subStr = Report.substring(
								Report.indexOf("ErrorMessage = "));
						errorDetail = "無法連線至伺服器，請重新連線。" + subStr;
					}else
						errorDetail = "無法連線至伺服器，請重新連線。";
					
					Message msg = new Message();
					msg.what = 5;
					msg.obj = errorDetail;
					LoginThreadhandler.sendMessage(msg);
				} 
				else if (Report.contains("-2"))
				{
					// Matched by substring, so a reply containing -2 anywhere is treated as this
					// case.
					LoginThreadhandler.sendEmptyMessage(-2);
				} 
				else if (Report.toLowerCase(Locale.getDefault()).equals("false") || Report.equals("failed") || Report.equals("0"))
				{
					// Code 0 covers false in any letter case and the exact replies failed or 0.
					LoginThreadhandler.sendEmptyMessage(0);
				} 
				else
				{
					try
					{
						// A numeric reply is the room ID; any other reply still counts as success
						// with roomID -1.
						GlobalSetting.roomID = Integer.parseInt(Report);
					} 
					catch (Exception e)
					{
						GlobalSetting.roomID = -1;
					}
					GlobalSetting.isLogIn = true;
					GlobalSetting.preStateTime = System.nanoTime();
					
					if(GlobalSetting.isGuestLogin)
						GlobalSetting.initialMeetingRoomID = String.valueOf(GlobalSetting.roomID);
					else
					{
						//get the user ID and user account name
						WebService wsForUserInfo = new WebService(Config.loginURL, "GetUserInfo");
						String userInfoResponseString = wsForUserInfo.getWebServiceReportString("UserID", GlobalSetting.Account);
						if(userInfoResponseString != null)
						{
							try {
							// Each field is cut from the first occurrence of its name, taken after
							// the next equals sign up to the next space, with quotes removed. For
							// UserName="abc" UserID="7" followed by a space, this gives abc and 7.
							// A missing name or a missing trailing space throws, which is logged
							// and leaves the later fields unchanged.
							GlobalSetting.AccountName = userInfoResponseString.substring(userInfoResponseString.indexOf("UserName"));
							GlobalSetting.AccountName = GlobalSetting.AccountName.substring(GlobalSetting.AccountName.indexOf("=") + 1);
							GlobalSetting.AccountName = GlobalSetting.AccountName.substring(0 , GlobalSetting.AccountName.indexOf(" "));
							GlobalSetting.AccountName = GlobalSetting.AccountName.replace("\"","");
							
							GlobalSetting.UID = userInfoResponseString.substring(userInfoResponseString.indexOf("UserID"));
							GlobalSetting.UID = GlobalSetting.UID.substring(GlobalSetting.UID.indexOf("=") + 1);
							GlobalSetting.UID = GlobalSetting.UID.substring(0 , GlobalSetting.UID.indexOf(" "));
							GlobalSetting.UID = GlobalSetting.UID.replace("\"","");
						}catch (Exception e) {
							Log.e(DEV, "userInfoResponseString error " + e.toString());
						}
						}
					}
					
					Log.d(DEV, "登入成功");
					Log.d(DEV, "AccountName is " + GlobalSetting.AccountName);
					LoginThreadhandler.sendEmptyMessage(1);
				}
			}

			// Reached on every path after the network check, including error and failure replies.
			GlobalSetting.isInWaitFlag = false;
		}
		
		
	};


}
