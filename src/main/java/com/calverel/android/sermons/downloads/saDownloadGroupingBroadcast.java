package com.calverel.android.sermons.downloads;

import android.content.Context;
import android.content.Intent;

import roboguice.util.Ln;

/**
 * Tells open download screens that the grouping choice changed, so they rebuild their lists.
 */
public class saDownloadGroupingBroadcast {

	public static final String broadcast_GROUP_CHOSEN = "com.calverel.android.sermons.downloads.GROUP_CHOSEN";

	public static void broadcast(Context c) {
		Ln.d("Download grouping - broadcasting " + broadcast_GROUP_CHOSEN);
		c.sendBroadcast(new Intent(broadcast_GROUP_CHOSEN));
	}
}
