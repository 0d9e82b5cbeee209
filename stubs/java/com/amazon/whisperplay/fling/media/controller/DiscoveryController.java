// Stand-in for Amazon Fling's DiscoveryController: finds the stand-in Fire TV players on the
// network and reports each to the listener on the main thread. Not the real library.
package com.amazon.whisperplay.fling.media.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class DiscoveryController {
    public interface IDiscoveryListener {
        void playerDiscovered(RemoteMediaPlayer player);

        void playerLost(RemoteMediaPlayer player);

        void discoveryFailure();
    }

    /** The players on the network. */
    private static final RemoteMediaPlayer[] PLAYERS = {
            new RemoteMediaPlayer("Living Room Fire TV"),
            new RemoteMediaPlayer("Bedroom Fire TV Stick")};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private IDiscoveryListener listener;

    public DiscoveryController(Context context) {
    }

    public void start(IDiscoveryListener listener) {
        this.listener = listener;
        for (final RemoteMediaPlayer player : PLAYERS) {
            handler.post(new Runnable() {
                public void run() {
                    if (DiscoveryController.this.listener != null) {
                        DiscoveryController.this.listener.playerDiscovered(player);
                    }
                }
            });
        }
    }

    /** No more reports after this. */
    public void stop() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
