/*
 * Fetches a meeting room's file list from a web service, or takes one handed in, and turns it into
 * downloads on the thread that built this object. start() builds the request in getSendXMLString
 * on a background thread, saves and SAX-parses the reply in parseXML, and posts to mHandler.
 * startDownloadByArrayList sets the list and posts directly. Both paths share the
 * conferenceFilesList and RoomName fields with the handler. Depending on
 * Config.eBookHubSynDownload, the handler either queues one book at a time through the static
 * DownloadQueue, or builds a batch list for DownLoader after checking folders and version marker
 * files.
 */
package jalsanor.conference.web;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import jalsanor.conference.Controller;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.MeetingHub.Loader.ConferenceRoomAndFilesXmlParser;
import jalsanor.hamastars.ebook.Web.DownloadQueue;
import jalsanor.hamastars.ebook.Web.DownloadingBook;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.WebService;

public class MultiDownLoader {
	/**
	 * Tag used for every log line in this class.
	 */
	final String DEV = "MultiDownLoader";

	private Context activity;
	private Handler mHandler;
	/**
	 * Written by parseXML on the worker thread or by startDownloadByArrayList, then read by the
	 * handler. Each map may carry eBookUrl, Url or URL, Version or Ver, CategoryName and
	 * AttachName.
	 */
	private ArrayList<HashMap<String, Object>> conferenceFilesList;
	/**
	 * Filled only by parseXML, so it stays empty when the list comes from
	 * startDownloadByArrayList; it is written into each index2.dat.
	 */
	private String RoomName = "";
	/**
	 * Only the batch (non-synchronous) branch passes this on, to DownLoader.
	 */
	public  boolean directToBookCase=true;
	String returnXML;
	public MultiDownLoader(Context activity) {

		this.activity = activity;
		// The queue is static and shared, so only the first instance creates it and later
		// instances reuse the same list.
		if(DownloadQueue.downloadURLQueue==null)
			DownloadQueue.downloadURLQueue = new ArrayList<DownloadingBook>();
		
		// A no-argument Handler binds to the current thread's Looper, so the constructor must run
		// on a thread that has one; handleMessage then runs there.
		initialHandler();
	}

	
	public void startDownloadByArrayList(ArrayList<HashMap<String, Object>> conferenceFilesList){
		Log.d(DEV, "startDownloadByArrayList");
		
		this.conferenceFilesList = conferenceFilesList;
		// The handler ignores what, so an empty Message is enough to start processing the given
		// list.
		mHandler.sendMessage(new Message() );

	}
	
	public void start() {
		// The network call runs off the constructing thread; results reach the handler only
		// through a message.
		new Thread() {
			public void run() {
				String sendXML = getSendXMLString();
				WebService webService = new WebService(
						Config.GetFileListServiceURL, 
						"GetListByString");
				
				returnXML = webService.getWebServiceReportString("docString",
						sendXML);

				Log.d(DEV, "returnXML=" + returnXML);
				// These three replies count as failure, and no message is sent, so nothing is
				// downloaded for this call.
				if (returnXML.equals("<ConferenceFiles />")
						|| returnXML.equals("false") || returnXML.equals("Error")) {
					// webservice failed
					Log.d(DEV, "webService failed");
				} else {
					Log.d(DEV, "webService sucess");
					// parseXML also assigns conferenceFilesList and RoomName itself; the handler
					// reads the fields, not the return value.
					conferenceFilesList = parseXML(returnXML);
					Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessage(msg);
				}

			}
		}.start();
	}

	private ArrayList<HashMap<String, Object>> parseXML(String xml) {
		// The reply is saved to a fixed file and parsed from disk, so each call overwrites the
		// previous copy.
		String XMLPath = Config.SDCardRoot + "/"
				+ Config.ModifyRootDirectoryPath + "/conferenceFiles.xml";

		byte[] returnXMLData = xml.getBytes();
		FileOutputStream writer;
		// A write failure is only printed, and parsing still reads whatever file is already at
		// XMLPath.
		try {
			writer = new FileOutputStream(XMLPath);
			writer.write(returnXMLData);
			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// create sax parser factory
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// do not resolve external entities where the parser supports it
		try {
			// This turns off external entity resolution; if the parser rejects a feature, the
			// error is logged and parsing goes on.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			Log.e(DEV, "setFeature  " + e.toString());
		}
		// start parsing
		ConferenceRoomAndFilesXmlParser cRoomXmlParser = new ConferenceRoomAndFilesXmlParser(
				activity);
		try {
			// The parser fills cRoomXmlParser through callbacks; after an exception, the fields
			// read below hold whatever it had collected so far.
			factory.newSAXParser().parse(new File(XMLPath), cRoomXmlParser);
		} catch (ParserConfigurationException e) {

			e.printStackTrace();
			Log.e(DEV, "ParserConfigurationException  " + e.toString());
		} catch (SAXException e) {
			e.printStackTrace();
			Log.e(DEV, "SAXException  " + e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(DEV, "IOException  " + e.toString());
		}
		this.RoomName = cRoomXmlParser.RoomName;
		conferenceFilesList = cRoomXmlParser.getConferenceFilesList();
		return conferenceFilesList;
	}

	private void initialHandler() {
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// A null list, for example one passed to startDownloadByArrayList, only logs.
				if (conferenceFilesList != null) {
					Log.d(DEV, "start download!");
					// Indexes match conferenceFilesList, and true means the book's folder already
					// existed before this pass.
					boolean downloadOK[] = new boolean [conferenceFilesList.size()];
					if(Config.eBookHubSynDownload)
					{
						{
							for (int i = 0; i < conferenceFilesList.size(); i++) {
								// The folder name is the text between the last '/' and the last
								// '.' of eBookUrl, for example "a/b/Agenda.apa" gives "Agenda".
								String dirName =conferenceFilesList.get(i).get("eBookUrl").toString().substring(conferenceFilesList.get(i).get("eBookUrl").toString().lastIndexOf("/")+1, conferenceFilesList.get(i).get("eBookUrl").toString().lastIndexOf("."));
								// Names that could leave the root folder are skipped, and the
								// second loop skips them the same way.
								if(!isPlainName(dirName)) {
									Log.e(DEV, "invalid directory name: " + dirName);
									continue;
								}
								File file = new File(Config.SDCardRoot + File.separator + Config.NewRootDirectoryPath+File.separator+dirName);
								// A missing book gets its folder, a Resource/TEMP entry and an
								// index2.dat holding its list position i before any download
								// starts.
								if(file.exists()	) downloadOK[i]=true;
								else if(Config.eBookHubSynDownload ) {
									createTempFile(Config.SDCardRoot + File.separator + Config.NewRootDirectoryPath+File.separator+dirName+File.separator+"Resource"+File.separator+"TEMP");
									createIndex2File(Config.SDCardRoot + File.separator + Config.NewRootDirectoryPath+File.separator+dirName,conferenceFilesList.get(i),i);
								}	
							}
						}		
						// existCount counts only entries whose folder existed before this pass.
						int existCount=0;
						for (int i = 0; i < conferenceFilesList.size(); i++) {
							String eBookName = conferenceFilesList.get(i).get("eBookUrl").toString().substring(conferenceFilesList.get(i).get("eBookUrl").toString().lastIndexOf("/")+1, conferenceFilesList.get(i).get("eBookUrl").toString().lastIndexOf("."));
							if(!isPlainName(eBookName))
								continue;
					 		if(downloadOK[i])
					 			existCount++;
					 		else{
					 			// Adding to the queue and checking its size happen under one lock.
					 			// A size below 2 after the add means the queue was empty, so only
					 			// then does this entry's download start at once; otherwise it is
					 			// only queued.
					 			synchronized(DownloadQueue.downloadURLQueue){
					 				jalsanor.hamastars.ebook.Web.DownLoader dl=new jalsanor.hamastars.ebook.Web.DownLoader(activity,conferenceFilesList.get(i).get("eBookUrl").toString());
									DownloadQueue.downloadURLQueue.add(new DownloadingBook(conferenceFilesList.get(i).get("eBookUrl").toString(),"books",""));
									Log.d("Queue","downloadURLQueue num="+DownloadQueue.downloadURLQueue.size());
						 			if(DownloadQueue.downloadURLQueue.size()<2){
						 				dl.downloadToSDCard(false, false, "");
						 			}
					 			}	
					 		}
					 	}
			
						if(Config.eBookHubSynDownload) {
							// The bookcase opens only when every entry already existed. A skipped
							// invalid name is never counted, so with 3 entries and one bad name
							// existCount reaches at most 2 and the bookcase does not open.
							if(existCount==conferenceFilesList.size()){
									Intent intent = new Intent();
									intent.setClass(activity, FliperBookCase.class);
									activity.startActivity(intent);
							}
						}
					}else {
						// Batch mode collects the entries to fetch into DownloadList, then hands
						// them to DownLoader at the end.
						ArrayList<HashMap<String, Object>> DownloadList = new ArrayList<HashMap<String, Object>>();
						// These keep their values between iterations. When an entry has no URL
						// key, type is reset to null, and that null is what stops a stale
						// DirectoryPath from being used below.
						String Version,DirectoryPath=null,type=null;
						boolean deleteOldVersion =false;
						// downloadHash is static and cleared on each pass; it maps a URL to its
						// list index, but only for entries keyed "Url".
						if(GlobalSetting.downloadHash == null)
							GlobalSetting.downloadHash =  new HashMap();
						GlobalSetting.downloadHash.clear();
						for(int i=0; i < conferenceFilesList.size(); i++){
							// The version comes from Version, else Ver, else defaults to "1"; the
							// value "-1" marks the entry for deletion.
							if ( conferenceFilesList.get(i).containsKey("Version")) {
								Version = conferenceFilesList.get(i).get("Version").toString();
		
							} else if ( conferenceFilesList.get(i).containsKey("Ver")) {
								Version = conferenceFilesList.get(i).get("Ver").toString();
		
							}else{
								Version="1";
							}
							deleteOldVersion = Version.equals("-1");
						
							// For "a/b/Report.pdf", DirectoryPath becomes "Report" and type
							// becomes "pdf"; the same split is used for Url and URL.
							if ( conferenceFilesList.get(i).containsKey("eBookUrl")) {
								DirectoryPath = conferenceFilesList.get(i).get("eBookUrl").toString().substring(conferenceFilesList.get(i).get("eBookUrl").toString().lastIndexOf("/")+1, conferenceFilesList.get(i).get("eBookUrl").toString().lastIndexOf("."));
								type = conferenceFilesList.get(i).get("eBookUrl").toString().substring(conferenceFilesList.get(i).get("eBookUrl").toString().lastIndexOf(".")+1,conferenceFilesList.get(i).get("eBookUrl").toString().length());
								
							}else if ( conferenceFilesList.get(i).containsKey("Url")) {
								// Only the Url branch catches a failed split, logging it and
								// skipping the entry.
								try
								{
									DirectoryPath = conferenceFilesList.get(i).get("Url").toString().substring(conferenceFilesList.get(i).get("Url").toString().lastIndexOf("/")+1, conferenceFilesList.get(i).get("Url").toString().lastIndexOf("."));
									type = conferenceFilesList.get(i).get("Url").toString().substring(conferenceFilesList.get(i).get("Url").toString().lastIndexOf(".")+1,conferenceFilesList.get(i).get("Url").toString().length());
									GlobalSetting.downloadHash.put(conferenceFilesList.get(i).get("Url").toString(),i);
								}catch(Exception e)
								{
										Log.e(DEV, e.toString());
										continue;
								}
								
							} else if ( conferenceFilesList.get(i).containsKey("URL")) {
								DirectoryPath = conferenceFilesList.get(i).get("URL").toString().substring(conferenceFilesList.get(i).get("URL").toString().lastIndexOf("/")+1, conferenceFilesList.get(i).get("URL").toString().lastIndexOf("."));
								type = conferenceFilesList.get(i).get("URL").toString().substring(conferenceFilesList.get(i).get("URL").toString().lastIndexOf(".")+1,conferenceFilesList.get(i).get("URL").toString().length());
							} else {
								type = null;
							}
							if(type != null && !isPlainName(DirectoryPath)) {
								Log.e(DEV, "invalid directory name: " + DirectoryPath);
								continue;
							}
						
							/************************************************************
							 * if version of file is -1 delete folder
							 * *********************************************************/
							if(deleteOldVersion && type != null && DirectoryPath != null)
							{
								if(type.equals("apa") || type.equals("aph"))
								{
									FileOperation.delFolder(Config.BaseTargetDirectoryPath 
											+ '/' + GlobalSetting.meetingRoomID 
											+ File.separator
											+ "Books/" + DirectoryPath);		
								}
								else if(type.equals("pdf"))
								{
									FileOperation.delFolder(Config.BaseTargetDirectoryPath 
											+ '/' + GlobalSetting.meetingRoomID 
											+ File.separator
											+ "PDF/" + DirectoryPath);		
								}
							}
							else if(type != null && (type.equals("apa") || type.equals("pdf") || type.equals("aph")))
							{
								File file = null;
								// Meeting versions 1.1 and 1.2 use a per-room tree with PDF and
								// Books subfolders, created when missing. Other versions use the
								// flat NewRootDirectoryPath folder.
								if ((Config.meetingVersion.equals("1.1") || Config.meetingVersion.equals("1.2")) ){
									
									if(type.equals("pdf"))
									{
										
										file = new File(Config.BaseTargetDirectoryPath 
												+ '/' + GlobalSetting.meetingRoomID 
												+ File.separator
												+ "PDF" 
												+ File.separator + DirectoryPath);
										File PDFdir = new File(Config.BaseTargetDirectoryPath 
												+ '/' + GlobalSetting.meetingRoomID 
												+ File.separator
												+ "PDF");
										if(!PDFdir.exists())PDFdir.mkdirs();
									}
									else if(type.equals("apa") || type.equals("aph"))
									{
										file = new File(Config.BaseTargetDirectoryPath 
												+ '/' + GlobalSetting.meetingRoomID 
												+ File.separator
												+"Books" + File.separator + DirectoryPath);
										File Booksdir = new File(Config.BaseTargetDirectoryPath 
												+ '/' + GlobalSetting.meetingRoomID 
												+ File.separator
												+"Books");
										if(!Booksdir.exists())Booksdir.mkdirs();
									}
								} else {
									file = new File(Config.SDCardRoot + File.separator + Config.NewRootDirectoryPath+File.separator+DirectoryPath);
								}
							
								/***************************************
								 *  check file is exist or not then decide need download or not
								 ****************************************/
								if(file != null){
									if(file.exists()) {					
										// Under these two flags, an empty file named after the
										// version inside the folder records what was fetched. For
										// example, folder Report holding "3" with list version "3"
										// is skipped, while version "4" is downloaded and gets a
										// "4" marker. Under other settings, an existing folder
										// alone means no download.
										if(Config.isExecutiveYuan || Config.isControlYuan){
											File fileVersion = new File(file.getAbsolutePath()+ "/" +Version);
										
											if(fileVersion.exists()){
												Log.d(DEV, fileVersion.getAbsolutePath()+" exist, and is the same Version, need not download");
											}else{
												
												Log.d(DEV,fileVersion.getAbsolutePath()+ " exist, but is not the same Version, need download" );
												DownloadList.add(conferenceFilesList.get(i));
												
												try {
													if(!file.exists())file.mkdirs();
													fileVersion.createNewFile();

												} catch (IOException e) {
													Log.e(DEV, e.toString());
												}
											}
										}else Log.d(DEV, file.getAbsolutePath()+" exist, need not download");
									} else {
										Log.d(DEV, file.getAbsolutePath()+" need download" );
										// A missing folder is always downloaded; under the two
										// flags the folder and version marker are created in
										// advance.
										DownloadList.add(conferenceFilesList.get(i));
										try {
											if(Config.isExecutiveYuan || Config.isControlYuan){
												if(!file.exists())file.mkdirs();
												File fileVersion = new File(file.getAbsolutePath()+ "/" +Version);
												fileVersion.createNewFile();
											}
										} catch (IOException e) {
											Log.e(DEV, e.toString());
										}
									}
								}
								
							}	
						}
						
						// This DownLoader is the class of this package, resolved without an
						// import, not the fully qualified one used in the synchronous branch.
						DownLoader dl = new DownLoader(activity);
						dl.setDownLoadList(DownloadList);
						dl.directToBookCase = directToBookCase;
						
						// This runs even when DownloadList is empty.
						dl.multiDownloadToSDCard();
						
					}
				} else {
					Log.d(DEV, "conferenceFilesList=" + "null");
				}
			}
		};
	}

	/**
	 * Builds the request body with the room ID and a device kind, for example a tablet yields
	 * <Device>AndroidPad</Device>.
	 */
	public String getSendXMLString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		buffer.append("<RoomData>");
		buffer.append("<RoomID>");
		buffer.append(GlobalSetting.meetingRoomID);
		buffer.append("</RoomID>");
		buffer.append("<Device>");
		if (Config.platForm == GlobalSetting.PlatForm.Tablet)
			buffer.append("AndroidPad");
		else
			buffer.append("AndroidPhone");

		buffer.append("</Device>");
		buffer.append("</RoomData>");
		Log.d(DEV, "SendXML=" + buffer.toString());
		return buffer.toString();
	}
	
	/**
	 * Accepts a single path element only. "Agenda" passes, while null, "", ".", ".." and any name
	 * containing '/', '\\' or the platform separator fail.
	 */
	private boolean isPlainName(String name)
	{
		return name != null && name.length() > 0
				&& !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.indexOf(File.separatorChar) < 0;
	}

	/**
	 * mkdirs makes every element of the path a directory, the last one included; nothing happens
	 * when the path already exists.
	 */
	private void createTempFile(String DirectoryPath)
	{
		Log.d(DEV, "createTempFile path="+ DirectoryPath);
		File file = new File(DirectoryPath);
		if(!file.exists())
		{
			file.mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(DEV, "createTempFile: " + e.getMessage() + "\n");
			} 
		}
	}

	/**
	 * Runs only when Config.conferenceBookcase is set. It writes one <Book> element with escaped
	 * RoomName, CategoryName and AttachName plus Position, the list index, so index 2 gives
	 * Position="2".
	 */
	private void createIndex2File(String DirectoryPath,HashMap<String, Object> data, int numberInConference){
		// construct xml format string
		if (Config.conferenceBookcase) {
			StringBuffer strBuffer = new StringBuffer();
			strBuffer
					.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
			strBuffer.append("<Book ");
			strBuffer.append("RoomName=" + '"' + Controller.escapeXml(this.RoomName) + '"' + ' ');
			strBuffer.append("CategoryName=" + '"'
					+ Controller.escapeXml(data.get("CategoryName").toString()) + '"'
					+ ' ');
			strBuffer.append("AttachName=" + '"'
					+ Controller.escapeXml(data.get("AttachName").toString()) + '"'
					+ ' ');
			strBuffer.append("Position=" + '"'
					+ numberInConference + '"' + ' ');
			strBuffer.append("/>");

			String XMLPath = DirectoryPath 
					+ "/index2.dat";
			File xmlFile = new File(XMLPath);
			
			
			// Any old index2.dat is deleted before the new one is written.
			if(xmlFile.exists()) xmlFile.delete();
			Log.d(DEV, "XMLpath=" + XMLPath);
			Log.d(DEV, "str=" + strBuffer.toString());

			byte[] returnXMLData = strBuffer.toString().getBytes();
			FileOutputStream writer;
			try {
				writer = new FileOutputStream(XMLPath);
				writer.write(returnXMLData);
				writer.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
}
