package com.calverel.android.sermons.utils;

import android.graphics.Bitmap;

/**
 * One picture of a church gallery category (from saSOAP.GetGallery), with its thumbnail once
 * loaded.
 */
public class GalleryItem
{
	private final String	id;
	private final String	category;
	private final String	description;
	private final String	thumbnailSquareURL;
	private final String	photoURL;
	private Bitmap			thumbnailPic	= null;
	private Bitmap			photoPic		= null;

	public GalleryItem(String id, String category, String description, String thumbnailSquareURL, String photoURL)
	{
		this.id = id;
		this.category = category;
		this.description = description;
		this.thumbnailSquareURL = thumbnailSquareURL;
		this.photoURL = photoURL;
	}

	public String getID()
	{
		return id;
	}

	public String getCategory()
	{
		return category;
	}

	public String getDescription()
	{
		return description;
	}

	public String getThumbnailSquareURL()
	{
		return thumbnailSquareURL;
	}

	public String getPhotoURL()
	{
		return photoURL;
	}

	public Bitmap getThumbnailPic()
	{
		return thumbnailPic;
	}

	public void setThumbnailPic(Bitmap thumbnailPic)
	{
		this.thumbnailPic = thumbnailPic;
	}

	// Nothing stores the full photo yet, so the viewer loads it from photoURL
	public Bitmap getPhotoPic()
	{
		return photoPic;
	}
}
