// Part of the stand-in for Google Play services' Cast API: one GoogleApiClient's connection to a
// stand-in Cast device. Not the real library.
package com.google.android.gms.cast;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;

import java.util.HashMap;
import java.util.Map;

final class CastClient implements Api.Client {
    final CastReceiver receiver;
    /** The callback of each namespace this sender listens on. */
    final Map<String, Cast.MessageReceivedCallback> channels = new HashMap<String, Cast.MessageReceivedCallback>();
    boolean connected;
    /** The receiver app session this sender launched or joined, null when none. */
    String sessionId;

    CastClient(Context context, CastDevice device) {
        this.receiver = device == null ? null : CastReceiver.of(context, device);
    }

    @Override
    public ConnectionResult connect() {
        if (receiver == null) {
            return new ConnectionResult(ConnectionResult.NETWORK_ERROR);
        }
        connected = true;
        receiver.clients.add(this);
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    @Override
    public void disconnect() {
        connected = false;
        sessionId = null;
        channels.clear();
        if (receiver != null) {
            receiver.clients.remove(this);
        }
    }
}
