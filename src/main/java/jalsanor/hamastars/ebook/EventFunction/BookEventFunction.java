package jalsanor.hamastars.ebook.EventFunction;

import java.io.File;

public class BookEventFunction
{
	// delete a downloaded archive; true when it was deleted
	public static boolean deleteBook(String archivePath)
	{
		return new File(archivePath).delete();
	}
}
