package com.calverel.android.sermons.json;

import roboguice.util.Ln;

/**
 * A source's (church's) details as the site's JSON source info call returns them (see
 * saJSON.getSourceInfo). A live webcast of the source is shown with its name as title and its
 * location as subtitle.
 */
public class saJSONSourceInfo {

	private String sourceId;
	private String name;
	private String shortName;
	private String location;
	private String minister;
	private String albumArtURL;
	private String image;
	private String geolat;
	private String geolong;

	public void putSourceId(String s) { sourceId = s; }
	public void putName(String s) { name = s; }
	public void putShortName(String s) { shortName = s; }
	public void putLocation(String s) { location = s; }
	public void putMinister(String s) { minister = s; }
	public void putAlbumArtURL(String s) { albumArtURL = s; }
	public void putImage(String s) { image = s; }
	public void putGeolat(String s) { geolat = s; }
	public void putGeolong(String s) { geolong = s; }

	public String getLiveWebcastTitle() { return name; }
	public String getLiveWebcastSubtitle() { return location; }

	public void dump() {
		Ln.d("saJSONSourceInfo id=[" + sourceId + "] name=[" + name + "] shortname=[" + shortName
				+ "] location=[" + location + "] minister=[" + minister + "]");
		Ln.d("saJSONSourceInfo albumArtURL=[" + albumArtURL + "] image=[" + image + "] geolat=[" + geolat
				+ "] geolong=[" + geolong + "]");
	}
}
