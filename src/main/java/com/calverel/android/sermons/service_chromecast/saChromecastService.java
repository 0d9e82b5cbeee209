/*
 * Casts a sermon file or live webcast to a cast receiver app and exposes remote player controls
 * through saIServiceControls. A start intent with a url extra, or recycleService from a bound
 * client, runs startPlayback: it resolves the URL through two hand-followed redirects, derives a
 * media id and the audio or video type from the file name, and looks up metadata. It then connects
 * a GoogleApiClient to the selected device, launches the receiver app, opens the media channel and
 * loads the media paused. An ongoing notification, a RemoteControlClient, audio focus and
 * saChromecastBroadcast announcements follow the remote player, while main-thread handlers poll
 * position and watch for a natural end. teardown undoes the session, focus, remote control and
 * polling, keeping the device when media is switched and forgetting it on a full shutdown.
 */
package com.calverel.android.sermons.service_chromecast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.goodnewsofjesus.saChromecastActivity;
import com.calverel.android.sermons.json.saJSON;
import com.calverel.android.sermons.json.saJSONSermonInfo;
import com.calverel.android.sermons.json.saJSONSourceInfo;
import com.calverel.android.sermons.saCommon;
import com.calverel.android.sermons.saWebViewActivity;
import com.calverel.android.sermons.service_controls.saControlsNaturalEndListener;
import com.calverel.android.sermons.service_controls.saControlsPositionListener;
import com.calverel.android.sermons.service_controls.saIServiceControls;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import roboguice.util.Ln;

@SuppressWarnings("ResourceType")
public class saChromecastService extends Service implements saIServiceControls {
    private static final int REQUEST_CODE = 1;

    //Safe controls constants
    final private int MSG_PLAY = 0;
    /**
     * Message codes for ServiceHandler; only the MSG_STOP branch acts, calling stopSelf with the
     * start id carried in arg1, while the others only log.
     */
    final private int MSG_STOP = 1;
    final private int MSG_PAUSE = 2;
    final private int MSG_RESUME = 3;

    //buttons
    private String ACTION_PLAYPAUSE = null;
    /**
     * The three action strings are read from resources in onCreate and stay null until then; they
     * label the notification button intents built in showNotification and are matched again in
     * onStartCommand.
     */
    private String ACTION_FASTFORWARD = null;
    private String ACTION_REWIND = null;

    /**
     * Volume step on the Cast 0.0 to 1.0 scale: 100 presses of volumeUp take the receiver from
     * silent to full.
     */
    private double volume_increment = 0.01;
    /**
     * URL as last requested, before redirect resolution; startPlayback compares each new request
     * against it to decide whether to restart the cast, and sets it only at the end of each call.
     */
    private String rawurl = null;
    /**
     * Holds the requested URL until startPlayback replaces it with the resolved redirect target;
     * loadMedia hands it to the receiver as the content id.
     */
    private String url = null;
    /**
     * Taken only from the start intent's sid extra and returned by getSID; startPlayback derives
     * its own media id from the file name instead.
     */
    private String sid = null;
    /**
     * True when the requested file name ends in .mp3; in loadMedia it selects the music-track
     * metadata type, the sermon's album art and the audio/mp3 MIME type.
     */
    private boolean isaudio = false;
    /**
     * Sermon metadata looked up by media id in startPlayback; it keeps the previous sermon's value
     * when the new URL yields no media id or is a live webcast, and is null before the first
     * lookup.
     */
    private saJSONSermonInfo sermoninfo = null;

    //Chromecast callbacks and structures
    private CastDevice mSelectedDevice;
    private String friendlyName = null;
    private RemoteMediaPlayer mRemoteMediaPlayer;
    private GoogleApiClient mApiClient;
    private Cast.Listener mCastListener;
    private ConnectionCallbacks mConnectionCallbacks;
    private ConnectionFailedListener mConnectionFailedListener;
    /**
     * Custom namespace channel, set once the receiver app launches and cleared in teardown;
     * sendMessage falls back to a toast while it is null.
     */
    private SAChannel mSAChannel;
    /**
     * Set when launchApplication succeeds; teardown stops the receiver app and disconnects only
     * when it is set.
     */
    private boolean mApplicationStarted;
    /**
     * Set by onConnectionSuspended so that the next onConnected re-registers the custom channel
     * instead of launching the receiver app again.
     */
    private boolean mWaitingForReconnect;
    /**
     * Session id from the launch result, passed to stopApplication in teardown and cleared there.
     */
    private String mSessionId;

    /**
     * Custom notification layout, created once in showNotification; every later update mutates
     * this same object and then rebuilds the notification from mBuilder, which holds it as
     * content.
     */
    private RemoteViews mRemoteViews = null;
    /**
     * Set up in showNotification; the toggle and update methods call build on it again after
     * changing mRemoteViews, and their null check on mRemoteViews stands in for a check on this
     * builder since both are set together.
     */
    private Notification.Builder mBuilder = null;

    //live webcast
    private boolean livewebcast = false;
    /**
     * Live webcast labels, filled in startPlayback from the source info or from default strings,
     * and used by loadMedia, the lock-screen metadata and the notification.
     */
    private String livewebcast_title = "";
    private String livewebcast_subtitle = "";
    /**
     * Source key passed to saJSON.getSourceInfo; a later sermon start leaves it as it was and only
     * clears livewebcast, so it is ignored until the next webcast.
     */
    private String livewebcast_source = "";

    private Notification notification = null;

    /**
     * Media router with a selector that matches only this app's cast category; onCreate registers
     * MyMediaRouterCallback on it with active scanning and onDestroy removes it.
     */
    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter.Callback mMediaRouterCallback;
    private NotificationManager mNM;
    /**
     * Looper of the background HandlerThread started in onCreate; ServiceHandler runs its messages
     * there rather than on the main thread.
     */
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    // receiver to re-post the metadata or shut the service down
    private final BroadcastReceiver rebroadcast_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The rebroadcast extra selects the request: the value rebroadcast re-sends metadata
            // and state, shutdown tears the cast down and stops the service, and other values only
            // log. onCreate registers this receiver for the REBROADCAST action and onDestroy
            // unregisters it.
            String action=intent.getStringExtra("rebroadcast");

            Ln.d("rebroadcast_receiver: Called!");
            if (action.equals("rebroadcast")) {
                Ln.d("rebroadcast_receiver: Rebroadcast metadata!");
                rebroadcast();
            }

            if (action.equals("shutdown")) {
                Ln.d("rebroadcast_receiver: Shutdown of the Chromecast service");
                shutdownNormally();
            }

            Ln.d("rebroadcast_receiver: ...done");
        }
    };

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        /**
         * Binds the handler to the background looper from onCreate, so handleMessage runs on that
         * thread.
         */
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_PLAY:
                    Ln.d("looper play");
                    break;
                case MSG_STOP:
                    Ln.d("looper stop");
                    // stopSelf with a start id stops the service only if that id is the most
                    // recent one delivered to onStartCommand, so a newer start keeps it alive.
                    stopSelf(msg.arg1);
                    break;
                case MSG_PAUSE:
                    Ln.d("looper pause");
                    break;
                case MSG_RESUME:
                    Ln.d("looper resume");
                    break;
            }

        }
    }

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    /**
     * Binder for clients in the same process; getService returns the service object itself, so
     * clients call its public methods directly.
     */
    public class LocalBinder extends Binder {

        public saChromecastService getService() {
            Ln.d("getService() called");
            // Return this instance so clients can call public methods
            return saChromecastService.this;
        }
    }

    /**
     * Shows the play icon on the notification play/pause button
     */
    private void toggleNotificationPlay() {
        Ln.d("toggleNotificationPlay called");

        if (mRemoteViews == null) {
            Ln.d("mRemoteViews is null, ignoring");
            return;
        }

        // The play icon is shown after performPlayPause has paused, so the button offers the next
        // action.
        mRemoteViews.setImageViewResource(R.id.player_playpause_notification, R.drawable.sa2014_player_notif_play);

        // The notification is rebuilt from mBuilder because the builder holds mRemoteViews as
        // content; build exists from Jelly Bean, and older releases use the deprecated
        // getNotification.
        final Notification notification;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            notification = mBuilder.build();
        } else {
            //noinspection deprecation
            notification = mBuilder.getNotification();
        }

        // From Lollipop the same views are also set as the expanded view, so both notification
        // sizes show the change.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            notification.bigContentView = mRemoteViews;
        }
        // Posting under the same id as showNotification replaces the existing notification instead
        // of adding one; every notify call and the cancel in onDestroy use this id.
        mNM.notify(R.string.string_ServiceStarted, notification);
    }

    /**
     * Shows the pause icon on the notification play/pause button
     */
    private void toggleNotificationPause() {
        Ln.d("toggleNotificationPause called");

        if (mRemoteViews == null) {
            Ln.d("mRemoteViews is null, ignoring");
            return;
        }

        // The pause icon is shown once performPlayPause has asked the receiver to play.
        mRemoteViews.setImageViewResource(R.id.player_playpause_notification, R.drawable.sa2014_player_notif_pause);

        final Notification notification;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            notification = mBuilder.build();
        } else {
            //noinspection deprecation
            notification = mBuilder.getNotification();
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            notification.bigContentView = mRemoteViews;
        }
        mNM.notify(R.string.string_ServiceStarted, notification);
    }

    /**
     * Update the notification title and subtitle
     */
    private void updateNotificationMetadata(String title, String tagline) {
        Ln.d("updateNotificationMetadata called");

        if (mRemoteViews == null) {
            Ln.d("mRemoteViews is null, ignoring");
            return;
        }

        // Both labels go through saCommon.shortenLongText before display; setRemoteControlMetadata
        // passes the casting label as title and the sermon or webcast title as tagline.
        mRemoteViews.setTextViewText(R.id.player_title_notification, saCommon.shortenLongText(title, 25, 20));
        mRemoteViews.setTextViewText(R.id.player_subtitle_notification, saCommon.shortenLongText(tagline, 25, 20));

        final Notification notification;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            notification = mBuilder.build();
        } else {
            //noinspection deprecation
            notification = mBuilder.getNotification();
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            notification.bigContentView = mRemoteViews;
        }
        mNM.notify(R.string.string_ServiceStarted, notification);
    }

    /**
     * Enable the notification controls
     */
    private void enableNotificationControls() {
        Ln.d("enableNotificationControls called");

        if (mRemoteViews == null) {
            Ln.d("mRemoteViews is null, ignoring");
            return;
        }

        // The button row starts hidden in showNotification and is shown only from the load
        // callback in loadMedia after a successful load, so the buttons are not offered before the
        // remote player holds media.
        mRemoteViews.setViewVisibility(R.id.player_buttons_notification, View.VISIBLE);

        final Notification notification;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            notification = mBuilder.build();
        } else {
            //noinspection deprecation
            notification = mBuilder.getNotification();
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            notification.bigContentView = mRemoteViews;
        }
        mNM.notify(R.string.string_ServiceStarted, notification);
    }

    /**
     * Show a notification while this service is running.
     */
    private void showNotification() {

        // Intent to restore/reopen the player activity to regain controls of it
        Intent intent = new Intent(this, saChromecastActivity.class);

        //create the notification view
        if (mRemoteViews == null) {
            // Created only once; a second call reuses these views and resets their text, art and
            // button visibility.
            mRemoteViews = new RemoteViews(getPackageName(), R.layout.player_notification_controls);
        }

        //android L notification API changes - need lighter background and darker text
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop the text uses the dark material text color for the light notification
            // background; before that it is opaque white (0xFFFFFFFF as ARGB).
            mRemoteViews.setTextColor(R.id.player_title_notification, getResources().getColor(android.support.v7.appcompat.R.color.primary_text_default_material_light));
            mRemoteViews.setTextColor(R.id.player_subtitle_notification, getResources().getColor(android.support.v7.appcompat.R.color.primary_text_default_material_light));
        } else {
            mRemoteViews.setTextColor(R.id.player_title_notification, 0xFFFFFFFF);
            mRemoteViews.setTextColor(R.id.player_subtitle_notification, 0xFFFFFFFF);
        }

        mRemoteViews.setTextViewText(R.id.player_title_notification, getText(R.string.sachromecast_notification_loading));
        mRemoteViews.setTextViewText(R.id.player_subtitle_notification, "");

        Bitmap defaultart = BitmapFactory.decodeResource(this.getResources(), R.drawable.chromecast_notification);
        mRemoteViews.setImageViewBitmap(R.id.player_notification_picture, defaultart);

        // The buttons stay hidden while loading; enableNotificationControls shows them.
        mRemoteViews.setViewVisibility(R.id.player_buttons_notification, View.GONE);

        Intent playerIntentPrev = new Intent(ACTION_REWIND).setPackage(getPackageName());
        // Each button targets this service with its own action, so a tap arrives in
        // onStartCommand; because the actions differ, the three PendingIntents stay distinct even
        // with request code 0 and FLAG_UPDATE_CURRENT.
        PendingIntent playerButtonPendingIntentPrev = PendingIntent.getService(getApplicationContext(), 0, playerIntentPrev, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.player_back_notification, playerButtonPendingIntentPrev);

        Intent playerIntentNext = new Intent(ACTION_FASTFORWARD).setPackage(getPackageName());
        PendingIntent playerButtonPendingIntentNext = PendingIntent.getService(getApplicationContext(), 0, playerIntentNext, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.player_next_notification, playerButtonPendingIntentNext);

        Intent playerIntent = new Intent(ACTION_PLAYPAUSE).setPackage(getPackageName());
        PendingIntent playerButtonPendingIntent = PendingIntent.getService(getApplicationContext(), 0, playerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.player_playpause_notification, playerButtonPendingIntent);

        // The PendingIntent to launch our activity if the user selects this notification
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification body reopens saChromecastActivity; SINGLE_TOP reuses the
        // activity when it is already on top, and NEW_TASK is required when starting an activity
        // from outside an activity context.
        PendingIntent contentIntent =
                PendingIntent.getActivity(
                        this, 0, intent, 0);

        //notification channels for API 26
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.channel_name);

            // The user-visible description of the channel.
            String description = getString(R.string.channel_description);

            // This id must match the one passed to setChannelId below, because from API 26 a
            // notification is not shown without a valid channel; creating a channel with an
            // existing id does not make a duplicate.
            String id = "com_calverel_channel_chromecast";

            // Low importance lets the notification appear without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);

            // Configure the notification channel.
            mChannel.setDescription(description);
            mNM.createNotificationChannel(mChannel);
        }

        // Ongoing and not auto-cancelled, so the user cannot swipe it away and tapping it does not
        // dismiss it; the builder is kept in mBuilder for later updates.
        mBuilder =
                new Notification.Builder(this)
                        .setContentTitle(getText(R.string.string_ServiceLabel))
                        .setContentText(getText(R.string.string_ServiceStarted))
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setContentIntent(contentIntent);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mBuilder.setChannelId("com_calverel_channel_chromecast");
        }

        //android L notification API changes
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop and later get the material small icon and accent color; older releases get
            // the original icon.
            mBuilder.setSmallIcon(R.drawable.sa2014notification_material);
            mBuilder.setColor(this.getResources().getColor(R.color.sa_notification_material_bkg));
            mBuilder.setContent(mRemoteViews);
        } else {
            mBuilder.setContent(mRemoteViews);
            mBuilder.setSmallIcon(R.drawable.sa2014notification);
        }

        @SuppressWarnings("deprecation") final Notification notification;
        // Same build and expanded-view steps as the update methods, ending in the first post under
        // the shared id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            notification = mBuilder.build();
        } else {
            notification = mBuilder.getNotification();
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            notification.bigContentView = mRemoteViews;
        }

        mNM.notify(R.string.string_ServiceStarted, notification);
    }

    /**
     * startPlayback()
     * start playback of a new stream!
     */
    private void startPlayback() {

        // Resolve the URL by following two redirects by hand, asking the server for the HLS
        // pipeline through the User-Agent, and use the final Location header as the stream URL.
        String newurl = url;
        // firstURL is assigned before any connection is opened, so it is non-null after this block
        // whenever url parsed, even if a later step threw; the file name below depends on that.
        URL firstURL = null;
        try {
            firstURL=new URL(url);

            HttpURLConnection firstHop = (HttpURLConnection)firstURL.openConnection();
            firstHop.setConnectTimeout(saWebViewActivity.networkTimeoutMS);
            firstHop.setReadTimeout(saWebViewActivity.networkTimeoutMS);
            firstHop.setInstanceFollowRedirects(false); //read the Location header ourselves
            // Both hops send the app's usual User-Agent with ForceProtocol=HLS appended.
            String forcedpipeline = saWebViewActivity.getUA() + " ForceProtocol=HLS";
            Ln.d("UA is [" + forcedpipeline + "]");
            firstHop.setRequestProperty("User-Agent", forcedpipeline);
            // Reading a header makes HttpURLConnection send the request and wait for the response
            // within the timeouts; since redirects are not followed, Location holds the first
            // target.
            Ln.d("First redirect to [" + firstHop.getHeaderField("Location") + "]");

            // If the first response has no Location header, building this URL throws, and the
            // catch blocks below leave url unchanged, so the original URL is cast.
            HttpURLConnection secondHop = (HttpURLConnection)new URL(firstHop.getHeaderField("Location")).openConnection();
            secondHop.setConnectTimeout(saWebViewActivity.networkTimeoutMS);
            secondHop.setReadTimeout(saWebViewActivity.networkTimeoutMS);
            secondHop.setInstanceFollowRedirects(false); //read the Location header ourselves
            secondHop.setRequestProperty("User-Agent", forcedpipeline);
            // Example: if A redirects to B and B to C, url becomes C; if B answers without a
            // redirect, url becomes B.
            Ln.d("Second redirect to [" + secondHop.getHeaderField("Location") + "]");

            //the second redirect's "Location" header is the URL to use, else the first one's
            url = secondHop.getHeaderField("Location") != null ? secondHop.getHeaderField("Location") : firstHop.getHeaderField("Location");

        } catch (MalformedURLException e) {
            Ln.d(e, "Error, bad URL: " + e.toString());
        } catch (IOException e) {
            Ln.d(e, "Error, I/O Exception: " + e.toString());
        } catch (Exception e) {
            Ln.d(e, "General exception!");
        }
        // newurl still holds the URL as requested, which is what rawurl stores and compares, so
        // the same request twice is recognized even if its redirects lead somewhere new.
        Ln.d("Resolved url = [" + url + "]");

        String filename = null;
        if (firstURL != null) {
            Ln.d("Using firstURL to get SID");
            // The file name comes from the original URL, not the resolved one, and is lowercased;
            // for example, a path ending /Sermon123.MP3 gives sermon123.mp3.
            filename = Uri.parse(firstURL.toString()).getLastPathSegment().toLowerCase();
        } else {
            Ln.d("unable to use firstURL because it is null");
        }

        // extract the sermon id from the file name of the original url
        String mediaid = null;
        if (filename != null) {
            // Only .mp3 and .mp4 yield a media id, the name without its four-character extension:
            // sermon123.mp3 gives sermon123, while any other name leaves mediaid null and skips
            // the metadata lookup.
            if (filename.endsWith(".mp3") || filename.endsWith(".mp4")) {
                mediaid = filename.substring(0, filename.length() - 4);
            }
            // Every name not ending in .mp3, including .mp4, is treated as video.
            isaudio = filename.endsWith(".mp3");
        }

        //handle live webcasts
        if (livewebcast) {
            Ln.d("Live webcast flag set");
            // Live webcasts ignore the media id and take their labels from the source info; a null
            // lookup result falls back to the default strings.
            saJSONSourceInfo source = saJSON.getSourceInfo(this, livewebcast_source);
            if (source != null) {
                livewebcast_title = source.getLiveWebcastTitle();
                livewebcast_subtitle = source.getLiveWebcastSubtitle();
            } else {
                //error, come up with defaults...
                livewebcast_title = this.getString(R.string.sachromecast_livewebcast_title_default);
                livewebcast_subtitle = this.getString(R.string.sachromecast_livewebcast_subtitle_default);
            }

        } else {
            //not a live webcast
            Ln.d("no live webcast flag has been set");
            if (mediaid != null) {
                //get metadata for this sermon
                sermoninfo = saJSON.getSermonInfo(this, mediaid);

            } else {
                Ln.d("SID is null?");
            }
        }

        // A non-null remote player means media was loaded earlier in this service instance; in
        // that case only a changed raw URL restarts the cast.
        if (mRemoteMediaPlayer != null) {
            //recycle for when the URL changes under us
            Ln.d("RECYCLE: Chromecast service is already playing, recycling...");
            Ln.d("OLD URL = [" + rawurl + "]");
            Ln.d("NEW URL = [" + newurl + "]");
            // For the same raw URL the running cast is left alone, although url, metadata and
            // webcast labels above have already been refreshed.
            if (rawurl.equals(newurl)) {
                Ln.d("Playing same URL as before, ignoring");
            } else {
                Ln.d("Stopping play, starting new URL");
                //stop first before we restart
                teardown(false);
                // teardown(false) has just ended the old session but kept mSelectedDevice, so this
                // new connection goes to the same device.
                launchReceiver();
            }
        } else {
            Ln.d("NEW: playing URL for first time, nothing is playing...");
            Ln.d("Launching receiver with URL = [" + url + "]");
            launchReceiver();
        }

        // Stored last so that the comparison above sees the previous request.
        rawurl = newurl;
    }

    /**
     * recycleService(String newurl, String newlivewebcast)
     * <p>
     * store the new URL and its live webcast source (null for a sermon) and start playback of it.
     */

    public void recycleService(String newurl, String newlivewebcast) {
        Ln.d("Service recycle: New URL is [" + newurl + "]");

        // save the URL, and whether it is a live webcast, as a start does
        url = newurl;
        // A null newlivewebcast means a sermon; the previous webcast source is then kept, but
        // livewebcast is false, so that source is not used.
        livewebcast = newlivewebcast != null;
        if (livewebcast) {
            livewebcast_source = newlivewebcast;
        }
        // Follows the same path as a start intent with a url extra, including the same-URL check.
        startPlayback();
    }

    @Override
    public void onCreate() {
        // Read before showNotification, which builds the button intents from these strings.
        ACTION_PLAYPAUSE = getString(R.string.action_chromecast_playpause);
        ACTION_FASTFORWARD = getString(R.string.action_chromecast_fastforward);
        ACTION_REWIND = getString(R.string.action_chromecast_rewind);

        // Needed before showNotification, which creates the channel and posts through this
        // manager.
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The notification is posted at creation, with a loading title and hidden buttons, before
        // any URL is known.
        showNotification();

        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        // A background-priority thread, so the handler's work does not compete with the UI thread.
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        //set up the media router for the cast service

        mMediaRouter = MediaRouter.getInstance(getApplicationContext());
        // The selector matches only routes that support this app's receiver id, and active
        // scanning asks the router to look for such devices while the callback stays registered.
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(
                        CastMediaControlIntent.categoryForCast(
                                getResources().getString(R.string.sachromecast_app_id)))
                .build();
        mMediaRouterCallback = new MyMediaRouterCallback();
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);

        //track the CURRENT device, which may already be selected
        MediaRouter.RouteInfo routeInfo = mMediaRouter.getSelectedRoute();
        // A cast route selected before the service started is picked up here from the current
        // route, since the callback reports only later selections; otherwise mSelectedDevice stays
        // null until the user selects a device.
        if (routeInfo.supportsControlCategory(
                CastMediaControlIntent.categoryForCast(getResources().getString(R.string.sachromecast_app_id)))) {
            //yep, chromecast
            Ln.d("Chromecast route found");
            // The device read from the route extras is what launchReceiver connects to.
            mSelectedDevice = CastDevice.getFromBundle(routeInfo.getExtras());
            Ln.d("Selected device = [" + mSelectedDevice.toString() + "]");

        } else {
            Ln.d("Current route is not Chromecast");
        }

        // Register the receiver for rebroadcast and shutdown requests
        registerReceiver(rebroadcast_receiver, new IntentFilter("com.calverel.android.sermons.service_chromecast.REBROADCAST"));

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //this will be the normal entry point
        Ln.d("Chromecast service's onStartCommand called");

        // A null intent arrives when the system restarts this sticky service; nothing is replayed
        // then, so the service waits for the next start or bind.
        if (intent == null) {
            return START_STICKY;
        }

        // first, handle our button clicks.  this Intent will have a NON-NULL action string.
        String action = intent.getAction();
        // Intents with an action come from the notification buttons and are handled without
        // touching the URL or webcast state; an unknown action is ignored.
        if (action != null) {
            Ln.d("Service handling action=[" + action + "]");
            if (action.equals(ACTION_PLAYPAUSE)) {
                Ln.d("Service got intent ACTION_PLAYPAUSE");
                performPlayPause();
                return START_STICKY;
            } else if (action.equals(ACTION_FASTFORWARD)) {
                Ln.d("Service got intent ACTION_FASTFORWARD");
                performFastForward();
                return START_STICKY;
            } else if (action.equals(ACTION_REWIND)) {
                Ln.d("Service got intent ACTION_REWIND");
                performRewind();
                return START_STICKY;
            } else {
                Ln.d("Service got intent with unknown action " + action);
                return START_STICKY;
            }
        }

        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Message msg = mServiceHandler.obtainMessage();
        // The start id travels in arg1 to ServiceHandler; what is left at its default of 0, the
        // value of MSG_PLAY.
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);

        // Each start says whether it is a live webcast.
        if (intent.getStringExtra("livewebcast") != null) {
            Ln.d("chromecast service sees live web cast");
            // Every non-action start sets the webcast flag anew, so a sermon start after a webcast
            // clears it, while the previous source string is kept.
            livewebcast = true;
            livewebcast_source = intent.getStringExtra("livewebcast");
        } else {
            Ln.d("chromecast service does not see live webcast");
            livewebcast = false;
        }

        // sid is replaced only when the extra is present, so a start without it keeps the old
        // value.
        if (intent.getStringExtra("sid") != null) {
            sid = intent.getStringExtra("sid");
        }

        if (intent.getStringExtra("url") != null) {
            url = intent.getStringExtra("url");
            // A start without a url still updates the webcast flag and sid but leaves playback
            // alone.
            startPlayback();
        } else {
            Ln.d("service started with no url");
        }
        // START_STICKY asks the system to recreate the service after it is killed, with the null
        // intent handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Ln.d("Chromecast service onDestroy called");

        // Unregister the rebroadcast receiver
        try {
            // unregisterReceiver throws if the receiver is not registered, so each cleanup step is
            // wrapped and logged on its own to let the rest run.
            unregisterReceiver(rebroadcast_receiver);
        } catch (Exception e) {
            Ln.d(e, "can't unregisterReceiver(rebroadcast_receiver)");
        }

        try {
            mMediaRouter.removeCallback(mMediaRouterCallback);
        } catch (Exception e) {
            Ln.d(e, "can't mMediaRouter.removeCallback(mMediaRouterCallback)");
        }

        Ln.d("Notification cancel");
        // Removes the ongoing notification posted under this id; the cast session is not torn down
        // here, which is done by shutdownNormally before its stopSelf.
        mNM.cancel(R.string.string_ServiceStarted);

    }

    /**
     * Rebroadcast playing status to catch up - useful for getting
     * back with activity
     */
    private void rebroadcast() {
        // Replays what a client needs after reattaching: code 0, as loadMedia sends after loading,
        // then 2 if the receiver reports playing and 3 otherwise, matching the codes
        // performPlayPause sends after play and after pause.
        saChromecastBroadcast.broadcast(0, this);

        if (isPlaying()) {
            saChromecastBroadcast.broadcast(2, this);
        } else {
            saChromecastBroadcast.broadcast(3, this);
        }

    }

    public void shutdownNormally() {

        // Reached from the shutdown broadcast, route deselection, connection failure, a failed
        // launch, a stopped receiver app and a natural end; teardown(true) stops the app, releases
        // focus and remote control, ends polling and forgets the device before the service stops.
        Ln.d("Normal service shutdown");
        //stop the media first, then stop the service
        teardown(true);
        // stopSelf without an id stops the service regardless of later start requests.
        stopSelf();

    }

    @Override
    public IBinder onBind(Intent intent) {
        Ln.d("onBind() called");

        // Every bind returns the same LocalBinder.
        return mBinder;
    }


/*
================================================================
Implement saIServiceControls for the Chromecast player
================================================================
*/

    //--------------------------------------------------------------
    // volumeDown
    // Decreases the volume, ala the volume buttons
    //--------------------------------------------------------------
    @Override
    public void volumeDown() {
        // Reads the receiver's volume through the connected client; at 0 no call is made.
        double currentVolume = Cast.CastApi.getVolume(mApiClient);
        if (currentVolume > 0) {
            try {
                // Clamped at 0.0: from 0.005 the result is 0.0 rather than -0.005.
                Cast.CastApi.setVolume(mApiClient, Math.max(currentVolume - volume_increment, 0.0));
            } catch (Exception e) {
                Ln.e(e, "unable to set volume");
            }
        }
    }

    //--------------------------------------------------------------
    // volumeUp
    // Increases the volume, ala the volume buttons
    //--------------------------------------------------------------
    @Override
    public void volumeUp() {
        double currentVolume = Cast.CastApi.getVolume(mApiClient); //range: 0...1.0
        if (currentVolume < 1) {
            try {
                // Clamped at 1.0: from 0.995 the result is 1.0, and at 1.0 or above no call is
                // made.
                Cast.CastApi.setVolume(mApiClient, Math.min(currentVolume + volume_increment, 1.0));
            } catch (Exception e) {
                Ln.e(e, "unable to set volume");
            }
        }
    }

    //----------------------------------------------------------
    // getCurrentPosition
    // retrieves the current position in milliseconds,
    // suitable for progress bars
    //----------------------------------------------------------
    @Override
    public long getCurrentPosition() {
        // Returns 0 before a remote player exists or when reading the position throws, so position
        // listeners see 0 until media is loaded.
        long pos = 0;
        try {
            if (mRemoteMediaPlayer != null) {
                pos = mRemoteMediaPlayer.getApproximateStreamPosition();
            }
        } catch (Exception e) {
            Ln.e(e, "unable to get position");
        }

        return pos;
    }

    @Override
    public long getDuration() {
        // 0 without a remote player or when reading fails; rewind and fast forward derive their
        // step size from this value.
        long dur = 0;
        try {

            if (mRemoteMediaPlayer != null) {
                dur = mRemoteMediaPlayer.getStreamDuration();
            }
        } catch (Exception e) {
            Ln.e(e, "unable to get duration");
        }

        return dur;
    }

    @Override
    public void performSeek(long mseconds) {
        try {
            if (mRemoteMediaPlayer != null) {
                // Without a remote player the request is dropped; the seek result is not awaited.
                mRemoteMediaPlayer.seek(mApiClient, mseconds);
            }
        } catch (Exception e) {
            Ln.e(e, "unable to seek");
        }
    }

    //----------------------------------------------------------
    // performPause / performPlay
    // Not used by the Chromecast player
    //----------------------------------------------------------
    @Override
    public void performPause() {
    }


    @Override
    public void performPlay() {
    }


    //----------------------------------------------------------
    // performStop
    // Not used by the Chromecast player
    //----------------------------------------------------------
    @Override
    public void performStop() {
    }


    //----------------------------------------------------------
    // performRewind
    // Send the rewind button
    //----------------------------------------------------------
    @Override
    public void performRewind() {
        Ln.d("Chromecast service: REWIND");

        //note, will seek work when paused?
        if (mRemoteMediaPlayer != null) {
            long pos = mRemoteMediaPlayer.getApproximateStreamPosition();
            // Rewind steps back 5% of the duration, rounded down: for a 600000 ms stream at 100000
            // ms, newpos is 100000 - 30000 = 70000.
            long newpos = pos - (long) Math.floor(getDuration() * 0.05);

            Ln.d("Current pos=[" + pos + "], new pos=[" + newpos + "]");

            // A target of 0 or less is dropped rather than clamped: at 20000 ms in that stream
            // newpos is -10000, and no seek happens.
            if (newpos > 0) {
                try {
                    mRemoteMediaPlayer.seek(mApiClient, newpos);
                    // The position read right after the seek is only logged; because seek
                    // completes asynchronously, it may still show the old position.
                    pos = mRemoteMediaPlayer.getApproximateStreamPosition();
                    Ln.d("After seek, pos=[" + pos + "]");
                } catch (Exception e) {
                    Ln.e(e, "unable to rewind");
                }
            } else {
                Ln.d("Too close to the beginning, rw seek ignored");
            }
        }
    }

    //----------------------------------------------------------
    // performFastForward
    // Send the FF button
    //----------------------------------------------------------
    @Override
    public void performFastForward() {

        Ln.d("Chromecast service: FAST FORWARD");

        //note, will seek work when paused?
        if (mRemoteMediaPlayer != null) {
            long pos = mRemoteMediaPlayer.getApproximateStreamPosition();
            long dur = mRemoteMediaPlayer.getStreamDuration();
            // Fast forward adds the same 5% step; dur is read directly from the player, while the
            // step uses getDuration, which returns the same value unless reading throws.
            long newpos = pos + (long) Math.floor(getDuration() * 0.05);

            // Targets at or past the end are dropped: at 580000 ms in a 600000 ms stream, newpos
            // 610000 is not below dur, so no seek happens.
            Ln.d("Current pos=[" + pos + "], new pos=[" + newpos + "], dur=[" + dur + "]");

            //only seek within the stream
            if (newpos < dur) {
                try {
                    mRemoteMediaPlayer.seek(mApiClient, newpos);
                    pos = mRemoteMediaPlayer.getApproximateStreamPosition();
                    Ln.d("After seek, pos=[" + pos + "]");
                } catch (Exception e) {
                    Ln.e(e, "unable to fast forward");
                }
            } else {
                Ln.d("Too close to the end, ff seek ignored");
            }
        }
    }

    //----------------------------------------------------------
    // isPlaying
    // Returns true only if the player state is PLAYING
    // - false if stopped, paused or buffering, for example
    //----------------------------------------------------------
    @Override
    public boolean isPlaying() {
        // Only PLAYER_STATE_PLAYING counts; paused, idle, buffering, unknown, a null status, a
        // missing player or an exception all give false.
        boolean playing = false;

        if (mRemoteMediaPlayer != null) {
            try {
                MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
                if (mediaStatus != null) {
                    int playerState = mediaStatus.getPlayerState();

                    switch (playerState) {
                        case MediaStatus.PLAYER_STATE_PLAYING:
                            Ln.d("current: PLAYER_STATE_PLAYING");
                            playing = true;
                            break;
                        case MediaStatus.PLAYER_STATE_PAUSED:
                            Ln.d("current: PLAYER_STATE_PAUSED");
                            playing = false;
                            break;
                        case MediaStatus.PLAYER_STATE_IDLE:
                            Ln.d("current: PLAYER_STATE_IDLE");
                            playing = false;
                            break;
                        case MediaStatus.PLAYER_STATE_BUFFERING:
                            Ln.d("current: PLAYER_STATE_BUFFERING");
                            playing = false;
                            break;
                        case MediaStatus.PLAYER_STATE_UNKNOWN:
                            Ln.d("current: PLAYER_STATE_UNKNOWN");
                            playing = false;
                            break;
                        default:
                            Ln.d("current: unknown state");
                            playing = false;
                            break;
                    }
                }

            } catch (Exception e) {
                Ln.e(e, "unable to get playing state");
            }
        }
        return playing;
    }


    //----------------------------------------------------------
    // performPlayPause
    // Toggles play/pause
    //----------------------------------------------------------
    @Override
    public void performPlayPause() {
        Ln.d("Chromecast service: PLAY/PAUSE (toggle)");

        if (mRemoteMediaPlayer != null) {
            // Any state not reported as playing, including buffering or idle, is answered with
            // play.
            if (!isPlaying()) {
                Ln.d("currently paused, so playing...");
                try {
                    mRemoteMediaPlayer.play(mApiClient);
                } catch (Exception e) {
                    Ln.e(e, "unable to play");
                }
                // The state broadcast, lock-screen state and notification icon are updated right
                // after the request is sent, without waiting for the receiver to confirm, and also
                // when the request threw.
                saChromecastBroadcast.broadcast(2, this);
                if (myRemoteControlClient != null) {
                    myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                }
                // After play the button shows pause, the next action.
                toggleNotificationPause();
            } else {
                Ln.d("currently playing, so pausing...");
                try {
                    mRemoteMediaPlayer.pause(mApiClient);
                } catch (Exception e) {
                    Ln.e(e, "unable to pause");
                }
                // Pausing mirrors the play branch with code 3 and the paused lock-screen state.
                saChromecastBroadcast.broadcast(3, this);
                if (myRemoteControlClient != null) {
                    myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                }
                toggleNotificationPlay();
            }
        }
    }

    public boolean serviceIsPlaying() {
        // Returns the same value as isPlaying.
        return isPlaying();
    }

    public boolean isAudio() {
        return isaudio;
    }

    public String getSID() {
        return sid;
    }

    /**
     * Holds the resolved stream URL once startPlayback has run, while getRawUrl returns the URL as
     * requested.
     */
    public String getUrl() { return url; }

    public String getRawUrl() {
        return rawurl;
    }

    public saJSONSermonInfo getMetadata() {
        // May still be the previous sermon's metadata, since a webcast or an unrecognized file
        // name leaves it unchanged.
        return sermoninfo;
    }

    public boolean isLiveWebcast() {
        return (livewebcast);
    }

    public String getLiveWebcastSource() {
        return (livewebcast_source);
    }

    public String getLiveWebcastTitle() {
        return (livewebcast_title);
    }

    public String getLiveWebcastSubtitle() {
        return (livewebcast_subtitle);
    }

    private void stopRemoteControl() {
        Ln.d("stopRemoteControl() called");
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        try {
            // The client is set to stopped before it is unregistered, and the field is cleared so
            // registerRemoteControlClient starts fresh.
            if (myRemoteControlClient != null) {
                myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                am.unregisterRemoteControlClient(myRemoteControlClient);
                myRemoteControlClient = null;
            }

            // Both media-button receivers registered together in registerRemoteControlClient are
            // removed here; all steps share one try, so an exception ends the remaining steps and
            // is only logged.
            unregisterReceiver(activityMediaControlReceiver);
            unregisterReceiver(internalMediaControlReceiver);

        } catch (Exception e) {
            Ln.d(e, "stopRemoteControl() can't stop remote control client");
        }

    }

    /**
     * Listener passed to requestAudioFocus and kept so that abandonAudioFocus releases focus with
     * the same object; each getAudioFocus call replaces it.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangeListener = null;

    private void abandonAudioFocus() {
        Ln.d("abandonAudioFocus() called");
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(focusChangeListener);
    }

    private void getAudioFocus() {
        Ln.d("getAudioFocus() called");
        // The listener only mirrors focus changes into the lock-screen playback state; it sends no
        // play or pause to the receiver.
        focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                Ln.d("chromecast audio focus changed");
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                switch (focusChange) {
                    // Gain shows playing; the duck, transient and permanent losses all show
                    // paused.
                    case AudioManager.AUDIOFOCUS_GAIN:
                        Ln.d("chromecast AUDIOFOCUS_GAIN");
                        if (myRemoteControlClient != null) {
                            myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        Ln.d("chromecast AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                        if (myRemoteControlClient != null) {
                            myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        Ln.d("chromecast AUDIOFOCUS_LOSS_TRANSIENT");
                        if (myRemoteControlClient != null) {
                            myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        Ln.d("chromecast AUDIOFOCUS_LOSS_TRANSIENT");
                        if (myRemoteControlClient != null) {
                            myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                        }
                        break;
                }
            }
        };

        // request transient focus that lets others duck
        int result = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(
                focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        // Focus is requested as transient with ducking on the music stream; if it is refused, the
        // user sees a toast and the service is asked to stop.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Ln.d("could not get audio focus");
            Toast.makeText(
                    this, getString(R.string.sachromecast_catastrophic_noaudiofocus), Toast.LENGTH_SHORT).show();
            stopSelf();
        }

    }

    /*
        Receivers for the media button broadcasts, and the remote control client
     */
    private BroadcastReceiver activityMediaControlReceiver = null;
    private BroadcastReceiver internalMediaControlReceiver = null;
    /**
     * Public, so other classes can update the lock-screen state; null until
     * registerRemoteControlClient and after stopRemoteControl, and each use outside registration
     * checks for null first.
     */
    public RemoteControlClient myRemoteControlClient = null;

    /**
     * Sets up lock-screen and media-button control for the current cast: replaces any earlier
     * client, registers two receivers on the app's own button action, points system media button
     * events at saChromecastButtonReceiver and creates a RemoteControlClient for next, previous,
     * play/pause and stop.
     */
    private void registerRemoteControlClient() {

        Ln.d("setting up RemoteControlClient...");
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        //maybe one already exists? Just zap it
        if (myRemoteControlClient != null) {
            // A client from an earlier load is unregistered first, so only one stays registered
            // with the audio manager.
            Ln.d("stale RemoteControlClient, unregistering with audio manager");
            try {
                audioManager.unregisterRemoteControlClient(myRemoteControlClient);
                myRemoteControlClient = null;
            } catch (Exception e) {
                Ln.d(e, "unregistering stale remote control client");
            }
        }

        //define action to snag
        final String ACTION_MEDIA_BUTTON = "com.calverel.android.sermons.service_chromecast.saChromecastButtonReceiver.ACTION_MEDIA_BUTTON";

        // Same action string as ACTION_MEDIA_BUTTON above; both receivers below listen on this
        // filter.
        IntentFilter downfilter = new IntentFilter("com.calverel.android.sermons.service_chromecast.saChromecastButtonReceiver.ACTION_MEDIA_BUTTON");

        //handle control button broadcasts
        activityMediaControlReceiver = new saChromecastButtonReceiver();

        //handle control button broadcasts inside the service
        internalMediaControlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Ln.d(" *** INTERNAL*** receiver fired");

                String intentAction = intent.getAction();
                // A second check of the action on top of the filter; any other action returns at
                // once.
                if (!ACTION_MEDIA_BUTTON.equals(intentAction)) {
                    return;
                }

                Ln.d(" *** INTERNAL*** saChromecastButtonReceiver.ACTION_MEDIA_BUTTON");

                // The key event rides in EXTRA_KEY_EVENT; only key-up acts, so one press triggers
                // one command rather than one for down and another for up.
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                int action = event.getAction();

                if (action != KeyEvent.ACTION_UP) {
                    Ln.d(" *** INTERNAL*** not an up event, ignoring");

                    return;
                }

                int keyCode = event.getKeyCode();

                // Next and fast forward both seek forward 5%, previous and rewind both seek back,
                // and play/pause toggles; separate play, pause and stop keys only log.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        Ln.d("activityMediaControlReceiver KEYCODE_MEDIA_NEXT/FF");
                        performFastForward();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        Ln.d("activityMediaControlReceiver KEYCODE_MEDIA_PREVIOUS/REWIND");
                        performRewind();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        Ln.d("activityMediaControlReceiver KEYCODE_MEDIA_PLAY");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        Ln.d("activityMediaControlReceiver KEYCODE_MEDIA_PAUSE");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        Ln.d("activityMediaControlReceiver KEYCODE_MEDIA_PLAY_PAUSE");
                        performPlayPause();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        Ln.d("activityMediaControlReceiver KEYCODE_MEDIA_STOP");
                        break;
                    default:
                        break;
                }
            }
        };

        // Both receivers are registered on the same filter, so each matching broadcast reaches
        // both of them.
        registerReceiver(activityMediaControlReceiver, downfilter);
        registerReceiver(internalMediaControlReceiver, downfilter);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        ComponentName mediaButtonReceiverName = new ComponentName(this, saChromecastButtonReceiver.class);
        mediaButtonIntent.setComponent(mediaButtonReceiverName);

        // The RemoteControlClient is built from a broadcast PendingIntent aimed explicitly at
        // saChromecastButtonReceiver, so lock-screen buttons deliver ACTION_MEDIA_BUTTON to that
        // component.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(
                getApplicationContext(),
                0,
                mediaButtonIntent,
                0);


        Ln.d("Registering button event receiver");
        // Makes that component the target of system media button events.
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiverName);

        //set up the Media Receiver
        myRemoteControlClient = new RemoteControlClient(mediaPendingIntent);

        Ln.d("registering RemoteControlClient with audio manager");
        // Registered with the audio manager before its transport flags and initial playing state
        // are set; the load callback in loadMedia later switches the state to paused.
        audioManager.registerRemoteControlClient(myRemoteControlClient);

        //handle the media buttons I care about
        myRemoteControlClient.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                        RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                        RemoteControlClient.FLAG_KEY_MEDIA_STOP);

        //assume we are playing
        myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

    }

    /*
    provide metadata for the remote control client display to render on the lock screen
    */
    private void setRemoteControlMetadata() {
        // Nothing is shown without a client, or for a sermon whose metadata lookup gave nothing;
        // loadMedia calls this right after registerRemoteControlClient, so a client is normally
        // present.
        if (myRemoteControlClient == null) {
            Ln.d("attempt to set metadata with null RemoteControlClient ignored");
            return;
        }


        if ((!livewebcast) && (sermoninfo == null)) {
            Ln.d("attempt to set metadata with null sermoninfo ignored");
            Ln.d("since this is not a webcast");
            return;
        }

        Ln.d("setting metadata");
        // editMetadata(false) starts an edit that keeps existing values, so fields not set here
        // stay as they were until apply publishes the edit.
        RemoteControlClient.MetadataEditor ed = myRemoteControlClient.editMetadata(false);

        //default chromecast screen for "casting"
        Bitmap tempart = BitmapFactory.decodeResource(this.getResources(), R.drawable.chromecast_playerback2);

        // Webcasts show their title and subtitle, and sermons their title and speaker, in the
        // title and artist fields.
        if (livewebcast) {
            Ln.d("Lockscreen metadata update: LIVE WEBCAST");
            ed.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, livewebcast_title);
            ed.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, livewebcast_subtitle);
        } else {
            Ln.d("Lockscreen metadata update: normal");
            ed.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, sermoninfo.getTitle()); //title
            ed.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, sermoninfo.getSpeaker()); //artist
        }
        // The artwork is a bundled image rather than the sermon art sent to the receiver, and the
        // album field carries the casting label.
        ed.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, tempart); //artwork
        ed.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, (String) getText(R.string.sachromecast_notification_casting)); //album
        ed.apply();

        //also update the notification
        if (livewebcast) {
            Ln.d("Notification metadata update: LIVE WEBCAST");
            // The notification's first line becomes the casting label and its second line the
            // webcast or sermon title.
            updateNotificationMetadata((String) getText(R.string.sachromecast_notification_casting), livewebcast_title);
        } else {
            Ln.d("Notification metadata update: normal playback");
            updateNotificationMetadata((String) getText(R.string.sachromecast_notification_casting), sermoninfo.getTitle());
        }
    }

    //----------------------------------------------------------
    // Begin Chromecast API connection
    //----------------------------------------------------------

    /**
     * Connects to mSelectedDevice through the Cast API. ConnectionCallbacks then launches the
     * receiver app and loads the media; a failed connection shuts the service down.
     */
    private void launchReceiver() {
        Ln.d("launchReceiver: device = [" + mSelectedDevice + "]");
        mCastListener = new Cast.Listener();
        mConnectionCallbacks = new ConnectionCallbacks();
        mConnectionFailedListener = new ConnectionFailedListener();
        // A new listener, callbacks object and client are built on every call, using whatever
        // device onCreate or onRouteSelected last stored in mSelectedDevice.
        mApiClient = new GoogleApiClient.Builder(this)
                .addApi(Cast.API, Cast.CastOptions.builder(mSelectedDevice, mCastListener).build())
                .addConnectionCallbacks(mConnectionCallbacks)
                .addOnConnectionFailedListener(mConnectionFailedListener)
                .build();
        // connect returns at once; the flow continues in ConnectionCallbacks or
        // ConnectionFailedListener.
        mApiClient.connect();
    }

    /**
     * A collection of callbacks.
     */
    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        @Override
        public void onConnected(Bundle connectionHint) {
            Ln.d("onConnected");

            // teardown nulls mApiClient, so a callback that arrives after a teardown does nothing.
            if (mApiClient == null) {
                // We got disconnected while this runnable was pending execution.
                return;
            }

            try {
                // After a suspension the receiver app is already running, so only the custom
                // channel is registered again; a hint that the app is no longer running ends the
                // service instead.
                if (mWaitingForReconnect) {
                    mWaitingForReconnect = false;

                    // Check if the receiver app is still running
                    if ((connectionHint != null) && connectionHint.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
                        Ln.d("App is no longer running");
                        shutdownNormally();
                    } else {
                        // Re-create the custom message channel
                        try {
                            Cast.CastApi.setMessageReceivedCallbacks(
                                    mApiClient,
                                    mSAChannel.getNamespace(),
                                    mSAChannel);
                        } catch (IOException e) {
                            Ln.e(e, "Exception while creating channel");
                        }
                    }
                } else {
                    // Launch the receiver app
                    Cast.CastApi.launchApplication(
                            mApiClient,
                            getString(R.string.sachromecast_app_id),
                            false)
                            .setResultCallback(
                                    new ResultCallback<Cast.ApplicationConnectionResult>() {
                                        @Override
                                        public void onResult(
                                                Cast.ApplicationConnectionResult result) {
                                            Status status = result.getStatus();
                                            Ln.d("ApplicationConnectionResultCallback.onResult: statusCode" +
                                                    status.getStatusCode());
                                            // launchApplication was called with relaunch false, so
                                            // an already running receiver app is joined rather
                                            // than restarted. Success records the session and
                                            // marks the app started, which teardown relies on to
                                            // stop it; failure shuts the service down.
                                            if (status.isSuccess()) {
                                                ApplicationMetadata applicationMetadata = result.getApplicationMetadata();
                                                mSessionId = result.getSessionId();
                                                String applicationStatus = result.getApplicationStatus();
                                                boolean wasLaunched = result.getWasLaunched();
                                                Ln.d("application name: " + applicationMetadata.getName() +
                                                        ", status: " + applicationStatus + ", sessionId: " +
                                                        mSessionId + ", wasLaunched: " + wasLaunched);
                                                mApplicationStarted = true;

                                                // Create the custom message channel and start the remote media player
                                                mSAChannel = new SAChannel();
                                                try {
                                                    // The custom channel is registered before the media
                                                    // channel; a failure here is logged and loading goes
                                                    // ahead anyway.
                                                    Cast.CastApi.setMessageReceivedCallbacks(
                                                            mApiClient,
                                                            mSAChannel.getNamespace(),
                                                            mSAChannel);
                                                } catch (IOException e) {
                                                    Ln.e(e, "Exception while creating channel");
                                                } catch (Exception generic) {
                                                    Ln.d(generic, "General exception creating channel");
                                                }

                                                Ln.d("Use media channel...");
                                                // Continues the chain: create the remote player,
                                                // register its channel, request status, then load.
                                                useMediaChannel();


                                            } else {
                                                Ln.e("application could not launch");
                                                shutdownNormally();
                                            }
                                        }

                                    });
                }

            } catch (Exception e) {
                // An exception while starting the launch is only logged, and the service keeps
                // running without a cast.
                Ln.e(e, "Failed to launch application");
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Ln.d("onConnectionSuspended");
            // Only sets the flag; the client restores the connection by itself, and onConnected
            // then takes the reconnect branch.
            mWaitingForReconnect = true;
        }
    }


    /**
     * Google Play services callbacks for connection failures.
     */
    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Ln.e("onConnectionFailed ");

            // Any connection failure ends the cast and stops the service; no retry is made.
            shutdownNormally();
        }
    }

    /**
     * Custom message channel
     */
    class SAChannel implements Cast.MessageReceivedCallback {

        /**
         * @return custom namespace
         */
        public String getNamespace() {
            // The namespace comes from a string resource and must match the one the receiver app
            // listens on.
            return getString(R.string.sachromecast_namespace);
        }

        /*
         * Receive message from the receiver app
         */
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace,
                                      String message) {
            // Messages from the receiver app are only logged.
            Ln.d("onMessageReceived: " + message);
        }

    }

    //----------------------------------------------------------
    // Media route tracking
    //----------------------------------------------------------

    private class MyMediaRouterCallback extends MediaRouter.Callback {

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            Ln.d("onRouteSelected");

            // Handle the user route selection.
            mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
            // Each selection replaces the device used by the next launchReceiver; a cast already
            // connected keeps its connection.
            friendlyName = mSelectedDevice.getFriendlyName();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            Ln.d("onRouteUnselected: info=" + info);
            // Deselecting the route ends the cast and stops the service; teardown(true) has
            // already cleared the device, and the friendly name is cleared here as well.
            shutdownNormally();

            mSelectedDevice = null;
            friendlyName = null;
        }
    }

    /**
     * Consolidated Chromecast teardown.
     */
    private void teardown(boolean normalshutdown) {
        Ln.d("teardown");

        // Each step runs only when it applies: with no client there is nothing to stop, an app
        // that never started needs no stopApplication, and a disconnected client is neither asked
        // to stop nor disconnected.
        if (mApiClient != null) {
            if (mApplicationStarted) {
                if (mApiClient.isConnected()) {
                    try {
                        // Stopping the app and removing the channel are issued before disconnect,
                        // while the client can still send them.
                        Cast.CastApi.stopApplication(mApiClient, mSessionId);
                        if (mSAChannel != null) {
                            Cast.CastApi.removeMessageReceivedCallbacks(
                                    mApiClient,
                                    mSAChannel.getNamespace());
                            mSAChannel = null;
                        }
                    } catch (IOException e) {
                        Ln.e(e, "Exception while removing channel");
                    }
                    mApiClient.disconnect();
                }
                // Cleared even when the client was no longer connected, so the next launch starts
                // fresh.
                mApplicationStarted = false;
            }
            // Dropping the client makes any pending onConnected return early.
            mApiClient = null;
        }

        // only a full normal shutdown forgets the selected device;
        // stopping to switch media keeps it

        if (normalshutdown) {
            mSelectedDevice = null;
        }

        // Reconnect state and session id are reset in both modes.
        mWaitingForReconnect = false;
        mSessionId = null;
        // Focus, remote control and both polling loops are released in both modes, since each new
        // load sets them all up again.
        abandonAudioFocus();
        stopRemoteControl();
        endPositionPolling();
        endNaturalEndPolling();

        //broadcast a full shutdown and a stop of playback separately
        if (normalshutdown) {
            // Code 1 is sent for a full shutdown, and code 4 when only playback stops for a media
            // switch.
            saChromecastBroadcast.broadcast(1, this);
        } else {
            saChromecastBroadcast.broadcast(4, this);
        }
    }

    private void sendMessage(String message) {
        // Messages go over the custom namespace once the app is running; before that, or after
        // teardown, the text is shown as a toast instead.
        if (mApiClient != null && mSAChannel != null) {
            try {
                // The send result arrives asynchronously, and a failure is only logged.
                Cast.CastApi.sendMessage(mApiClient,
                        mSAChannel.getNamespace(), message)
                        .setResultCallback(
                                new ResultCallback<Status>() {
                                    @Override
                                    public void onResult(Status result) {
                                        if (!result.isSuccess()) {
                                            Ln.e("Sending message failed");
                                        }
                                    }
                                });
            } catch (Exception e) {
                Ln.e(e, "Exception while sending message");
            }
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Create the remote media player and its media channel
     */
    private void useMediaChannel() {
        Ln.d("Use new media channel called.");
        Ln.d("Create remote player.");
        // A fresh player is created for each load and replaces any earlier one.
        mRemoteMediaPlayer = new RemoteMediaPlayer();
        // State changes reach the rest of the service through polling and isPlaying; these
        // listeners only read the state and log.
        mRemoteMediaPlayer.setOnStatusUpdatedListener(
                new RemoteMediaPlayer.OnStatusUpdatedListener() {
                    @Override
                    public void onStatusUpdated() {
                        if (mRemoteMediaPlayer != null) {
                            MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
                            if (mediaStatus != null) {
                                mediaStatus.getPlayerState();
                            }
                        }
                        Ln.d("Sampleapp RemoteMediaPlayer.OnStatusUpdatedListener() onStatusUpdated() called.");
                    }
                }
        );
        mRemoteMediaPlayer.setOnMetadataUpdatedListener(
                new RemoteMediaPlayer.OnMetadataUpdatedListener() {
                    @Override
                    public void onMetadataUpdated() {
                        if (mRemoteMediaPlayer != null) {
                            MediaInfo mediaInfo = mRemoteMediaPlayer.getMediaInfo();
                            if (mediaInfo != null) {
                                mediaInfo.getMetadata();
                            }
                        }
                        Ln.d("Sampleapp RemoteMediaPlayer.OnMetadataUpdatedListener() onMetadataUpdated() called.");
                    }
                }
        );
        Ln.d("Done.");
        Ln.d("Creating media channel");
        createMediaChannel();
    }

    private void createMediaChannel() {

        Ln.d("createMediaChannel() called");

        Ln.d("try Cast.CastApi");

        try {
            // Registering the player on its own namespace routes the receiver's media messages to
            // it; this has to happen before requestStatus and load use the player.
            Cast.CastApi.setMessageReceivedCallbacks(
                    mApiClient,
                    mRemoteMediaPlayer.getNamespace(),
                    mRemoteMediaPlayer);
        } catch (IOException e) {
            Ln.e(e, "Exception while creating media channel");
        }

        Ln.d("done with Cast.CastApi");

        Ln.d("updating mRemoteMediaPlayer with mApiClient and callback");

        // request the status, then load the media
        mRemoteMediaPlayer.requestStatus(mApiClient).setResultCallback(
                new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                    @Override
                    public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                        Ln.d("REQUEST STATUS ResultCallback");
                        // A failed status request is logged, but loading goes ahead regardless.
                        if (!result.getStatus().isSuccess()) {
                            Ln.e("Failed to request status.");
                        }

                        Ln.d("Loading media...");
                        loadMedia();
                    }
                }
        );
    }

    private void loadMedia() {
        Ln.d("Load media called");

        MediaMetadata mediaMetadata;

        // Audio gets the music-track metadata type and video the movie type.
        if (isaudio) {
            mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        } else {
            mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        }

        String albumArtURL;
        // Audio sermons with metadata use their album art from the server; video, and audio
        // without metadata, use the fixed picture URL from resources.
        if (isaudio && (sermoninfo != null)) {
            //get it from the server
            albumArtURL = sermoninfo.getAlbumArtURL();
        } else {
            albumArtURL = getString(R.string.sachromecast_moviepicurl);
        }
        Ln.d("Using image = [" + albumArtURL + "]");
        Uri albumArtURI = Uri.parse(albumArtURL);

        //big image here
        mediaMetadata.addImage(new WebImage(albumArtURI));

        // Webcasts send title and subtitle only; sermons with metadata send the title plus a
        // subtitle and album title built as speaker | location, so speaker A at location B gives A
        // | B; without metadata, generic title and speaker strings are used.
        if (livewebcast) {
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, livewebcast_title);
            mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, livewebcast_subtitle);

        } else {
            if (sermoninfo != null) {
                mediaMetadata.putString(MediaMetadata.KEY_TITLE, sermoninfo.getTitle());
                String subtitle = sermoninfo.getSpeaker() + " | " + sermoninfo.getSourceLocation();
                mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
                mediaMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, subtitle);
            } else {
                //you don't have any metadata back
                mediaMetadata.putString(MediaMetadata.KEY_TITLE, getString(R.string.sachromecast_generictitle));
                mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, getString(R.string.sachromecast_genericspeaker));
            }
        }

        // The MIME type follows isaudio: audio/mp3 for .mp3 files and video/mp4 for everything
        // else.
        String using_mime_type = "video/mp4";
        if (isaudio) {
            using_mime_type = "audio/mp3";
        }

        // Without a URL there is nothing to cast, so the user sees a toast, the service stops
        // itself, and the early return skips focus and remote control setup.
        if (url == null) {
            //toast and bail, no URL provided
            Ln.d("Catastrophic error - URL is null during metadata load...!");
            Toast.makeText(
                    this, getString(R.string.sachromecast_catastrophic_nullurl), Toast.LENGTH_SHORT).show();
            stopSelf();
            return;
        } else {
            MediaInfo mediaInfo = null;
            try {
                // The resolved url is the content id, and the stream is declared buffered in every
                // case, webcasts included.
                mediaInfo = new MediaInfo.Builder(url)
                        .setContentType(using_mime_type)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setMetadata(mediaMetadata)
                        .build();
            } catch (IllegalArgumentException e) {
                // The builder rejects an empty content id with IllegalArgumentException, and that
                // case ends the same way as a null url.
                Ln.d(e, "Catastrophic error - MediaInfo$Builder says: Content ID cannot be empty");
                //toast and bail, empty content id
                Toast.makeText(
                        this, getString(R.string.sachromecast_catastrophic_emptycontentid), Toast.LENGTH_SHORT).show();
                stopSelf();
                return;
            }

            Ln.d("trying load");
            try {
                // load is called with autoplay true; its callback then pauses right away, so
                // playback waits for the user's first play.
                mRemoteMediaPlayer.load(mApiClient, mediaInfo, true).
                        setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                            @Override
                            public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                                Ln.d("LOAD ResultCallback");
                                if (result.getStatus().isSuccess()) {
                                    Ln.d("Media loaded successfully");

                                    // pause right after loading, so the UI state can be updated
                                    Ln.d("setting up pause callback");
                                    // The pause is sent without waiting for its result; the
                                    // broadcasts and states below already report paused.
                                    mRemoteMediaPlayer.pause(mApiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                                        @Override
                                        public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                                            Ln.d("PAUSE ResultCallback");
                                            Status status = result.getStatus();
                                            if (!status.isSuccess()) {
                                                Ln.w("Unable to toggle pause: " + status.getStatusCode());
                                            }
                                        }
                                    });

                                    // finally, enable position updates
                                    beginPositionPolling();

                                    //also turn on the watcher for natural completion
                                    beginNaturalEndPolling();

                                    //unlock the notification controls
                                    enableNotificationControls();

                                    //announce the new metadata and playback state
                                    saChromecastBroadcast.broadcast(0, saChromecastService.this);
                                    // These are the same codes rebroadcast sends: 0 first, then 3,
                                    // as the media was paused above.
                                    saChromecastBroadcast.broadcast(3, saChromecastService.this);
                                    // Lock-screen state turns to paused here, replacing the
                                    // playing state registerRemoteControlClient set while
                                    // loadMedia was still running.
                                    if (myRemoteControlClient != null) {
                                        myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                                    }

                                    Ln.d("done callback");
                                } else {
                                    // A failed load is only logged; polling, controls and
                                    // broadcasts are not started, and the service keeps running.
                                    Ln.d("media did not load successfully [" + result.getStatus() + "]");
                                }
                            }
                        });
            } catch (IllegalStateException e) {
                Ln.e(e, "Problem occurred with media during loading");
            } catch (Exception e) {
                Ln.e(e, "Problem opening media during loading");
            }
        }

        // These run right after the load request is sent, not after it succeeds, so focus and the
        // remote control client are set up even when the load later fails.
        getAudioFocus();
        registerRemoteControlClient();
        // Metadata comes last because it needs the client created just above.
        setRemoteControlMetadata();

        Ln.d("done loading");
    }

/*
================================================================
Periodically poll the Chromecast for position. To
observe, call addPositionListener()
================================================================
*/

    final int poll_interval = 500;
    /**
     * Plain ArrayLists: adding the same listener twice makes it fire twice, and remove drops one
     * occurrence.
     */
    ArrayList<saControlsPositionListener> positionListeners = new ArrayList<saControlsPositionListener>();
    ArrayList<saControlsNaturalEndListener> naturalEndListeners = new ArrayList<saControlsNaturalEndListener>();
    /**
     * Both handlers are created while the service object is constructed, which happens on the main
     * thread, so the runnables and all listener calls run there.
     */
    Handler handlerPosition = new Handler();
    Handler handlerNaturalEnd = new Handler();

    Runnable runPosition = new Runnable() {
        public void run() {
            // Each run reads the position, hands the same value to every listener and posts itself
            // again 500 ms later, giving two updates per second until endPositionPolling removes
            // the pending post.
            long pos = getCurrentPosition();

            for (saControlsPositionListener listener : positionListeners) {
                listener.onPositionUpdated(pos);
            }

            //keep polling
            handlerPosition.postDelayed(this, poll_interval);
        }
    };


    Runnable runNaturalEnd = new Runnable() {
        public void run() {
            // Without a remote player the loop ends without posting again.
            if (mRemoteMediaPlayer == null) {
                return;
            }

            // Only idle with reason finished counts as a natural end; idle for another reason,
            // such as cancellation or an error, keeps the loop polling.
            if (mRemoteMediaPlayer.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_IDLE
                    && mRemoteMediaPlayer.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
                Ln.d("Stream is idle because it finished, firing all listeners");
                // Every natural-end listener fires once, then shutdownNormally tears everything
                // down; this run did not post itself again, so teardown's endNaturalEndPolling
                // finds nothing pending.
                for (saControlsNaturalEndListener listener : naturalEndListeners) {
                    Ln.d("Firing listener...");
                    listener.onNaturalEnd();
                }

                //playback is complete, so shut down the service
                shutdownNormally();
            } else {
                //keep polling
                handlerNaturalEnd.postDelayed(this, poll_interval);
            }
        }
    };

    //--------------------------------------------------------------
    // addPositionListener
    //--------------------------------------------------------------
    @Override
    public void addPositionListener(saControlsPositionListener newListener) {
        Ln.d("addPositionListener called");
        positionListeners.add(newListener);
    }

    //--------------------------------------------------------------
    // removePositionListener
    //--------------------------------------------------------------
    @Override
    public void removePositionListener(saControlsPositionListener oldListener) {
        Ln.d("removePositionListener called");
        positionListeners.remove(oldListener);
    }

    //--------------------------------------------------------------
    // addNaturalEndListener
    //--------------------------------------------------------------
    @Override
    public void addNaturalEndListener(saControlsNaturalEndListener newListener) {
        Ln.d("addNaturalEndListener called");
        naturalEndListeners.add(newListener);
    }

    //--------------------------------------------------------------
    // removeNaturalEndListener
    //--------------------------------------------------------------
    @Override
    public void removeNaturalEndListener(saControlsNaturalEndListener oldListener) {
        Ln.d("removeNaturalEndListener called");
        naturalEndListeners.remove(oldListener);
    }

    //--------------------------------------------------------------
    // beginPositionPolling
    // Sets up a periodic callback to provide position to all listeners
    //--------------------------------------------------------------
    private void beginPositionPolling() {
        // A delay of 0 runs the first poll on the next pass of the main loop; each call starts its
        // own chain, and endPositionPolling's removeCallbacks removes every pending post of
        // runPosition.
        Ln.d("beginPositionPolling called");

        // Start the initial runnable task by posting through the handler
        handlerPosition.postDelayed(runPosition, 0);
    }

    //--------------------------------------------------------------
    // endPositionPolling
    // Ends position calls back; useful when stopping
    //--------------------------------------------------------------
    private void endPositionPolling() {
        Ln.d("endPositionPolling called");
        handlerPosition.removeCallbacks(runPosition);
    }

    /**
     * Public, unlike beginPositionPolling; loadMedia starts it after a successful load.
     */
    public void beginNaturalEndPolling() {
        Ln.d("beginNaturalEndPolling called");

        // Start the initial runnable task by posting through the handler
        handlerNaturalEnd.postDelayed(runNaturalEnd, 0);
    }

    public void endNaturalEndPolling() {
        Ln.d("endNaturalEndPolling called");
        // Cancels the pending end check; teardown calls it in both shutdown modes.
        handlerNaturalEnd.removeCallbacks(runNaturalEnd);
    }
}
