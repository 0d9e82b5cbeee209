// Stand-in for Google Play services' Cast API: connects a GoogleApiClient to a stand-in Cast device
// (CastReceiver) and sends it the sender's requests; results come back on the main thread.
// Not the real library.
package com.google.android.gms.cast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

public final class Cast {
    public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";

    /** The device connection of each GoogleApiClient built with API. */
    private static final Map<GoogleApiClient, CastClient> CLIENTS = new WeakHashMap<GoogleApiClient, CastClient>();

    public static final Api<CastOptions> API = new Api<CastOptions>(new Api.ClientBuilder<CastOptions>() {
        public Api.Client build(GoogleApiClient owner, Context context, CastOptions options) {
            CastClient client = new CastClient(context, options.device);
            synchronized (CLIENTS) {
                CLIENTS.put(owner, client);
            }
            return client;
        }
    });

    public static final CastApi CastApi = new CastApi();

    private Cast() {
    }

    /** The connected device connection of the client; the API refuses clients not connected. */
    static CastClient clientOf(GoogleApiClient apiClient) {
        CastClient client;
        synchronized (CLIENTS) {
            client = CLIENTS.get(apiClient);
        }
        if (client == null || !client.connected) {
            throw new IllegalStateException("GoogleApiClient is not connected to a Cast device");
        }
        return client;
    }

    public static final class CastOptions {
        final CastDevice device;

        private CastOptions(CastDevice device) {
            this.device = device;
        }

        /** The app's listener hears no device event (it overrides none), so it is not kept. */
        public static Builder builder(CastDevice device, Listener listener) {
            return new Builder(device);
        }

        public static final class Builder {
            private final CastDevice device;

            Builder(CastDevice device) {
                this.device = device;
            }

            public CastOptions build() {
                return new CastOptions(device);
            }
        }
    }

    /** Device events; the app overrides none of them. */
    public static class Listener {
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {
        ApplicationMetadata getApplicationMetadata();

        String getSessionId();

        String getApplicationStatus();

        boolean getWasLaunched();
    }

    public static final class CastApi {
        private CastApi() {
        }

        /** Starts the receiver app, or joins it when it runs and no relaunch is asked for. */
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient apiClient,
                String applicationId, boolean relaunchIfRunning) {
            CastClient client = clientOf(apiClient);
            return new Pending<ApplicationConnectionResult>(client.receiver.launch(client, applicationId, relaunchIfRunning));
        }

        public PendingResult<Status> stopApplication(GoogleApiClient apiClient, String sessionId) {
            CastClient client = clientOf(apiClient);
            return new Pending<Status>(client.receiver.stop(client, sessionId));
        }

        /** Messages the receiver sends on the namespace go to the callback. */
        public void setMessageReceivedCallbacks(GoogleApiClient apiClient, String namespace,
                MessageReceivedCallback callback) throws IOException {
            clientOf(apiClient).channels.put(namespace, callback);
        }

        public void removeMessageReceivedCallbacks(GoogleApiClient apiClient, String namespace) throws IOException {
            clientOf(apiClient).channels.remove(namespace);
        }

        public PendingResult<Status> sendMessage(GoogleApiClient apiClient, String namespace, String message) {
            CastClient client = clientOf(apiClient);
            return new Pending<Status>(client.receiver.receive(client));
        }

        public double getVolume(GoogleApiClient apiClient) {
            return clientOf(apiClient).receiver.volume;
        }

        public void setVolume(GoogleApiClient apiClient, double volume) throws IOException {
            if (!(volume >= 0 && volume <= 1)) {
                throw new IllegalArgumentException("Volume must be between 0 and 1: " + volume);
            }
            clientOf(apiClient).receiver.volume = volume;
        }
    }

    /** A result delivered to its callback on the main thread, once both are there. */
    static final class Pending<R extends Result> extends PendingResult<R> {
        private R result;
        private ResultCallback<? super R> callback;

        Pending() {
        }

        Pending(R result) {
            this.result = result;
        }

        synchronized void set(R result) {
            this.result = result;
            deliver();
        }

        @Override
        public synchronized void setResultCallback(ResultCallback<? super R> callback) {
            this.callback = callback;
            deliver();
        }

        private void deliver() {
            if (result == null || callback == null) {
                return;
            }
            final R r = result;
            final ResultCallback<? super R> cb = callback;
            callback = null;
            post(new Runnable() {
                public void run() {
                    cb.onResult(r);
                }
            });
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
