/*
 * Copies one sermon's five string fields out of a JSON object when it is built and never changes
 * them afterwards. Getters expose four of the fields, and dump logs all five.
 */
package com.calverel.android.sermons.nodes;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.util.Ln;

/**
 * One sermon from the node call: keys sermonid, id3_title, album_art, video_link_hls, audio_link.
 */
public class saNodeSermonInfo {

	/**
	 * Has no getter; only dump reads it.
	 */
	private final String sermonId;
	private final String id3Title;
	private final String albumArt;
	private final String videoLinkHLS;
	private final String audioLink;

	/**
	 * JSONObject.getString throws JSONException when a key is missing, so no half-filled object is
	 * ever built.
	 */
	public saNodeSermonInfo(JSONObject json) throws JSONException {
		sermonId = json.getString("sermonid");
		id3Title = json.getString("id3_title");
		albumArt = json.getString("album_art");
		videoLinkHLS = json.getString("video_link_hls");
		audioLink = json.getString("audio_link");
	}

	public String getID3Title() { return id3Title; }
	public String getAlbumArt() { return albumArt; }
	public String getVideoLinkHLS() { return videoLinkHLS; }
	public String getAudioLink() { return audioLink; }

	public void dump() {
		Ln.d("saNodeSermonInfo sermonid=[" + sermonId + "] id3_title=[" + id3Title + "] album_art=[" + albumArt + "]");
		Ln.d("saNodeSermonInfo video_link_hls=[" + videoLinkHLS + "] audio_link=[" + audioLink + "]");
	}
}
