package com.calverel.android.sermons.soap;

import android.graphics.Bitmap;

/**
 * A place on the map: a church (source) from the JSON location calls, or a city from the SOAP
 * call SearchMapLocations. SourceLocation holds two parts as "first|second" (location and
 * minister). v2markerid and v2bitmap belong to the map screen: the id of the marker drawn for
 * this place and its loaded image.
 */
public class saMapLocation {
	public String SourceID;
	public String SourceDesc;
	public String SourceLocation;
	public String SourceGeoLat;
	public String SourceGeoLong;
	public String Image;
	public String City;
	public String County;
	public String State;
	public String StateCode;
	public String Zip;
	public String Country;

	public String v2markerid;
	public Bitmap v2bitmap;

	// "Town|Pastor" gives "Town"; null when there is no SourceLocation
	public String SourceLocation1() {
		return locationPart(0);
	}

	// "Town|Pastor" gives "Pastor"; "" when there is no second part
	public String SourceLocation2() {
		return locationPart(1);
	}

	private String locationPart(int n) {
		if (SourceLocation == null) {
			return null;
		}
		String[] parts = SourceLocation.split("\\|", -1);
		return n < parts.length ? parts[n] : "";
	}

	public double GetLatitude() {
		return Double.parseDouble(SourceGeoLat);
	}

	public double GetLongitude() {
		return Double.parseDouble(SourceGeoLong);
	}
}
