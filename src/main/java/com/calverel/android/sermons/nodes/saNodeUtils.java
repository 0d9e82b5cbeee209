/*
 * Fetches a node URL as text, takes its results array and turns each element into a sermon or
 * source object wrapped in an saNode. Both public methods share getResults, and both return null
 * instead of throwing.
 */
package com.calverel.android.sermons.nodes;

import android.net.Uri;

import com.calverel.android.sermons.saCommon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.util.Ln;

/**
 * The site's node calls: GET <NODE_URL>sermons/<sid> and <NODE_URL>sources/<source>, each
 * answering {"results":[{...}, ...]}. Any failure (no reply, an HTTP error such as 404 for an
 * unknown id, a missing key) gives null.
 */
public class saNodeUtils {

	private static final String NODE_URL = "http://localhost/node/";

	public static saNode<saNodeSermonInfo> getSermonInfo(String sid) {
		try {
			// Uri.encode escapes the id, so characters such as / or spaces stay inside one path
			// segment.
			JSONArray results = getResults(NODE_URL + "sermons/" + Uri.encode(sid));
			List<saNodeSermonInfo> list = new ArrayList<saNodeSermonInfo>();
			// An empty results array gives an saNode with an empty list, not null.
			for (int i = 0; i < results.length(); i++) {
				list.add(new saNodeSermonInfo(results.getJSONObject(i)));
			}
			return new saNode<saNodeSermonInfo>(list);
		} catch (Exception e) {
			Ln.d(e, "getSermonInfo failed for sid=[" + sid + "]");
			return null;
		}
	}

	public static saNode<saNodeSourceInfo> getSourceInfo(String source) {
		try {
			JSONArray results = getResults(NODE_URL + "sources/" + Uri.encode(source));
			List<saNodeSourceInfo> list = new ArrayList<saNodeSourceInfo>();
			for (int i = 0; i < results.length(); i++) {
				list.add(new saNodeSourceInfo(results.getJSONObject(i)));
			}
			return new saNode<saNodeSourceInfo>(list);
		} catch (Exception e) {
			Ln.d(e, "getSourceInfo failed for source=[" + source + "]");
			return null;
		}
	}

	private static JSONArray getResults(String url) throws Exception {
		Ln.d("node URL is [" + url + "]");
		String json = saCommon.readURLIntoString(url);
		// Turning a null reply into an exception sends it to the callers' catch blocks, where it
		// becomes null like any other failure.
		if (json == null) {
			throw new IOException("no reply from " + url);
		}
		// Throws JSONException when the reply is not a JSON object or has no results array.
		return new JSONObject(json).getJSONArray("results");
	}
}
