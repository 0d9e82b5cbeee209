// Stand-in for Google Play services' GoogleApiClient: connects the clients of the added Apis and
// reports the outcome on the main thread. Not the real library.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * Never called by this stub, unlike Play services, which calls it when the connection to
         * the service is lost.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Object[]> apis = new ArrayList<Object[]>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.add(new Object[] {api, options});
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        @SuppressWarnings("unchecked")
        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(callbacks, failedListeners);
            for (Object[] api : apis) {
                client.clients.add(((Api<Object>) api[0]).builder.build(client, context, api[1]));
            }
            return client;
        }
    }

    private static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2;

    private final List<Api.Client> clients = new ArrayList<Api.Client>();
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private int state = DISCONNECTED;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failedListeners) {
        this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
        this.failedListeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
    }

    /** Connects every client on the main thread, then calls onConnected or onConnectionFailed. */
    public void connect() {
        if (state != DISCONNECTED) {
            return;
        }
        state = CONNECTING;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (state != CONNECTING) {
                    return; // disconnect() came first
                }
                for (int i = 0; i < clients.size(); i++) {
                    ConnectionResult result = clients.get(i).connect();
                    if (!result.isSuccess()) {
                        for (int j = 0; j < i; j++) {
                            clients.get(j).disconnect();
                        }
                        state = DISCONNECTED;
                        for (OnConnectionFailedListener listener : failedListeners) {
                            listener.onConnectionFailed(result);
                        }
                        return;
                    }
                }
                state = CONNECTED;
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        if (state == CONNECTED) {
            for (Api.Client client : clients) {
                client.disconnect();
            }
        }
        state = DISCONNECTED;
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }
}
