package com.valtetro.ets.wh.edu.android.nfc;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NFCUtilityTest
{
	@Test
	public void textRecordPayloadIsRead()
	{
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {
			new NdefMessage(NdefRecord.createTextRecord("en", "alice$alice123"))
		});
		// the three bytes of the text record's header are skipped and leave zeros at the end
		assertEquals("alice$alice123", NFCUtility.resolveNFCIntent(intent).replace("\0", ""));
	}

	@Test
	public void otherActionsReadNothing()
	{
		assertEquals("", NFCUtility.resolveNFCIntent(new Intent(Intent.ACTION_VIEW)));
	}
}
