// Stands in for a Roku player on the network: answers SSDP searches for roku:ecp and serves the
// part of its External Control Protocol the app calls (GET /query/apps, POST /launch/<app id>?...),
// a JDK-only program on loopback. The installed channels are its arguments.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Start: java -cp <classes> standin.RokuDevice [id=name ...]. Ports come from the system properties
 * standin.ssdp.port (UDP, default 1900) and standin.ecp.port (HTTP, default 8060). Prints a line
 * with "ready" once it answers, then "launch <id> <query>" for each channel it launches.
 */
public class RokuDevice {

	/** Installed channels: id to name, in the order given. */
	static final Map<String, String> APPS = new LinkedHashMap<>();

	public static void main(String[] args) throws Exception {
		for (String a : args) APPS.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
		InetAddress lo = InetAddress.getLoopbackAddress();
		int ecp = Integer.getInteger("standin.ecp.port", 8060);
		HttpServer h = HttpServer.create(new InetSocketAddress(lo, ecp), 10);
		h.createContext("/", RokuDevice::handle);
		h.start();
		DatagramSocket ssdp = new DatagramSocket(new InetSocketAddress(lo, Integer.getInteger("standin.ssdp.port", 1900)));
		System.out.println("standin roku: ssdp " + ssdp.getLocalPort() + " ecp " + ecp + " ready");
		byte[] buf = new byte[4096];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			ssdp.receive(p);
			// An M-SEARCH "ssdp:discover" for roku:ecp (or for everything) gets the device's address
			Map<String, String> hd = new LinkedHashMap<>();
			String[] lines = new String(p.getData(), 0, p.getLength(), UTF_8).split("\r?\n");
			for (String l : lines)
				if (l.indexOf(':') > 0) hd.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(), l.substring(l.indexOf(':') + 1).trim());
			String st = hd.getOrDefault("st", "");
			if (!lines[0].trim().equals("M-SEARCH * HTTP/1.1") || !"\"ssdp:discover\"".equals(hd.get("man"))
					|| !(st.equals("roku:ecp") || st.equals("ssdp:all"))) continue;
			byte[] r = ("HTTP/1.1 200 OK\r\nCache-Control: max-age=3600\r\nST: roku:ecp\r\nLocation: http://"
					+ ssdp.getLocalAddress().getHostAddress() + ":" + ecp + "/\r\nUSN: uuid:roku:ecp:STANDIN" + ecp + "\r\n\r\n").getBytes(UTF_8);
			ssdp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
		}
	}

	static void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
		int code = 404;
		StringBuilder body = new StringBuilder();
		if (path.equals("/query/apps")) {
			code = method.equals("GET") ? 200 : 405;
			body.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<apps>\n");
			for (Map.Entry<String, String> e : APPS.entrySet())
				body.append("\t<app id=\"").append(e.getKey()).append("\" type=\"appl\" version=\"1.0.0\">")
						.append(e.getValue().replace("&", "&amp;").replace("<", "&lt;")).append("</app>\n");
			body.append("</apps>\n");
		} else if (path.startsWith("/launch/") && APPS.containsKey(path.substring(8))) {
			code = method.equals("POST") ? 200 : 405;
			if (code == 200) System.out.println("launch " + path.substring(8) + " " + x.getRequestURI().getRawQuery());
		}
		byte[] b = code == 200 ? body.toString().getBytes(UTF_8) : new byte[0];
		x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		x.getResponseBody().write(b);
		x.close();
	}
}
