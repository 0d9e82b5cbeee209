package com.calverel.android.sermons.soap;

import com.calverel.android.sermons.saWebViewActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import roboguice.util.Ln;

/**
 * Plain HTTP helpers: where a link finally leads, and a URL's bytes.
 */
public class saLoader {

	private static final int MAX_REDIRECTS = 20;

	/**
	 * Follows 3xx replies hop by hop (HttpURLConnection alone does not follow a redirect from http
	 * to https) and returns the first URL that does not redirect. Null in gives null out, and so
	 * does a failed request.
	 */
	public static String resolveUrl(String url) {
		if (url == null) {
			return null;
		}
		try {
			for (int hop = 0; hop < MAX_REDIRECTS; hop++) {
				HttpURLConnection conn = open(url);
				conn.setInstanceFollowRedirects(false);
				int code = conn.getResponseCode();
				String location = conn.getHeaderField("Location");
				conn.disconnect();
				if (code < 300 || code > 399 || location == null) {
					return url;
				}
				url = new URL(new URL(url), location).toString();
				Ln.d("resolveUrl: " + code + " to [" + url + "]");
			}
			Ln.d("resolveUrl: too many redirects");
		} catch (IOException e) {
			Ln.d(e, "resolveUrl failed for [" + url + "]");
		}
		return null;
	}

	public static byte[] loadContent(String url) throws IOException {
		return loadContent(url, false);
	}

	/**
	 * With post true the request is a POST with an empty body.
	 */
	public static byte[] loadContent(String url, boolean post) throws IOException {
		HttpURLConnection conn = open(url);
		try {
			if (post) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(0);
				conn.getOutputStream().close();
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(saWebViewActivity.networkTimeoutMS);
		conn.setReadTimeout(saWebViewActivity.networkTimeoutMS);
		return conn;
	}
}
