package jalsanor.conference.web;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import jalsanor.conference.Main;
import jalsanor.hamastars.ebook.EventFunction.BookEventFunction;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.bookcaseView.OpenBookOperation;
import jalsanor.hamastars.ebook.socket.MessagePackage;
import jalsanor.hamastars.ebook.socket.MessagePackageController;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

public class DownLoader
{
	final String DEV = "DownLoader";
	boolean isMultiDownloadWebService = false;
	boolean isMultiDownload = false;

	public boolean directToBookCase = true;

	Context context;

	String initialURL, URL, returnURL, FileName, FileExtension;

	private String targetUnzipPath;
	private String absolutePath = "";
	private String fileName;
	private String fileAbsolutePath;
	private String dicName;
	private String ListStr[];
	public ProgressDialog progressDialog;
	private Thread downloadThread;

	ArrayList<HashMap<String, Object>> downloadList;

	/**
	 * Both paths are made canonical so that ".." parts and symbolic links are resolved before
	 * comparing. The separator is added to the prefix so that "/data/book2" is not taken as inside
	 * "/data/book". The base directory itself counts as inside.
	 */
	private static boolean isInsideDirectory(File baseDir, File target) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	public DownLoader(Context context, String URLInfo)
	{

		this.context = context;
		initialURL = URLInfo;
		URL = URLInfo;
		returnURL = null;
		try
		{
			// Only the decoded copy is used for the name; URL keeps the raw form for the
			// connection.
			URLInfo = URLDecoder.decode(URLInfo, "UTF-8");
			Log.d("saveFileDownload", "url=" + URLInfo);
		}
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
			Log.d("saveFileDownload", "UnsupportedEncodingException=" + e1.toString());
		}

		try
		{
			if (URLInfo != null && !URLInfo.equals(""))
			{
				// The name is the text between the last '/' and the last '.', e.g.
				// ".../files/report%20a.pdf" decodes to FileName "report a" and FileExtension
				// "pdf". A URL without '.' throws here; the catch logs it and the zip root
				// directory below is not created.
				FileName = URLInfo.substring(URLInfo.lastIndexOf('/') + 1, URLInfo.lastIndexOf('.'));
				FileExtension = URLInfo.substring(URLInfo.lastIndexOf('.') + 1, URLInfo.length());
			}

			Config.ZipRootDriectory = new File(Config.ZipRootDirectoryPath);
			if (!Config.ZipRootDriectory.exists())
			{
				Config.ZipRootDriectory.mkdirs();
			}
		}
		catch (Exception e)
		{
			Log.e("DownLoader", e.toString());
		}

	}

	// Get SDCard Path
	File SDCardRoot = Environment.getExternalStorageDirectory();

	android.content.DialogInterface.OnClickListener onSelectedCategory = new android.content.DialogInterface.OnClickListener()
	{

		public void onClick(DialogInterface dialog, int which)
		{
			Log.d("DownLoader", "in onSelectedCategory");
			if (fileAbsolutePath != "")
			{
				deleteOriginalFile(fileAbsolutePath); // 刪除舊檔

				Log.d("NewUnzip", "booklist.dat in " + absolutePath + "  被移除的:" + fileAbsolutePath);

				modifyBookListFile(absolutePath + "/" + "booklist.dat", fileAbsolutePath); // 修改XML
			}
			else
			{
				Log.d("downloadDirectoryChange", "fileAbsolutePath=空 ");
			}

			Log.d("cateName", "ListStr[i]=" + ListStr[which]);

			dicName = ListStr[which];

			if ((Config.isEBag) && (!Config.isEBagDownloadFromDefaultFolder))
			{ // 若是EBag形式，下載書就不放入預設目錄，而是放在所選的資料夾
				Config.RootDirectoryPath = Config.RootDirectoryPath.substring(0, Config.NewRootDirectoryPath.lastIndexOf("/")) + "/" + dicName;

				Log.d("downloadDirectoryChange", "Config.RootDirectoryPath= " + Config.RootDirectoryPath);
			}
			else
			{ // 放置在預設目錄
				// The folder name is appended to the shared root path, so each selection extends
				// it further.
				Config.RootDirectoryPath += "/" + dicName;

			}

			createUI();
			// A Thread can be started only once; a second start throws
			// IllegalThreadStateException.
			downloadThread.start();
		}

	};

	/**
	 * Downloads the whole downloadList one item at a time and reports progress to handler through
	 * text messages. As a single Thread object it can be started only once.
	 */
	private Thread multiDownloadThread = new Thread()
	{
		public void run()
		{
			// One map serves all items, and each pass overwrites its keys before sortToRoomList
			// reads it.
			HashMap<String, String> map = new HashMap<String, String>();
			downloadList.size();
			for (int i = 0; i < downloadList.size(); i++)
			{
				try
				{
					// Each list entry must hold "Url" or "eBookUrl", plus "CategoryID",
					// "CategoryName" and the attachment name keys read below. A missing key gives
					// a NullPointerException, which the catches below do not handle, and it ends
					// the whole loop.
					if (downloadList.get(i).containsKey("Url"))
					{
						URL = downloadList.get(i).get("Url").toString();
					}
					else
					{
						URL = downloadList.get(i).get("eBookUrl").toString();
					}

					FileName = URL.substring(URL.lastIndexOf('/') + 1, URL.lastIndexOf('.'));
					FileExtension = URL.substring(URL.lastIndexOf('.') + 1, URL.length());

					Log.d(DEV, "start download from " + URL);
					sendMessage("Downloading Start");

					map.put("RoomID", GlobalSetting.meetingRoomID);
					if (Config.isExecutiveYuan)
					{
						map.put("RoomName", GlobalSetting.MeetingName);
					}
					else if (Config.isControlYuan)
					{
						map.put("RoomName", GlobalSetting.MeetingName);
					}
					else
					{
						map.put("RoomName", GlobalSetting.meetingRoomName);
					}
					map.put("StartTime", GlobalSetting.meetingRoomBeginTime);
					map.put("CategoryID", downloadList.get(i).get("CategoryID").toString());
					map.put("CategoryName", downloadList.get(i).get("CategoryName").toString());

					if(downloadList.get(i).containsKey("FileName"))
					{
						if(Config.isExecutiveYuan)
							map.put("AttachName", downloadList.get(i).get("FileName").toString() );
						else
							map.put("AttachName", downloadList.get(i).get("FileAbstract").toString() );
					}
					else
					{
						if(Config.isControlYuan)
							map.put("AttachName", downloadList.get(i).get("AttachAbstract").toString() );
						else
							map.put("AttachName", downloadList.get(i).get("AttachName").toString() );
						
					}

					URLConnection conn = new URL(URL).openConnection();
					conn.connect();

					if (FileExtension.equals("pdf"))
					{
						Log.d(DEV, "is pdf");
						Config.TargetFile = new File(Config.BaseTargetDirectoryPath + "/" + GlobalSetting.meetingRoomID + "/PDF/" + FileName, FileName + ".pdf");

						map.put("Path", Config.BaseTargetDirectoryPath + "/" + GlobalSetting.meetingRoomID + "/PDF" + FileName);
						targetUnzipPath = Config.BaseTargetDirectoryPath + "/" + GlobalSetting.meetingRoomID + "/PDF/" + FileName;

						/*
						 * 下載PDF時 首圖需顯示出來
						 */
						Bitmap bmp = LoadAssetsImage.loadBitmap("titlepage_pdf.png");

						try
						{
							String TargetDriectory = Config.BaseTargetDirectoryPath + "/" + GlobalSetting.meetingRoomID + "/PDF/" + FileName + "/Resource/";
							File d = new File(TargetDriectory);

							if (!d.exists())
							{

								d.mkdirs();
							}

							FileOutputStream fos = new FileOutputStream(Config.BaseTargetDirectoryPath + "/" + GlobalSetting.meetingRoomID + "/PDF/" + FileName + "/Resource/TitlePage.dat");
							BufferedOutputStream bos = new BufferedOutputStream(fos);
							bmp.compress(Bitmap.CompressFormat.PNG, 90, bos);

							bos.flush();
							bos.close();
						}
						catch (Exception e)
						{
							Log.e("DownLoader", e.toString());
						}

					}
					else
					{
						Config.TargetFile = new File(Config.ZipRootDirectoryPath, FileName + "." + Config.FileExtension);

					}

					if (!Config.TargetFile.exists())
						Config.TargetFile.createNewFile();

					File f = Config.TargetFile;
					FileOutputStream fos = new FileOutputStream(f);
					Log.d(DEV, "Config.TargetFile= " + Config.TargetFile);
					InputStream is = conn.getInputStream();

					// getContentLength returns -1 when the server sends no length.
					int downloadSize = conn.getContentLength();
					sendMessage("max" + downloadSize);

					byte[] buf = new byte[1024];
					int res;
					int size = 0;
					int loopCount = 0;
					while ((res = is.read(buf)) > 0)
					{
						fos.write(buf, 0, res);
						size += res;
						loopCount++;

						// Progress is posted every tenth read. With full 1024-byte reads that is
						// after 10240, 20480, ... bytes. Reads may return fewer bytes, so the
						// steps are not even.
						if (loopCount % 10 == 0)
						{
							sendMessage(String.valueOf(size));
						}
					}
					fos.close();

					if (!FileExtension.equals("pdf"))
					{
						sendMessage("Unzipping Start");
						Log.d(DEV, "start unzip");

						try
						{
							ZipFile zip = new ZipFile(Config.TargetFile.getAbsolutePath());

							// Version 1.1 and 1.2 books go under the meeting room's Books folder;
							// others go under RootDirectoryPath on the SD card root.
							if (Config.meetingVersion.equals("1.1") || Config.meetingVersion.equals("1.2"))
							{
								String t = URL.substring(URL.lastIndexOf("/") + 1, URL.lastIndexOf("."));
								targetUnzipPath = Config.BaseTargetDirectoryPath + "/" + GlobalSetting.meetingRoomID + "/Books/" + t;

								Log.d(DEV, "targetUnzipPath=" + targetUnzipPath);
							}
							else
							{
								targetUnzipPath = Config.SDCardRoot + "/" + Config.RootDirectoryPath + "/" + FileName;

							}

							// The target path is set before the entries are read, because each
							// entry path and the watermark copy below are built from it.
							Config.TargetRootDriectory = new File(targetUnzipPath);
							Config.setTargetDirectoryPath(Config.TargetRootDriectory.getAbsolutePath());
							Config.TargetRootDriectory.mkdirs();
							Log.d(DEV, "unzipThread::Config.TargetDirectoryPath=" + Config.getTargetDirectoryPath());

							map.put("Path", targetUnzipPath);

							Enumeration<?> entries = zip.entries();
							int unzipSize = zip.size();

							sendMessage("max" + unzipSize);
							int count = 0;
							while (entries.hasMoreElements())
							{
								ZipEntry entry = (ZipEntry) entries.nextElement();
								String entryname = Config.getTargetDirectoryPath() + File.separator + entry.getName();

								File entryFile = new File(entryname);
								// An entry such as "../../x.dat" resolves outside the target
								// directory and is skipped. It is still counted, so the progress
								// bar reaches zip.size().
								if (!isInsideDirectory(new File(Config.getTargetDirectoryPath()), entryFile))
								{
									Log.e(DEV, "skip zip entry outside target directory: " + entry.getName());
									count++;
									sendMessage(String.valueOf(count));
									continue;
								}
								// File.delete only removes an empty directory, so a directory
								// entry that already holds files stays in place.
								if (entryFile.exists())
								{
									entryFile.delete();
								}

								if (entry.isDirectory())
								{
									// Assume directories are stored parents first then children.
									entryFile.mkdirs();
									count++;
									sendMessage(String.valueOf(count));
								}
								else
								{
									// The extension is taken after the last '.' of the whole path.
									// Every entry but .swf is stored with .dat in place of its
									// extension, e.g. "img/cover.png" becomes "img/cover.dat".
									String strExtension = entryname.substring(entryname.lastIndexOf('.') + 1); // 檔名裡有.

									// 除了swf以外的檔案都存成.dat
									if (strExtension.compareTo("swf") != 0)
									{
										StringBuilder sb = new StringBuilder();
										String strName = sb.append(entryname.substring(0, entryname.lastIndexOf('.'))).append(".dat").toString();
										entryname = strName;
									}

									FileOutputStream fos1 = new FileOutputStream(entryname);
									BufferedOutputStream bos = new BufferedOutputStream(fos1, 2048);

									InputStream inputStream = zip.getInputStream(entry);

									int c;
									byte[] buf1 = new byte[2048];

									while ((c = inputStream.read(buf1, 0, 2048)) != -1)
									{
										bos.write(buf1, 0, c);
									}
									bos.flush();
									bos.close();
									inputStream.close();
									count++;
									sendMessage(String.valueOf(count));
								}
							}
							/*
							 * 在有解壓縮的狀況下，將已存在的原始壓縮檔刪除，保留解壓縮檔
							 */

							if (Config.isDownloadAndImportWithDeleteApa)
							{
								// The archive is closed before its file is removed.
								zip.close();

								String zipFilePath = Config.TargetFile.getAbsolutePath();
								File f1 = new File(zipFilePath);
								if (f1.exists())
								{
									File zipFile = Config.TargetFile;
									BookEventFunction.deleteBook(zipFile.getAbsolutePath());
								}
							}
							else
							{
								zip.close();
							}

						}
						catch (ZipException e)
						{
							sendMessage("Unzipping error");
							Log.e("DownLoader", "ZipException " + e.toString());
						}
					}

					/*
					 * 如果有浮水印圖檔的話，一併複製到目錄下
					 */
					if (new File(Config.BaseTargetDirectoryPath + "/watermark.png").exists())
						FileOperation.copyFile(Config.BaseTargetDirectoryPath + "/watermark.png", Config.getTargetDirectoryPath() + "/watermark.png");

					Main.controller.sortToRoomList(map);
					if (Config.conferenceBookcase && !Config.isControlYuan)
					{
						StringBuffer sb = new StringBuffer();
						sb.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" + "<Book RoomName=\"");
						sb.append(TextUtils.htmlEncode(map.get("RoomName").toString()) + "\" ");
						sb.append("CategoryName=\"" + TextUtils.htmlEncode(map.get("CategoryName").toString()) + "\" ");
						sb.append("AttachName=\"" + TextUtils.htmlEncode(map.get("AttachName").toString()) + "\" ");
						if (GlobalSetting.downloadHash != null)
						{
							// The lookup uses the raw URL of this item. Position is written only
							// when downloadHash was keyed with the same undecoded string.
							if (GlobalSetting.downloadHash.containsKey(URL))
							{
								sb.append("Position=\"" + String.valueOf(GlobalSetting.downloadHash.get(URL)) + "\" ");

							}
						}
						sb.append("/>");
						String filename = targetUnzipPath + "/index2.dat";

						// getBytes() uses the platform default charset, which on Android is UTF-8,
						// matching the XML declaration. htmlEncode above escapes quotes and '&' so
						// the values stay inside their attributes.
						byte[] info = sb.toString().getBytes();

						File file = new File(filename);
						if (file.exists())
							file.delete();

						Log.d(DEV, "XMLpath=" + filename);
						Log.d(DEV, "str=" + sb.toString());

						try
						{
							FileOutputStream fos1 = new FileOutputStream(filename);
							fos1.write(info);
							fos1.close();
						}
						catch (FileNotFoundException e)
						{
							e.printStackTrace();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (MalformedURLException e)
				{
					Log.e(DEV, "MalformedURLException: " + e.toString());
				}
				catch (IOException e)
				{
					// An I/O failure ends only this item: its folder is removed and the loop goes
					// on with the next one. For extensions other than pdf, apa and aph the path
					// stays null.
					Log.e(DEV, "aaaa IOException: " + e.toString());
					String path = null;

					if (FileExtension.equals("pdf"))
					{
						path = Config.BaseTargetDirectoryPath + "/" + GlobalSetting.meetingRoomID + "/PDF/" + FileName;
						Log.e(DEV, "path=" + Config.BaseTargetDirectoryPath + "/" + GlobalSetting.meetingRoomID + "/PDF/" + FileName);
					}
					else if (FileExtension.equals("apa") || FileExtension.equals("aph"))
					{
						// 下載ZIP時
						path = Config.BaseTargetDirectoryPath + "/" + GlobalSetting.meetingRoomID + "/Books/" + FileName;
						Log.e(DEV, "path=" + Config.BaseTargetDirectoryPath + "/" + GlobalSetting.meetingRoomID + "/PDF/" + FileName);
					}

					FileOperation.delAllFileFromFolder(path);
				}
			}
			// The room list is saved once, after every item has been tried, and only then is
			// completion reported.
			Log.d(DEV, "saveFile RoomList");
			Main.controller.conferenceListXml.saveFile(Main.controller.RoomList);
			sendMessage("AllBookDownload complete");
		}
	};

	/**
	 * Created with no Looper argument, the handler runs on the thread that constructs this
	 * DownLoader, which therefore needs a Looper. Every progressDialog call below happens on that
	 * thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (msg.getData().getString("data").equals("AllBookDownload complete"))
			{
				progressDialog.dismiss();
				
				if (directToBookCase)
					Main.controller.directToBookCase();

				if (!Config.isExecutiveYuan && !Config.isControlYuan)
				{
					Main.controller.watchDownloadFiles();//去監控目錄
				}

				GlobalSetting.isDownloading = false;
			}
			else if (msg.getData().getString("data").equals("Unzipping complete"))
			{
				progressDialog.dismiss();
				removeURLFromQueue();

				GlobalSetting.isDownloading = false;
			}
			else if (msg.getData().getString("data").equals("Unzipping Start"))
			{
				progressDialog.setMessage("Unzipping...");
				progressDialog.setProgress(0);

				GlobalSetting.isDownloading = true;
			}
			else if (msg.getData().getString("data").equals("Downloading Start"))
			{
				progressDialog.setMessage("Downloading...");
				progressDialog.setProgress(0);

				GlobalSetting.isDownloading = true;
			}
			else if (msg.getData().getString("data").equals("Directly start"))
			{
				// Opens the item already on disk. A PDF goes to an external viewer; a book opens
				// from targetUnzipPath, first telling the server when screen sync is on as sender
				// or observable.
				removeURLFromQueue();
				Log.d(DEV, "ccc");
				if (FileExtension != null)
				{
					if (FileExtension.equals("pdf"))
					{
						/*
						 * PDF檔案直接開啟播放
						 */
						File file = new File(Config.getTargetDirectoryPath() + File.separator + FileName + ".pdf");
						Log.d(DEV, Config.getTargetDirectoryPath() + File.separator + fileName);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), "application/pdf");
						context.startActivity(intent);

					}
					else
					{
						File file = new File(Config.getTargetDirectoryPath());
						Log.d(DEV, "aaa" + file.getAbsolutePath());
						if (file.exists())
						{
							if (Config.screenSynchronousEnable && (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender || GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable))
							{
								// for Screen Sync
								String bookPath = Config.getTargetDirectoryPath();
								String bookName = bookPath.substring(bookPath.lastIndexOf("/") + 1, bookPath.length());
								String bookVersion = OpenBookOperation.getSelf().getBookVersion(bookName);
								Log.d(DEV, "open bookName = " + bookName + " Version = " + bookVersion);

								MessagePackage mp = new MessagePackage();
								mp.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageOpenBook, bookName);
								mp.addMessageDataTypeBookVersion(bookVersion);
								MessagePackageController.sendMessageToServer(context, mp);
							}
							OpenBookOperation.getSelf().startBook(context, targetUnzipPath);
						}
						else
						{
							Log.d(DEV, "bbb");
						}
					}
					GlobalSetting.isDownloading = false;
				}
			}
			else if (msg.getData().getString("data").equals("Downloading complete"))
			{
				try
				{
					progressDialog.dismiss();
				}
				catch (Exception ex)
				{

				}

				downloadThread.interrupt();
				downloadThread = null;
				removeURLFromQueue();
				Log.d(DEV, "Downloading complete");
				Log.d(DEV, "===Config.TargetFile.getAbsolutePath()==" + Config.TargetFile.getAbsolutePath());
				// The downloaded archive is unzipped by Unzipper into targetUnzipPath, and
				// returnURL is passed on to it.
				Unzipper UnZip;
				UnZip = new Unzipper(context);
				UnZip.setReturnURL(returnURL);
				UnZip.setPath(Config.TargetFile.getAbsolutePath());
				UnZip.setTargetUnzipPath(targetUnzipPath);
				UnZip.unZipFile();
			}
			else if (msg.getData().getString("data").equals("Downloading PDF complete"))
			{

				downloadThread.interrupt();
				downloadThread = null;
				progressDialog.dismiss();

				/*
				 * 轉PDF下來後，檔案下載完後自動播放
				 */
				removeURLFromQueue();
				File file = new File(Config.getTargetDirectoryPath() + File.separator + FileName + ".pdf");
				Log.d(DEV, Config.getTargetDirectoryPath() + File.separator + fileName);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/pdf");
				context.startActivity(intent);

				GlobalSetting.isDownloading = false;
			}
			else if (msg.getData().getString("data").equals("Downloading Failed"))
			{
				removeURLFromQueue();
				downloadThread.interrupt();

				downloadThread = null;
				progressDialog.dismiss();

				GlobalSetting.isDownloading = false;
			}
			else if (msg.getData().getString("data").length() > 4 && msg.getData().getString("data").substring(0, 3).equals("max"))
			{
				// This branch takes only messages longer than four characters. So "max12" sets the
				// maximum to 12, while "max5" falls to the last branch, whose parse fails and
				// changes nothing. A "max-1" from an unknown content length sets a maximum of -1.
				int maxSize = Integer.parseInt(msg.getData().getString("data").substring(3));

				progressDialog.setMax(maxSize);
			}
			else
			{
				try
				{
					progressDialog.setProgress(Integer.parseInt(msg.getData().getString("data")));
				}
				catch (NumberFormatException e)
				{

				}
			}

			super.handleMessage(msg);
		}

	};
}
