package com.calverel.android.sermons.json;

/**
 * One search suggestion: a group heading (url null) or an item with its link.
 */
public class saJSONSearchRow {
	public String title;
	public String url;
}
