package com.calverel.android.sermons.service_chromecast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calverel.android.sermons.service.saServiceButtonReceiver;

/**
 * Takes the system's media button presses and passes each key event on to saChromecastService as
 * ACTION_MEDIA_BUTTON. saChromecastService also registers this class on that action, which it
 * ignores.
 */
public class saChromecastButtonReceiver extends BroadcastReceiver {
    public static final String ACTION_MEDIA_BUTTON = "com.calverel.android.sermons.service_chromecast.saChromecastButtonReceiver.ACTION_MEDIA_BUTTON";

    @Override
    public void onReceive(Context context, Intent intent) {
        saServiceButtonReceiver.passOn(context, intent, ACTION_MEDIA_BUTTON);
    }
}
