// Part of the stand-in for Google Play services' Cast API: the Cast device itself, in process. It
// runs one receiver app session at a time, plays the loaded media by the clock (it reads the media
// to learn its length: HLS media playlists, constant bit rate MPEG-1 audio), ends it when the clock
// passes the length, keeps a volume, and reports media status to the senders on the media
// namespace. Not the real library.
package com.google.android.gms.cast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Plays the part of a Cast device and its receiver app, in process. The Cast API maps each device
 * id to one receiver and calls its launch, stop, load and playback methods, and every change of
 * state goes to the senders as a media status message on the main thread. Unlike a real device, it
 * decodes nothing: playback is only a clock running from the load. The length comes from reading
 * the start of the media, and only HLS media playlists and constant bit rate MPEG-1 layer III
 * audio are measured. Other media, which a real receiver can play, fail to load with MEDIA_ERROR.
 */
final class CastReceiver {
    static final String MEDIA_NAMESPACE = "urn:x-cast:com.google.cast.media";
    static final int SUCCESS = 0, INVALID_REQUEST = 2001, APPLICATION_NOT_RUNNING = 2005, MEDIA_ERROR = 2100,
            REPLACED = 2103;
    private static final int[] MPEG1_L3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    /** The devices met by the running application: a new application finds them fresh. */
    private static final Map<String, CastReceiver> DEVICES = new HashMap<String, CastReceiver>();
    private static Context sApplication;

    final CastDevice device;
    final List<CastClient> clients = new ArrayList<CastClient>();
    double volume = 0.5;
    private String applicationId;
    private String sessionId;
    private MediaInfo media;
    private int state = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    /** Stream position in ms at the clock time 'since'; it moves on from there while playing. */
    private long position;
    private long since;
    private Handler endHandler;
    private final Runnable end = new Runnable() {
        public void run() {
            position = media.duration;
            state = MediaStatus.PLAYER_STATE_IDLE;
            idleReason = MediaStatus.IDLE_REASON_FINISHED;
            sendStatus();
        }
    };

    private CastReceiver(CastDevice device) {
        this.device = device;
    }

    static synchronized CastReceiver of(Context context, CastDevice device) {
        if (context.getApplicationContext() != sApplication) {
            sApplication = context.getApplicationContext();
            DEVICES.clear();
        }
        CastReceiver receiver = DEVICES.get(device.id);
        if (receiver == null) {
            receiver = new CastReceiver(device);
            DEVICES.put(device.id, receiver);
        }
        return receiver;
    }

    Cast.ApplicationConnectionResult launch(CastClient client, String appId, boolean relaunch) {
        final boolean launched = relaunch || !appId.equals(applicationId);
        if (launched) {
            if (sessionId != null) {
                endSession();
            }
            applicationId = appId;
            sessionId = UUID.randomUUID().toString();
        }
        client.sessionId = sessionId;
        final ApplicationMetadata metadata = new ApplicationMetadata(applicationId);
        final String session = sessionId;
        final String appStatus = media == null || media.metadata == null
                ? "" : media.metadata.values.getString(MediaMetadata.KEY_TITLE, "");
        return new Cast.ApplicationConnectionResult() {
            public Status getStatus() {
                return new Status(SUCCESS);
            }

            public ApplicationMetadata getApplicationMetadata() {
                return metadata;
            }

            public String getSessionId() {
                return session;
            }

            public String getApplicationStatus() {
                return appStatus;
            }

            public boolean getWasLaunched() {
                return launched;
            }
        };
    }

    Status stop(CastClient client, String session) {
        if (sessionId == null || !sessionId.equals(session)) {
            return new Status(APPLICATION_NOT_RUNNING);
        }
        endSession();
        return new Status(SUCCESS);
    }

    /** The receiver app takes messages from the senders in its session. */
    Status receive(CastClient client) {
        // Any message from a sender in the session is answered with SUCCESS, and its content is
        // never looked at, so no receiver app's reply or reaction to it is imitated.
        return new Status(refused(client) != null ? APPLICATION_NOT_RUNNING : SUCCESS);
    }

    /** Stops the media and the app; the senders in the session leave it. */
    private void endSession() {
        cancelEnd();
        media = null;
        sendStatus();
        for (CastClient other : inSession()) {
            other.sessionId = null;
        }
        applicationId = null;
        sessionId = null;
    }

    /**
     * Reads the media on a worker thread (as the device fetches it), then plays or holds it. The
     * result comes when the media is ready, or fails when it cannot be read.
     */
    Cast.Pending<RemoteMediaPlayer.MediaChannelResult> load(CastClient client, final MediaInfo info, final boolean autoplay) {
        final Cast.Pending<RemoteMediaPlayer.MediaChannelResult> pending = new Cast.Pending<RemoteMediaPlayer.MediaChannelResult>();
        Status refused = refused(client);
        if (refused != null) {
            pending.set(result(refused));
            return pending;
        }
        cancelEnd();
        media = info;
        info.duration = 0;
        state = MediaStatus.PLAYER_STATE_BUFFERING;
        idleReason = MediaStatus.IDLE_REASON_NONE;
        position = 0;
        sendStatus();
        new Thread(new Runnable() {
            public void run() {
                final long duration = probe(info.contentId);
                Cast.post(new Runnable() {
                    public void run() {
                        if (media != info) {
                            pending.set(result(new Status(REPLACED))); // another load or a stop came first
                            return;
                        }
                        if (duration < 0) {
                            state = MediaStatus.PLAYER_STATE_IDLE;
                            idleReason = MediaStatus.IDLE_REASON_ERROR;
                        } else {
                            info.duration = duration;
                            state = autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
                            since = SystemClock.elapsedRealtime();
                            scheduleEnd();
                        }
                        sendStatus();
                        pending.set(result(new Status(duration < 0 ? MEDIA_ERROR : SUCCESS)));
                    }
                });
            }
        }, "cast-receiver-load").start();
        return pending;
    }

    Status play(CastClient client) {
        Status refused = refusedMedia(client);
        if (refused != null) {
            return refused;
        }
        position = position();
        since = SystemClock.elapsedRealtime();
        state = MediaStatus.PLAYER_STATE_PLAYING;
        scheduleEnd();
        sendStatus();
        return new Status(SUCCESS);
    }

    Status pause(CastClient client) {
        Status refused = refusedMedia(client);
        if (refused != null) {
            return refused;
        }
        position = position();
        state = MediaStatus.PLAYER_STATE_PAUSED;
        cancelEnd();
        sendStatus();
        return new Status(SUCCESS);
    }

    Status seek(CastClient client, long to) {
        Status refused = refusedMedia(client);
        if (refused != null) {
            return refused;
        }
        position = Math.max(0, media.duration > 0 ? Math.min(to, media.duration) : to);
        since = SystemClock.elapsedRealtime();
        scheduleEnd();
        sendStatus();
        return new Status(SUCCESS);
    }

    Status requestStatus(CastClient client) {
        Status refused = refused(client);
        if (refused != null) {
            return refused;
        }
        sendStatus();
        return new Status(SUCCESS);
    }

    private Status refused(CastClient client) {
        return sessionId != null && sessionId.equals(client.sessionId) ? null : new Status(APPLICATION_NOT_RUNNING);
    }

    private Status refusedMedia(CastClient client) {
        Status refused = refused(client);
        if (refused == null && (media == null || state == MediaStatus.PLAYER_STATE_IDLE)) {
            refused = new Status(INVALID_REQUEST);
        }
        return refused;
    }

    static RemoteMediaPlayer.MediaChannelResult result(final Status status) {
        return new RemoteMediaPlayer.MediaChannelResult() {
            public Status getStatus() {
                return status;
            }
        };
    }

    private long position() {
        if (state != MediaStatus.PLAYER_STATE_PLAYING) {
            return position;
        }
        long now = position + SystemClock.elapsedRealtime() - since;
        return media.duration > 0 ? Math.min(now, media.duration) : now;
    }

    private void scheduleEnd() {
        cancelEnd();
        if (state == MediaStatus.PLAYER_STATE_PLAYING && media.duration > 0) {
            endHandler = new Handler(Looper.getMainLooper());
            endHandler.postDelayed(end, media.duration - position());
        }
    }

    private void cancelEnd() {
        if (endHandler != null) {
            endHandler.removeCallbacks(end);
            endHandler = null;
        }
    }

    private List<CastClient> inSession() {
        List<CastClient> list = new ArrayList<CastClient>();
        for (CastClient client : clients) {
            if (sessionId != null && sessionId.equals(client.sessionId)) {
                list.add(client);
            }
        }
        return list;
    }

    /** Sends the media status to the senders in the session that listen on the media namespace. */
    private void sendStatus() {
        final String message;
        try {
            JSONObject status = new JSONObject().put("type", "MEDIA_STATUS");
            if (media != null) {
                // The times here are in ms and the player state is a number. The Cast media
                // protocol instead sends currentTime and duration in seconds and playerState as a
                // string such as "PLAYING".
                status.put("contentId", media.contentId).put("playerState", state).put("idleReason", idleReason)
                        .put("currentTime", position()).put("duration", media.duration);
            }
            message = status.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        for (final CastClient client : inSession()) {
            final Cast.MessageReceivedCallback callback = client.channels.get(MEDIA_NAMESPACE);
            if (callback != null) {
                Cast.post(new Runnable() {
                    public void run() {
                        if (client.channels.get(MEDIA_NAMESPACE) == callback) {
                            callback.onMessageReceived(device, MEDIA_NAMESPACE, message);
                        }
                    }
                });
            }
        }
    }

    /** The media's length in ms, 0 for a live stream or unknown length, -1 when it cannot be played. */
    static long probe(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -1;
            }
            long length = connection.getContentLengthLong();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            for (int n; head.size() < (256 << 10) && (n = in.read(buffer)) > 0; ) {
                head.write(buffer, 0, n);
            }
            in.close();
            byte[] b = head.toByteArray();
            if (new String(b, 0, Math.min(7, b.length), "ISO-8859-1").equals("#EXTM3U")) {
                return hlsDuration(new String(b, "UTF-8"));
            }
            return mp3Duration(b, length);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /** Sum of the segments of a finished media playlist. */
    private static long hlsDuration(String playlist) {
        long total = 0;
        boolean ended = false;
        for (String line : playlist.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                total += Math.round(Double.parseDouble(line.substring(8).split(",")[0]) * 1000);
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                ended = true;
            }
        }
        return ended ? total : 0;
    }

    /** Duration of constant bit rate MPEG-1 audio layer III from its first frame header and length. */
    private static long mp3Duration(byte[] b, long length) {
        for (int i = 0; i + 3 < b.length; i++) {
            int version = (b[i + 1] >> 3) & 3, layer = (b[i + 1] >> 1) & 3, rate = (b[i + 2] >> 4) & 15;
            if ((b[i] & 0xff) == 0xff && (b[i + 1] & 0xe0) == 0xe0 && version == 3 && layer == 1
                    && rate > 0 && rate < 15 && ((b[i + 2] >> 2) & 3) != 3) {
                return length < 0 ? 0 : (length - i) * 8 / MPEG1_L3_KBPS[rate];
            }
        }
        return -1;
    }
}
