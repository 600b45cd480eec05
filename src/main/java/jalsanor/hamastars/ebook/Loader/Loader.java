package jalsanor.hamastars.ebook.Loader;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import android.util.Log;

/** Reads XML files into DOM documents. */
public class Loader
{
	/** Parsed document of the file, or null on failure. */
	public Document LoadXML(File f)
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
		}
		catch (Exception e)
		{
			Log.e("Loader", "LoadXML " + f + " " + e);
			return null;
		}
	}
}
