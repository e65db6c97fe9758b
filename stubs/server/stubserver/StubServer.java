/*
 * Stand-in server for the outside servers this app names; it answers them on 127.0.0.1, ports 80
 * and 443 (or the system properties stub.http.port and stub.https.port), once stubs/hosts maps
 * their names there. Every answer is worked out from the request and the files under stubs/data
 * (or the system property stub.data):
 * - <host>/<path> is a plain file of that host (feeds, article pages, images, catalog and
 *   default-channel OPML); the files whose root is <rss> or Atom <feed> are the feeds the searches
 *   search; a region's catalog or default-channel list that has no file is the default region's,
 *   made that region's own;
 * - locales lists the regions (lcid, locale, catalog mapping) the locators and the region lookup
 *   know;
 * - facebook.json holds the Graph users (with their tokens), pages and groups and their posts;
 * - icon.png answers favicons and Graph pictures, thumb.jpg the video thumbnails.
 * HTTPS uses the key store the build makes (the JVM's javax.net.ssl.trustStore, which the runs
 * trust). Plain sockets rather than com.sun.net.httpserver, which answers 400 to the raw '"' and
 * '|' the app puts in its Graph URLs.
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
	private static final Answer NOT_FOUND = new Answer(404, "text/plain", "Not found".getBytes());

	private record Answer(int status, String type, byte[] body) {
	}

	private final File mData = new File(System.getProperty("stub.data", "stubs/data"));
	private final List<ServerSocket> mSockets = new ArrayList<ServerSocket>();
	private final List<String> mPings = Collections.synchronizedList(new ArrayList<String>());

	public static void main(String[] args) throws Exception {
		start();
		Thread.currentThread().join();
	}

	public static StubServer start() throws Exception {
		StubServer server = new StubServer();
		server.listen(new ServerSocket(), Integer.getInteger("stub.http.port", 80));
		String store = System.getProperty("javax.net.ssl.trustStore", "target/stub-keystore.p12");
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "stubpass").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server.listen(ssl.getServerSocketFactory().createServerSocket(), Integer.getInteger("stub.https.port", 443));
		return server;
	}

	public void stop() throws Exception {
		for (ServerSocket s : mSockets) {
			s.close();
		}
	}

	/** The talvetra header of each usage ping, in arrival order. */
	public List<String> pings() {
		return mPings;
	}

	private void listen(ServerSocket socket, int port) throws Exception {
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port));
		mSockets.add(socket);
		daemon(() -> {
			while (!socket.isClosed()) {
				try {
					Socket s = socket.accept();
					daemon(() -> serve(s));
				} catch (Exception e) {
				}
			}
		});
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "stub-server");
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String[] request = line(in).split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for (String h = line(in); !h.isEmpty(); h = line(in)) {
				int colon = h.indexOf(':');
				headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
			}
			if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes());
			}
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			String target = request[1];
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			Map<String, String> params = params(q < 0 ? "" : target.substring(q + 1));
			params.putAll(params(new String(body, StandardCharsets.UTF_8)));
			Answer a;
			try {
				a = answer(headers.getOrDefault("host", "").replaceFirst(":\\d+$", ""), path, params, headers);
			} catch (Exception e) {
				a = new Answer(500, "text/plain", String.valueOf(e).getBytes());
			}
			out.write(("HTTP/1.1 " + a.status() + " " + (a.status() == 200 ? "OK" : "Error") + "\r\nContent-Type: " + a.type()
					+ "\r\nContent-Length: " + a.body().length + "\r\nConnection: close\r\n\r\n").getBytes());
			out.write(a.body());
			out.flush();
		} catch (Exception e) {
		}
	}

	private static String line(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				b.write(c);
			}
		}
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	private static Map<String, String> params(String query) {
		Map<String, String> out = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return out;
	}

	private Answer answer(String host, String path, Map<String, String> p, Map<String, String> headers) throws Exception {
		switch (host + path) {
		case "cloud.vendor.example/remoting/findResCenterChannel.cmd":
			return locate(host, "rc/ResourceCenter_%s.xml", p.get("localeId"));
		case "channels.example/remoting/findDefaultChannel.cmd":
			return locate(host, "rss/RSS_%s_Default.xml", p.get("localeId"));
		case "ajax.googleapis.com/ajax/services/feed/find": {
			JSONArray entries = new JSONArray();
			for (Map<String, String> f : feeds(p.get("q"))) {
				entries.put(new JSONObject().put("url", f.get("url")).put("title", f.get("title")).put("link", f.get("link"))
						.put("contentSnippet", f.get("desc")));
			}
			return json(new JSONObject().put("responseData", new JSONObject().put("query", p.get("q")).put("entries", entries))
					.put("responseDetails", JSONObject.NULL).put("responseStatus", 200));
		}
		case "cloud.feedly.com/v3/search/feeds": {
			JSONArray results = new JSONArray();
			for (Map<String, String> f : limit(feeds(p.get("q")), p.get("n"))) {
				results.put(new JSONObject().put("feedId", "feed/" + f.get("url")).put("title", f.get("title")).put("website", f.get("link")));
			}
			return json(new JSONObject().put("hint", p.get("q")).put("results", results));
		}
		case "gdata.youtube.com/feeds/base/videos":
			return videos(p.get("q"), p.get("max-results"));
		case "www.google.com/s2/favicons":
			// Every domain gets the same icon.png here, while the real Google favicon service
			// answers with the named domain's own icon.
			return p.containsKey("domain") ? file(new File(mData, "icon.png")) : NOT_FOUND;
		case "www.updater.example/u2/utm.jsp":
			mPings.add(headers.get("talvetra"));
			return new Answer(200, "text/plain", new byte[0]);
		case "api.region-lookup.example/get_region": {
			List<String[]> locales = locales();
			String[] found = locales.get(0);
			String lang = headers.getOrDefault("accept-language", "").replaceFirst("[,;].*", "").replace('-', '_');
			for (String[] l : locales) {
				if (l[1].equalsIgnoreCase(lang)) {
					found = l;
				}
			}
			return json(new JSONObject().put("lcid", found[0]));
		}
		}
		if (host.equals("graph.facebook.com")) {
			return graph(path.substring(1).split("/"), p);
		}
		Matcher thumb = Pattern.compile("/vi/([^/]+)/hqdefault\\.jpg").matcher(path);
		if (host.equals("i.ytimg.com") && thumb.matches()) {
			for (Path f : feedFiles()) {
				if (Files.readString(f).contains("watch?v=" + thumb.group(1))) {
					return file(new File(mData, "thumb.jpg"));
				}
			}
			return NOT_FOUND;
		}
		return regional(new File(new File(mData, host), path));
	}

	private List<String[]> locales() throws Exception {
		return Files.readAllLines(new File(mData, "locales").toPath()).stream().filter(l -> !l.startsWith("#"))
				.map(l -> l.split(" ")).collect(Collectors.toList());
	}

	/** The address of the host's file for the request's lcid, as the locators answer it. */
	private Answer locate(String host, String pattern, String lcid) throws Exception {
		for (String[] l : locales()) {
			String name = String.format(pattern, l[2]);
			File f = new File(new File(mData, host), name);
			if (l[0].equals(lcid) && regional(f).status() == 200) {
				String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><url>http://" + host + "/" + name + "</url><fileUpdated>"
						+ new SimpleDateFormat("yyyy-MM-dd").format(new Date(f.isFile() ? f.lastModified() : System.currentTimeMillis()))
						+ "</fileUpdated></result>";
				return new Answer(200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
			}
		}
		return NOT_FOUND;
	}

	/**
	 * The file; or, for a region's file that does not exist (a name with the region's mapping), the
	 * default region's (the first in locales) made the region's own: the region's lcid on its
	 * categories and the region's locale after their titles.
	 */
	private Answer regional(File f) throws Exception {
		List<String[]> locales = locales();
		String[] def = locales.get(0);
		for (String[] l : locales) {
			File base = new File(f.getParentFile(), f.getName().replaceFirst("_" + l[2] + "(?=[._])", "_" + def[2]));
			if (!f.isFile() && !base.equals(f) && base.isFile()) {
				String xml = Files.readString(base.toPath()).replace(" lcid=\"" + def[0] + "\"", " lcid=\"" + l[0] + "\"")
						.replaceAll("(<outline text=\"[^\"]*)(\" title=\"[^\"]*)(\"[^>]* lcid=)", "$1 (" + l[1] + ")$2 (" + l[1] + ")$3");
				return new Answer(200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
			}
		}
		return file(f);
	}

	private List<Path> feedFiles() throws Exception {
		try (Stream<Path> files = Files.walk(mData.toPath())) {
			return files.filter(f -> f.toString().endsWith(".xml")).sorted().filter(f -> {
				try {
					return Pattern.compile("^(<\\?xml[^>]*>)?\\s*<(rss|feed)\\b").matcher(Files.readString(f)).find();
				} catch (Exception e) {
					return false;
				}
			}).collect(Collectors.toList());
		}
	}

	/** Url, title, link and desc of the feeds whose title holds the keyword. */
	private List<Map<String, String>> feeds(String keyword) throws Exception {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Path f : feedFiles()) {
			String xml = Files.readString(f);
			Map<String, String> feed = new HashMap<String, String>();
			feed.put("url", "http://" + mData.toPath().relativize(f).toString().replace(File.separatorChar, '/'));
			feed.put("title", first(xml, "<title>([^<]*)</title>"));
			feed.put("link", first(xml, "<link>([^<]*)</link>|<link [^>]*href=\"([^\"]*)\""));
			feed.put("desc", first(xml, "<description>([^<]*)</description>|<subtitle>([^<]*)</subtitle>"));
			if (feed.get("title").toLowerCase().contains(String.valueOf(keyword).toLowerCase())) {
				out.add(feed);
			}
		}
		return out;
	}

	private static String first(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		if (m.find()) {
			for (int g = 1; g <= m.groupCount(); ++g) {
				if (m.group(g) != null) {
					return m.group(g);
				}
			}
		}
		return "";
	}

	private static <T> List<T> limit(List<T> list, String n) {
		return n == null ? list : list.subList(0, Math.min(list.size(), Integer.parseInt(n)));
	}

	/** An Atom feed of the feeds' YouTube entries whose title holds the keyword. */
	private Answer videos(String keyword, String max) throws Exception {
		List<String> entries = new ArrayList<String>();
		for (Path f : feedFiles()) {
			Matcher m = Pattern.compile("(?s)<entry>.*?</entry>").matcher(Files.readString(f));
			while (m.find()) {
				String entry = m.group();
				if (entry.contains("href=\"http://www.youtube.com/watch?v=")
						&& first(entry, "<title>([^<]*)</title>").toLowerCase().contains(String.valueOf(keyword).toLowerCase())) {
					entries.add(entry);
				}
			}
		}
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
				+ "<title>YouTube Videos matching query: " + keyword.replace("&", "&amp;").replace("<", "&lt;") + "</title><updated>"
				+ iso.format(new Date()) + "</updated>\n" + String.join("\n", limit(entries, max)) + "\n</feed>\n";
		return new Answer(200, "application/atom+xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private JSONObject facebook() throws Exception {
		return new JSONObject(Files.readString(new File(mData, "facebook.json").toPath()));
	}

	/** A user, page or group by id or username, or the user the token belongs to for "me". */
	private JSONObject object(String id, String token) throws Exception {
		JSONObject fb = facebook();
		for (String kind : new String[] {"users", "pages", "groups"}) {
			JSONArray list = fb.getJSONArray(kind);
			for (int i = 0; i < list.length(); ++i) {
				JSONObject o = list.getJSONObject(i);
				if (id.equals("me") ? o.has("token") && o.getString("token").equals(token)
						: id.equals(o.getString("id")) || id.equals(o.optString("username"))) {
					return o;
				}
			}
		}
		return null;
	}

	private Answer graph(String[] path, Map<String, String> p) throws Exception {
		if (path[0].equals("fql")) {
			return fql(p.get("q"));
		}
		JSONObject who = object(path[0], p.get("access_token"));
		if (who == null && path[0].equals("me")) {
			return new Answer(400, "application/json; charset=UTF-8", new JSONObject().put("error", new JSONObject()
					.put("message", "Invalid OAuth access token.").put("type", "OAuthException").put("code", 190)).toString().getBytes());
		}
		if (who == null || path.length > 2) {
			return NOT_FOUND;
		}
		if (path.length == 1) {
			return json(fields(who, p.get("fields")));
		}
		List<JSONObject> out = new ArrayList<JSONObject>();
		switch (path[1]) {
		case "picture":
			// Every object's picture is the same icon.png, served directly with status 200. The
			// real Graph API by default answers this edge with a redirect to the object's own
			// image.
			return file(new File(mData, "icon.png"));
		case "feed":
		case "posts":
			out = posts(who);
			break;
		case "home":
			out = posts(who);
			for (String edge : new String[] {"friends", "likes", "groups", "subscribedto"}) {
				JSONArray ids = who.optJSONArray(edge);
				for (int i = 0; ids != null && i < ids.length(); ++i) {
					out.addAll(posts(object(ids.getString(i), null)));
				}
			}
			out.sort((a, b) -> b.optString("created_time").compareTo(a.optString("created_time")));
			break;
		case "friends":
		case "likes":
		case "groups":
		case "subscribedto":
			JSONArray ids = who.optJSONArray(path[1]);
			for (int i = 0; ids != null && i < ids.length(); ++i) {
				out.add(fields(object(ids.getString(i), null), p.get("fields")));
			}
			break;
		default:
			return NOT_FOUND;
		}
		// Only "data" is given, cut by the limit parameter with no later page. Real Graph edge
		// answers also carry a "paging" object for reading further.
		return json(new JSONObject().put("data", new JSONArray(limit(out, p.get("limit")))));
	}

	/** The object's id and the asked fields ("name" when none is asked), with Graph's picture form. */
	private static JSONObject fields(JSONObject o, String fields) throws Exception {
		String id = o.getString("id");
		JSONObject out = new JSONObject().put("id", id);
		for (String f : (fields == null ? "name" : fields).split(",")) {
			f = f.replaceFirst("\\..*", "");
			if (f.equals("picture")) {
				out.put(f, new JSONObject().put("data", new JSONObject().put("url", "https://graph.facebook.com/" + id + "/picture")
						.put("is_silhouette", false)));
			} else if (o.has(f)) {
				out.put(f, o.get(f));
			}
		}
		return out;
	}

	/** The object's posts, with the ids and authors Graph gives them. */
	private static List<JSONObject> posts(JSONObject o) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray posts = o.optJSONArray("posts");
		for (int i = 0; posts != null && i < posts.length(); ++i) {
			JSONObject post = new JSONObject(posts.getJSONObject(i).toString());
			// Real Graph post ids join the owner id to the post's own id. Here the second part is
			// the post's 1-based position in the data file, so reordering the posts changes their
			// ids.
			post.put("id", o.getString("id") + "_" + (i + 1));
			if (!post.has("from")) {
				post.put("from", new JSONObject().put("id", o.getString("id")).put("name", o.getString("name")));
			}
			out.add(post);
		}
		return out;
	}

	/** SELECT <columns> FROM page WHERE CONTAINS("<key>"): the pages whose name holds the key, most fans first. */
	private Answer fql(String query) throws Exception {
		Matcher m = Pattern.compile("SELECT (.*) FROM page WHERE CONTAINS\\(\"([^\"]*)\"\\)").matcher(query);
		if (!m.find()) {
			return NOT_FOUND;
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray pages = facebook().getJSONArray("pages");
		for (int i = 0; i < pages.length(); ++i) {
			JSONObject page = pages.getJSONObject(i);
			if (page.getString("name").toLowerCase().contains(m.group(2).toLowerCase())) {
				JSONObject row = new JSONObject();
				for (String c : m.group(1).split(",\\s*")) {
					Map<String, Object> computed = new LinkedHashMap<String, Object>();
					computed.put("page_id", page.get("id"));
					computed.put("page_url", page.get("link"));
					computed.put("pic_square", "https://graph.facebook.com/" + page.get("id") + "/picture?type=square");
					computed.put("type", page.optString("category"));
					row.put(c, computed.containsKey(c) ? computed.get(c) : page.opt(c));
				}
				rows.add(row);
			}
		}
		rows.sort((a, b) -> b.optInt("fan_count") - a.optInt("fan_count"));
		return json(new JSONObject().put("data", new JSONArray(rows)));
	}

	private static Answer json(JSONObject o) {
		return new Answer(200, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Answer file(File f) throws Exception {
		if (!f.isFile()) {
			return NOT_FOUND;
		}
		String name = f.getName();
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
				: name.endsWith(".html") ? "text/html; charset=UTF-8" : "text/xml; charset=UTF-8";
		return new Answer(200, type, Files.readAllBytes(f.toPath()));
	}
}
