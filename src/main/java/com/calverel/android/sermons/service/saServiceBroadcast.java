/*
 * Builds one state-change intent per call from a PlayItem and sends it to every registered
 * receiver. Each text extra is passed through StringHelper.NZ first.
 */
package com.calverel.android.sermons.service;

import android.content.Context;
import android.content.Intent;

import com.calverel.android.sermons.utils.PlayItem;
import com.calverel.android.sermons.utils.StringHelper;

import roboguice.util.Ln;

/**
 * Tells the screens and the playlist what the player does. Codes: 3 PAUSE, 4 RESUME, 5 STOP,
 * 6 BEGIN, 7 NATURALEND, 8 ABORT. With no item, a blank PlayItem
 * is sent.
 */
public class saServiceBroadcast
{
	/**
	 * Indexed by code, so code must be in 0..8. Codes 0 to 2 send an empty StateChange.
	 */
	private static final String[]	STATES	= { "", "", "", "PAUSE", "RESUME", "STOP", "BEGIN", "NATURALEND", "ABORT" };

	public static void broadcast(int code, PlayItem item, Context context)
	{
		Intent intent = new Intent("com.calverel.android.sermons.service.STATE_CHANGE.goodnewsofjesus");
		if (item == null) item = new PlayItem();
		intent.putExtra("Title", StringHelper.NZ(item.getTitle()));
		intent.putExtra("Speaker", StringHelper.NZ(item.getSpeaker()));
		intent.putExtra("Church", StringHelper.NZ(item.getChurch()));
		intent.putExtra("Source", StringHelper.NZ(item.getSource()));
		intent.putExtra("SID", StringHelper.NZ(item.getSID()));
		// Mode and Download go out as words (radio or sermon, yes or no), not as booleans.
		intent.putExtra("Mode", item.getRadio() ? "radio" : "sermon");
		intent.putExtra("Download", item.isDownload() ? "yes" : "no");
		// For example, code 7 gives StateChange NATURALEND.
		intent.putExtra("StateChange", STATES[code]);
		Ln.d("saServiceBroadcast: " + STATES[code] + " sid=[" + item.getSID() + "]");
		context.sendBroadcast(intent);
	}
}
