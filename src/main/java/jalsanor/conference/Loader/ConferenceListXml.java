/*
 * Loads and stores the conference room list as roomList.xml under the app's modified root
 * directory. loadFile parses the file with ConferenceListParser into nested maps. saveFile takes
 * such a list and writes it back on a background thread using runnable, turning map entries into
 * attributes and the CategoryList and BookList entries into child elements. Both paths share the
 * list through the RoomList field, and the write reuses the Room, Category and Book fields as
 * cursors while it walks the tree.
 */
package jalsanor.conference.Loader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import jalsanor.hamastars.ebook.Loader.Config;

public class ConferenceListXml {
	String XmlFilePath;
	String DEV = "ConferenceListXml";
	File XmlFile;
	
	private ArrayList<Object> RoomList;
	private HashMap<String, Object> Room;
	private ArrayList<HashMap<String, Object>> CategoryList;
	private HashMap<String, Object> Category;
	private ArrayList<HashMap<String, Object>> BookList;
	private HashMap<String, Object> Book;
	
	Thread saveThread = new Thread(){
		@Override
		public void run(){
			XmlSerializer xmlSerializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();	
	        try {
	        	xmlSerializer.setOutput(writer);
	        	xmlSerializer.startTag("", "RoomList");
	        	
	        	for(int k=0;k<RoomList.size();k++){
	        		Room = (HashMap<String, Object>)RoomList.get(k);
		        	xmlSerializer.startTag("", "Room");
	        		
		        	for(String key : Room.keySet()){
		        		if(!key.equals("CategoryList")){
			        		Log.d(DEV, key + ": " + Room.get(key).toString());
		        			xmlSerializer.attribute("", key, Room.get(key).toString());
		        		}
		        	}
		        	
		        	for(String key : Room.keySet()){
		        		if(key.equals("CategoryList")){
				        	CategoryList = (ArrayList<HashMap<String, Object>>)Room.get("CategoryList");
				        	for(int i=0;i<CategoryList.size();i++){
				        		Category = CategoryList.get(i);
				        		xmlSerializer.startTag("", "Category");
				        		
				        		for(String categoryKey : Category.keySet()){
					        		if(!categoryKey.equals("BookList")){
						        		xmlSerializer.attribute("", categoryKey, Category.get(categoryKey).toString());
					        		}
				        		}
				        	   
				        		for(String categoryKey : Category.keySet()){
					        		if(categoryKey.equals("BookList")){
							        	BookList = (ArrayList<HashMap<String, Object>>)Category.get(categoryKey);
							        	for(int j=0;j<BookList.size();j++){
							        		Book = BookList.get(j);
							        		xmlSerializer.startTag("", "Book");
							        		xmlSerializer.attribute("", "AttachName", Book.get("AttachName").toString());
							        		xmlSerializer.attribute("", "Path", Book.get("Path").toString());
							        		if(Book.containsKey("Version"))
							        			xmlSerializer.attribute("", "Version", Book.get("Version").toString());
							        		if(Book.containsKey("WaterMarkAlpha"))
							        			xmlSerializer.attribute("", "WaterMarkAlpha", Book.get("WaterMarkAlpha").toString());
							        		xmlSerializer.endTag("", "Book");
							        	}
					        		}
					        		
				        		}

				        		xmlSerializer.endTag("", "Category");	
				        	}
		        		}
		        	}
		        	
		        	xmlSerializer.endTag("", "Room");
	        	}

	        	xmlSerializer.endTag("", "RoomList");
	        	xmlSerializer.endDocument();
	        	
	        	FileWriter xmlWriter = new FileWriter(XmlFilePath);
		    	try {
		    		xmlWriter.write(writer.toString());
		    	} finally {
		    		xmlWriter.close();
		    	}
	        	Log.d(DEV, "save " + XmlFilePath + " success");
			} catch (IOException e) {
				e.printStackTrace();
			}


	        sendMessage("save end");
		}
	};
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.getData().getString("data").equals("save start")){
				if(saveThread.isAlive()){
					saveThread.resume();
				}else{
					saveThread.start();
				}
			}else if(msg.getData().getString("data").equals("save end")){
				saveThread.stop();
				if(saveThread.isAlive())
					saveThread.interrupt();
			}
		}
	};
	
	
	/**
	 * Creates the parent directory if it is absent so the later FileWriter can open the file; the
	 * file itself is not created here.
	 */
	public ConferenceListXml(){
		XmlFilePath = Config.SDCardRoot + File.separator + Config.ModifyRootDirectoryPath + File.separator + "roomList.xml";
		
    	File file = new File(Config.SDCardRoot + File.separator + Config.ModifyRootDirectoryPath);
    	if(!file.exists()){
    		file.mkdirs();
    	}
	}
	
	/**
	 * On any parse or read error, including a missing file, the error is logged and the previous
	 * RoomList is returned, which is null if nothing was loaded before.
	 */
	public ArrayList<Object> loadFile(){
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			ConferenceListParser ConferenceList = new ConferenceListParser();
			parser.parse(new File(XmlFilePath), ConferenceList);

			RoomList = ConferenceList.getRoomList();
			
			Log.d(DEV, "read " + XmlFilePath + " success");
			Log.d(DEV, "loadFile RoomList size=" + RoomList.size());
		} catch (ParserConfigurationException e) {
			Log.e(DEV, "ParserConfigurationException " + e.toString());
		} catch (SAXException e) {
			Log.e(DEV, "SAXException " + e.toString());
		} catch (IOException e) {
			Log.e(DEV, "IOException " + e.toString());
		}
		
		return RoomList;
	}

	
	/**
	 * Returns immediately, and the file is written later on a new thread. The list is stored by
	 * reference, so changes made to it before that thread reads them can appear in the file.
	 */
	public void saveFile(ArrayList<Object> RoomList){
		this.RoomList = RoomList;
		
		Thread th = new Thread(runnable);
		th.start();
	}
	
	
	
	private void sendMessage(String string){
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("data", string);
		msg.setData(data);
		
		handler.sendMessage(msg);
	}
	
	
	
	
	/**
	 * Serialises RoomList to an in-memory string first and opens the file only after the whole
	 * tree is built, so a failure during serialisation leaves the old file untouched.
	 */
	Runnable runnable = new Runnable(){
		@Override
		public void run() {
			XmlSerializer xmlSerializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();	
	        try {
	        	xmlSerializer.setOutput(writer);
	        	// The UTF-8 declaration with standalone set to yes is written here; the FileWriter
	        	// later uses the platform default charset, which on Android is UTF-8.
	        	xmlSerializer.startDocument("UTF-8", true);
	        	xmlSerializer.startTag("", "RoomList");
	        	
	        	// For example, one room with one category of two books gives a RoomList element
	        	// holding one Room, which holds one Category, which holds two Book elements.
	        	for(int k=0;k<RoomList.size();k++){
	        		Room = (HashMap<String, Object>)RoomList.get(k);
		        	xmlSerializer.startTag("", "Room");
	        		
		        	// Every room key other than CategoryList becomes an attribute via toString, in
		        	// HashMap iteration order, so attribute order in the file can differ from the
		        	// order that was read.
		        	for(String key : Room.keySet()){
		        		if(!key.equals("CategoryList")){
			        		Log.d(DEV, key + ": " + Room.get(key).toString());
		        			xmlSerializer.attribute("", key, Room.get(key).toString());
		        		}
		        	}
		        	
		        	// A second pass emits the categories after all attributes, because an
		        	// XmlSerializer needs every attribute of a tag before any child tag is
		        	// started.
		        	for(String key : Room.keySet()){
		        		if(key.equals("CategoryList")){
			        	CategoryList = (ArrayList<HashMap<String, Object>>)Room.get("CategoryList");
			        	for(int i=0;i<CategoryList.size();i++){
			        		Category = CategoryList.get(i);
			        		xmlSerializer.startTag("", "Category");
			        		
			        		for(String categoryKey : Category.keySet()){
				        		if(!categoryKey.equals("BookList")){
					        		xmlSerializer.attribute("", categoryKey, Category.get(categoryKey).toString());
				        		}
			        		}
			        	   
			        		for(String categoryKey : Category.keySet()){
				        		if(categoryKey.equals("BookList")){
						        	BookList = (ArrayList<HashMap<String, Object>>)Category.get(categoryKey);
						        	for(int j=0;j<BookList.size();j++){
						        		Book = BookList.get(j);
						        		// Books are written from fixed keys: AttachName and Path
						        		// must be present, while Version and WaterMarkAlpha are
						        		// written only when present; any other book attribute read
						        		// from the file is left out on save.
						        		xmlSerializer.startTag("", "Book");
						        		xmlSerializer.attribute("", "AttachName", Book.get("AttachName").toString());
						        		xmlSerializer.attribute("", "Path", Book.get("Path").toString());
						        		if(Book.containsKey("Version"))
						        			xmlSerializer.attribute("", "Version", Book.get("Version").toString());
						        		if(Book.containsKey("WaterMarkAlpha"))
						        			xmlSerializer.attribute("", "WaterMarkAlpha", Book.get("WaterMarkAlpha").toString());
						        		xmlSerializer.endTag("", "Book");
						        	}
				        		}
				        		
			        		}

			        		xmlSerializer.endTag("", "Category");	
			        	}
		        		}
		        	}
		        	
		        	xmlSerializer.endTag("", "Room");
	        	}

	        	xmlSerializer.endTag("", "RoomList");
	        	xmlSerializer.endDocument();
	        	
	        	// FileWriter truncates any existing roomList.xml; the finally closes it even when
	        	// write fails, and any IOException is only printed.
	        	FileWriter xmlWriter = new FileWriter(XmlFilePath);
		    	try {
		    		xmlWriter.write(writer.toString());
		    	} finally {
		    		xmlWriter.close();
		    	}
	        	Log.d(DEV, "save " + XmlFilePath + " success");
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		
	};
	
	
}
