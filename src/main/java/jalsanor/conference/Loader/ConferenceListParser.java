/*
 * SAX handler that rebuilds the room list XML as nested maps. Each room or conference element
 * becomes a map of its attributes plus a CategoryList, each category a map plus a BookList, and
 * each book a plain attribute map. Elements attach to the most recently opened parent, so the
 * document must nest them as root, room, category, book.
 */
package jalsanor.conference.Loader;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConferenceListParser extends DefaultHandler {
	
	private StringBuffer		buf;
	private ArrayList<Object>	RoomList;
	private HashMap<String, Object> Room;
	private ArrayList<HashMap<String, Object>> CategoryList;
	private HashMap<String, Object> Category;
	private ArrayList<HashMap<String, Object>> BookList;
	private HashMap<String, Object> Book;
	
	@Override
	public void startDocument () throws SAXException{
		buf = new StringBuffer();
	}
	
	@Override
	public void endDocument() throws SAXException{
	}  
	
	@Override  
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException{
		// RoomList and TodayMeetings are both accepted as the root, and Room and Conference both
		// as a room; a second root element starts a fresh list and drops the rooms read before it.
		if(qName.equals("RoomList") || qName.equals("TodayMeetings")){
			RoomList = new ArrayList<Object>();
		}else if(qName.equals("Room") || qName.equals("Conference")){
			CategoryList = new ArrayList<HashMap<String, Object>>(); 
			Room = attributeToHashMap(attributes);
			Room.put("CategoryList", CategoryList);
			RoomList.add(Room);
		}else if(qName.equals("Category")){
			BookList = new ArrayList<HashMap<String, Object>>(); 
			Category = attributeToHashMap(attributes);
			Category.put("BookList", BookList);
			CategoryList.add(Category);
		}else if(qName.equals("Book")){
			Book = attributeToHashMap(attributes);
			BookList.add(Book);
		}
	}
	  
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		buf.setLength(0);
	}  
	
	@Override
	public void startPrefixMapping(String prefix, String uri) {
	}

	@Override
	public void endPrefixMapping(String prefix) {
	}	
	
	@Override   
	public void characters(char[] ch, int start, int length) throws SAXException {  
		buf.append(ch, start, length);
	}
	
	/**
	 * Copies every attribute as qualified name to string value; an element with no attributes
	 * yields an empty map.
	 */
	private HashMap<String, Object> attributeToHashMap(Attributes attributes){
		HashMap<String, Object> attribute = new HashMap<String, Object>();
		for (short i = 0; i < attributes.getLength(); i++){
			attribute.put(attributes.getQName(i), attributes.getValue(i));
		}
		return attribute;
	}
	
	/**
	 * Returns null if no RoomList or TodayMeetings element was seen.
	 */
	public ArrayList<Object> getRoomList(){
		return RoomList;
	}
}
