package com.calverel.android.sermons.nodes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One source (church) from the node call: keys title, album_art.
 */
public class saNodeSourceInfo {

	private final String title;
	private final String albumArt;

	public saNodeSourceInfo(JSONObject json) throws JSONException {
		title = json.getString("title");
		albumArt = json.getString("album_art");
	}

	public String getTitle() { return title; }
	public String getAlbumArt() { return albumArt; }
}
