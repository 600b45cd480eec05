/*
 * Reads the three-field login record (account, password, ip) from an NFC tag intent. getUserInfo
 * calls resolveNFCIntent, which calls getNdefMessages to pull NDEF messages from the intent
 * extras, then turns the first record's payload, minus three leading bytes, into a string.
 * getUserInfo then splits that string on '$'. resolveNFCIntent and getNdefMessages are static
 * synchronized, so they share the class lock. Logging goes through logInfo, gated by the static
 * isLog flag.
 */
package com.valtetro.ets.wh.edu.android.nfc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.util.Log;

public class NFCUtility {
	
	public static  String TAG="NFCUtility";
	private static boolean isLog=true;
	
	/**
	 * Writes at error level whenever isLog is true, so these messages show up even in filtered log
	 * output.
	 */
	private static void logInfo(String info){
    	if(isLog){
    		Log.e(TAG, info);
    	}

    }
    public static void setIsLog(boolean is){
    }
    
	/**
	 * With no adapter on the device, this only logs. Otherwise it builds filters for the three NFC
	 * discovery actions, and the NDEF filter matches any MIME type.
	 */
	@SuppressLint({ "NewApi", "InlinedApi" })
	public static void getDefaultAdapter(Context context){
	    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
	    if(adapter==null) {
	        logInfo("NfcAdapter Is Null,Please Open it");    

	    }
	    else {
	        IntentFilter ndefFilter = new IntentFilter(android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED);
	        IntentFilter tagFilter = new IntentFilter(android.nfc.NfcAdapter.ACTION_TAG_DISCOVERED);
	        IntentFilter techFilter = new IntentFilter(android.nfc.NfcAdapter.ACTION_TECH_DISCOVERED);

	        try{
	        	ndefFilter.addDataType("*/*");
	        }catch(IntentFilter.MalformedMimeTypeException e){
	        	logInfo("MalformedMimeTypeException");
	            throw new RuntimeException("fail", e);
	        }
	        IntentFilter[] mFilters = new IntentFilter[] {
	        		ndefFilter, tagFilter, techFilter
	        }; 
	    }   
	}
	
	
	   /**
	    * Returns null when the decoded text is shorter than three characters or has fewer than
	    * three '$'-separated fields. Fields past the third are ignored.
	    */
	   public static UserInfo getUserInfo(Intent intent)
	    {
	        String input=resolveNFCIntent( intent);
	        // This guard keeps the substring below from getting a negative end index.
	        if(input.length() < 3){
	        	return null;
	        }
	        
	        UserInfo userInfo=new UserInfo();
	        // drop the three trailing bytes left over from the payload prefix
	        String [] basicinput = input.substring( 0,input.length()-3).split("\\$");
            if(basicinput.length>2){
            	userInfo.account=basicinput[0];
            	userInfo.password=basicinput[1];
            	userInfo.ip=basicinput[2];
            }
            else{
            	userInfo=null;
            	
            }
	        return userInfo;
	 
	    }

	    /**
	     * Returns an empty string, never null, for a foreign action or an intent with no usable
	     * message or record. Worked example: an 8-byte payload "XYZa$b$c" becomes "a$b$c" plus
	     * three NUL characters.
	     */
	    @SuppressLint("NewApi")
	    @TargetApi(9)
	    public static synchronized  String resolveNFCIntent(Intent intent)
	    {
	        String userInfo="";
	        
	        String actionType = intent.getAction();
	        // A tag or tech action passes this check, but getNdefMessages gives null for those
	        // actions, so they also end up as "".
	        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(actionType) && 
	        	!NfcAdapter.ACTION_TAG_DISCOVERED.equals(actionType)&&
	        	!NfcAdapter.ACTION_TECH_DISCOVERED .equals(actionType))
	        {
	            return userInfo;   
	        }
	        NdefMessage[] ndefMessages = getNdefMessages(intent);
	        if(ndefMessages == null || ndefMessages.length == 0 || ndefMessages[0] == null)
	        {
	            return userInfo;
	        }
	       
	        NdefRecord[] ndefRecords=ndefMessages[0].getRecords();
	        if(ndefRecords == null || ndefRecords.length == 0 || ndefRecords[0] == null)
	        {
	            return userInfo;
	        }
	        NdefRecord ndefRecord = ndefRecords[0];
	        byte[] nfcInfo = ndefRecord.getPayload();
	        int len_nfcInfo=nfcInfo.length;
	        // The buffer is as long as the whole payload, while only length-3 bytes are filled.
	        // The last three slots stay zero, and a zero payload byte leaves its own slot zero
	        // rather than shifting later bytes.
	        byte [] messageInfo=new byte[len_nfcInfo];
	        // skip the first three payload bytes and copy the non-zero rest
	        for(int i = 3; i < len_nfcInfo; i++)
	        {
	            if(nfcInfo[i] != 0x00){
	            	messageInfo[i-3] = nfcInfo[i];
	            }
	        }
	        // Decodes with the platform default charset. Each zero byte becomes one NUL character,
	        // so the string length equals the payload length.
	        userInfo=new String(messageInfo);
	        logInfo("The NFC Card Info is read, length:"+userInfo.length());
	        return userInfo;
	    }
	    
	    /**
	     * Only an NDEF_DISCOVERED intent yields messages; any other action returns null.
	     */
	    @SuppressLint("NewApi")
	    @TargetApi(9)
	    private static synchronized NdefMessage[] getNdefMessages(Intent intent)
	    {
	        String strAction = intent.getAction();
	        NdefMessage msgs[] = null;
	        logInfo("actionType:"+strAction);
	        if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(strAction))
	        {
	            Parcelable parcelables[] = intent.getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES");
	            if(parcelables != null)
	            {
	                msgs = new NdefMessage[parcelables.length];
	                for(int i = 0; i < parcelables.length; i++)
	                    msgs[i] = (NdefMessage)parcelables[i];

	            } 
	            else
	            {
	                // When the extra is missing, it substitutes one message holding a single empty
	                // TNF_UNKNOWN record. Its empty payload then decodes to "", so getUserInfo
	                // returns null.
	                byte empty[] = new byte[0];
	                NdefRecord record = new NdefRecord((short)5, empty, empty, empty);
	                NdefMessage msg = new NdefMessage(new NdefRecord[] {
	                    record
	                });
	                msgs = (new NdefMessage[] {
	                    msg
	                });

	            }
	        } 

	        return msgs;
	    }
		/**
		 * A plain holder filled by getUserInfo, in the order account, password, ip.
		 */
		public static  class UserInfo{
			public String account;
			public String password;
			public String ip;
		}

}
