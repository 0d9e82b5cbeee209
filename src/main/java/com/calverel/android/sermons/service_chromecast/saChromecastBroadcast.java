package com.calverel.android.sermons.service_chromecast;

import android.content.Context;
import android.content.Intent;

import roboguice.util.Ln;

/**
 * Tells the screens what saChromecastService does. Codes: 0 READY, 1 STOP, 2 PLAYING, 3 PAUSED,
 * 4 RECYCLE, sent as the String extra "event".
 */
public class saChromecastBroadcast {
    private static final String[] EVENTS = {"READY", "STOP", "PLAYING", "PAUSED", "RECYCLE"};

    public static void broadcast(int code, Context context) {
        Ln.d("saChromecastBroadcast: " + EVENTS[code]);
        Intent intent = new Intent("com.calverel.android.sermons.service_chromecast.STATE_CHANGE");
        intent.putExtra("event", EVENTS[code]);
        context.sendBroadcast(intent);
    }
}
