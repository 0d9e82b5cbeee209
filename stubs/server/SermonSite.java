// Stands in for the sermon site and its APIs (web pages, JSON, SOAP and node calls, media files
// and their redirects, images, calendar events, radio now-playing text): a JDK-only server on
// loopback, HTTP and HTTPS, answering from the data file site.tsv beside this file.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Start: java -cp <classes> standin.SermonSite [httpPort [httpsPort]]. Ports also come from the
 * system properties standin.http.port and standin.https.port (default 80 and 443), the data file
 * from standin.data, the key store from standin.keystore (made with keytool when missing).
 */
public class SermonSite {

	/** Rows of the data file by record type, each row a map of column name to value. */
	static final Map<String, List<Map<String, String>>> DATA = new HashMap<>();
	static String HTTP, HTTPS;
	static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** One reply: status, content type, body and, for redirects, the location. */
	record R(int code, String type, byte[] body, String location) {}

	public static void main(String[] args) throws Exception {
		int hp = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.http.port", 80);
		int sp = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("standin.https.port", 443);
		HTTP = "http://localhost" + (hp == 80 ? "" : ":" + hp);
		HTTPS = "https://localhost" + (sp == 443 ? "" : ":" + sp);
		load(System.getProperty("standin.data", "stubs/server/site.tsv"));
		InetAddress lo = InetAddress.getLoopbackAddress();
		HttpServer h = HttpServer.create(new InetSocketAddress(lo, hp), 50);
		HttpsServer s = HttpsServer.create(new InetSocketAddress(lo, sp), 50);
		s.setHttpsConfigurator(new HttpsConfigurator(tls(new File(System.getProperty("standin.keystore", "app/target/standin/standin.p12")))));
		for (HttpServer server : List.of(h, s)) {
			server.createContext("/", SermonSite::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		System.out.println("standin: http " + hp + " https " + sp + " ready");
	}

	/** Makes the key store with keytool when it is missing, and serves TLS with its key. */
	static SSLContext tls(File ks) throws Exception {
		char[] pw = "changeit".toCharArray();
		if (!ks.exists()) {
			ks.getAbsoluteFile().getParentFile().mkdirs();
			Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
					"-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), UTF_8);
			if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
		}
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			k.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(k, pw);
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(kmf.getKeyManagers(), null, null);
		return c;
	}

	static void load(String file) throws IOException {
		Map<String, String[]> cols = new HashMap<>();
		for (String line : Files.readAllLines(Paths.get(file), UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] v = line.split("\t", -1);
			if (v[0].equals("fields")) {
				cols.put(v[1], Arrays.copyOfRange(v, 2, v.length));
				continue;
			}
			Map<String, String> row = new LinkedHashMap<>();
			String[] c = cols.get(v[0]);
			for (int i = 0; i < c.length; i++) row.put(c[i], i + 1 < v.length && !v[i + 1].equals("-") ? v[i + 1] : "");
			DATA.computeIfAbsent(v[0], t -> new ArrayList<>()).add(row);
		}
	}

	static List<Map<String, String>> all(String type) {
		return DATA.getOrDefault(type, List.of());
	}

	/** The first row of a type whose column equals the value (ignoring case), or null. */
	static Map<String, String> one(String type, String col, String val) {
		if (val != null) for (Map<String, String> r : all(type)) if (r.get(col).equalsIgnoreCase(val.trim())) return r;
		return null;
	}

	static Map<String, String> sourceOf(Map<String, String> sermon) {
		return one("source", "id", sermon.get("source"));
	}

	/** Sermons, newest first. */
	static List<Map<String, String>> sermons() {
		List<Map<String, String>> l = new ArrayList<>(all("sermon"));
		l.sort(Comparator.comparing((Map<String, String> s) -> s.get("date")).reversed());
		return l;
	}

	/** A source's sermons, newest first. */
	static List<Map<String, String>> sermons(String source) {
		return sermons().stream().filter(s -> s.get("source").equals(source)).collect(Collectors.toList());
	}

	/** The sermon that owns a media file name. */
	static Map<String, String> byFile(String f) {
		for (Map<String, String> s : all("sermon"))
			for (String k : List.of("audio", "video", "pdf")) if (!s.get(k).isEmpty() && s.get(k).equalsIgnoreCase(f)) return s;
		return null;
	}

	static void handle(HttpExchange x) {
		try {
			R r;
			try {
				Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				String raw = x.getRequestURI().getRawQuery();
				if (raw != null) for (String kv : raw.split("&")) {
					int i = kv.indexOf('=');
					if (i > 0) q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
				}
				r = route(x, x.getRequestURI().getPath(), q, new String(x.getRequestBody().readAllBytes(), UTF_8));
			} catch (Exception e) {
				r = text(500, "text/plain", e.toString());
			}
			if (r == null) r = text(404, "text/plain", "Not found: " + x.getRequestURI());
			if (r.location() != null) x.getResponseHeaders().set("Location", r.location());
			x.getResponseHeaders().set("Content-Type", r.type());
			x.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
			x.getResponseBody().write(r.body());
		} catch (IOException e) {
			// the client went away
		} finally {
			x.close();
		}
	}

	static R route(HttpExchange x, String path, Map<String, String> q, String body) throws Exception {
		String[] p = path.substring(1).split("/", 3);
		String a = p[0], b = p.length > 1 ? p[1] : "", c = p.length > 2 ? p[2] : "";
		String base = x instanceof HttpsExchange ? HTTPS : HTTP;
		String ua = String.valueOf(x.getRequestHeaders().getFirst("User-Agent"));
		Map<String, String> s;
		switch (a) {
		case "android":
			if (b.equalsIgnoreCase("getoutlookcal.asp")) return ics(q.get("ID"));
			String html = page(b.toLowerCase(), q, ua);
			return html == null ? null : text(200, "text/html", html);
		case "json":
			Object j = json(b, q);
			return j == null ? null : text(200, "application/json", json(j));
		case "media":
			return media(b);
		case "redirect":
			// First hop: to the sermon's https or http address, as the data says
			s = byFile(b);
			return s == null ? null : go((s.get("https").equals("1") ? HTTPS : HTTP) + "/cdn/" + b);
		case "cdn":
			// Second hop: to the file, or for video asked for with "ForceProtocol=HLS" in the user agent, to its HLS playlist
			if (byFile(b) == null) return null;
			return go(base + "/media/" + (ua.contains("ForceProtocol=HLS") && b.toLowerCase().endsWith(".mp4") ? b.substring(0, b.length() - 4) + ".m3u8" : b));
		case "download":
			s = byFile(c);
			return s == null || !s.get("sid").equalsIgnoreCase(b) ? null : go(base + "/media/" + c);
		case "images":
			return image(b, q.get("size"));
		case "radio":
			// Now-playing text, or a station's stream: the sermon it plays now
			if (b.equals("nowplaying.txt")) return text(200, "text/plain", nowPlaying());
			return b.endsWith(".mp3") && one("station", "name", b.substring(0, b.length() - 4)) != null ? media(radio().get("audio")) : null;
		case "sermon":
			// The address a sermon's QR code holds
			s = one("sermon", "sid", b);
			return s == null ? null : go(HTTP + "/android/sermoninfo.asp?SID=" + s.get("sid"));
		case "soap":
			return x.getRequestMethod().equals("POST") ? soap(body) : null;
		case "node":
			Object n = node(b, c);
			return n == null ? null : text(200, "application/json", json(n));
		case "live":
			return c.equals("index.m3u8") ? live(b) : null;
		case "bible":
			// A passage's page (bible links into the app open it): the sermons on that passage
			String ref = path.substring(7);
			return text(200, "text/html", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(ref) + "</title></head><body>\n"
					+ list(sermons().stream().filter(r -> r.get("bibletext").toLowerCase().startsWith(ref.toLowerCase())).collect(Collectors.toList())) + "</body></html>\n");
		default:
			return null;
		}
	}

	static R text(int code, String type, String s) {
		return new R(code, type + "; charset=utf-8", s.getBytes(UTF_8), null);
	}

	static R go(String location) {
		return new R(302, "text/plain", new byte[0], location);
	}

	static String dec(String s) {
		return URLDecoder.decode(s, UTF_8);
	}

	static String enc(String s) {
		return URLEncoder.encode(s, UTF_8).replace("+", "%20");
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String img(String name) {
		return HTTP + "/images/" + name;
	}

	// ---- HTML pages ----

	static String link(String href, String label) {
		return "<li><a href=\"" + esc(href) + "\">" + esc(label) + "</a></li>\n";
	}

	static String list(List<Map<String, String>> ss) {
		if (ss.isEmpty()) return "<p>No sermons found.</p>\n";
		StringBuilder h = new StringBuilder("<ul>\n");
		for (Map<String, String> s : ss)
			h.append("<li><a href=\"").append(HTTP).append("/android/sermoninfo.asp?SID=").append(s.get("sid")).append("\">")
					.append(esc(s.get("title"))).append("</a><br>").append(esc(s.get("speaker") + " - " + sourceOf(s).get("name") + " - " + s.get("date")))
					.append("</li>\n");
		return h.append("</ul>\n").toString();
	}

	/** The church a request is about: its sourceid parameter, or the church app's ":id" in the user agent. */
	static Map<String, String> church(Map<String, String> q, String ua) {
		if (q.containsKey("sourceid")) return one("source", "id", q.get("sourceid"));
		for (Map<String, String> src : all("source")) if ((ua + " ").contains(":" + src.get("id") + " ")) return src;
		return null;
	}

	static String page(String name, Map<String, String> q, String ua) {
		String a = HTTP + "/android/", t;
		StringBuilder h = new StringBuilder();
		List<Map<String, String>> ss = sermons();
		Map<String, String> s, src;
		switch (name) {
		case "home.asp":
			t = "Home";
			h.append("<ul>\n").append(link(a + "popupsearch.asp?page=sermonslist.asp&title=" + enc("Search sermons"), "Search sermons"))
					.append(link(a + "launchmap.asp", "Map of churches")).append(link(a + "launchlocal.asp", "Churches near you"))
					.append(link("rtsp://radio@localhost/radio/live", "Listen to the radio"))
					.append("</ul>\n<h2>Newest sermons</h2>\n").append(list(ss));
			break;
		case "mychurch.asp":
			// The church app's page is its church's, with the gallery as on the plain page
			src = church(q, ua);
			String gallery = "<h2>Photo gallery</h2>\n<ul>\n" + all("gallery").stream().map(r -> r.get("category")).distinct()
					.map(cat -> link(a + "gallery.asp?gallerycat=" + enc(cat), cat)).collect(Collectors.joining()) + "</ul>\n";
			if (src != null) return page("broadcaster.asp", Map.of("SourceID", src.get("id")), ua).replace("</body>", gallery + "</body>");
			t = "My Church";
			h.append("<ul>\n");
			for (Map<String, String> r : all("source")) h.append(link(a + "broadcaster.asp?SourceID=" + r.get("id"), r.get("name")));
			h.append("</ul>\n").append(gallery);
			break;
		case "local.asp":
			// Nearest first when the user agent carries "geolat=.. geolong=..", else by name
			t = "Local Churches";
			Matcher m = Pattern.compile("geolat=(-?[0-9.,]+) geolong=(-?[0-9.,]+)").matcher(ua);
			List<Map<String, String>> near = new ArrayList<>(all("source"));
			h.append("<ul>\n");
			if (m.find()) {
				double la = Double.parseDouble(m.group(1).replace(',', '.')), lo = Double.parseDouble(m.group(2).replace(',', '.'));
				near.sort(Comparator.comparingDouble(r -> miles(la, lo, r)));
				for (Map<String, String> r : near)
					h.append(link(a + "broadcaster.asp?SourceID=" + r.get("id"), r.get("name") + " (" + Math.round(miles(la, lo, r)) + " mi)"));
			} else {
				near.sort(Comparator.comparing(r -> r.get("name")));
				for (Map<String, String> r : near) h.append(link(a + "broadcaster.asp?SourceID=" + r.get("id"), r.get("name") + " - " + r.get("city") + ", " + r.get("statecode")));
			}
			h.append("</ul>\n");
			break;
		case "news.asp":
			t = "News";
			h.append("<ul>\n");
			for (Map<String, String> e : all("event").stream().sorted(Comparator.comparing(e -> e.get("date"))).collect(Collectors.toList()))
				h.append(link(a + "getoutlookcal.asp?ID=" + e.get("id"), e.get("date") + " " + e.get("title") + " - " + one("source", "id", e.get("source")).get("name")));
			h.append("</ul>\n");
			break;
		case "hymns.asp":
			t = "Hymns";
			h.append(list(ss.stream().filter(r -> r.get("eventtype").equalsIgnoreCase("Hymn")).collect(Collectors.toList())));
			break;
		case "daily.asp":
			// A different sermon each day, in turn
			t = "Daily";
			h.append(sermon(ss.get((int) (LocalDate.now().toEpochDay() % ss.size()))));
			break;
		case "livewebcasts.asp":
			t = "Live Webcasts";
			List<Map<String, String>> live = all("source").stream().filter(r -> r.get("live").equals("1")).collect(Collectors.toList());
			if (live.isEmpty()) h.append("<p>No live webcasts in progress.</p>\n");
			h.append("<ul>\n");
			for (Map<String, String> r : live) h.append(link(a + "sourceinfo.asp?sourceid=" + r.get("id"), r.get("livetitle") + " - " + r.get("name")));
			h.append("</ul>\n");
			break;
		case "sourceinfo.asp":
			src = one("source", "id", q.get("sourceid"));
			if (src == null) return null;
			t = src.get("name");
			if (!src.get("live").equals("1")) {
				h.append("<p>No webcast in progress.</p>\n");
				break;
			}
			String stream = HTTP + "/live/" + src.get("id") + "/index.m3u8";
			h.append("<h2>").append(esc(src.get("livetitle"))).append("</h2><p>").append(esc(src.get("livesubtitle"))).append("</p>\n<ul>\n")
					.append(link(stream + "?mime=application/vnd.apple.mpegurl", "Watch")).append(link(stream + "?chromecast=true", "Cast to Chromecast"))
					.append(link(stream + "?firetv=true", "Play on Fire TV")).append("</ul>\n");
			break;
		case "now.asp":
			// The church app's latest sermon, else what the radio plays now
			src = church(q, ua);
			s = src == null ? radio() : sermons(src.get("id")).stream().findFirst().orElse(null);
			t = src == null ? "Now on the radio" : "Latest from " + src.get("shortname");
			h.append(s == null ? "<p>No sermons yet.</p>\n" : list(List.of(s)));
			break;
		case "sermoninfo.asp":
			s = one("sermon", "sid", q.get("SID"));
			if (s == null) return null;
			t = "Sermon";
			h.append(sermon(s));
			break;
		case "broadcaster.asp":
			src = one("source", "id", q.get("SourceID"));
			if (src == null) return null;
			t = src.get("name");
			h.append("<p>").append(esc(src.get("minister"))).append("<br>").append(esc(src.get("city") + ", " + src.get("statecode") + " " + src.get("zip")))
					.append("</p>\n<ul>\n").append(link("geo:" + src.get("lat") + "," + src.get("lon") + "?q=" + enc(src.get("name")), "Map"));
			if (src.get("live").equals("1")) h.append(link(a + "sourceinfo.asp?sourceid=" + src.get("id"), "Live webcast: " + src.get("livetitle")));
			for (Map<String, String> e : all("event"))
				if (e.get("source").equals(src.get("id"))) h.append(link(a + "getoutlookcal.asp?ID=" + e.get("id"), e.get("date") + " " + e.get("title")));
			h.append(link(a + "popupsearch.asp?page=sermonslist.asp&sourceid=" + src.get("id") + "&title=" + enc("Search " + src.get("shortname")), "Search this church"));
			h.append("</ul>\n").append(list(sermons(src.get("id"))));
			break;
		case "sermonslist.asp":
			// Search results: every word of keyword, and sourceid and speaker when given
			t = "Sermons";
			h.append(list(ss.stream().filter(r -> matches(r, q.getOrDefault("keyword", ""))
					&& (!q.containsKey("sourceid") || r.get("source").equalsIgnoreCase(q.get("sourceid")))
					&& (!q.containsKey("speaker") || r.get("speaker").equalsIgnoreCase(q.get("speaker")))).collect(Collectors.toList())));
			break;
		default:
			return null;
		}
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(t) + "</title></head><body>\n<h1>" + esc(t) + "</h1>\n"
				+ h + "</body></html>\n";
	}

	/** A sermon's page body: its facts and the links the app acts on. */
	static String sermon(Map<String, String> s) {
		String sid = s.get("sid"), a = HTTP + "/android/";
		Map<String, String> src = sourceOf(s);
		StringBuilder h = new StringBuilder("<h2>" + esc(s.get("title")) + "</h2>\n<p>" + esc(s.get("subtitle")) + "<br>" + esc(s.get("speaker"))
				+ "<br><a href=\"" + a + "broadcaster.asp?SourceID=" + src.get("id") + "\">" + esc(src.get("name")) + "</a><br>"
				+ esc(s.get("date") + " - " + s.get("bibletext")) + "</p>\n<ul>\n");
		for (String[] k : new String[][] { { "audio", "Listen" }, { "video", "Watch" }, { "pdf", "Read" } }) {
			String f = s.get(k[0]);
			if (f.isEmpty()) continue;
			h.append(link(HTTP + "/redirect/" + f, k[1])).append(link(HTTP + "/download/" + sid + "/" + f + "?target=download", "Download " + k[0]));
			if (k[0].equals("pdf")) continue;
			String mt = "SID=" + sid + "&mediatype=" + k[0];
			h.append(link(HTTP + "/redirect/" + f + "?chromecast=true", "Cast " + k[0] + " to Chromecast"))
					.append(link(a + "playtofiretv.asp?" + mt, "Play " + k[0] + " on Fire TV")).append(link(a + "playtoroku.asp?" + mt, "Play " + k[0] + " on Roku"))
					.append(link(HTTP + "/redirect/" + f + "?" + mt + "&playto=true", "Play " + k[0] + " on a device"));
		}
		return h.append(link(a + "genqr.asp?SID=" + sid, "QR code"))
				.append(link("mailto:?subject=" + enc(s.get("title")) + "&body=" + enc(a + "sermoninfo.asp?SID=" + sid), "Share by mail"))
				.append("</ul>\n").toString();
	}

	static boolean matches(Map<String, String> s, String keyword) {
		Map<String, String> src = sourceOf(s);
		String hay = String.join(" ", s.get("title"), s.get("subtitle"), s.get("speaker"), s.get("bibletext"), s.get("eventtype"),
				src.get("name"), src.get("city")).toLowerCase();
		for (String w : keyword.toLowerCase().trim().split("\\s+")) if (!hay.contains(w)) return false;
		return true;
	}

	static double miles(double lat, double lon, Map<String, String> src) {
		double la1 = Math.toRadians(lat), la2 = Math.toRadians(Double.parseDouble(src.get("lat")));
		double dl = Math.toRadians(Double.parseDouble(src.get("lon")) - lon);
		return 3958.8 * Math.acos(Math.min(1, Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(dl)));
	}

	// ---- JSON ----

	static String json(Object o) {
		if (o instanceof Map) {
			StringJoiner j = new StringJoiner(",", "{", "}");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) j.add(json(e.getKey()) + ":" + json(e.getValue()));
			return j.toString();
		}
		if (o instanceof List) {
			StringJoiner j = new StringJoiner(",", "[", "]");
			for (Object e : (List<?>) o) j.add(json(e));
			return j.toString();
		}
		StringBuilder b = new StringBuilder("\"");
		for (char c : String.valueOf(o).toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** "City, ST|minister", the form saJSON's location fields take. */
	static String place(Map<String, String> src) {
		return src.get("city") + ", " + src.get("statecode") + "|" + src.get("minister");
	}

	static Object json(String call, Map<String, String> q) {
		Map<String, String> s, src;
		switch (call) {
		case "alllocations":
			List<Object> l = new ArrayList<>();
			for (Map<String, String> r : all("source"))
				l.add(obj("sourceid", r.get("id"), "sourcegeolat", r.get("lat"), "sourcegeolong", r.get("lon"), "sourcedesc", r.get("name"),
						"sourcelocation", place(r), "image", img(r.get("image")), "state", r.get("state"), "zip", r.get("zip"), "country", r.get("country")));
			return l;
		case "location":
			src = one("source", "id", q.get("sourceid"));
			return src == null ? null : obj("id", src.get("id"), "geolat", src.get("lat"), "geolong", src.get("lon"), "location",
					src.get("city") + ", " + src.get("statecode"), "minister", src.get("minister"), "name", src.get("name"), "image", img(src.get("image")));
		case "sermoninfo":
			s = one("sermon", "sid", q.get("sid"));
			if (s == null) return null;
			src = sourceOf(s);
			String t = s.get("title");
			return obj("sermonid", s.get("sid"), "title", t, "shorttitle", t.length() > 20 ? t.substring(0, 20) : t, "subtitle", s.get("subtitle"),
					"speaker", s.get("speaker"), "eventtype", s.get("eventtype"), "bibletext", s.get("bibletext"), "date", s.get("date"),
					"createdate", s.get("date"), "downloadcount", s.get("downloads"), "sourcedesc", src.get("name"), "shortsourcedesc", src.get("shortname"),
					"albumArtURL", img(s.get("albumart")), "sourcelocation", place(src), "speakerArtURL", img(s.get("speakerimage")),
					"speakerThumbURL", img(s.get("speakerimage")) + "?size=48");
		case "sourceinfo":
			src = one("source", "id", q.get("source"));
			return src == null ? null : obj("id", src.get("id"), "name", src.get("name"), "shortname", src.get("shortname"), "location",
					src.get("city") + ", " + src.get("statecode"), "minister", src.get("minister"), "albumArtURL", img(src.get("image")),
					"image", img(src.get("image")) + "?size=48", "geolat", src.get("lat"), "geolong", src.get("lon"));
		case "suggestions":
			// Groups of matches; urls are relative to the site's /android/ pages
			String w = q.getOrDefault("q", "").toLowerCase().trim();
			List<Object> groups = new ArrayList<>(), ser = new ArrayList<>(), spk = new ArrayList<>(), chu = new ArrayList<>();
			if (!w.isEmpty()) {
				for (Map<String, String> r : sermons())
					if (r.get("title").toLowerCase().contains(w)) ser.add(obj("title", r.get("title"), "url", "sermoninfo.asp?SID=" + r.get("sid")));
				for (String n : all("sermon").stream().map(r -> r.get("speaker")).distinct().collect(Collectors.toList()))
					if (n.toLowerCase().contains(w)) spk.add(obj("title", n, "url", "sermonslist.asp?speaker=" + enc(n)));
				for (Map<String, String> r : all("source"))
					if ((r.get("name") + " " + r.get("city")).toLowerCase().contains(w))
						chu.add(obj("title", r.get("name"), "url", "broadcaster.asp?SourceID=" + r.get("id")));
			}
			if (!ser.isEmpty()) groups.add(obj("heading", "Sermons", "items", ser));
			if (!spk.isEmpty()) groups.add(obj("heading", "Speakers", "items", spk));
			if (!chu.isEmpty()) groups.add(obj("heading", "Churches", "items", chu));
			return groups;
		default:
			return null;
		}
	}

	// ---- SOAP and node calls ----

	/** A SOAP 1.1 call: the method is the body's first element, its parameters that element's children. */
	static R soap(String body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(UTF_8)));
		Element call = null;
		for (Node n = d.getElementsByTagNameNS(SOAP_ENV, "Body").item(0).getFirstChild(); call == null && n != null; n = n.getNextSibling())
			if (n instanceof Element) call = (Element) n;
		Map<String, String> p = new HashMap<>();
		for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) p.put(n.getLocalName(), n.getTextContent());
		String m = call.getLocalName();
		StringBuilder r = new StringBuilder();
		switch (m) {
		case "GetLiveWebcastCount":
			r.append(el("LiveWebcasts", "Count", "" + all("source").stream().filter(s -> s.get("live").equals("1")).count()));
			break;
		case "GetSermonInfo":
			Map<String, String> s = one("sermon", "sid", p.get("SermonID"));
			if (s != null) r.append(el("Sermon", "SermonID", s.get("sid"), "Title", s.get("title"), "Speaker", s.get("speaker"), "ChurchName",
					sourceOf(s).get("name"), "SourceID", s.get("source"), "ImageURL", img(s.get("albumart")), "SpeakerImageURL", img(s.get("speakerimage"))));
			break;
		case "GetGallery":
			for (Map<String, String> g : all("gallery"))
				if (g.get("category").equalsIgnoreCase(String.valueOf(p.get("Category")).trim()))
					r.append(el("GalleryItem", "ID", g.get("id"), "Category", g.get("category"), "Description", g.get("description"),
							"ThumbnailSquareURL", img(g.get("image")) + "?size=96", "PhotoURL", img(g.get("image")) + "?size=480"));
			break;
		case "SearchMapLocations":
			// Places whose city, state or zip hold every word of the query, within the radius
			// (miles) of the first of them; one per city
			String[] words = String.valueOf(p.get("Query")).toLowerCase().trim().split("[\\s,]+");
			List<Map<String, String>> hits = all("source").stream().filter(src -> Arrays.stream(words).allMatch(w -> (src.get("city") + " "
					+ src.get("state") + " " + src.get("statecode") + " " + src.get("zip")).toLowerCase().contains(w))).collect(Collectors.toList());
			Map<String, Map<String, String>> places = new LinkedHashMap<>();
			for (Map<String, String> h : hits)
				if (miles(Double.parseDouble(hits.get(0).get("lat")), Double.parseDouble(hits.get(0).get("lon")), h) <= Double.parseDouble(p.get("Radius")))
					places.putIfAbsent(h.get("city") + ", " + h.get("statecode"), h);
			for (Map<String, String> h : places.values())
				r.append(el("MapLocation", "SourceID", h.get("id"), "SourceDesc", h.get("name"), "SourceLocation", place(h), "SourceGeoLat", h.get("lat"),
						"SourceGeoLong", h.get("lon"), "Image", img(h.get("image")), "City", h.get("city"), "County", "", "State", h.get("state"),
						"StateCode", h.get("statecode"), "Zip", h.get("zip"), "Country", h.get("country")));
			break;
		default:
			return text(500, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body>"
					+ "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + esc("Unknown method " + m) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>\n");
		}
		return text(200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body><" + m
				+ "Response xmlns=\"http://localhost/soap/\"><" + m + "Result>" + r + "</" + m + "Result></" + m + "Response></soap:Body></soap:Envelope>\n");
	}

	/** An empty XML element with the given attributes (name, value, ...). */
	static String el(String name, String... attrs) {
		StringBuilder b = new StringBuilder("<" + name);
		for (int i = 0; i < attrs.length; i += 2) b.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1]).replace("'", "&apos;")).append('"');
		return b.append("/>").toString();
	}

	/** Node calls: sermons/<sid> and sources/<id>, as {"results":[...]}. */
	static Object node(String kind, String id) {
		Map<String, String> s;
		if (kind.equals("sermons") && (s = one("sermon", "sid", id)) != null)
			return obj("results", List.of(obj("sermonid", s.get("sid"), "id3_title", s.get("title"), "album_art", img(s.get("albumart")),
					"video_link_hls", s.get("video").isEmpty() ? "" : HTTP + "/media/" + s.get("video").replaceAll("\\.mp4$", ".m3u8"),
					"audio_link", s.get("audio").isEmpty() ? "" : HTTP + "/media/" + s.get("audio"))));
		if (kind.equals("sources") && (s = one("source", "id", id)) != null)
			return obj("results", List.of(obj("title", s.get(s.get("live").equals("1") ? "livetitle" : "name"), "album_art", img(s.get("image")))));
		return null;
	}

	// ---- media, images, events, radio, live streams ----

	static R media(String f) throws IOException {
		if (f.endsWith(".m3u8")) {
			// A sermon video's HLS playlist
			Map<String, String> s = byFile(f.substring(0, f.length() - 5) + ".mp4");
			return s == null ? null : hls(s, s.get("video"), true);
		}
		Map<String, String> s = byFile(f);
		if (s == null) return null;
		int secs = Integer.parseInt(s.get("seconds"));
		String n = f.toLowerCase();
		if (n.endsWith(".mp3")) {
			// MPEG-1 Layer III, 32 kbit/s, 48 kHz, mono: 96-byte frames of 24 ms, silent
			byte[] b = new byte[(secs * 1000 / 24) * 96];
			for (int i = 0; i < b.length; i += 96) System.arraycopy(new byte[] { (byte) 0xFF, (byte) 0xFB, 0x14, (byte) 0xC4 }, 0, b, i, 4);
			return new R(200, "audio/mpeg", b, null);
		}
		if (n.endsWith(".mp4")) {
			// An ftyp box and an empty media data box of 1 KB per second
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			o.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1' });
			int len = 8 + secs * 1024;
			o.write(new byte[] { (byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len, 'm', 'd', 'a', 't' });
			o.write(new byte[secs * 1024]);
			return new R(200, "video/mp4", o.toByteArray(), null);
		}
		// Any file name that is neither mp3 nor mp4 gets this PDF. It is built from the title, the
		// speaker with the church name, and the bible text, rather than being a stored document.
		return new R(200, "application/pdf", pdf(s.get("title"), s.get("speaker") + " - " + sourceOf(s).get("name"), s.get("bibletext")), null);
	}

	/** A one-page PDF with the given lines. */
	static byte[] pdf(String... lines) {
		StringBuilder text = new StringBuilder("BT /F1 16 Tf 72 720 Td");
		for (String l : lines) text.append(" (").append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj 0 -24 Td");
		text.append(" ET");
		String[] objs = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objs.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int at = pdf.length();
		return pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(at).append("\n%%EOF\n").toString().getBytes(UTF_8);
	}

	/** A PNG for any image name in the data (any extension), drawn in colours taken from the name. */
	static R image(String name, String size) throws IOException {
		String base = name.replaceAll("\\.[A-Za-z]+$", "");
		boolean known = DATA.values().stream().flatMap(List::stream).flatMap(r -> r.values().stream())
				.anyMatch(v -> v.matches("(?i)" + Pattern.quote(base) + "\\.(png|gif|jpg)"));
		if (!known) return null;
		// The picture is made here, not read from the stored image: a square in two colours taken
		// from the name's hash. Its side is clamped to the range 8 to 512, so size=48 gives 48 ×
		// 48, size=1000 gives 512 and no size gives 128.
		int px = Math.max(8, Math.min(512, size == null ? 128 : Integer.parseInt(size))), hash = base.hashCode();
		java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(px, px, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = im.createGraphics();
		g.setColor(new java.awt.Color(hash & 0xFFFFFF));
		g.fillRect(0, 0, px, px);
		g.setColor(new java.awt.Color(~hash & 0xFFFFFF));
		g.fillOval(px / 4, px / 4, px / 2, px / 2);
		g.dispose();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(im, "png", o);
		return new R(200, "image/png", o.toByteArray(), null);
	}

	/** One event as iCalendar (all-day, on the event's date). */
	static R ics(String id) {
		Map<String, String> e = one("event", "id", id);
		if (e == null) return null;
		Map<String, String> src = one("source", "id", e.get("source"));
		String day = e.get("date").replace("-", ""), next = LocalDate.parse(e.get("date")).plusDays(1).toString().replace("-", "");
		String ics = String.join("\r\n", "BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//standin//sermon site//EN", "BEGIN:VEVENT",
				"UID:event-" + e.get("id") + "@localhost", "DTSTAMP:" + day + "T000000Z", "DTSTART;VALUE=DATE:" + day, "DTEND;VALUE=DATE:" + next,
				"SUMMARY:" + icsText(e.get("title")), "LOCATION:" + icsText(src.get("name") + ", " + src.get("city") + ", " + src.get("statecode")),
				"DESCRIPTION:" + icsText(e.get("description")), "END:VEVENT", "END:VCALENDAR", "");
		return text(200, "text/calendar", ics);
	}

	static String icsText(String s) {
		return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,");
	}

	/** The sermon the radio plays now: all sermons in turn, each for its length. */
	static Map<String, String> radio() {
		List<Map<String, String>> ss = all("sermon");
		long total = ss.stream().mapToLong(s -> Long.parseLong(s.get("seconds"))).sum(), t = System.currentTimeMillis() / 1000 % total;
		for (Map<String, String> s : ss) {
			t -= Long.parseLong(s.get("seconds"));
			if (t < 0) return s;
		}
		return ss.get(0);
	}

	/** Now-playing text: title, speaker, church and sermon id, one a line. */
	static String nowPlaying() {
		Map<String, String> s = radio();
		return s.get("title") + "\n" + s.get("speaker") + "\n" + sourceOf(s).get("name") + "\n" + s.get("sid") + "\n";
	}

	/** A live source's HLS playlist: its newest sermon's video, else audio. */
	static R live(String id) {
		Map<String, String> src = one("source", "id", id);
		if (src == null || !src.get("live").equals("1")) return null;
		List<Map<String, String>> ss = sermons(src.get("id"));
		if (ss.isEmpty()) return null;
		Map<String, String> s = ss.get(0);
		return hls(s, s.get("video").isEmpty() ? s.get("audio") : s.get("video"), false);
	}

	/** An HLS playlist of one media file of a sermon; a recording's ends, a live one's goes on. */
	static R hls(Map<String, String> s, String file, boolean ended) {
		// Each playlist has one segment, the whole file, so TARGETDURATION is the sermon's full
		// length. A live list leaves out #EXT-X-ENDLIST, which makes HLS clients keep reloading
		// it, but it never gains a new segment, unlike a real live stream.
		return text(200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + s.get("seconds") + "\n#EXTINF:"
				+ s.get("seconds") + ".0,\n" + HTTP + "/media/" + file + "\n" + (ended ? "#EXT-X-ENDLIST\n" : ""));
	}
}
