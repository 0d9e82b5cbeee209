package com.calverel.android.sermons.utils;

import android.content.Context;
import android.database.Cursor;

import com.calverel.android.sermons.downloads.data.saSermonDatabaseAdapter;
import com.calverel.android.sermons.soap.SermonInfoResponse;
import com.calverel.android.sermons.soap.saSOAP;

import roboguice.util.Ln;

/**
 * Makes the PlayItem for a streamed sermon (from the site) or a downloaded one (from the downloads
 * database).
 */
public class PlayItemFactory
{
	/**
	 * Null when the site does not know the sermon (or cannot be reached).
	 */
	public static PlayItem getItemForSID(String sid)
	{
		SermonInfoResponse info = saSOAP.GetSermonInfo(sid);
		if (info == null) return null;

		PlayItem item = new PlayItem();
		item.setSID(info.SermonID);
		item.setTitle(info.Title);
		item.setSpeaker(info.Speaker);
		item.setChurch(info.ChurchName);
		item.setSource(info.SourceID);
		return item;
	}

	/**
	 * Played downloads are audio, so the audio rows are searched. A sid without a row (e.g. a
	 * temporary file name) keeps the unknown title, speaker and church.
	 */
	public static PlayItem getItemForDownload(String sid, Context context)
	{
		PlayItem item = new PlayItem();
		item.setSID(sid);
		item.setDownload(true);

		saSermonDatabaseAdapter db = new saSermonDatabaseAdapter(context);
		db.open();
		Cursor c = db.fetchSermonsWithType(1);
		while (c.moveToNext())
		{
			if (c.getString(c.getColumnIndex("sermonid")).equals(sid))
			{
				item.setTitle(c.getString(c.getColumnIndex("title")));
				item.setSpeaker(c.getString(c.getColumnIndex("speaker")));
				item.setChurch(c.getString(c.getColumnIndex("church")));
				break;
			}
		}
		c.close();
		db.close();
		Ln.d("getItemForDownload [" + sid + "] title [" + item.getTitle() + "]");
		return item;
	}
}
