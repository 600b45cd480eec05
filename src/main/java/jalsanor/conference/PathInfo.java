package jalsanor.conference;

import java.io.File;

import jalsanor.hamastars.ebook.Loader.Config;

public class PathInfo
{
	/** store the application root path in SDcard */
	public static String rootPath = "";
	/** store the application signature path in SDcard */
	public static String signatureImagePath = "";
	/** store the upload files path in SDcard */
	public static String uploadFolderPath = "";
	/** store the download files path in SDcard */
	public static String downloadPath = "";
	
	public static void initial()
	{
		/** store the application root path */
		rootPath = Config.SDCardRoot + File.separator + Config.ModifyRootDirectoryPath;
		/** store the application signature path */
		signatureImagePath = rootPath + File.separator + "nonBookFolder" + File.separator + "signature";
		/** store the upload files path */
		uploadFolderPath = rootPath + File.separator + "nonBookFolder" + File.separator + "upload";
		/** store the download files path */
		downloadPath =  rootPath + File.separator + "Download";
		
		if( !(new File(rootPath)).exists() )
		{
			(new File(rootPath)).mkdirs();
		}
		
		if( !(new File(signatureImagePath)).exists() )
		{
			(new File(signatureImagePath)).mkdirs();
		}
		
		if( !(new File(uploadFolderPath)).exists() )
		{
			(new File(uploadFolderPath)).mkdirs();
		}
		
		if( !(new File(downloadPath)).exists() )
		{
			(new File(downloadPath)).mkdirs();
		}
	}
}
