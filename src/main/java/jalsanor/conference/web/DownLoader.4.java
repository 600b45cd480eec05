package jalsanor.conference.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import jalsanor.hamastars.ebook.EventFunction.BookEventFunction;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Web.DownloadQueue;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.Utility;

public class DownLoader {

	public ProgressDialog progressDialog;
	String URL;
	String FileName;
	private Thread downloadThread;
	private Thread multiDownloadThread;
	Context context;
	File SDCardRoot;
	String FileExtension;
	String initialURL;

	private String absolutePath = "";
	private String ListStr[];
	String fileNameWithExtension;
	private String targetUnzipPath;
	boolean isMultiDownloadWebService;
	private String fileAbsolutePath;
	private String fileName;
	private String dicName;
	DialogInterface.OnClickListener onSelectedCategory;

	private Document BookListDocument;
	private int BookNum;
	private File XmlFile;
	private NodeList BookNodeList;
	private Element XmlRootElement;

	public String Version;
	ArrayList<HashMap<String, Object>> downloadList;

	@SuppressLint("HandlerLeak")
	private Handler handler;

	/**
	 * A Thread can be started only once, so every download builds a fresh one here before start()
	 * is called.
	 */
	public void newDownloadThread() {
		// 建立Thread
		downloadThread = new Thread() {
			public void run() {
				URLConnection conn;
				try {
					Log.d("DownLoader", "start download from " + URL);

					GlobalSetting.isDownloading = true;
					URL url = new URL(URL);
					conn = url.openConnection();

					conn.connect();

					FileOutputStream fos;
					File f;

					// Config.TargetFile is replaced here only for URLs ending in "pdf", and the
					// check is case-sensitive. For any other URL the bytes go to the
					// Config.TargetFile the caller chose, so that must be set before this thread
					// starts.
					if (null != URL) {
						if (URL.substring(URL.lastIndexOf(".") + 1, URL
								.length()).equals("pdf")) {
							// The file name is everything after the last '/', so ".../docs/a.pdf"
							// gives "a.pdf".
							fileNameWithExtension = URL.substring(URL
									.lastIndexOf("/") + 1, URL.length());
							Config.TargetFile = new File(targetUnzipPath + "/"
									+ fileNameWithExtension);
						}
					}
					// The directory must exist first, because createNewFile throws IOException
					// when the parent is missing.
					f = new File(targetUnzipPath);
					if (!f.exists())
						f.mkdirs();

					Config.TargetFile.createNewFile();
					
					Log.d("DownLoader", "Config.TargetFile= " + Config.TargetFile.getAbsolutePath() );
					fos = new FileOutputStream(Config.TargetFile);

					InputStream is = conn.getInputStream();
					// getContentLength returns -1 when the server sends no length, so the "max"
					// message can carry -1.
					int filesize = conn.getContentLength();

					int count;
					int readTotal = 0;
					int sendCounter = 0;
					byte[] buffer = new byte[1024];
					
					int HINTS_SEND_COUNT = 10;
					
					// Set maximum for progressing bar.
					DownLoader.this.sendMessage("max" + String.valueOf(filesize));
					
					// Read data and write into file.
					while ((count = is.read(buffer)) > 0)
					{
						fos.write(buffer, 0, count);
						readTotal += count;
						sendCounter++;
						// Reads are at most 1024 bytes and a hint goes out on every 10th read, so
						// progress is posted at most about once per 10 KB. For example, 25 reads
						// post two updates, after reads 10 and 20.
						if( sendCounter % HINTS_SEND_COUNT == 0 )
						{
							DownLoader.this.sendMessage(String.valueOf(readTotal));
						}
					}

					fos.close();

					if (null != URL) {
						if (URL.substring(URL.lastIndexOf(".") + 1, URL
								.length()).equals("pdf")) {
							DownLoader.this.sendMessage("Downloading PDF complete");
						} else
							DownLoader.this.sendMessage("Downloading complete");
					} else
						DownLoader.this.sendMessage("Downloading complete");

				} catch (MalformedURLException e) {
					Log.e("DownLoader", "MalformedURLException: " + e.toString() );
					DownLoader.this.sendMessage("Downloading Failed");
				} catch (IOException e) {
					Log.e("DownLoader", "IOException: " + e.toString() );
					DownLoader.this.sendMessage("Downloading Failed");
				}
			}
		};
	}

	public void createUI() {
		try{
		progressDialog = new ProgressDialog(GlobalSetting.currentActivity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(Utility.getString("downloadingMsg", "下載中..."));
		// The user cannot dismiss the dialog. It is built on GlobalSetting.currentActivity rather
		// than context, and any failure is only logged.
		progressDialog.setCancelable(false);
		progressDialog.show();
		}catch(Exception e){
			DebugMessage.errorLog("DownLoader", "createUI", "Exception: " + e.toString());
		}
	}

	/**
	 * The download starts only after the user confirms the warning. The target file uses
	 * Config.OptionFileExtension instead of Config.FileExtension.
	 */
	public void downloadOptionToSDCard() {
		Log.d("DownLoader", "downloadOptionToSDCard");
		Config.TargetFile = new File(Config.ZipRootDirectoryPath, FileName
				+ "." + Config.OptionFileExtension);
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(Utility.getString("warningMsg", "注意"));
		dialog.setMessage(Utility.getString("warningTextMsg", "本文件適用於平板電腦，使用該文件在手機會導致應用程式不穩定。"));
		dialog.setPositiveButton(Utility.getString("okMsg", "確定"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						createUI();
						newDownloadThread();
						downloadThread.start();
					}
				});
		dialog.setNegativeButton(Utility.getString("cancelMsg", "取消"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		dialog.create().show();
	}

	public void downloadToSDCard() {

		Config.TargetFile = new File(Config.ZipRootDirectoryPath, FileName
				+ "." + Config.FileExtension);
		
		Log.d("DownLoader", "downloadToSDCard===Config.TargetFile.getAbsolutePath()=="+Config.TargetFile.getAbsolutePath());
		Log.d("DownLoader", "targetUnzipPath = " + targetUnzipPath);
		Log.d("DownLoader", "FileExtension = " + FileExtension);

		//設定目標路徑
		Config.setTargetDirectoryPath(targetUnzipPath);
		// An existing target skips the download only when Config.isExecutiveYuan is set. Otherwise
		// the checks below still run.
		if (Config.TargetFile.exists()){
			if(Config.isExecutiveYuan){
			sendMessage("Directly start");
			return;
			}
		}
		else{
			
			try {
				Config.TargetFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (targetUnzipPath != null && !targetUnzipPath.equals("") && FileExtension != null) {
			File f = null;
			if (FileExtension.equals("apa") || FileExtension.equals("aph")) {
				f = new File(targetUnzipPath + "/index.dat");
			} else if (FileExtension.equals("pdf")) {
				f = new File(targetUnzipPath + "/" + FileName + ".pdf");
			}
			if (null != f) {
				Log.d("DownLoader", "f = " + f.getAbsolutePath());
				if (!f.exists()) {
					File f2 = new File(targetUnzipPath + "/" + Version);
					File f1 = new File(targetUnzipPath);
					if (!f1.exists())
						f1.mkdirs();
					try {
						f2.createNewFile();
					} catch (IOException e) {	
						Log.e("DownLoader", "aa IOException" + e.toString());
					}
					createUI();
					newDownloadThread();
					downloadThread.start();
				} else {
					if (Config.duplicateDownloadAlertMessageEnable) {
						showFileExistDialog();
					} else {
						sendMessage("Directly start");
					}
				}
				// Because of this return, the category check below runs only when targetUnzipPath
				// is null or empty, FileExtension is null, or the extension is not apa, aph or
				// pdf.
				return;
			}
		}

		if (checkExistInOtherCategory(FileName)) {
			Log.d("DownLoader", "exist in other dir");
			return;
		}

		Log.d("DownLoader", "not exist in other dir");
		
		if (!Config.TargetFile.exists()) {
			createUI();
			newDownloadThread();
			downloadThread.start();
		} else {
			if (Config.duplicateDownloadAlertMessageEnable) {
				showFileExistDialog();
			} else {
				sendMessage("Directly start");
			}
		}
	}
	
	private void showFileExistDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(Utility.getString("fileAlreadyExistsMsg", "檔案已存在"));
		dialog.setMessage(Utility.getString("fileAlreadyExistsTextMsg", "是否要重新下載？"));
		dialog.setPositiveButton(Utility.getString("okMsg", "確定"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						createUI();
						newDownloadThread();
						downloadThread.start();
					}
				});
		dialog.setNegativeButton(Utility.getString("cancelMsg", "取消"),
				new DialogInterface.OnClickListener() {
					// Declining still sends "Directly start", so the existing copy is used.
					public void onClick(DialogInterface dialog, int which) {
						sendMessage("Directly start");
						dialog.cancel();
					}
				});
		dialog.create().show();
	}
	
	
	/**
	 * multiDownloadThread must already be assigned. A second call throws
	 * IllegalThreadStateException, because the same Thread would be started again.
	 */
	public void multiDownloadToSDCard() {
		isMultiDownloadWebService = true;
		createUI();
		multiDownloadThread.start();
	}

	/**
	 * check book exist.
	 */
	private boolean checkExistInOtherCategory(String targetName) {
		// On the first match this shows a dialog and returns true, and the caller stops there. The
		// dialog buttons then decide between deleting and downloading again, or opening the
		// existing copy.
		File checkTargetDirectory = new File(Environment
				.getExternalStorageDirectory()
				+ "/" + Config.ModifyRootDirectoryPath);
		if (checkTargetDirectory.exists()) {
			File filelist[] = checkTargetDirectory.listFiles();
			for (int i = 0; i < filelist.length; i++) {
				// dicName comes from the absolutePath field, not from filelist[i], so it is the
				// same on every pass of this loop.
				dicName = absolutePath.substring(absolutePath.lastIndexOf('/') + 1,absolutePath.length());
				if (dicName.equals("Download") && filelist[i].isDirectory()) {
					continue;
				}
				// listFiles returns null for plain files, and the check below skips them.
				File fileList2[] = filelist[i].listFiles();
				if (fileList2 != null) {
					for (int j = 0; j < fileList2.length; j++) {
						// fileAbsolutePath is a field that the dialog listeners read later, so it
						// must still hold the matched path when this method returns. It is
						// overwritten with "" on every non-match.
						fileAbsolutePath = fileList2[j].getAbsolutePath();
						fileName = fileAbsolutePath.substring(fileAbsolutePath.lastIndexOf('/') + 1,
								fileAbsolutePath.length());
						if (fileName.equals(targetName)) {
							Log.d("downloadDirectoryChange", " File:" + fileName + " Exist!");
							AlertDialog.Builder dialog = new AlertDialog.Builder(context);
							dialog.setTitle(Utility.getString("fileAlreadyExistsMsg", "檔案已存在"));
							dialog.setMessage(Utility.getString("exist2Msg", "已存在於") + dicName+" "+ Utility.getString("fileAlreadyExistsTextMsg", "是否要重新下載？"));										
							dialog.setPositiveButton(Utility.getString("okMsg", "確定"),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											deleteOriginalFile(fileAbsolutePath);
											createUI();
											newDownloadThread();
											downloadThread.start();
										}
									});

							dialog.setNegativeButton(Utility.getString("cancelMsg", "取消"), 
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											
											//設定目標路徑
											Config.setTargetDirectoryPath(fileAbsolutePath);
											Log.d("downloadDirectoryChange", "TargetDirectoryPath = " + Config.getTargetDirectoryPath());
											Log.d("downloadDirectoryChange", "fileAbsolutePath = " + fileAbsolutePath);
											sendMessage("Directly start");																					
											dialog.cancel();																						
										}									
										
									});
							dialog.create().show();

							return true;
						} else {
							fileAbsolutePath = "";
						}
					}
				}
			}
		}
		return false;
	}

	private void chooseCategory() {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(Utility.getString("chooseCategoryMsg", "選擇分類"));
		builder.setNeutralButton(Utility.getString("cancelMsg", "取消"), null);

		File bookcasePath = new File(SDCardRoot.toString() + "/"
				+ Config.ModifyRootDirectoryPath);
		File files[] = bookcasePath.listFiles();
		if (files == null)
			return;

		int fileCount = 0;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				String cateStr = files[i].toString();
				String cateName = cateStr.substring(cateStr.lastIndexOf("/") + 1, cateStr.length());
				// 非書架下的資料夾
				if (cateName.equals("Download") || cateName.equals("電子書籤")) {
					continue;
				}
				fileCount++;
			}
		}

		// 將書架裡目錄存在陣列裡
		ListStr = new String[fileCount];
		int insertIndex = 0;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				String cateStr = files[i].toString();
				String cateName = cateStr.substring(cateStr.lastIndexOf("/") + 1,cateStr.length());
				if (cateName.equals("Download") || cateName.equals("電子書籤")) {
					continue;
				}
				Log.d("cateName", "cateName=" + cateName);
				ListStr[insertIndex] = cateName;
				insertIndex++;
			}
		}

		builder.setItems(ListStr, onSelectedCategory);
		builder.show();
	}

	protected void modifyBookListFile(String xmlPath, String ebookPath) {

		XmlFile = new File(xmlPath);
		if (XmlFile.exists() == false) {
			return;
		}

		BookListDocument = FliperBookCase.loader.LoadXML(XmlFile);

		if (BookListDocument != null) {
			// get book list xml root
			XmlRootElement = BookListDocument.getDocumentElement();

			// The root is detached while its Book entries are edited and appended again below.
			// Dropping the append would save a document with no root.
			BookListDocument.removeChild(XmlRootElement);

			// get all book be saved from parse book to book list
			BookNodeList = XmlRootElement.getElementsByTagName("Book");

			// remove the book entry with the given file path
			for (int i = 0; i < BookNodeList.getLength(); i++) {
				if (((Element) BookNodeList.item(i)).getAttribute("FilePath").equals(ebookPath)) {
					((Element) BookNodeList.item(i)).getParentNode().removeChild(BookNodeList.item(i));

					// Only the first matching entry is removed. Stopping here also avoids walking
					// the live NodeList after it shrinks.
					break;
				}
			}

			// get BookNum, Update BookNum and setAttribute
			BookNum = Integer
					.parseInt(XmlRootElement.getAttribute("BookNum"));
			XmlRootElement.setAttribute("BookNum", String.valueOf(BookNum - 1));

			BookListDocument.appendChild(XmlRootElement);

			WriteBackXmlFile();

		}

	}

	/**
	 * This writes BookListDocument to XmlFile, so modifyBookListFile must have set both first.
	 * Errors are only printed.
	 */
	public void WriteBackXmlFile() {
		try {
			// 輸出改變的 xml document
			DOMSource source = new DOMSource(BookListDocument);
			Transformer xformer = TransformerFactory.newInstance()
					.newTransformer();
			// 設定所要輸出的xml格式
			xformer.setOutputProperty(OutputKeys.METHOD, "xml");
			xformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
			xformer.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", "4");
			xformer.setOutputProperty(OutputKeys.INDENT, "yes");

			// The whole document is rendered to a string before the file is opened, so a transform
			// failure leaves the existing file as it was.
			StringWriter strWtr = new StringWriter();
			StreamResult strResult = new StreamResult(strWtr);
			xformer.transform(source, strResult);

			String strXML = strWtr.toString();
			if (XmlFile.exists() == false)
				XmlFile.createNewFile();
			FileWriter fp = new FileWriter(XmlFile);
			fp.write(strXML);
			fp.close();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 刪除同名舊檔案
	private boolean deleteOriginalFile(String fileAbsolutePath) {
		Log.d("DownLoader", "fileAbsolutePath= " + fileAbsolutePath);
		boolean isDelete = BookEventFunction.deleteBook(fileAbsolutePath);
		if (isDelete) {
			Log.d("DownLoader", "刪除成功");
			return true;
		} else {
			return false;
		}
	}

	private void removeURLFromQueue() {
		// Search and removal happen under the queue's own lock, so they do not interleave with
		// other code that locks it. Only the first equal URL is removed.
		synchronized (DownloadQueue.downloadURLQueue) {
			for (int i = 0; i < DownloadQueue.downloadURLQueue.size(); i++) {
				if (DownloadQueue.downloadURLQueue.get(i).equals(initialURL)) {
					DownloadQueue.downloadURLQueue.remove(i);
					break;
				}
			}
		}
	}

	private void sendMessage(String message) {
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("type", "");
		data.putString("data", message);
		msg.setData(data);
		// handler must be set before any download or dialog path reaches this, otherwise this line
		// throws NullPointerException.
		handler.sendMessage(msg);
	}
	
	// --------------------------------------------------------------
	/**
	 * 確認是否已經存在於資料夾
	 * 
	 * @param name
	 *            : 書名
	 * @param rootPath
	 *            : 書城路徑
	 * @param type
	 *            : 種類 : 目錄，檔案
	 * @return 存在：true，否則false
	 */
	// --------------------------------------------------------------
	public static boolean isExist(String name, String rootPath, String type) {

		File TargetRootDriectory = new File(rootPath);
		File entryFilesList[] = TargetRootDriectory.listFiles();

		Log.d("SynMain", "TargetRootDriectory= " + rootPath);

		// A type other than "Dic" or "File", or a rootPath that cannot be listed, gives false.
		if (type.equals("Dic") && entryFilesList != null) {
			for (int i = 0; i < entryFilesList.length; i++) {
				if (entryFilesList[i].isDirectory()) {
					String LocalName = entryFilesList[i].getName();
					Log.d("SynMain", "Local Dic Name=" + LocalName);

					if (LocalName.equals(name)) {
						Log.d("SynMain", "Local Dic Name=" + LocalName + " 重複");
						return true;
					}
				}
			}
		} else if (type.equals("File") && entryFilesList != null) {
			for (int i = 0; i < entryFilesList.length; i++) {
				// Only the last extension is dropped, so "a.b.apa" matches the name "a.b".
				if (entryFilesList[i].isFile()) {
					String fileName = entryFilesList[i].getName();
					Log.d("SynMain", "Local File Name=" + fileName);
					// files without an extension are compared by their full name
					int dotIndex = fileName.lastIndexOf(".");
					String fileNameNoExt = dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName;
					if (fileNameNoExt.equals(name)) {
						Log.d("SynMain", "Local File Name=" + fileNameNoExt
								+ " 重複");
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * 建立空檔
	 * 
	 * @param path
	 *            : 檔案路徑
	 */
	public static void createTempFile(String path) {

		File file = new File(path);
		if (!file.exists()) {
			try {
				// path must contain '/'. With none, substring(0, -1) throws
				// StringIndexOutOfBoundsException, which the IOException handler does not catch.
				File file2 = new File(path.substring(0, path.lastIndexOf("/")));
				if (!file2.exists()) {
					file2.mkdirs();
				}
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("IOException", "createTempFile: " + e.getMessage() + "\n");
			}
		}
	}

	public void setTargetUnzipPath(String targetUnzipPath) {
		this.targetUnzipPath = targetUnzipPath;
	}

	public void setDownLoadList(ArrayList<HashMap<String, Object>> downLoadList) {
		this.downloadList = downLoadList;
	}

}
