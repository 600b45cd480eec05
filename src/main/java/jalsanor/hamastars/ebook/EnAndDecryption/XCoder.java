package jalsanor.hamastars.ebook.EnAndDecryption;

import java.nio.charset.StandardCharsets;

import android.util.Base64;

/**
 * Reversible text coding for values on the wire: Base64 (no line breaks) of the UTF-8 bytes.
 */
public class XCoder
{
	public static String XEncode(String text)
	{
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static String XDecode(String text)
	{
		return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
	}
}
