package com.calverel.android.sermons.soap;

/**
 * A sermon as the SOAP call GetSermonInfo returns it (see saSOAP).
 */
public class SermonInfoResponse {
	public String SermonID;
	public String Title;
	public String Speaker;
	public String ChurchName;
	public String SourceID;
	public String ImageURL;
	public String SpeakerImageURL;
}
