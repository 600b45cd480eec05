/*
 * Extracts one or more zip archives on a worker thread into a single target directory, then
 * registers and opens the extracted book. A caller queues archives with setPath and sets the
 * directory with setTargetUnzipPath, then calls unZipFile to show a progress dialog and start the
 * thread. The worker reports back only through sendMessage, posting strings such as "max40", entry
 * counts, "Unzipping complete" or "Unzipping error". The handler turns these into dialog updates
 * or, on completion, reads received.xml, inserts a database record, optionally writes index2.dat,
 * notifies the screen-sync server and opens the book. Much of the state is shared through static
 * Config, GlobalSetting and Main fields.
 */
package jalsanor.conference.web;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import jalsanor.conference.Controller;
import jalsanor.hamastars.ebook.EventFunction.BookEventFunction;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MeetingHub.Loader.ConferenceFileXMLParser;
import jalsanor.hamastars.ebook.bookcaseView.OpenBookOperation;
import jalsanor.hamastars.ebook.database.SellingBookData;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.socket.MessagePackage;
import jalsanor.hamastars.ebook.socket.MessagePackageController;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

public class Unzipper {
	private static final String DEV = "Unzipper";
	/**
	 * Static, so every Unzipper shares the context most recently passed to a constructor; the
	 * dialog, toasts and XML parser all use it.
	 */
	private static Context context;
	/**
	 * Archive paths queued by setPath; the worker extracts them in insertion order, all into the
	 * same targetUnzipPath.
	 */
	public ArrayList<String> path = new ArrayList<String>();
	public ArrayList<String> temppath = new ArrayList<String>();
	public ProgressDialog progressDialog;
	private String targetUnzipPath;
	private ArrayList<String> deleteTargetFilePath;

	String TargetDirectoryPath, returnURL;

	public Unzipper(Context context) {
		this.context = context;
	}

	/**
	 * Must run on the UI thread because it shows the dialog. The worker is one Thread object, so
	 * this call or a "Downloading complete" message may start it only once per Unzipper; a second
	 * start throws IllegalThreadStateException.
	 */
	public void unZipFile() {

		createUI();
		progressDialog.setMessage("Unzipping...");
		progressDialog.setProgress(0);
		unzipThread.start();

	}

	public void setReturnURL(String URL) {

		returnURL = URL;

	}

	public void setPath(String path) {

		Log.d(DEV, "setPath=" + path);

		this.path.add(path);

	}

	/**
	 * Non-cancelable horizontal bar whose maximum and progress are later set from the worker's
	 * messages.
	 */
	public void createUI() {

		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("Downloading...");
		progressDialog.setCancelable(false);
		progressDialog.show();

	}

	// unzip thread
	private Thread unzipThread = new Thread() {
		@Override
		public void run() {
			// A ZipException is caught per archive, so that archive reports an error and the loop
			// moves on to the next one. Any other IOException escapes to the outer catch and skips
			// all remaining archives.
			try {
				for (int i = 0; i < path.size(); i++) {
					ZipFile zipFile = null;
					try {
						zipFile = new ZipFile(path.get(i));

						Log.d(DEV, "targetUnzipPath=" + targetUnzipPath);
						if (targetUnzipPath == null) {
							sendMessage("Unzipping error");
							return;
						}
						// create the target directory where files are
						// decompressed

						Config.TargetRootDriectory = new File(targetUnzipPath);
						Main.isOpening = true;
						// Every entry path below is built from Config's target directory path, so
						// it is set before extraction starts.
						Config.setTargetDirectoryPath(Config
								.TargetRootDriectory.getAbsolutePath());

						Config.TargetRootDriectory.mkdirs();
						Log.d("eBagDownload","unzipThread::Config.TargetDirectoryPath="+Config.getTargetDirectoryPath());

						// obtain a list of the files contained in zipFile
						Enumeration<?> entries = zipFile.entries();

						// get files number
						int size = zipFile.size();
						// The "max" prefix makes the handler set the dialog maximum rather than
						// the progress; for example, 40 entries send "max40".
						sendMessage("max" + size);

						// number of entries handled so far
						int count = 0;

						// decompressed
						while (entries.hasMoreElements()) {
							ZipEntry entry = (ZipEntry) entries.nextElement();

							File targetDirectory = new File(
									Config.getTargetDirectoryPath());
							File currentFile = new File(
									Config.getTargetDirectoryPath()
											+ File.separator + entry.getName());
							// The canonical-path check rejects entries such as "../x" that would
							// resolve outside the target, ending this archive with "Unzipping
							// error".
							if (!isInsideDirectory(targetDirectory, currentFile)) {
								throw new ZipException("Entry outside target directory: "
										+ entry.getName());
							}
							// Removes a file left under the entry's original name by an earlier
							// extraction.
							if (currentFile.exists()) {
								currentFile.delete();
							}

							String entryname = Config.getTargetDirectoryPath()
									+ File.separator + entry.getName();

							File f = new File(entryname);

							if (entry.isDirectory()) {
								f.mkdirs();
								// Directory entries count toward progress too, so after the last
								// entry count equals zipFile.size().
								count++;
								sendMessage(count + "");
							} else {
								String extension;
								// The extension with its dot, taken from the entry's own name and
								// empty when that has no dot. The match is case-sensitive, so
								// "SWF" is renamed to ".dat".
								int dot = entryname.lastIndexOf('.') > entryname.lastIndexOf('/')
										? entryname.lastIndexOf('.') : entryname.length();
								// For ".../pages/p1.xml", dot points at ".xml", which is not
								// ".swf", so the file is written as ".../pages/p1.dat". For
								// "README", dot equals the length, the extension is empty, and the
								// file becomes "README.dat".
								extension = entryname.substring(
										dot,
										entryname.length());
								// every file except swf is stored with a .dat extension
								if (extension.compareTo(".swf") != 0) {
									entryname = entryname.substring(0,
											dot)
											+ ".dat";
								}

								// Checked again because the rename changes the path that is
								// actually written.
								if (!isInsideDirectory(targetDirectory, new File(entryname))) {
									throw new ZipException("Entry outside target directory: "
											+ entry.getName());
								}
								FileOutputStream fos = new FileOutputStream(
										entryname);
								BufferedOutputStream bos = new BufferedOutputStream(
										fos, 2048);
								int length;
								byte[] b = new byte[2048];
								// Read the zipFile specifies the ZipEntry
								// input stream
								InputStream is = zipFile.getInputStream(entry);

								// The finally block closes both streams even when a read or write
								// fails.
								try {
									// Decompressing
									while ((length = is.read(b, 0, 2048)) != -1) {
										bos.write(b, 0, length);
									}

									bos.flush();
								} finally {
									bos.close();
									is.close();
								}

								count++;
								sendMessage(count + "");

							}
						}

						// Copies a shared watermark image into each extracted book directory
						// whenever one exists in the base directory.
						if (new File(Config.BaseTargetDirectoryPath + "/watermark.png")
								.exists()) {
							FileOperation.copyFile(Config.BaseTargetDirectoryPath
									+ "/watermark.png",
									Config.getTargetDirectoryPath()
											+ "/watermark.png");
						}

						// The archive file itself is deleted only in new import mode with the
						// delete option set. Every branch closes the archive and posts completion,
						// so the handler's completion work runs once per archive.
						if (Config.isNewImportMode) {
							if (Config.isDownloadAndImportWithDeleteApa) {

								zipFile.close();
								if (new File(path.get(i)).exists()) {
									BookEventFunction.deleteBook(path.get(i));
								}

								sendMessage("Unzipping complete");
							} else {
								zipFile.close();
								sendMessage("Unzipping complete");
							}
						} else {
							zipFile.close();
							sendMessage("Unzipping complete");
						}

					} catch (ZipException e) {
						sendMessage("Unzipping error");

						Log.e(DEV, "ZipException " + e.toString());
					} finally {
						if (zipFile != null)
							zipFile.close();
					}

				}
				// Cleared once all archives are processed, including any that ended in a
				// ZipException.
				Main.isOpening = false;

			} catch (IOException e) {
				Main.isOpening = false;

				sendMessage("Unzipping error");
				e.printStackTrace();
				Log.e(DEV, "" + e.toString());
			}
		}
	};

	// 透過messager重繪UI
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Runs on the looper of the thread that created this Unzipper, so dialog and view changes
		// happen there rather than on the worker. The "data" string chooses the branch.
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// On error the dialog closes, a toast appears, and the global downloading flag is
			// cleared.
			if (bundle.getString("data").equals("Unzipping error")) {
				progressDialog.dismiss();
				Toast toast = Toast.makeText(context, "unzipping error!",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				GlobalSetting.isDownloading = false;

			} else if (bundle.getString("data").equals("Unzipping complete")||bundle.getString("data").equals("Directly start")) {
				// "Directly start" is handled exactly like a finished unzip.
				Log.d(DEV, "Unzipping complete || Directly start");
				
				// The record id is the current time in milliseconds modulo 100000, giving 0 to
				// 99999; a clock value ending in 123456 gives 23456.
				int id = (int) (new Date().getTime()%100000);
	
				String meetingFileXmlPath = Config.SDCardRoot
						+ "/"+ Config.RootDirectoryPath + "/received.xml";
				
				String bookID="";
				int categoryId = 0;
				String roomName="";
				String meetingCode = "";
				String attachName = "";
				String version = "";
				String outLine="";
				File meetingFileXml = new File(meetingFileXmlPath);
				// Metadata comes from received.xml under the root directory; when that file is
				// absent, every field keeps its default of "" or 0.
				if (meetingFileXml.exists()) {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					ConferenceFileXMLParser conferecefilexmlparser = new ConferenceFileXMLParser(
							context);
					try {
						SAXParser sp = spf.newSAXParser();
						sp.parse(meetingFileXml, conferecefilexmlparser);
						
					} catch (ParserConfigurationException e) {
						DebugMessage.errorLog(DEV, "handleMessage", "ParserConfigurationException  "
								+ e.toString());
					} catch (SAXException e) {
						DebugMessage.errorLog(DEV, "handleMessage", "SAXException  "
								+ e.toString());
					} catch (IOException e) {
						DebugMessage.errorLog(DEV, "handleMessage", "IOException  "
								+ e.toString());
					}
					// Parse errors are only logged, so the map is read from whatever the parser
					// collected. Each key is optional, and CategoryID must be integer text or
					// parseInt throws.
					HashMap<String,Object> meetingFileInfo = (HashMap<String,Object>)conferecefilexmlparser.getEbookhub().get("MeetingFileInfo");
					if (meetingFileInfo != null) {
						if(meetingFileInfo.containsKey("BookID")) {
							bookID=meetingFileInfo.get("BookID").toString();
						}
						if (meetingFileInfo.containsKey("CategoryID")) {
							categoryId = Integer.parseInt(meetingFileInfo.get("CategoryID").toString());
						}
						if (meetingFileInfo.containsKey("RoomName")) {
							roomName = meetingFileInfo.get("RoomName").toString();
						}
						if (meetingFileInfo.containsKey("MeetingCode")) {
							meetingCode = meetingFileInfo.get("MeetingCode").toString();
						}
						if (meetingFileInfo.containsKey("AttachName")) {
							attachName = meetingFileInfo.get("AttachName").toString();
						}
						if (meetingFileInfo.containsKey("Version")) {
							version = meetingFileInfo.get("Version").toString();
						}
						if (meetingFileInfo.containsKey("Outline")) {
							outLine = meetingFileInfo.get("Outline").toString();
						}
					}
					
				}
				// Registers the extracted book in the database, with targetUnzipPath among its
				// fields and the parsed metadata filling the rest.
				SellingBookData bd = new SellingBookData(
						id, bookID, categoryId, "", "", "", "", 0, "", outLine, "", targetUnzipPath, "0", GlobalSetting.Account, meetingCode, attachName, false, "Y", "N", "1", "",version);
				
				SellingDataOperator.Books.insert(GlobalSetting.dataOpenHelper, bd);
				
				// index2.dat is written only when it does not yet exist, so an earlier copy is
				// kept. Its attributes come from the controller's meetingFileInfo rather than
				// received.xml, and are XML-escaped.
				if(Config.conferenceBookcase){
					StringBuffer str = new StringBuffer();
					str.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
					str.append("<Book RoomName=\""+Controller.escapeXml(jalsanor.conference.Main.controller.meetingFileInfo.get("RoomName").toString())+"\" ");
					str.append("CategoryName=\""+Controller.escapeXml(jalsanor.conference.Main.controller.meetingFileInfo.get("CategoryName").toString())+"\" ");
					str.append("AttachName=\""+Controller.escapeXml(jalsanor.conference.Main.controller.meetingFileInfo.get("AttachName").toString())+"\" ");
					str.append("Position=\""+GlobalSetting.bookPosition+"\" ");
					Log.d("1121","Unzipper Position="+GlobalSetting.bookPosition);
					str.append("/>");
					
					String xmlPath = targetUnzipPath +"/index2.dat";
					File file = new File(xmlPath);

					if (!file.exists()) {
						Log.d(DEV, "XMLpath=" + xmlPath);
						Log.d(DEV, "str=" + str.toString());
						// getBytes uses the platform default charset, which on Android is UTF-8,
						// matching the encoding the header declares.
						byte[] buffer = str.toString().getBytes();
						FileOutputStream output;
						try {
							output = new FileOutputStream(xmlPath);
							output.write(buffer);
							output.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}	
				}
				if (Config.screenSynchronousEnable)
				{
					
					// Only the sending side of screen sync tells the server which book was opened,
					// along with its version.
					if (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender)
					{

						// The book name is the last path segment; for example, "/sdcard/books/B12"
						// gives "B12".
						String bookName = targetUnzipPath.substring(
								targetUnzipPath.lastIndexOf("/")+1, targetUnzipPath.length());
						
						String Version = OpenBookOperation.getSelf().getBookVersion(bookName);
						Log.d(DEV,"open bookName = "+bookName+" Version = "+Version);
						MessagePackage messagePackage = new MessagePackage();
						messagePackage.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageOpenBook, bookName);
						messagePackage.addMessageDataTypeBookVersion(Version);
						MessagePackageController.sendMessageToServer(context, messagePackage);
					}
				}
				// A live webcam view is removed from the layout and released before the book
				// opens.
				if(GlobalSetting.webCamView != null){
					jalsanor.conference.Main.mainLayout.removeView(GlobalSetting.webCamView);
					GlobalSetting.webCamView.release();
					GlobalSetting.webCamView = null;
				}
				jalsanor.conference.Main.controller.conferenceListXml.saveFile(
						jalsanor.conference.Main.controller.RoomList);
				// The dialog closes before the book starts, and the downloading flag clears only
				// after startBook returns.
				progressDialog.dismiss();
				OpenBookOperation.getSelf().startBook(context, targetUnzipPath);
				GlobalSetting.isDownloading = false;
				refreshMeetingWebView(jalsanor.conference.Main.controller.contentView.meetingWebView);
			} else if (bundle.getString("data").equals("Downloading complete")) {
				progressDialog.setMessage("Unzipping...");
				progressDialog.setProgress(0);
				unzipThread.start();
			} else if (
					bundle.getString("data").length() > 4
					&&
					bundle.getString("data").substring(0,3).equals("max")){
				// Text after "max" becomes the dialog maximum; for example, "max40" gives 40.
				int max = Integer.parseInt(bundle.getString("data").substring(3));
				progressDialog.setMax(max);
			}
			 else {
				// Remaining messages are entry counts; any non-numeric text is ignored.
				try {
					progressDialog.setProgress(Integer.parseInt(bundle
							.getString("data")));
				} catch (NumberFormatException e) {

				}
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Reloads the meeting page only when its URL contains Download.aspx, dropping the bookname
	 * parameter when present.
	 */
	private void refreshMeetingWebView(MeetingWebView currentMeetingWebView) {
		if (currentMeetingWebView == null)
		{
			Log.d(DEV, "Unzipper.refreshMeetingWebView -> currentMeetingWebView is null.");
			return;
		}
		if (currentMeetingWebView.getCurrentWebUrl().contains("Download.aspx")) {
			String url = currentMeetingWebView.getCurrentWebUrl();
			if (url.contains("&bookname=")) {
				// For "...Download.aspx?id=7&bookname=B1&room=3", prefix is
				// "...Download.aspx?id=7", suffix is "&room=3", and the result is
				// "...Download.aspx?id=7&room=3". When bookname is the last parameter, suffix
				// stays empty and the parameter is simply cut off.
				String prefix = url.substring(0, url.indexOf("&bookname="));
				String shortOfurl = url.substring(url.indexOf("bookname="));
				String suffix = "";
				if (shortOfurl.contains("&")) {
					suffix = shortOfurl.substring(shortOfurl.indexOf('&'));
				}
				Log.d(DEV, "Unzipper.refreshMeetingWebView -> prefix = "+prefix + ", suffix = " + suffix );
				url = prefix + suffix;
			}
			currentMeetingWebView.updateURL(url);
		}
	}
	/**
	 * Compares canonical paths so ".." segments and symlinks are resolved first. The added
	 * trailing separator stops a sibling such as "/data/bookx" from matching the base
	 * "/data/book".
	 */
	private static boolean isInsideDirectory(File directory, File file)
			throws IOException {
		String base = directory.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * Posts the string to the handler's looper; this is the only way the worker thread reaches the
	 * UI.
	 */
	private void sendMessage(String data) {
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("data", data);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	public void setDeleteTargetFilePath(ArrayList<String> deleteTargetFilePath) {
		this.deleteTargetFilePath = deleteTargetFilePath;

	}

	/**
	 * Shows the fixed text as a short toast centered on screen.
	 */
	public void unzipError() {
		Toast toast = Toast.makeText(context, "\u55b7\u9761\u3044...", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Must be set before the worker starts. The worker, the database record, index2.dat, screen
	 * sync and book opening all read it.
	 */
	public void setTargetUnzipPath(String targetUnzipPath) {
		this.targetUnzipPath = targetUnzipPath;
	}

	public String getTargetUnzipPath() {
		return targetUnzipPath;
	}
}
