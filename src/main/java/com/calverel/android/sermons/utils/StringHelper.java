package com.calverel.android.sermons.utils;

import android.net.Uri;

/**
 * Null-safe string helpers.
 */
public class StringHelper
{
	// null gives ""
	public static String NZ(String s)
	{
		return s == null ? "" : s;
	}

	// As NZ, then URL-decoded: "Hi%20there" gives "Hi there"
	public static String NZDecode(String s)
	{
		return Uri.decode(NZ(s));
	}
}
