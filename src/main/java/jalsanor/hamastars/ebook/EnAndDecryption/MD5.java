package jalsanor.hamastars.ebook.EnAndDecryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of the UTF-8 text as lower-case hex.
 */
public class MD5
{
	public static String md5(String text)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for(byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		}
		catch(NoSuchAlgorithmException e)
		{
			//每個 Java 平台都有 MD5
			throw new IllegalStateException(e);
		}
	}
}
