package com.calverel.android.sermons.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import roboguice.util.Ln;

/**
 * Takes the system's media button presses and passes each key event on to saService as
 * ACTION_MEDIA_BUTTON. saService also registers this class on that action, which it ignores.
 */
public class saServiceButtonReceiver extends BroadcastReceiver
{
	public static final String	ACTION_MEDIA_BUTTON	= "com.calverel.android.sermons.service.saServiceButtonReceiver.ACTION_MEDIA_BUTTON.goodnewsofjesus";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		passOn(context, intent, ACTION_MEDIA_BUTTON);
	}

	// Sends the key event of a media button press on as action (saChromecastButtonReceiver too)
	public static void passOn(Context context, Intent intent, String action)
	{
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;

		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		Ln.d("Media button: passing on key event " + event + " as " + action);
		Intent resend = new Intent(action);
		resend.putExtra(Intent.EXTRA_KEY_EVENT, event);
		context.sendBroadcast(resend);
	}
}
