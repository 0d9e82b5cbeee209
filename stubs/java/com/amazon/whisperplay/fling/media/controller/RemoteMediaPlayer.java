// Stand-in for Amazon Fling's RemoteMediaPlayer: a Fire TV player on the network. It takes a media
// source with its JSON metadata and keeps both. Not the real library.
package com.amazon.whisperplay.fling.media.controller;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public final class RemoteMediaPlayer {
    private final String name;
    /** The last source given and its metadata. */
    String source;
    JSONObject metadata;

    RemoteMediaPlayer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Takes the source; the future fails when the metadata is not a JSON object. */
    public synchronized Future<Void> setMediaSource(String source, String metadataJson, boolean autoPlay,
            boolean playInBackground) {
        CompletableFuture<Void> done = new CompletableFuture<Void>();
        try {
            metadata = new JSONObject(metadataJson);
        } catch (JSONException | NullPointerException e) {
            done.completeExceptionally(e);
            return done;
        }
        this.source = source;
        done.complete(null);
        return done;
    }
}
