/*
 * Holds one sermon's details as plain strings. The put methods fill the fields, the screens read
 * some of them through the getters, and dump writes all of them to the debug log. No value is
 * checked or converted, so a field that was never put stays null.
 */
package com.calverel.android.sermons.json;

import roboguice.util.Ln;

/**
 * A sermon's details as the site's JSON sermon info call returns them (see saJSON.getSermonInfo).
 */
public class saJSONSermonInfo {

	private String sermonID;
	private String title;
	private String shortTitle;
	private String subTitle;
	private String speaker;
	private String eventType;
	private String bibleText;
	private String date;
	private String createDate;
	/**
	 * Kept as the text it was given; nothing here turns it into a number.
	 */
	private String downloadCount;
	private String sourceDesc;
	private String shortSourceDesc;
	private String albumArtURL;
	private String sourceLocation;
	private String speakerArtURL;
	private String speakerThumbURL;

	/**
	 * Each put simply overwrites its field, so a later call replaces an earlier value.
	 */
	public void putSermonID(String s) { sermonID = s; }
	public void putTitle(String s) { title = s; }
	public void putShortTitle(String s) { shortTitle = s; }
	public void putSubTitle(String s) { subTitle = s; }
	public void putSpeaker(String s) { speaker = s; }
	public void putEventType(String s) { eventType = s; }
	public void putBibleText(String s) { bibleText = s; }
	public void putDate(String s) { date = s; }
	public void putCreateDate(String s) { createDate = s; }
	public void putDownloadCount(String s) { downloadCount = s; }
	public void putSourceDesc(String s) { sourceDesc = s; }
	public void putShortSourceDesc(String s) { shortSourceDesc = s; }
	public void putAlbumArtURL(String s) { albumArtURL = s; }
	public void putSourceLocation(String s) { sourceLocation = s; }
	public void putSpeakerArtURL(String s) { speakerArtURL = s; }
	public void putSpeakerThumbURL(String s) { speakerThumbURL = s; }

	/**
	 * Only eight of the sixteen fields have getters. subTitle, eventType, bibleText, date,
	 * createDate, downloadCount, sourceDesc and speakerArtURL are read only by dump.
	 */
	public String getSermonID() { return sermonID; }
	public String getTitle() { return title; }
	public String getShortTitle() { return shortTitle; }
	public String getSpeaker() { return speaker; }
	public String getShortSourceDesc() { return shortSourceDesc; }
	public String getAlbumArtURL() { return albumArtURL; }
	public String getSourceLocation() { return sourceLocation; }
	public String getSpeakerThumbURL() { return speakerThumbURL; }

	/**
	 * Spreads the fields over four log lines and puts each value in brackets, so an empty string
	 * shows as [] and an unset field as [null].
	 */
	public void dump() {
		Ln.d("saJSONSermonInfo sermonid=[" + sermonID + "] title=[" + title + "] shorttitle=[" + shortTitle
				+ "] subtitle=[" + subTitle + "]");
		Ln.d("saJSONSermonInfo speaker=[" + speaker + "] eventtype=[" + eventType + "] bibletext=[" + bibleText
				+ "] date=[" + date + "] createdate=[" + createDate + "] downloadcount=[" + downloadCount + "]");
		Ln.d("saJSONSermonInfo sourcedesc=[" + sourceDesc + "] shortsourcedesc=[" + shortSourceDesc
				+ "] sourcelocation=[" + sourceLocation + "]");
		Ln.d("saJSONSermonInfo albumArtURL=[" + albumArtURL + "] speakerArtURL=[" + speakerArtURL
				+ "] speakerThumbURL=[" + speakerThumbURL + "]");
	}
}
