/*
 * Holds the fields of one playable item behind plain getters and setters, and CopyFrom overwrites
 * every field of this item from another. The three text fields take the static unknownValue when
 * the item is constructed.
 */
package com.calverel.android.sermons.utils;

import android.graphics.Bitmap;

/**
 * What saService plays: text for the screens and notification, where it comes from (stream,
 * download or radio) and its album art. Title, speaker and church start as the unknown value.
 */
public class PlayItem
{
	/**
	 * Only the field initialisers below read this, so setUnknownValue affects items made after it
	 * and none that already exist: after setUnknownValue("Unknown"), a new item's title is
	 * "Unknown" while earlier items keep "".
	 */
	private static String	unknownValue	= "";

	private String			title			= unknownValue;
	private String			speaker			= unknownValue;
	private String			church			= unknownValue;
	/**
	 * Unlike the three fields above, source, sid and url always start as an empty string, whatever
	 * the unknown value is.
	 */
	private String			source			= "";
	private String			sid				= "";
	private String			url				= "";
	private boolean			radio			= false;
	private boolean			vcyradio		= false;
	private boolean			download		= false;
	private Bitmap			image			= null;

	public static void setUnknownValue(String value)
	{
		unknownValue = value;
	}

	// A null item leaves this one as it is.
	public void CopyFrom(PlayItem other)
	{
		if (other == null) return;
		title = other.title;
		speaker = other.speaker;
		church = other.church;
		source = other.source;
		sid = other.sid;
		url = other.url;
		radio = other.radio;
		vcyradio = other.vcyradio;
		download = other.download;
		// The Bitmap reference is shared, so both items then hold the same image object.
		image = other.image;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getSpeaker()
	{
		return speaker;
	}

	public void setSpeaker(String speaker)
	{
		this.speaker = speaker;
	}

	public String getChurch()
	{
		return church;
	}

	public void setChurch(String church)
	{
		this.church = church;
	}

	public String getSource()
	{
		return source;
	}

	public void setSource(String source)
	{
		this.source = source;
	}

	public String getSID()
	{
		return sid;
	}

	public void setSID(String sid)
	{
		this.sid = sid;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public boolean getRadio()
	{
		return radio;
	}

	public void setRadio(boolean radio)
	{
		this.radio = radio;
	}

	public boolean getVCYRadio()
	{
		return vcyradio;
	}

	public void setVCYRadio(boolean vcyradio)
	{
		this.vcyradio = vcyradio;
	}

	public boolean isDownload()
	{
		return download;
	}

	public void setDownload(boolean download)
	{
		this.download = download;
	}

	public Bitmap getImage()
	{
		return image;
	}

	public void setImage(Bitmap image)
	{
		this.image = image;
	}
}
