/*
 * STAND-IN for the meeting server (portal web services, uploads, sync relay), not a rebuild of it.
 * It answers the calls the app makes, from the small data folder stubs/server/data/ (hub.xml, books/, signatures/):
 * the .asmx services (HTTP-POST binding, form-encoded, reply <string xmlns="http://tempuri.org/">), the .ashx JSON APIs,
 * the signature and face uploads, the book archives (<AttachName>.apa zipped at request time) and the stored pictures;
 * and on a second port the sync relay (one line per frame, TAB-separated key=value fields, values URL-encoded).
 * State lives in memory, seeded from the data folder at start.
 *
 * Run:  java stubs/server/MeetingHubServer.java [httpPort] [syncPort] [dataDir]   (18080, 18081, stubs/server/data)
 *       java stubs/server/MeetingHubServer.java push ROOM image.png   (joins ROOM on 127.0.0.1:18081 as "presenter" and
 *       sends one DesktopImage frame)
 * Tests: MeetingHubServer.start(httpPort, syncPort, dataDir) ... stop().
 */

package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MeetingHubServer
{
	/** a user account of the portal */
	static class User
	{
		String id, passWord, name;
	}

	/** a member of a meeting (userID set) or a temporary attendee (otherID set) */
	static class Member
	{
		String userID = "", otherID = "", name = "", depName = "", positionName = "";
		int userType;
		volatile boolean signed, signedOut;
		String signInPicture = "", signOutPicture = "";
	}

	static class Meeting
	{
		Map<String, String> attrs = new LinkedHashMap<>();	// RoomID, RoomName, MeetingCode, StartTime, EndTime, ...
		List<String[]> departments = new ArrayList<>();		// {DepartmentID, DepartmentName}
		List<Member> members = new CopyOnWriteArrayList<>();
		List<Map<String, String>> files = new ArrayList<>();	// File attributes from hub.xml
	}

	/** a connection to the sync relay */
	static class Client
	{
		Socket socket;
		BufferedWriter out;
		String user, room;

		synchronized void send(String line)
		{
			try
			{
				out.write(line);
				out.write("\n");
				out.flush();
			}
			catch (IOException e)
			{
				// the reading thread notices the closed socket and removes the member
			}
		}
	}

	private final File dataDir;
	private final String baseUrl;
	private volatile String appVersion;
	private String guestID, guestPassWord;
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, Meeting> meetings = new LinkedHashMap<>();
	private final Map<String, byte[]> signatures = new ConcurrentHashMap<>();	// file name -> picture
	private final Map<String, byte[]> faces = new ConcurrentHashMap<>();		// <user>.jpg -> picture
	private final Map<String, String> gcmIDs = new ConcurrentHashMap<>();		// user -> GCM id
	private int otherCount;

	private HttpServer http;
	private ServerSocket relay;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Map<String, List<Client>> rooms = new HashMap<>();		// room id -> members, first one is the host
	private final List<Client> clients = new CopyOnWriteArrayList<>();

	private MeetingHubServer(int httpPort, File dataDir)
	{
		this.dataDir = dataDir;
		this.baseUrl = "http://127.0.0.1:" + httpPort + "/";
	}

	public static void main(String[] args) throws Exception
	{
		if(args.length > 0 && args[0].equals("push"))
		{
			push(args[1], new File(args[2]));
			return;
		}
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		int syncPort = args.length > 1 ? Integer.parseInt(args[1]) : 18081;
		File dataDir = new File(args.length > 2 ? args[2] : "stubs/server/data");
		start(httpPort, syncPort, dataDir);
		System.out.println("MeetingHubServer: http " + httpPort + ", sync relay " + syncPort + ", data " + dataDir);
	}

	/** loads the data folder and starts the web services and the sync relay */
	public static MeetingHubServer start(int httpPort, int syncPort, File dataDir) throws Exception
	{
		MeetingHubServer server = new MeetingHubServer(httpPort, dataDir);
		server.load();

		InetAddress loopback = InetAddress.getLoopbackAddress();
		server.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		server.http.createContext("/", server::handle);
		server.http.setExecutor(server.pool);

		server.relay = new ServerSocket();
		server.relay.setReuseAddress(true);
		server.relay.bind(new InetSocketAddress(loopback, syncPort));

		server.http.start();
		server.pool.execute(server::acceptLoop);
		return server;
	}

	/** the version GetAppVersion answers (hub.xml's AppVersion until set) */
	public void setAppVersion(String version)
	{
		appVersion = version;
	}

	public void stop()
	{
		http.stop(0);
		try
		{
			relay.close();
		}
		catch (IOException e)
		{
		}
		for(Client c : clients)
			close(c.socket);
		pool.shutdownNow();
	}

	// ---------------------------------------------------------------- data

	private void load() throws Exception
	{
		Element hub = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dataDir, "hub.xml")).getDocumentElement();
		appVersion = hub.getAttribute("AppVersion");
		guestID = hub.getAttribute("GuestID");
		guestPassWord = hub.getAttribute("GuestPassWord");

		for(Element e : children(hub, "User"))
		{
			User u = new User();
			u.id = e.getAttribute("ID");
			u.passWord = e.getAttribute("PassWord");
			u.name = e.getAttribute("Name");
			users.put(u.id, u);
		}

		for(Element e : children(hub, "Meeting"))
		{
			Meeting m = new Meeting();
			m.attrs = attributes(e);
			for(Element d : children(e, "Department"))
				m.departments.add(new String[] { d.getAttribute("ID"), d.getAttribute("Name") });
			for(Element d : children(e, "Member"))
			{
				Member member = new Member();
				member.userID = d.getAttribute("UserID");
				member.name = users.get(member.userID).name;
				member.depName = departmentName(m, d.getAttribute("DepID"));
				member.positionName = d.getAttribute("PositionName");
				member.signed = d.getAttribute("Signed").equals("true");
				member.signInPicture = d.getAttribute("SignInPicture");
				if(!member.signInPicture.isEmpty())
					signatures.put(member.signInPicture, Files.readAllBytes(new File(dataDir, "signatures/" + member.signInPicture).toPath()));
				m.members.add(member);
			}
			for(Element f : children(e, "File"))
				m.files.add(attributes(f));
			meetings.put(m.attrs.get("RoomID"), m);
		}
	}

	private static List<Element> children(Element parent, String tag)
	{
		List<Element> list = new ArrayList<>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for(int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	private static Map<String, String> attributes(Element e)
	{
		Map<String, String> map = new LinkedHashMap<>();
		for(int i = 0; i < e.getAttributes().getLength(); i++)
			map.put(e.getAttributes().item(i).getNodeName(), e.getAttributes().item(i).getNodeValue());
		return map;
	}

	private static String departmentName(Meeting m, String depID)
	{
		for(String[] d : m.departments)
			if(d[0].equals(depID))
				return d[1];
		return "";
	}

	/** the meeting holding the file, with the file's attributes, or null */
	private Object[] findFile(String attachName)
	{
		for(Meeting m : meetings.values())
			for(Map<String, String> f : m.files)
				if(f.get("AttachName").equals(attachName))
					return new Object[] { m, f };
		return null;
	}

	private Member findMember(Meeting m, String userID, String otherID)
	{
		for(Member member : m.members)
		{
			if(!userID.isEmpty() && member.userID.equalsIgnoreCase(userID))
				return member;
			if(userID.isEmpty() && !otherID.isEmpty() && member.otherID.equals(otherID))
				return member;
		}
		return null;
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			// the raw target, since a "//Api/…" path would read as an authority in URI.getPath()
			String rawPath = URLDecoder.decode(ex.getRequestURI().toString().split("\\?")[0], StandardCharsets.UTF_8).replaceAll("/{2,}", "/");
			String path = rawPath.toLowerCase();
			byte[] body = ex.getRequestBody().readAllBytes();

			if(path.endsWith(".asmx") || path.contains(".asmx/"))
			{
				Map<String, String> params = formParams(ex.getRequestURI().getRawQuery());
				params.putAll(formParams(new String(body, StandardCharsets.UTF_8)));
				String answer = webService(path, params);
				if(answer == null)
					reply(ex, 404, "text/plain", "no such method".getBytes(StandardCharsets.UTF_8));
				else
					reply(ex, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<string xmlns=\"http://tempuri.org/\">"
							+ escapeText(answer) + "</string>").getBytes(StandardCharsets.UTF_8));
			}
			else if(path.startsWith("/api/"))
			{
				String answer = api(path, ex, body);
				if(answer == null)
					reply(ex, 404, "text/plain", "no such api".getBytes(StandardCharsets.UTF_8));
				else
					reply(ex, 200, answer.startsWith("{") || answer.startsWith("[") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8",
							answer.getBytes(StandardCharsets.UTF_8));
			}
			else
			{
				byte[] file = null;
				String type = "image/" + (path.endsWith(".png") ? "png" : "jpeg");
				if(path.startsWith("/books/") && path.endsWith(".apa"))
				{
					file = bookArchive(rawPath.substring(7, rawPath.length() - 4));
					type = "application/zip";
				}
				else if(path.startsWith("/signatures/"))
					file = signatures.get(rawPath.substring(12));
				else if(path.startsWith("/faces/"))
					file = faces.get(rawPath.substring(7));
				if(file == null)
					reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else
					reply(ex, 200, type, file);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			reply(ex, 500, "text/plain", ("Error " + e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] bytes) throws IOException
	{
		System.out.println("MeetingHubServer: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(bytes);
		}
	}

	/** the .asmx methods; null for an unknown one */
	private String webService(String path, Map<String, String> p)
	{
		switch (path)
		{
			case "/webservice/loginservice.asmx/mobileloginbystring":
				return login(p.getOrDefault("doc", ""));
			case "/webservice/loginservice.asmx/getuserinfo":
			{
				User u = users.get(p.getOrDefault("UserID", ""));
				return u == null ? "false" : "<UserInfo UserName=\"" + escapeAttr(u.name) + "\" UserID=\"" + escapeAttr(u.id) + "\" />";
			}
			case "/webservice/loginservice.asmx/signinbystring":
			{
				String doc = p.getOrDefault("docString", "");
				Meeting m = meetings.get(tag(doc, "RoomID"));
				Member member = m == null ? null : findMember(m, tag(doc, "UserID"), "");
				if(member == null)
					return "false";
				member.signed = true;
				return "1";
			}
			case "/webservice/appversionservice.asmx/getappversion":
				return appVersion;
			case "/webservice/pushnotificationinfoservice.asmx/registerandroidgcmid":
				if(!users.containsKey(p.getOrDefault("UserID", "")))
					return "0";
				gcmIDs.put(p.get("UserID"), p.getOrDefault("GCM_ID", ""));
				return "1";
			case "/webservice/conferencefileservice.asmx/getmeetingfileinfo":
				return meetingFileInfo(p.containsKey("FileName") ? p.get("FileName") : p.getOrDefault("doc", ""));
			case "/webservice/getfilelistservice.asmx/getlistbystring":
				return fileList(tag(p.getOrDefault("docString", ""), "RoomID"));
			case "/webservice/getconferencedata.asmx/getmeetingsonloginbystring":
				return meetingsOf(tag(p.getOrDefault("docString", ""), "LoginID"));
			default:
				return null;
		}
	}

	/** MobileLoginByString: a room id number when the account may log in, else "false" */
	private String login(String doc)
	{
		String account = tag(doc, "LoginID");
		String passWord;
		try
		{
			passWord = new String(Base64.getDecoder().decode(tag(doc, "PassWord")), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return "false";
		}

		if(account.equals(guestID))
		{
			if(!passWord.equals(guestPassWord))
				return "false";
			String code = tag(doc, "MeetingCode");
			for(Meeting m : meetings.values())
				if(!code.isEmpty() && m.attrs.get("MeetingCode").equals(code))
					return m.attrs.get("RoomID");
			return "false";
		}

		User u = users.get(account);
		if(u == null || !u.passWord.equals(passWord))
			return "false";
		for(Meeting m : meetings.values())
			if(findMember(m, u.id, "") != null)
				return m.attrs.get("RoomID");
		return "1";
	}

	private String meetingFileInfo(String fileName)
	{
		String attachName = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
		Object[] found = findFile(attachName);
		if(found == null)
			return "Error";
		Meeting m = (Meeting) found[0];
		@SuppressWarnings("unchecked")
		Map<String, String> f = (Map<String, String>) found[1];
		StringBuilder sb = new StringBuilder("<MeetingFileInfo");
		for(String key : new String[] { "RoomID", "RoomName", "StartTime", "EndTime", "DelayDeletingHours" })
			attr(sb, key, m.attrs.get(key));
		attr(sb, "CategoryID", f.get("CategoryID"));
		attr(sb, "CategoryName", f.get("CategoryName"));
		attr(sb, "AttachName", attachName);
		attr(sb, "eBookUrl", bookUrl(attachName));
		attr(sb, "Version", f.get("Version"));
		attr(sb, "BookID", f.get("BookID"));
		attr(sb, "MeetingCode", m.attrs.get("MeetingCode"));
		attr(sb, "Outline", m.attrs.get("Outline"));
		attr(sb, "WaterMarkAlpha", f.get("WaterMarkAlpha"));
		return sb.append(" />").toString();
	}

	private String fileList(String roomID)
	{
		Meeting m = meetings.get(roomID);
		if(m == null)
			return "<ConferenceFiles />";
		StringBuilder sb = new StringBuilder("<ConferenceFiles><Room");
		for(String key : new String[] { "RoomID", "RoomName", "StartTime", "EndTime", "DelayDeletingHours", "WaterMarkAlpha" })
			attr(sb, key, m.attrs.get(key));
		sb.append(" />");
		for(Map<String, String> f : m.files)
		{
			sb.append("<File");
			attr(sb, "AttachName", f.get("AttachName"));
			attr(sb, "eBookUrl", bookUrl(f.get("AttachName")));
			for(String key : new String[] { "CategoryID", "CategoryName", "Version", "WaterMarkAlpha" })
				attr(sb, key, f.get(key));
			sb.append(" />");
		}
		return sb.append("</ConferenceFiles>").toString();
	}

	private String meetingsOf(String account)
	{
		StringBuilder sb = new StringBuilder("<Meetings>");
		for(Meeting m : meetings.values())
		{
			if(account.isEmpty() || findMember(m, account, "") == null)
				continue;
			sb.append("<Meeting");
			for(String key : new String[] { "RoomID", "RoomName", "StartTime", "EndTime" })
				attr(sb, key, m.attrs.get(key));
			sb.append(" />");
		}
		return sb.append("</Meetings>").toString();
	}

	private String bookUrl(String attachName)
	{
		return baseUrl + "Books/" + attachName + ".apa";
	}

	/** the .ashx APIs; null for an unknown one */
	private String api(String path, HttpExchange ex, byte[] body) throws IOException
	{
		switch (path)
		{
			case "/api/getattendmember.ashx":
				return attendMembers(meetings.get(json(body).get("RoomID")));
			case "/api/getdepartmentlist.ashx":
			{
				Meeting m = meetings.get(json(body).get("RoomID"));
				List<String> items = new ArrayList<>();
				if(m != null)
					for(String[] d : m.departments)
						items.add("{\"DepartmentID\":" + jsonString(d[0]) + ",\"DepartmentName\":" + jsonString(d[1]) + "}");
				return "[" + String.join(",", items) + "]";
			}
			case "/api/addattendother.ashx":
				return addAttendee(json(body));
			case "/api/signinorsignout.ashx":
				return signInUpload(multipart(ex, body));
			case "/api/facerecognition/uploaduserface.ashx":
			{
				String user = formParams(ex.getRequestURI().getRawQuery()).getOrDefault("userid", "");
				List<Object[]> parts = multipart(ex, body);
				if(!users.containsKey(user) || parts.isEmpty())
					return "Error 查無此人";
				faces.put(user + ".jpg", (byte[]) parts.get(0)[1]);
				return "上傳成功";
			}
			default:
				return null;
		}
	}

	private String attendMembers(Meeting m)
	{
		List<String> items = new ArrayList<>();
		boolean signOut = signOutMode(m);
		if(m != null)
		{
			for(Member member : m.members)
			{
				String file = signOut ? member.signOutPicture : member.signInPicture;
				String picture = file.isEmpty() ? "" : baseUrl + "Signatures/" + file;
				String face = faces.containsKey(member.userID + ".jpg") ? baseUrl + "Faces/" + member.userID + ".jpg" : "";
				items.add("{\"OtherID\":" + jsonString(member.otherID) + ",\"UserID\":" + jsonString(member.userID)
						+ ",\"UserName\":" + jsonString(member.name) + ",\"DepName\":" + jsonString(member.depName)
						+ ",\"PositionName\":" + jsonString(member.positionName) + ",\"SignInStatus\":\"" + (signOut ? member.signedOut : member.signed)
						+ "\",\"SignInOutPicture\":" + jsonString(picture) + ",\"UserType\":" + member.userType
						+ ",\"FaceImgSrc\":" + jsonString(face) + "}");
			}
		}
		return "{\"is_signout\":\"" + (signOut ? 1 : 0) + "\",\"data\":[" + String.join(",", items) + "]}";
	}

	private String addAttendee(Map<String, String> p)
	{
		Meeting m = meetings.get(p.get("RoomID"));
		if(m == null || p.getOrDefault("UserName", "").isEmpty())
			return "Error";
		Member member = new Member();
		synchronized (this)
		{
			member.otherID = "O" + (++otherCount);
		}
		member.name = p.get("UserName");
		member.depName = p.getOrDefault("DepName", "");
		member.positionName = p.getOrDefault("PositionName", "");
		member.userType = 1;
		m.members.add(member);
		return "OK";
	}

	/** api/SignInOrSignOut.ashx: upload.zip holding upload.xml and an optional signature picture */
	private String signInUpload(List<Object[]> parts) throws IOException
	{
		String xml = "";
		String pictureName = null;
		byte[] picture = null;
		for(Object[] part : parts)
		{
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream((byte[]) part[1])))
			{
				for(ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
				{
					String name = e.getName().substring(e.getName().lastIndexOf('/') + 1);
					if(name.equalsIgnoreCase("upload.xml"))
						xml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
					else if(!e.isDirectory())
					{
						pictureName = name;
						picture = zip.readAllBytes();
					}
				}
			}
		}

		Meeting m = meetings.get(tag(xml, "RoomID"));
		String userID;
		try
		{
			userID = new String(Base64.getDecoder().decode(tag(xml, "UserID")), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			userID = "";
		}
		Member member = m == null ? null : findMember(m, userID, tag(xml, "OtherID"));
		if(member == null)
			return "Error 查無此人";

		boolean signOut = signOutMode(m);
		if(picture != null)
		{
			String ext = pictureName.contains(".") ? pictureName.substring(pictureName.lastIndexOf('.')) : ".jpg";
			String id = member.userID.isEmpty() ? member.otherID : member.userID;
			String file = m.attrs.get("RoomID") + "_" + id + "_" + System.currentTimeMillis() + ext;
			signatures.put(file, picture);
			if(signOut)
				member.signOutPicture = file;
			else
				member.signInPicture = file;
		}
		if(signOut)
		{
			member.signedOut = true;
			return "簽退成功";
		}
		member.signed = true;
		return "簽到成功";
	}

	/** a meeting whose SignOut attribute is true takes sign-outs instead of sign-ins */
	private static boolean signOutMode(Meeting m)
	{
		return m != null && "true".equals(m.attrs.get("SignOut"));
	}

	/** zip of the book's page images and index.xml from data/books/<AttachName>/, built now */
	private byte[] bookArchive(String attachName) throws IOException
	{
		File folder = new File(dataDir, "books/" + attachName);
		if(findFile(attachName) == null || !folder.isDirectory())
			return null;
		File[] pages = folder.listFiles();
		Arrays.sort(pages);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			for(File page : pages)
			{
				ZipEntry e = new ZipEntry(page.getName());
				e.setTime(page.lastModified());
				zip.putNextEntry(e);
				zip.write(Files.readAllBytes(page.toPath()));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	// ---------------------------------------------------------------- request reading / answer writing

	private static Map<String, String> formParams(String text)
	{
		Map<String, String> map = new HashMap<>();
		if(text == null || text.isEmpty())
			return map;
		for(String pair : text.split("&"))
		{
			int eq = pair.indexOf('=');
			if(eq > 0)
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	/** the text of the first <name>…</name> in an XML fragment, unescaped; "" when absent */
	private static String tag(String xml, String name)
	{
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		if(!m.find())
			return "";
		return m.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	/** a flat JSON object's members as text (strings unescaped, numbers as written, null as "") */
	private static Map<String, String> json(byte[] body)
	{
		Map<String, String> map = new HashMap<>();
		Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)")
				.matcher(new String(body, StandardCharsets.UTF_8));
		while (m.find())
			map.put(unescapeJson(m.group(1)), m.group(3) != null ? unescapeJson(m.group(3)) : m.group(2).equals("null") ? "" : m.group(2));
		return map;
	}

	private static String unescapeJson(String s)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if(c != '\\' || i + 1 >= s.length())
			{
				sb.append(c);
				continue;
			}
			char n = s.charAt(++i);
			switch (n)
			{
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u': sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
				default: sb.append(n);
			}
		}
		return sb.toString();
	}

	private static String jsonString(String s)
	{
		StringBuilder sb = new StringBuilder("\"");
		for(char c : s.toCharArray())
		{
			if(c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if(c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	/** the file parts of a multipart/form-data body: {fileName, bytes} */
	private static List<Object[]> multipart(HttpExchange ex, byte[] body)
	{
		List<Object[]> parts = new ArrayList<>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if(type == null || !type.contains("boundary="))
			return parts;
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
		String text = new String(body, StandardCharsets.ISO_8859_1);	// one char per byte, so indices are byte offsets
		String delimiter = "--" + boundary;
		int start = text.indexOf(delimiter);
		while (start >= 0)
		{
			int next = text.indexOf("\r\n" + delimiter, start + delimiter.length());
			if(next < 0)
				break;
			int headerEnd = text.indexOf("\r\n\r\n", start);
			if(headerEnd > 0 && headerEnd < next)
			{
				String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
				Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
				if(fn.find())
					parts.add(new Object[] { fn.group(1), Arrays.copyOfRange(body, headerEnd + 4, next) });
			}
			start = next + 2;
		}
		return parts;
	}

	private static void attr(StringBuilder sb, String name, String value)
	{
		sb.append(' ').append(name).append("=\"").append(escapeAttr(value == null ? "" : value)).append('"');
	}

	private static String escapeAttr(String s)
	{
		return escapeText(s).replace("\"", "&quot;");
	}

	private static String escapeText(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---------------------------------------------------------------- sync relay

	private void acceptLoop()
	{
		while (!relay.isClosed())
		{
			try
			{
				Socket socket = relay.accept();
				pool.execute(() -> serve(socket));
			}
			catch (IOException e)
			{
				// closed by stop()
			}
		}
	}

	/** one relay member: a join frame, then frames forwarded to the rest of its room */
	private void serve(Socket socket)
	{
		Client c = new Client();
		c.socket = socket;
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			c.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			Map<String, String> join = frame(in.readLine());
			if(!"1".equals(join.get("Join")) || join.get("User") == null || join.get("Room") == null)
				return;
			c.user = join.get("User");
			c.room = join.get("Room");
			clients.add(c);
			synchronized (rooms)
			{
				List<Client> room = rooms.computeIfAbsent(c.room, k -> new ArrayList<>());
				room.add(c);
				c.send("Role=" + (room.size() == 1 ? "host" : "receiver"));
				sendMembers(room);
			}

			for(String line = in.readLine(); line != null; line = in.readLine())
			{
				synchronized (rooms)
				{
					List<Client> room = rooms.get(c.room);
					if(room == null || !room.contains(c))
						break;
					for(Client other : room)
						if(other != c)
							other.send(line);
					if(room.get(0) == c && "1".equals(frame(line).get("End")))
					{
						// the host ended the session: the room is closed for all
						rooms.remove(c.room);
						for(Client other : room)
							close(other.socket);
						break;
					}
				}
			}
		}
		catch (IOException e)
		{
			// connection lost
		}
		finally
		{
			clients.remove(c);
			close(socket);
			synchronized (rooms)
			{
				List<Client> room = c.room == null ? null : rooms.get(c.room);
				if(room != null)
				{
					boolean wasHost = !room.isEmpty() && room.get(0) == c;
					room.remove(c);
					if(room.isEmpty())
						rooms.remove(c.room);
					else
					{
						// the next member in line takes the host's place
						if(wasHost)
							room.get(0).send("Role=host");
						sendMembers(room);
					}
				}
			}
		}
	}

	private static void sendMembers(List<Client> room)
	{
		List<String> names = new ArrayList<>();
		for(Client member : room)
			names.add(member.user);
		String line = "Members=" + URLEncoder.encode(String.join(",", names), StandardCharsets.UTF_8);
		for(Client member : room)
			member.send(line);
	}

	/** a frame's fields, values URL-decoded */
	private static Map<String, String> frame(String line)
	{
		Map<String, String> map = new HashMap<>();
		if(line == null)
			return map;
		for(String field : line.split("\t"))
		{
			int eq = field.indexOf('=');
			if(eq > 0)
				map.put(field.substring(0, eq), URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static void close(Socket socket)
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
		}
	}

	/** plays the desktop presenter: joins the room as "presenter" and sends one DesktopImage frame */
	private static void push(String room, File image) throws IOException
	{
		try (Socket socket = new Socket("127.0.0.1", 18081))
		{
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out.write("Join=1\tUser=presenter\tRoom=" + URLEncoder.encode(room, StandardCharsets.UTF_8) + "\n");
			out.flush();
			System.out.println("relay: " + in.readLine());
			String picture = Base64.getEncoder().encodeToString(Files.readAllBytes(image.toPath()));
			out.write("DesktopImage=" + URLEncoder.encode(picture, StandardCharsets.UTF_8) + "\n");
			out.flush();
			socket.shutdownOutput();
			while (in.readLine() != null)
			{
				// wait until the relay has taken the frame and closed its end
			}
		}
		System.out.println("pushed " + image + " to room " + room);
	}
}
