// Stand-in for Google Play services' Api: one service a GoogleApiClient can connect to, with the
// builder of the client that talks to it. Not the real library.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class Api<O> {
    /** The connection to one service, owned by a GoogleApiClient. */
    public interface Client {
        /** Connects now; returns SUCCESS or the reason it failed. */
        ConnectionResult connect();

        void disconnect();
    }

    /** Makes the Client of this Api for a GoogleApiClient being built. */
    public interface ClientBuilder<O> {
        Client build(GoogleApiClient owner, Context context, O options);
    }

    final ClientBuilder<O> builder;

    public Api(ClientBuilder<O> builder) {
        this.builder = builder;
    }
}
