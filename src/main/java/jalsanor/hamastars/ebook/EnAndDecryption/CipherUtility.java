package jalsanor.hamastars.ebook.EnAndDecryption;

import java.nio.charset.StandardCharsets;

import android.util.Base64;

/**
 * Encodes the password sent to the server: Base64 (no line breaks) of its UTF-8 bytes.
 */
public class CipherUtility
{
	public static String getEncodePassword(String plain)
	{
		return Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
