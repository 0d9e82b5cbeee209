// Stand-in for Google Play services' RemoteMediaPlayer: the sender side of the Cast media channel.
// It sends media requests to the device of a GoogleApiClient and keeps the media status the device
// reports on the media namespace (so it hears only once it is registered there with
// Cast.CastApi.setMessageReceivedCallbacks). Not the real library.
package com.google.android.gms.cast;

import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    public interface MediaChannelResult extends Result {
    }

    private OnStatusUpdatedListener statusListener;
    private OnMetadataUpdatedListener metadataListener;
    private MediaStatus mediaStatus;
    private MediaInfo mediaInfo;
    private MediaInfo loading;
    /** Clock time at which mediaStatus arrived. */
    private long statusTime;

    public String getNamespace() {
        return CastReceiver.MEDIA_NAMESPACE;
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        statusListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        metadataListener = listener;
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient apiClient, MediaInfo mediaInfo, boolean autoplay) {
        CastClient client = Cast.clientOf(apiClient);
        loading = mediaInfo;
        return client.receiver.load(client, mediaInfo, autoplay);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient apiClient) {
        CastClient client = Cast.clientOf(apiClient);
        return pending(client.receiver.play(client));
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient apiClient) {
        CastClient client = Cast.clientOf(apiClient);
        return pending(client.receiver.pause(client));
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient apiClient, long position) {
        CastClient client = Cast.clientOf(apiClient);
        return pending(client.receiver.seek(client, position));
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient apiClient) {
        CastClient client = Cast.clientOf(apiClient);
        return pending(client.receiver.requestStatus(client));
    }

    private static PendingResult<MediaChannelResult> pending(Status status) {
        return new Cast.Pending<MediaChannelResult>(CastReceiver.result(status));
    }

    /** The last status the device reported, null when it has no media. */
    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /** The reported position, moved on by the time since the report while playing. */
    public long getApproximateStreamPosition() {
        if (mediaStatus == null) {
            return 0;
        }
        long position = mediaStatus.position;
        if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
            position += SystemClock.elapsedRealtime() - statusTime;
            if (mediaInfo.duration > 0) {
                position = Math.min(position, mediaInfo.duration);
            }
        }
        return position;
    }

    public long getStreamDuration() {
        return mediaInfo == null ? 0 : mediaInfo.duration;
    }

    /** Takes a media status message of the device. */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        boolean newMedia;
        try {
            JSONObject status = new JSONObject(message);
            if (!"MEDIA_STATUS".equals(status.optString("type"))) {
                return;
            }
            if (!status.has("contentId")) {
                newMedia = mediaInfo != null;
                mediaInfo = null;
                mediaStatus = null;
            } else {
                String contentId = status.getString("contentId");
                newMedia = mediaInfo == null || !mediaInfo.contentId.equals(contentId);
                if (newMedia) {
                    // The MediaInfo handed to load is reused when its content id matches, else a
                    // new one holds only the id; Play services instead builds the MediaInfo from
                    // the media the device reports.
                    mediaInfo = loading != null && loading.contentId.equals(contentId) ? loading : new MediaInfo(contentId);
                }
                mediaInfo.duration = status.getLong("duration");
                mediaStatus = new MediaStatus(status.getInt("playerState"), status.getInt("idleReason"),
                        status.getLong("currentTime"));
                statusTime = SystemClock.elapsedRealtime();
            }
        } catch (JSONException e) {
            return;
        }
        if (statusListener != null) {
            statusListener.onStatusUpdated();
        }
        if (newMedia && metadataListener != null) {
            metadataListener.onMetadataUpdated();
        }
    }
}
