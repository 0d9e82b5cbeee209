/*
 * Hosts the app's main screen: a set of JavaScript-enabled WebViews, one per browsing tab, whose
 * links are intercepted by the inner saWebViewClient and turned into native actions such as audio
 * playback through saService, video and PDF viewing, downloads, casting, calendar inserts, mail
 * and search. onCreate first checks that the url_Home server answers with HTTP 200. Only then does
 * it build a user agent from resources, locale, screen size and any cached location, give it to
 * the tab views and load each tab's default URL. Broadcast receivers keep the action bar items
 * and, on screens of six inches or more, a now-playing panel in step with the audio, casting and
 * download components. Process-wide state lives in static fields (user agent, build-variant flags,
 * network and initialization flags) that other classes read through static getters, while a
 * Handler-driven task periodically fetches the live webcast count off the UI thread and writes it
 * into the webcast tab label.
 */
package com.calverel.android.sermons;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.goodnewsofjesus.saChromecastActivity;
import com.calverel.android.sermons.Threads.ThreadPool;
import com.calverel.android.sermons.downloads.saDownloadActivity;
import com.calverel.android.sermons.downloads.saDownloadAsyncTask;
import com.calverel.android.sermons.downloads.saDownloadCleanup;
import com.calverel.android.sermons.fling.saFlingAsyncTask;
import com.calverel.android.sermons.fling.saFlingUtil;
import com.calverel.android.sermons.fling_goodnewsofjesus.saFlingDiscoverService;
import com.calverel.android.sermons.gallery.saGalleryImageActivity;
import com.calverel.android.sermons.gallery.saGalleryViewActivity;
import com.calverel.android.sermons.json.saJSONSearch;
import com.calverel.android.sermons.json.saJSONSearchRow;
import com.calverel.android.sermons.maps.saMapv2;
import com.calverel.android.sermons.playlist.saPlaylistService;
import com.calverel.android.sermons.service.saService;
import com.calverel.android.sermons.service.saServiceViewActivity;
import com.calverel.android.sermons.service_chromecast.saChromecastDiscoverService;
import com.calverel.android.sermons.service_chromecast.saChromecastUtil;
import com.calverel.android.sermons.settings.saSettings;
import com.calverel.android.sermons.soap.saLoader;
import com.calverel.android.sermons.soap.saSOAP;
import com.calverel.android.sermons.utils.PlayItem;
import com.calverel.android.sermons.utils.StringHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Property;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import roboguice.util.Ln;

/**
 * A plain Activity, so it uses getActionBar() with ActionBar tab navigation and the framework
 * AlertDialog and ProgressDialog classes; its WebViews, receivers and services are all created and
 * released in onCreate and onDestroy.
 */
public class saWebViewActivity extends Activity {
        /**
         * Current user agent, shared with other classes through getUA(). onCreate sets it to
         * ua_without_location, and it is replaced by a version ending in geolat/geolong text
         * whenever a location is applied; it is also pushed into every browsing WebView by
         * updateUAStringsWithNewLocation.
         */
        private static String sa_ua;
        private static String sa_version;
        /**
         * Build-variant flags read from the kindle_flag and churchapp_flag string resources in
         * onCreate; only the exact value "1" sets them, and nothing here sets them back to false,
         * so as statics they stay set for the rest of the process.
         */
        private static boolean kindle_flag   = false;
        private static boolean churchapp_flag = false;
        /**
         * Church source id read from churchapp_source when churchapp_flag is "1"; it is appended
         * as sourceid to now_url and to search contexts, and after a colon in the user agent. It
         * stays null for regular builds.
         */
        private static String  churchapp_src  = null;
        /**
         * Process-wide one-way flags: both start true and can only be cleared, through
         * clearDownloadSetting and clearGotoLocationSetting; other classes read them through the
         * static getters below.
         */
        private static boolean ignoreDownload = true;
        private static boolean gotoLocation   = true;

        /**
         * The second condition of isNetworkConnected: even with an active network, false here
         * makes the whole app behave as offline. onCreate sets it false when the home server check
         * fails, and wifi_receiver tracks connectivity broadcasts after a page fails to load.
         */
        private static boolean networkConnected = true;

        /**
         * Connect and read timeout, in milliseconds, for the HTTP calls made here; the 10000
         * default is replaced in onCreate by the string_NetworkTimeoutMS resource, and
         * Integer.parseInt throws if that resource isn't a plain integer.
         */
        public static int   networkTimeoutMS = 10000;
        
        /**
         * Stays true until onCreate measures a diagonal of at least six inches; false selects the
         * tablet layout, which has the now view and the now-playing panel, and lets
         * service_receiver update that panel.
         */
        private static boolean phone_screen = true;

        /**
         * Public and taking a View so a layout can name it as a click handler; it reloads the now
         * view, which exists only in the tablet layout, so on phones it does nothing.
         */
        public void performCurrentlyPlayingRefresh(View view){
                Ln.d("performCurrentlyPlayingRefresh started");

                if(myNowView != null) {
                        myNowView.reload();
                }
        }

        /**
         * Shows the what's-new dialog once per app version. The opt-out key is "whatsnew" followed
         * by string_Version in this activity's private preferences, so a new version string starts
         * again at the default 0 and shows the dialog once more. Church app builds skip it
         * entirely.
         */
        private void whatsNew(){

                if(isChurchApp()) return;

                // What's New Alert -------------------------------------------

                SharedPreferences prefs = getPreferences(0);

                // A value of 0, which is also what getInt returns when the key is absent, means
                // the user hasn't opted out for this version yet.
                int dont_show = prefs.getInt("whatsnew" + getString(R.string.string_Version), 0);

                if (dont_show == 0) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(this.getString(R.string.string_whatsnew_title) + " " +
                                         this.getString(R.string.string_Version)
                                         );
                        builder.setMessage(this.getString(R.string.string_whatsnew));

                        builder.setCancelable(true);

                        // Only this button stores the opt-out; Done and cancelling leave the value
                        // at 0, so the dialog appears again on the next start that reaches
                        // whatsNew.
                        builder.setNegativeButton("Don't show this again", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface di, int which) {

                                                SharedPreferences prefs = getPreferences(0);
                                                SharedPreferences.Editor editor = prefs.edit();

                                                editor.putInt("whatsnew" + getString(R.string.string_Version), 1);
                                                editor.commit();

                                        }
                                });

                        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface di, int which) {
                                        }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();

                }
        }

        private void handleURIScheme(Intent intent) {
                Uri uri = intent.getData();

                String as = null; // action string

                if (uri != null) {
                        Ln.d("Got android.intent.action.VIEW = " + uri.toString());
                        as = uri.toString();
                } else {
                        as = intent.getStringExtra("url");
                };

                Ln.d("as = " + as);

                // lastIndexOf cuts at the final '?', so with two question marks only the text from
                // the second one is removed.
                int qi = as.lastIndexOf("?");
                if (qi != -1) {
                        Ln.d("Need to trim trailing junk from URL...");
                        as = as.substring(0, qi);
                        Ln.d("after trim = " + as);
                };

                if (as.startsWith("sa://sermon")) {
                        Ln.d("sa://sermon");

                        String sermon_id = as.replace("sa://sermon/", "");

                        do_loadhomeurl( getString(R.string.url_SIDPrefix) + sermon_id );

                } else if (as.startsWith("sa://source")) {
                        Ln.d("sa://source");

                        String source_id = as.replace("sa://source/", "");

                        do_loadhomeurl( getString(R.string.url_BroadcasterPrefix) + source_id );

                } else if (as.replace("https://", "http://").startsWith(getString(R.string.url_BiblePrefix))) {
                        Ln.d("paperback bible: [" + as + "]");

                        as = as.replace("http://", "https://");

                        do_loadhomeurl( as );

                } else {
                        Toast.makeText(this, R.string.url_badSAPrefix, Toast.LENGTH_SHORT).show();
                }
        }

        /**
         * User agent as built in onCreate before any coordinates are added. Both
         * performLocationUpdate and updateCurrentLocation append geolat/geolong to this base
         * rather than to sa_ua, so repeated updates replace the coordinates instead of stacking
         * them.
         */
        String ua_without_location = null;
        PackageManager packageManager = null;

        LocationManager locationManager = null;

        /**
         * Publishes one user agent to the static sa_ua and to each browsing WebView, so later
         * requests from any tab carry it. onCreate assigns the tab views one by one and first
         * calls this, through updateCurrentLocation, before most exist; the catch absorbs the
         * resulting NullPointerException, and onCreate sets each view's agent itself afterwards.
         */
        private void updateUAStringsWithNewLocation(String ua){
                // Set for global use
                sa_ua = ua;

                // Web views that can browse
                if(myNowView != null){
                        myNowView.getSettings().setUserAgentString(ua);
                }

                try{
                        current_webviews[TabHome].getSettings().setUserAgentString(ua);
                        current_webviews[TabMyChurch].getSettings().setUserAgentString(ua);
                        current_webviews[TabLocal].getSettings().setUserAgentString(ua);

                        current_webviews[TabDaily].getSettings().setUserAgentString(ua);

                        current_webviews[TabNews].getSettings().setUserAgentString(ua);
                        current_webviews[TabHymns].getSettings().setUserAgentString(ua);

                        current_webviews[TabLiveWebcast].getSettings().setUserAgentString(ua);

                }catch(Exception e){
                        Ln.d(e, "Can't update web views with new UA string");
                }
        }

        /**
         * Last coordinates applied to the user agent, compared by performLocationUpdate to skip
         * redundant rebuilds; both start at 0 and are changed only there.
         */
        double last_latitude  = 0;
        double last_longitude = 0;

        String ua_location_string = null;

        /**
         * Rebuilds the user agent only when the position changed at six-decimal precision: old and
         * new values are formatted with %9.6f and compared as strings. 10.0000001 and 10.0000004
         * both give "10.000000", so nothing happens. On a change the agent becomes
         * ua_without_location plus text like " geolat=10.000001 geolong=20.500000" (%f prints six
         * decimals). Because the stored values start at 0, a first fix of exactly 0,0 counts as
         * unchanged.
         */
        private void performLocationUpdate(double latitude, double longitude){
                String s_latitude_final  = String.format("%9.6f", latitude);
                String s_latitude_begin  = String.format("%9.6f", last_latitude);

                String s_longitude_final = String.format("%9.6f", longitude);
                String s_longitude_begin = String.format("%9.6f", last_longitude);

                if (s_latitude_final.equals(s_latitude_begin) &&
                    s_longitude_final.equals(s_longitude_begin)) {
                        // unchanged, nothing to do
                } else {
                        last_latitude = latitude;
                        last_longitude = longitude;

                        String mycoords = String.format("geolat=%f geolong=%f", latitude, longitude);

                        ua_location_string = ua_without_location + " " + mycoords;

                        Ln.d("New user agent is [" + ua_location_string + "]");

                        updateUAStringsWithNewLocation(ua_location_string);
                }
        }

        /**
         * Both listeners feed the same performLocationUpdate; only location changes matter and the
         * provider callbacks are empty. setupLocation sets a listener field to null when that
         * provider isn't in use, which is how destroyLocation decides what to remove.
         */
        private LocationListener gpsLocationListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location l) {
                                performLocationUpdate(l.getLatitude(), l.getLongitude());
                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                        }
                };

        private LocationListener networkLocationListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location l) {
                                performLocationUpdate(l.getLatitude(), l.getLongitude());
                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                        }
                };

        /**
         * Prefers GPS: it reads that provider's last known fix and subscribes to updates every
         * 6000 ms with no minimum distance, and only if that yields no fix does it try the network
         * provider the same way. Exceptions, such as a SecurityException without location
         * permission, count as no fix. A fix from either path is applied at once through
         * performLocationUpdate, and the listener fields for providers not used are set to null.
         */
        private void setupLocation() {
                Ln.d("setupLocation() Getting location...");

                locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
                if (locationManager != null) {

                        Ln.d("...successfully got location manager...");

                        Location mlocation = null;

                        // Try GPS
                        Ln.d("...trying GPS...");

                        try{

                        // GPS is better, try it first
                        mlocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 6000, 0, gpsLocationListener );

                        }catch(Exception e){
                                Ln.d(e, "can't get location from GPS");
                                mlocation = null;
                        }

                        // Reached when GPS gave no cached fix or threw; the GPS update request, if
                        // it succeeded, stays registered while the network provider is tried.
                        if(mlocation == null)
                        {
                                // GPS didn't work, try network
                                Ln.d("...trying network...");

                                try{
                                        mlocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                        locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 6000, 0, networkLocationListener );
                                }catch(Exception e){
                                        Ln.d(e, "can't get location from network");
                                        mlocation = null;
                                }

                        }else{

                                // GPS worked, don't listen for network
                                networkLocationListener = null;

                        }

                        // With no fix from either provider both listener fields are dropped, so
                        // destroyLocation later removes neither.
                        if(mlocation == null)
                        {
                                // Neither worked, don't listen for either
                                Ln.d("...location is null, so forget it.");

                                networkLocationListener = null;
                                gpsLocationListener = null;

                        }else{

                                // Location has happened, do something
                                Ln.d("...got a location...");

                                performLocationUpdate(mlocation.getLatitude(), mlocation.getLongitude());

                        }

                }else{

                        // Location manager couldn't be obtained, don't listen for anything
                        Ln.d("...location manager is null, so forget it.");

                        networkLocationListener = null;
                        gpsLocationListener = null;

                }

                Ln.d("setupLocation() ended");

        }

        /**
         * Unregisters whichever listeners setupLocation left non-null. It depends on setupLocation
         * having run first: locationManager is only assigned there, and with the listener fields
         * still at their initial values a null manager would throw here.
         */
        private void destroyLocation(){

                Ln.d("destroyLocation() called");

                if( networkLocationListener != null ){
                        Ln.d("destroyLocation() removing network listener");
                        locationManager.removeUpdates(networkLocationListener);
                }

                if( gpsLocationListener != null ){
                        Ln.d("destroyLocation() removing gps listener");
                        locationManager.removeUpdates(gpsLocationListener);
                }

        }

        /**
         * Lighter alternative to setupLocation, used by onCreate and the refresh menu item: it
         * only asks the passive provider for its cached fix, without subscribing, and when one
         * exists appends its coordinates to ua_without_location and publishes the result. Unlike
         * performLocationUpdate it neither compares with nor stores last_latitude and
         * last_longitude, so it always republishes.
         */
        private void updateCurrentLocation(){

                Ln.d("updateCurrentLocation() called");

                LocationManager lmgr = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria    = new Criteria();

                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);

                    // The two provider checks only log; the lookup below doesn't depend on them.
                    if(lmgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
                        Ln.d("location manager says GPS_PROVIDER is enabled");
                    else
                        Ln.d("location manager says GPS_PROVIDER is NOT enabled");

                    if(lmgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                        Ln.d("location manager says NETWORK_PROVIDER is enabled");
                    else
                        Ln.d("location manager says NETWORK_PROVIDER is NOT enabled");

                    // Initialize location with the most recent cached location
                    Location location    = null;

                try{
                        // The passive provider returns whatever fix another app or provider last
                        // produced, without powering up GPS; it can be null or stale.
                        location = lmgr.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }catch(Exception e){
                        Ln.d(e, "locationManager.getLastKnownLocation threw an exception");
                }

                if (location != null) {
                        Ln.d("locationManager.getLastKnownLocation location isn't null, using");

                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();

                        String mycoords = String.format("geolat=%f geolong=%f", latitude, longitude);

                        sa_ua = ua_without_location + " " + mycoords;

                        updateUAStringsWithNewLocation(sa_ua);
                }else{
                        Ln.d("locationManager.getLastKnownLocation returned null");
                }
        }

        /**
         * These static accessors let other classes, and the inner client, read the build-variant
         * flags and settings without holding a reference to this activity.
         */
        public static boolean isKindle(){
                return kindle_flag;
        }

        public static boolean isChurchApp(){
                return churchapp_flag;
        }

        public static String getChurchAppSource(){
                return churchapp_src;
        }

        /**
         * Reports the process-wide gotoLocation flag, true until clearGotoLocationSetting is
         * called once.
         */
        public static boolean gotoLocationSetting(){
        		return gotoLocation;
        }

        public static void clearGotoLocationSetting(){
        		gotoLocation = false;
        }

        public static boolean ignoreDownloadSetting(){
                return ignoreDownload;
        }

        public static void clearDownloadSetting(){
                ignoreDownload = false;
        }

        // This has to be synchronized so multiple threads
        // get the right value
        private boolean reloadHome;

        /**
         * Both writers of reloadHome lock the activity; switchToWebView reads the flag when Home
         * is entered from another tab, reloads Home if it is set and then clears it through
         * clearReloadHomeFlag.
         */
        synchronized private void clearReloadHomeFlag(){
                reloadHome = false;
        }

        synchronized private void setReloadHomeFlag(){
                reloadHome = true;
        }

        /**
         * Returns whatever agent was published last, so the result depends on timing: null before
         * onCreate builds it, then the base agent, then the one with coordinates once a location
         * is applied.
         */
        public static String getUA(){
                Ln.d("getUA: [" + sa_ua + "]");
                return sa_ua;
        }

        public static String getVersion(){
                Ln.d("getVersion: [" + sa_version + "]");
                return sa_version;
        }

        /**
         * Indexes into current_webviews and urls, both sized 9 for these nine values. TabMap and
         * TabDownloads have no WebView and an empty URL, because their tabs open saMapv2 and
         * saDownloadActivity instead. These values are not action bar positions; activatetab holds
         * that mapping.
         */
        public final int TabHome        = 0;
        public final int TabMyChurch    = 1;
        public final int TabLocal       = 2;
        public final int TabNews        = 3;
        public final int TabMap         = 4;
        public final int TabHymns       = 5;
        public final int TabDaily       = 6;
        public final int TabDownloads   = 7;
        public final int TabLiveWebcast = 8;
        
        /**
         * Tab whose default URL becomes baseUrl when the launching intent has no "Url" extra; read
         * from the "ViewIndex" extra in onCreate and clamped to 0..8.
         */
        private int viewIndex = 0;

        /**
         * Extra WebView that exists only in the tablet layout and shows now_url, with sourceid
         * added in church apps; it stays null on phones, which is why most uses check it first.
         */
        private WebView myNowView;

        /**
         * Registered in onCreate for SCREEN_ON only, so the SCREEN_OFF branch is not reached
         * through that registration; it only logs.
         */
        BroadcastReceiver screenonoff_receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                        /**/ Ln.d("screenonoff_receiver.onReceive called");

                        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        /**/    Ln.d(" -- SCREEN OFF --");
                        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        /**/    Ln.d(" -- SCREEN ON --");
                        }
                }
        };

        /**
         * Connection object made fresh by each performFireTV call. It unbinds itself inside its
         * own onServiceConnected, while the service reference below is kept for the device
         * picker's click handler.
         */
        private ServiceConnection mFlingDiscoverConnection = null;
        private saFlingDiscoverService mBoundFlingDiscoverService = null;

        /**
         * Set when a READY or RECYCLE casting event arrives before onCreateOptionsMenu has stored
         * the menu; onCreateOptionsMenu then shows the nowcasting item and clears the flag.
         */
        private boolean enableNowCastingOCOM = false;

        /**
         * Handles the casting component's STATE_CHANGE broadcasts: READY and RECYCLE show and
         * enable the nowcasting item, or defer that through enableNowCastingOCOM when no menu
         * exists yet, and STOP hides it. A missing "event" extra or any other value is only
         * logged. A STOP that arrives before the menu exists needs no record, because
         * onCreateOptionsMenu hides the item unless the deferred flag is set.
         */
        private final BroadcastReceiver chromecast_receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                                /**/ Ln.d("*** Chromecast receiver called. Event=" + intent.getStringExtra("event"));

                                String event = intent.getStringExtra("event");

                                if (event == null) {
                                        /**/    Ln.d("State message has null event, can't continue");
                                        return;
                                }

                                if (event.equals("READY") || event.equals("RECYCLE")) {
                                        /**/    Ln.d("Got READY or RECYCLE event");

                                        if (myActionBarMenu != null) {
                                                // activity already created
                                        /**/    Ln.d("enabling now casting button");

                                                MenuItem nc_button = myActionBarMenu.findItem(R.id.nowcasting);

                                                nc_button.setEnabled(true);
                                                nc_button.setVisible(true);

                                        } else {
                                                // the menu is not created yet, save for later
                                                enableNowCastingOCOM = true;
                                        }

                                } else if(event.equals("STOP")) {
                                        /**/    Ln.d("Got STOP event");

                                        if (myActionBarMenu != null) {
                                        /**/    Ln.d("disabling now casting button");
                                                MenuItem nc_button = myActionBarMenu.findItem(R.id.nowcasting);

                                                nc_button.setEnabled(false);
                                                nc_button.setVisible(false);
                                        }

                                } else {
                                        /**/    Ln.d("Not handling event type " + event);
                                }
                        }
                };


        /**
         * One instance is created for each browsing WebView. shouldOverrideUrlLoading decides
         * whether a link becomes a native action or a normal page load, while the page callbacks
         * show a loading dialog on the first Home load, clear history after popall links and show
         * fallbacks when a load fails. Every construction here passes the enclosing
         * saWebViewActivity as activity.
         */
        private class saWebViewClient extends WebViewClient {

                private Activity activity   = null;
                /**
                 * Loading dialog created only for the first page start in the Home view and
                 * dismissed by the next onPageFinished of this client.
                 */
                private ProgressDialog pd   = null;
                /**
                 * Set by a popall=true link; history can only be cleared after the new page has
                 * loaded, so onPageFinished performs it and resets the flag.
                 */
                private Boolean doClearHistory = false;

                /**
                 * True only for the live webcast tab's client; onPageFinished uses it for the
                 * timestamp script injected in isKindle() builds.
                 */
                private Boolean isWebcast  = false;

                /**
                 * Hands a link to saChromecastActivity. Builds with kindle_flag set get an
                 * explanatory dialog instead, and when checkForGooglePlayServices fails the user
                 * is warned either that the installed version is too old (getGMSVersion above 0)
                 * or that the services are missing. The local audio service is stopped before the
                 * activity starts. Every path returns true, so the WebView never loads the link
                 * itself.
                 */
                private boolean performChromecast(WebView v, String url){
                        Ln.d("Chromecast link tapped");

                        if(isKindle()){
                                AlertDialog.Builder builder = new AlertDialog.Builder(saWebViewActivity.this);
                                builder.setMessage(  getResources().getText(R.string.sachromecast_nokindle))
                                      .setCancelable(true)
                                      .setNegativeButton(getResources().getText(R.string.string_Ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) { }});
                                AlertDialog alert = builder.create();
                                alert.show();
                                return true;
                        }

                        if(!saChromecastUtil.checkForGooglePlayServices(saWebViewActivity.this)){

                                int version = saChromecastUtil.getGMSVersion(saWebViewActivity.this);

                                if(version > 0) {
                                        saChromecastUtil.warnVersionTooOld(saWebViewActivity.this);
                                }else {
                                        Toast.makeText(saWebViewActivity.this, R.string.sachromecast_nogoogleplay, Toast.LENGTH_SHORT).show();
                                }

                                return true;
                        }

                        // See if this is a live webcast!
                        String live_source = null;

                        // When the page that holds the link is a sourceinfo.asp page, its sourceid
                        // parameter is sent as the "livewebcast" extra; a page with sourceid=abc
                        // sends "abc" along with the tapped url. Any exception here only stops the
                        // casting screen from opening.
                        try{
                                if(v.getUrl().contains("sourceinfo.asp")){
                                        Ln.d("Chromecast: LIVE WEBCAST detected");

                                        Uri u = Uri.parse(v.getUrl());

                                        if(u.getQueryParameter("sourceid") != null) {
                                                live_source = u.getQueryParameter("sourceid");
                                                Ln.d("Chromecast: LIVE WEBCAST source = " + live_source);
                                        }

                                        // Calls the page's own resetlist() JavaScript function, as
                                        // the other handled-link paths in this client do.
                                        v.loadUrl("javascript:resetlist()");
                                }

                                Intent i = new Intent(activity, saChromecastActivity.class);

                                i.putExtra("url", url);
                                if(live_source != null) {
                                        i.putExtra("livewebcast", live_source);
                                }

                                // The local audio service is stopped before the casting screen
                                // starts.
                                stopService(new Intent(activity, saService.class));
                                activity.startActivity(i);

                        }catch(Exception e){
                                /**/    Ln.d(e, "Can't start Chromecast activity");
                        }

                        return true;
                }

                /**
                 * Sends a sermon or live webcast to a device found by saFlingDiscoverService. For
                 * a sermon, the SID and mediatype query parameters describe it; a link containing
                 * firetv=true is instead a live webcast, with SID "none", mediatype "webcast", the
                 * whole link as the broadcast link and the source taken from the path. The values
                 * are copied to finals for the callbacks, the discovery service is bound, and the
                 * picker built in onServiceConnected passes them to saFlingAsyncTask.
                 */
                private boolean performFireTV(WebView v, String url){

                        final String fireTVMarker = "firetv=true";

                        String urlSID;
                        String  mediaType;
                        String broadcastLink;
                        String source;

                        Uri uri = Uri.parse(url);

                        if (uri == null) {
                                /**/  Ln.d("URI is bad: " + url);
                                Toast.makeText(saWebViewActivity.this, R.string.string_generic_error, Toast.LENGTH_SHORT).show();
                                return true;
                        }

                        // default values
                        urlSID =uri.getQueryParameter("SID");
                        mediaType = uri.getQueryParameter("mediatype");

                        broadcastLink = "none";
                        source = "none";

                        // Handle the live webcast FireTV link here
                        if (url.toLowerCase().contains(fireTVMarker)) {
                                urlSID = "none";
                                mediaType = "webcast";
                                broadcastLink = url;

                                // For a path like "/live/SRC/play", split("/") gives ["", "live",
                                // "SRC", "play"], so pp[2] is "SRC".
                                String p = uri.getPath();
                                Ln.d(" Split path...");
                                String[] pp = p.split("/");
                                for(String s : pp) {
                                    /**/ Ln.d(" ---> " + s);
                                }

                                // pp[0] is the empty string before the leading slash
                                source = pp[2];
                        }

                        final String flingSID         = urlSID;
                        final String flingMediaType      = mediaType;
                        final String flingBroadcastLink   = broadcastLink;
                        final String st_source              = source;

                        // Runs once the binding completes. A null or empty device list shows a "no
                        // devices" dialog; otherwise a list of device names opens, and picking one
                        // looks up that name's RemoteMediaPlayer and runs saFlingAsyncTask with a
                        // Hashtable holding Context, sid, mediatype, firetv (the chosen name),
                        // remotemediaplayer, webcast_link and source.
                        mFlingDiscoverConnection = new ServiceConnection(){

                                @Override
                                        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
                                        /**/ Ln.d("Fling discover - onServiceConnected start");

                                        mBoundFlingDiscoverService = ((saFlingDiscoverService.LocalBinder) rawBinder).getService();

                                        if(mBoundFlingDiscoverService == null){
                                                /**/ Ln.d("onServiceConnected null mBoundFlingDiscoverService");
                                                return;
                                        }

                                        /**/ Ln.d("Fling discover - Connected, working...");

                                        final List<String> flingnames = mBoundFlingDiscoverService.getFlingNames();

                                        if(flingnames == null || flingnames.size() == 0){

                                                /**/    Ln.d("Names list is zero or null, no Flings found!");

                                                AlertDialog.Builder builder = new AlertDialog.Builder(saWebViewActivity.this);
                                                builder.setTitle(getApplicationContext().getResources().getText(R.string.safling_nofling_title));
                                                builder.setMessage(getApplicationContext().getResources().getText(R.string.safling_nofling_string));

                                                final AlertDialog alertDialog = builder.create();

                                                alertDialog.setButton(getResources().getText(R.string.string_Ok), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) { }});

                                                // Showing goes through runOnUiThread; the dialog was
                                                // built from this callback with the activity as its
                                                // context.
                                                runOnUiThread( new Runnable() {
                                                        public void run() {
                                                                alertDialog.show();
                                                        }
                                                });

                                        }else{

                                                AlertDialog.Builder builderSingle = new AlertDialog.Builder(saWebViewActivity.this);

                                                builderSingle.setIcon(R.drawable.sa2014notification);
                                                builderSingle.setTitle( getApplicationContext().getResources().getText(R.string.safling_select_device) );

                                                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                                                                saWebViewActivity.this,
                                                                R.layout.chromecast_list_item,
                                                                R.id.chromecast_list_item_textview,
                                                                flingnames
                                                                );

                                                builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                                                                public void onClick(DialogInterface dialog, int which) {
                                                                        dialog.dismiss();
                                                                }
                                                        });

                                                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

                                                                public void onClick(DialogInterface dialog, int which) {

                                                                        String strName = arrayAdapter.getItem(which);

                                                                        RemoteMediaPlayer targetMediaPlayer = mBoundFlingDiscoverService.getRemoteMediaPlayerByName(strName);
                                                                        Hashtable info = new Hashtable();

                                                                        info.put("Context",             saWebViewActivity.this);
                                                                        info.put("sid",                 flingSID);
                                                                        info.put("mediatype",           flingMediaType);
                                                                        info.put("firetv",               strName);
                                                                        info.put("remotemediaplayer",   targetMediaPlayer);
                                                                        info.put("webcast_link",        flingBroadcastLink);
                                                                        info.put("source",              st_source);

                                                                        new saFlingAsyncTask().execute(info);
                                                                }
                                                        });

                                                runOnUiThread( new Runnable() {
                                                        public void run() {
                                                                builderSingle.show();
                                                        }
                                                });
                                        }

                                        /**/ Ln.d("Fling discover - done, disconnecting");

                                        // The binding ends right after the dialog is queued; the
                                        // picker's click handler still uses
                                        // mBoundFlingDiscoverService, which only
                                        // onServiceDisconnected sets back to null.
                                        unbindService(mFlingDiscoverConnection);
                                }

                                @Override
                             public void onServiceDisconnected(ComponentName arg0) {
                                                mBoundFlingDiscoverService = null;
                                }
                        };

                        /**/ Ln.d("Binding to" + saFlingDiscoverService.class.toString());

                        // Flags 0 omit BIND_AUTO_CREATE, so the connection only completes when
                        // saFlingDiscoverService is already running, as onCreate normally starts
                        // it; a false result shows the generic error toast.
                        boolean rb = bindService(new Intent( saWebViewActivity.this, saFlingDiscoverService.class), mFlingDiscoverConnection, 0);

                        if(rb){
                                /**/ Ln.d("Successfully bound to Fling discover service");
                        }else{
                                /**/ Ln.d("Can't bind to Fling discover service");
                                Toast.makeText(saWebViewActivity.this, R.string.string_generic_error, Toast.LENGTH_SHORT).show();
                        }

                        v.loadUrl("javascript:resetlist()");

                        return true;
                }

                /**
                 * Starts PlayToRoku only when both the SID and mediatype query parameters are
                 * present and non-empty; otherwise nothing happens, but true is still returned so
                 * the WebView doesn't load the link.
                 */
                private boolean performRoku(WebView v, String url){
                        Uri uri = Uri.parse(url);

                        // Getting media id from uri...
                        String mySID = uri.getQueryParameter("SID");
                        String mediaType  = uri.getQueryParameter("mediatype");

                        /**/ Ln.d("ROKU: URL is " + url);
                        /**/ Ln.d("ROKU: SID is " + mySID);
                        /**/ Ln.d("ROKU: mediaType is " + mediaType);

                        if(mySID != null && mediaType != null && mySID.length() > 0 && mediaType.length() > 0) {
                                PlayToRoku(mySID, mediaType);
                        }

                        return true;
                }

                /**
                 * The one-argument constructor also reads the vcy_radio_proxy string used by the
                 * rtsp radio picker; the webcast constructor below doesn't, so that client's
                 * vcy_radio stays null.
                 */
                public saWebViewClient(Activity ma)
                {
                        activity = ma;
                        vcy_radio = (String)getApplicationContext().getResources().getText(R.string.vcy_radio_proxy);
                }

                public saWebViewClient(Activity ma, boolean webcast)
                {
                        activity = ma;
                        isWebcast = webcast;
                }

                /**
                 * Returning true means the link was handled here and the WebView must not
                 * navigate; false lets it load normally. Checks run top to bottom and the first
                 * match wins, so their order is part of the behavior: a download link ending in
                 * .mp3 is treated as a download because target=download is tested before the media
                 * checks, and playtofiretv or firetv=true links are taken before the general
                 * playto=true picker.
                 */
                @Override
                public boolean shouldOverrideUrlLoading(WebView v, String url)
                {
                        /**/ Ln.d("URL: [" + url + "]");

                        // Offline, only a toast is shown and false is returned, so the WebView
                        // still attempts the load and ends in onReceivedError, which shows the
                        // no-connection page.
                        if(!isNetworkConnected(saWebViewActivity.this)){
                                /**/    Ln.d("Can't handle URL, no network available");
                                Toast.makeText(saWebViewActivity.this, R.string.string_NoNetworkAvailable, Toast.LENGTH_SHORT).show();
                                return false;
                        }

                        // A goback.asp link is a navigation command: the view steps back in its
                        // own history and the link itself is never loaded.
                        if(url.contains("goback.asp")){
                                v.goBack();
                                return true;
                        }

                        // popall=true pages load normally; the flag makes onPageFinished clear the
                        // history once that page is shown, so Back can't return past it.
                        if(url.contains("popall=true")){
                                doClearHistory = true;
                                return false;
                        }

                        // Matched case-insensitively anywhere in the URL; the link opens the map
                        // activity, and the next check switches to the Local tab.
                        if(url.toLowerCase().contains("launchmap")){
                                /**/ Ln.d("Launching maps from URL handler");
                                do_maps_popup();
                                return true;
                        }

                        if(url.toLowerCase().contains("launchlocal")){
                                /**/ Ln.d("Launching local from URL handler");
                                do_local_launch();
                                return true;
                        }

                        // Opens saGalleryImageActivity in QR mode for the link's SID parameter,
                        // read through saCommon.TokenizeURL; a missing SID is passed on as null. A
                        // URL that fails to parse makes the method return false, so the WebView
                        // loads it.
                        if(url.contains("genqr.asp")){
                                URL url_string = null;
                                String SID = null;

                                try{
                                        url_string = new URL(url);

                                        Map<String, String> tokens = saCommon.TokenizeURL(url_string);

                                        SID = tokens.get("SID");

                                }catch(Exception e){
                                        Ln.d(e, "Bad URL");
                                        return false;
                                }

                                /**/ Ln.d("QRCODE sid=[" + SID + "]");

                                Intent i = new Intent(saWebViewActivity.this, saGalleryImageActivity.class);

                                i.putExtra("qr", "qr");
                                i.putExtra("sid", SID);

                                startActivity(i);

                                v.loadUrl("javascript:resetlist()");

                                return true;
                        }

                        // Only church app builds open saGalleryViewActivity; other builds ignore
                        // the link but still consume it and reset the page list.
                        if(url.toLowerCase().contains("gallerycat")){
                                /**/ Ln.d("GALLERYCAT: [" + url + "]");

                                if(isChurchApp()){
                                        /**/    Ln.d("GALLERYCAT: Church app " + getChurchAppSource());

                                        int catIndex = url.toLowerCase().indexOf("gallerycat");
                                        int urlLength = url.length();
                                        String catParam = "gallerycat=";

                                        // cat is everything after "gallerycat=" up to the end of
                                        // the link, including any later parameters:
                                        // "...?gallerycat=42" gives "42", while
                                        // "...?gallerycat=42&x=1" gives "42&x=1".
                                        String cat = url.substring(catIndex + catParam.length(), urlLength);

                                        /**/ Ln.d("GALLERYCAT: Cat = " + cat);

                                        Intent i = new Intent(activity, saGalleryViewActivity.class);

                                        i.putExtra("cat", cat);

                                        activity.startActivity(i);

                                }else{
                                        /**/    Ln.d("GALLERYCAT: Not a church app, ignoring...");
                                }

                                v.loadUrl("javascript:resetlist()");
                                return true;
                        }

                        // Downloads an iCalendar file, parses it with ical4j and opens the system
                        // calendar's insert screen prefilled with title, location, description and
                        // dates. The download and parse run synchronously on the UI thread, which
                        // the permitAll StrictMode policy set in onCreate allows; each caught
                        // failure is only logged, and true is returned after the attempt.
                        if (url.toLowerCase().contains("getoutlookcal.asp")) {
                                URL url_event = null;
                                try
                                {
                                        url_event = new URL(url);
                                }
                                catch (MalformedURLException e)
                                {
                                        /**/ Ln.d("ICS MalformedURLException " + e.toString());
                                }

                                try 
                                {
                                        HttpURLConnection httpConnection = (HttpURLConnection) url_event.openConnection();
                                        httpConnection.setConnectTimeout(networkTimeoutMS);
                                        httpConnection.setReadTimeout(networkTimeoutMS);
                                        httpConnection.setDoInput(true);
                                        httpConnection.connect();

                                        InputStream in = httpConnection.getInputStream();

                                        // The whole body is read into memory in 1024-byte chunks;
                                        // new String(byte[]) decodes it with the platform default
                                        // charset.
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        byte[] buffer = new byte[1024];
                                        int length = 0;
                                        while ((length = in.read(buffer)) != -1) 
                                        {
                                                baos.write(buffer, 0, length);
                                        }
                                        String ics_crud = new String(baos.toByteArray());

                                        /**/ Ln.d("ICS crud = [" + ics_crud + "]");

                                        // ics_crud should now hold the ICS data as a string, 
                                        // time to parse using ical4j

                                        try
                                        {
                                                StringReader sin = new StringReader(ics_crud);

                                                CalendarBuilder builder = new CalendarBuilder();

                                                net.fortuna.ical4j.model.Calendar calendar = builder.build(sin);

                                                String summary_event = null;
                                                String location_event = null;
                                                String description_event = null;
                                                String begin_date_event = null;
                                                String end_date_event = null;

                                                // Properties are collected across every component,
                                                // and for each name the last one read wins, so a
                                                // file with two events fills each field from
                                                // whichever event comes later.
                                                for (Iterator i = calendar.getComponents().iterator(); i.hasNext();) 
                                                {
                                                        Component component = (Component) i.next();
                                                        System.out.println("Component [" + component.getName() + "]");

                                                        for (Property property : (Iterable<Property>) component.getProperties()) 
                                                        {
                                                                System.out.println("Property [" + property.getName() + ", " + property.getValue() + "]");

                                                                if (property.getName().equals("SUMMARY")) 
                                                                {
                                                                        summary_event = property.getValue();
                                                                } 
                                                                else 
                                                                if (property.getName().equals("LOCATION")) 
                                                                {
                                                                        location_event = property.getValue();
                                                                } 
                                                                else 
                                                                if (property.getName().equals("DESCRIPTION")) 
                                                                {
                                                                        description_event = property.getValue();
                                                                } 
                                                                else 
                                                                if (property.getName().equals("DTSTART")) 
                                                                {
                                                                        begin_date_event = property.getValue();
                                                                } 
                                                                else 
                                                                if (property.getName().equals("DTEND"))
                                                                {
                                                                        end_date_event = property.getValue();
                                                                }
                                                        }
                                                }

                                                Intent calendar_intent = new Intent(Intent.ACTION_INSERT);

                                                calendar_intent.setData(CalendarContract.Events.CONTENT_URI);
                                                // ALL_DAY is always set, matching the date-only
                                                // parsing of the start and end values below.
                                                calendar_intent.putExtra(CalendarContract.Events.ALL_DAY, true);

                                                if (summary_event != null) 
                                                {
                                                        calendar_intent.putExtra(CalendarContract.Events.TITLE, summary_event);
                                                }

                                                if (location_event != null) 
                                                {
                                                        calendar_intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location_event);
                                                }

                                                if (description_event != null) 
                                                {
                                                        calendar_intent.putExtra(CalendarContract.Events.DESCRIPTION, description_event);
                                                }

                                                if (begin_date_event != null) 
                                                {
                                                        // With pattern yyyyMMdd, parse(String) reads only
                                                        // the leading eight digits and ignores the rest, so
                                                        // a date-time value with a T and a time yields
                                                        // midnight of that day in the device's default time
                                                        // zone. A value the pattern can't read raises
                                                        // ParseException, and the begin time is left out.
                                                        DateFormat formatter = new SimpleDateFormat("yyyyMMdd"); 
                                                        Date date = null; 

                                                        try 
                                                        {
                                                                date = formatter.parse(begin_date_event);
                                                                Calendar pick_date = Calendar.getInstance(); 

                                                                pick_date.setTime(date);
                                                                calendar_intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, pick_date.getTimeInMillis());
                                                        }
                                                        catch (ParseException e) 
                                                        {
                                                                /**/ Ln.d("ICS ParseException " + e.toString());
                                                        }
                                                }

                                                if (end_date_event != null) 
                                                {
                                                        // The end value is handled exactly like the start;
                                                        // the calendar app gets only the extras that parsed.
                                                        DateFormat formatter = new SimpleDateFormat("yyyyMMdd"); 
                                                        Date date = null; 

                                                        try 
                                                        {
                                                                date = formatter.parse(end_date_event);

                                                                Calendar pick_date = Calendar.getInstance(); 

                                                                pick_date.setTime(date);
                                                                calendar_intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, pick_date.getTimeInMillis());
                                                        }
                                                        catch (ParseException e) 
                                                        {
                                                                /**/ Ln.d("ICS ParseException " + e.toString());
                                                        }
                                                }
                                                // The insert screen opens even when some fields are
                                                // missing; only the extras set above are passed.
                                                startActivity(calendar_intent);
                                        }
                                        catch (ParserException e) 
                                        {
                                                /**/ Ln.d("ICS ParserException " + e.toString());
                                        }
                                }
                                catch (SocketTimeoutException e) 
                                {
                                        /**/ Ln.d("ICS SocketTimeoutException " + e.toString());
                                        e.printStackTrace();
                                }
                                catch (IOException e) 
                                {
                                        /**/ Ln.d("ICS IOException " + e.toString());
                                        e.printStackTrace();
                                }
                                return true;
                        }

                        // Need this to handle initial load of a page

                        if(url.equalsIgnoreCase(baseUrl) ||
                           url.contains("noswipe=")){

                                /**/ Ln.d("NOSWIPE: [tab=" + current_tab + "],[" + url + "]");

                                // baseUrl is the tab default chosen in onCreate from ViewIndex or
                                // the "Url" extra; links equal to it, or containing noswipe=, are
                                // loaded here directly and skip every later check.
                                v.loadUrl(url);
                                return true;
                        }

                        // Opens the link in an external app with an explicit MIME type taken from
                        // the mime= parameter and removed from the URL. For
                        // ".../file?x=1&mime=audio/mpeg&y=2" the type is "audio/mpeg" and the URL
                        // becomes ".../file?x=1"; parameters after mime are dropped with it.
                        if(url.contains("mime=")){
                                /**/ Ln.d("This is a mime= URL");

                                String mime = "";

                                int mime_start = url.indexOf("mime=");
                                if(mime_start >= 0) {
                                        String mime_substr = url.substring(mime_start + "mime=".length());

                                        int amp = mime_substr.indexOf('&');
                                        if(amp > 0){
                                                // We have other parameters - ignore them
                                                mime_substr = mime_substr.substring(0, amp);
                                        }

                                        mime = mime_substr;
                                }

                                // Cutting at "?mime=" or "&mime=" keeps only what precedes the
                                // mime parameter; whichever of the two forms is present is the one
                                // that matches.
                                int url_start = url.indexOf("?mime=");
                                if(url_start > 0) url = url.substring(0, url_start);

                                url_start = url.indexOf("&mime=");
                                if(url_start > 0) url = url.substring(0, url_start);

                                /**/ Ln.d("MIME: URL = [" + url + "]");
                                /**/ Ln.d("MIME: mime = [" + mime + "]");

                                try {

                                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

                                        intent.setDataAndType(Uri.parse(url), mime);

                                        this.activity.startActivity(intent);

                                } catch(ActivityNotFoundException e)
                                {
                                        /**/ Ln.d(e, "No mp3 player");
                                        // The toast names a missing MP3 player whatever MIME type
                                        // was requested.
                                        Toast.makeText(saWebViewActivity.this, R.string.string_NoMP3Player, Toast.LENGTH_SHORT).show();
                                }

                                v.loadUrl("javascript:resetlist()");

                                return true;
                        }

                        // Queues a background download through saDownloadAsyncTask. The sermon id
                        // and the file name both come from the second path segment:
                        // "/a/12345/file.mp3" splits into ["", "a", "12345", "file.mp3"], giving
                        // "12345". The mode is video when the link contains .mp4, pdf when it
                        // contains .pdf, and audio otherwise.
                        if(url.contains("target=download"))
                        {
                                /**/ Ln.d("This is a target=download URL");

                                if(url != null) {

                                        URL myURL = null;
                                        try{
                                                myURL = new URL(url);
                                        }catch(Exception e){
                                                /**/ Ln.d(e, "This should never happen - huh?");
                                                return false;
                                        }

                                        String p = myURL.getPath();
                                        Ln.d(" Split path...");

                                        String fname = null;

                                        String[] pp = p.split("/");
                                        for(String s : pp) {
                                             /**/ Ln.d(" ---> " + s);
                                        }

                                        String SermonID = pp[2];
                                        fname = pp[2];

                                        /**/ Ln.d("Download filename: " + fname);
                                        /**/ Ln.d("Download URL: " + url);

                                        // Context, Filename, SermonID, URL and Mode are the keys
                                        // of the parameter table handed to saDownloadAsyncTask.
                                        Hashtable info = new Hashtable();

                                        info.put("Context", getBaseContext());
                                        info.put("Filename", fname);
                                        info.put("SermonID", SermonID);
                                        info.put("URL", url);

                                        if (url.contains(".mp4")) {
                                        /**/    Ln.d("This is a *VIDEO* download");
                                                info.put("Mode", "video");
                                        } else if (url.contains(".pdf")) {
                                                info.put("Mode", "pdf");
                                        } else {
                                                info.put("Mode", "audio");
                                        }

                                        // From HONEYCOMB on, plain execute() runs AsyncTasks one
                                        // after another on a serial executor; the thread pool
                                        // executor lets several downloads run at once.
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                                                new saDownloadAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info);
                                        }else{
                                                new saDownloadAsyncTask().execute(info);
                                        }

                                }else{

                                        Toast.makeText(saWebViewActivity.this, R.string.string_url_resolve_error, Toast.LENGTH_SHORT).show();

                                }

                                return true;
                        }

                        if(url.contains("target=safari"))
                        {
                                /**/ Ln.d("This is a target=safari URL");
                                /**/ Ln.d("[" + url + "]");

                                try {
                                        if(url.startsWith("market:")) {
                                                String t = url.substring(0, url.indexOf("&"));
                                                if(isKindle()){
                                                        url = "http://www.amazon.com/gp/mas/dl/android?p=sa.android";
                                                }else{
                                                        url = t;
                                                }
                                        }

                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                                        // FLAG_ACTIVITY_NO_USER_ACTION keeps this activity's
                                        // onUserLeaveHint from running for this switch.
                                        i.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_FROM_BACKGROUND);

                                        this.activity.startActivity(i);

                                        v.loadUrl("javascript:resetlist()");

                                } catch(ActivityNotFoundException e)
                                {
                                        if(url.startsWith("market:")) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(saWebViewActivity.this);
                                                builder.setMessage(  getResources().getText(R.string.string_No_market))
                                                      .setCancelable(true)
                                                      .setNegativeButton(getResources().getText(R.string.string_Ok), new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int which) { }});
                                                AlertDialog alert = builder.create();
                                                alert.show();
                                        }
                                }

                                return true;
                        }

                        // Turns a popupsearch.asp link into a search dialog bound to another page:
                        // the page parameter, sermonslist.asp by default, replaces popupsearch.asp
                        // in the link, so ".../popupsearch.asp?page=x.asp&title=T" gives the
                        // context ".../x.asp?page=x.asp&title=T". Church apps add their sourceid,
                        // and performSearch later appends the query and loads the result in the
                        // current tab.
                        if(url.contains("popupsearch.asp"))
                        {
                                /**/ Ln.d("This is a popupsearch.asp URL");

                                Uri u = null;

                                try{
                                        u = Uri.parse(url);
                                }catch(NullPointerException e){
                                        return true;
                                }

                                String page = StringHelper.NZDecode(u.getQueryParameter("page"));
                                if(page == null || page.length() == 0) page = "sermonslist.asp";

                                String title = StringHelper.NZDecode(u.getQueryParameter("title"));
                                if(title == null) title = new String("");

                                String context = url.replace("popupsearch.asp", page);

                                /**/ Ln.d("SEARCH: page [" + page + "] title [" + title + "] context [" + context + "]");

                                if(isChurchApp()) {
                                        context += "&sourceid=" + getChurchAppSource();
                                }

                                // gohome false keeps results in the tab where the link was tapped
                                // instead of switching to Home.
                                showSearchDialog(context, title, false);

                                return true;
                        }

                        // geo: and tel: links go to whatever app handles ACTION_VIEW for them;
                        // when none exists an Unavailable dialog is shown, and the link is always
                        // consumed rather than given to the WebView.
                        if(url.startsWith("geo:") || url.startsWith("tel:")) {

                                try {

                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                                        i.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_FROM_BACKGROUND);

                                        this.activity.startActivity(i);

                                } catch(ActivityNotFoundException e)
                                {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setTitle(getResources().getText(R.string.string_Unavailable));
                                        builder.setMessage(getResources().getText(R.string.string_No_feature));
                                        AlertDialog alert = builder.create();

                                        alert.setButton(getResources().getText(R.string.string_Ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) { }});

                                        alert.show();
                                }

                                v.loadUrl("javascript:resetlist()");
                                return true;

                        }

                        if(url.startsWith("rtsp://radio")){

                                CharSequence[] builder_items =  {
                                        getResources().getText(R.string.radiobuilder_calverel),
                                        getResources().getText(R.string.radiobuilder_vcy)
                                };

                                final String radio_url = url;

                                AlertDialog.Builder builder = new AlertDialog.Builder(saWebViewActivity.this);
                                builder.setTitle(getResources().getText(R.string.radiobuilder_title));
                                builder.setItems(builder_items, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                                Intent radioIntent = new Intent(activity, saService.class);
                                                radioIntent.putExtra("SID", "");

                                                switch(which){
                                                        case 0:
                                                                radioIntent.putExtra("Url", radio_url);
                                                                radioIntent.putExtra("radio", "yes");
                                                                break;
                                                        case 1:
                                                                String url = vcy_radio;
                                                                radioIntent.putExtra("Url", url);
                                                                radioIntent.putExtra("radio", "vcy");
                                                                break;
                                                }

                                                startService(radioIntent);

                                                // Now show the service view activity
                                                Intent i = new Intent(activity, saServiceViewActivity.class);

                                                try{
                                                        activity.startActivity(i);
                                                }catch(Exception e){
                                                        /**/    Ln.d(e, "Could not launch radio player");
                                                        Toast.makeText(saWebViewActivity.this, R.string.string_generic_error, Toast.LENGTH_SHORT).show();
                                                }

                                        }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                                return true;

                        }

                        // Direct device links skip the picker below and go straight to the device
                        // discovery flow.
                        if (url.toLowerCase().contains("playtofiretv") || url.toLowerCase().contains("firetv=true")) {
                                return performFireTV(v, url);
                        }

                        // Lets the user choose the casting route; the item index maps to
                        // performChromecast (0), performFireTV (1) or performRoku (2), each
                        // preceded by a toast with the chosen label.
                        if(url.toLowerCase().contains("playto=true")){

                                CharSequence[] builder_items =  {
                                        getResources().getText(R.string.castbuilder_chromecast),
                                        getResources().getText(R.string.castbuilder_firetv),
                                        getResources().getText(R.string.castbuilder_roku)
                                };

                                final String cast_url = url;

                                AlertDialog.Builder builder = new AlertDialog.Builder(saWebViewActivity.this);
                                builder.setTitle(getResources().getText(R.string.castbuilder_title));
                                builder.setItems(builder_items, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                           switch(which){
                                           case 0:
                                           {
                                                   Toast.makeText(saWebViewActivity.this, builder_items[0], Toast.LENGTH_SHORT).show();
                                                   performChromecast(v, cast_url);
                                                   break;
                                           }
                                           case 1:
                                           {
                                                   Toast.makeText(saWebViewActivity.this, builder_items[1], Toast.LENGTH_SHORT).show();
                                                   performFireTV(v, cast_url);
                                                   break;
                                           }
                                           case 2:
                                           {
                                                   Toast.makeText(saWebViewActivity.this, builder_items[2], Toast.LENGTH_SHORT).show();
                                                   performRoku(v, cast_url);
                                                   break;
                                           }
                                           }
                                        }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                                return true;
                        }

                        // chromecast=true links skip the picker and go straight to the casting
                        // screen.
                        if(url.toLowerCase().contains("chromecast=true")){
                                return performChromecast(v, url);
                        }

                        if(url.startsWith("feed://")){
                                /**/ Ln.d("RSS feed: [" + url + "]");

                                String new_url = url.replace("feed://", "https://");

                                try {

                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(new_url));

                                        i.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_FROM_BACKGROUND);

                                        this.activity.startActivity(i);

                                } catch(ActivityNotFoundException e)
                                {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setTitle(getResources().getText(R.string.string_Unavailable));
                                        builder.setMessage(getResources().getText(R.string.string_No_feature));
                                        AlertDialog alert = builder.create();

                                        alert.setButton(getResources().getText(R.string.string_Ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) { }});

                                        alert.show();
                                }

                                v.loadUrl("javascript:resetlist()");

                                return true;
                        }

                        // Plays media links. The SID is the last path segment without its
                        // four-character extension: "12345.mp3" gives "12345". Because contains()
                        // matches anywhere, only links whose last segment ends in .mp4 take the
                        // video branch; all others go to audio, with an empty SID when the segment
                        // ends in neither extension.
                        if(url.contains(".mp3") || url.contains(".mp4")) {

                                // get SID
                                String SID = "";

                                Uri u = Uri.parse(url);
                                String token = u.getLastPathSegment();

                                token = token.toLowerCase();

                                if(token != null && (token.endsWith(".mp3") || token.endsWith(".mp4"))) {
                                        SID = token.substring(0, token.length() - 4);
                                }

                                // The page's list is reset before either branch starts playback.
                                v.loadUrl("javascript:resetlist()");

                                // Video always runs in separate activity
                                if(token.endsWith(".mp4")) {

                                        // The address passes through saLoader.resolveUrl twice and
                                        // is handed to a video player through ACTION_VIEW; the
                                        // local audio service is stopped first and casting is told
                                        // to shut down.
                                        final String nurl = saLoader.resolveUrl(url);
                                        /**/ Ln.d("RESOLVE: Resolved to [" + nurl + "]");

                                        final String nurl_final = saLoader.resolveUrl(nurl);
                                        /**/ Ln.d("RESOLVE: Resolved-2 to [" + nurl_final + "]");

                                        stopService(new Intent(activity, saService.class));

                                        Intent vi = null;

                                        try{
                                                vi = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(nurl_final));
                                        } catch (Exception e) {
                                                /**/ Ln.d(e, "Can't start video, url is null");
                                                Toast.makeText(saWebViewActivity.this, R.string.string_ServiceDied, Toast.LENGTH_SHORT).show();
                                                return true;
                                        }

                                        try{

                                                vi.putExtra("Url", nurl_final);

                                        } catch (Exception e) {
                                                /**/ Ln.d(e, "something is null!");
                                                Toast.makeText(saWebViewActivity.this, R.string.string_ServiceDied, Toast.LENGTH_SHORT).show();
                                                return true;
                                        }

                                        // The SID extra is added only when the file name yielded
                                        // one.
                                        if(SID.length() > 0){
                                                vi.putExtra("SID", SID);
                                        }

                                        // Temporarily stop chromecast discovery & casting
                                        Intent cast_msg = new Intent("com.calverel.android.sermons.service_chromecast.REBROADCAST");
                                        cast_msg.putExtra("rebroadcast", "shutdown");

                                        sendBroadcast(cast_msg);

                                        try{
                                                activity.startActivity(vi);
                                        }catch(Exception e){
                                                /**/    Ln.d(e, "Could not launch video player");
                                                Toast.makeText(saWebViewActivity.this, R.string.string_generic_error, Toast.LENGTH_SHORT).show();
                                        }

                                } else {

                                        // Audio plays through saService. The play count is
                                        // recorded for the SID, which may be empty, and casting is
                                        // told to shut down before the service starts.
                                        // FLAG_ACTIVITY_CLEAR_TOP means that if
                                        // saServiceViewActivity is already in the task, the
                                        // activities above it are finished and that instance is
                                        // brought forward instead of a new one being stacked.
                                        Intent i = new Intent(activity, saService.class);
                                        i.putExtra("Url", url);

                                        if (SID.length() > 0) {
                                                i.putExtra("SID", SID);
										}

                                        mySettings.incrementPlayCount(SID);

                                        // Temporarily stop chromecast discovery & casting
                                        Intent cast_msg = new Intent("com.calverel.android.sermons.service_chromecast.REBROADCAST");
                                        cast_msg.putExtra("rebroadcast", "shutdown");

                                        sendBroadcast(cast_msg);

                                        // Start audio service
                                        startService(i);

                                        // Now show the service view activity
                                        Intent playerIntent = new Intent(activity, saServiceViewActivity.class);
                                        playerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                        activity.startActivity(playerIntent);

                                }

                                return true;
                        }

                        // PDF links are resolved twice with saLoader.resolveUrl and opened through
                        // PDFTools.showPDFUrl. Links that already point at the online gview viewer
                        // are left to the checks below and usually load in the WebView.
                        if(url.contains(".pdf") || url.contains(".PDF")){

                                if(!url.startsWith("http://docs.google.com/gview") &&
                                   !url.startsWith("https://docs.google.com/gview")) {

                                        /**/ Ln.d("PDF: URL [" + url + "]");

                                        final String nurl = saLoader.resolveUrl(url);
                                        /**/ Ln.d("RESOLVE: Resolved to [" + nurl + "]");

                                        final String nurl_final = saLoader.resolveUrl(nurl);
                                        /**/ Ln.d("RESOLVE: Resolved-2 to [" + nurl_final + "]");

                                        if (nurl_final != null) {

                                                PDFTools.showPDFUrl(saWebViewActivity.this, nurl_final);

                                        }

                                        v.loadUrl("javascript:resetlist()");

                                        return true;
                                }

                        }

                        // Builds an ACTION_SEND text intent from a mailto link. The part after the
                        // first ':' is split at '?' into recipient and parameters, then the
                        // parameters at '&' and '='. For "mailto:x?subject=Hi%20there&body=ok" the
                        // recipient is "x", the subject "Hi there" after Uri.decode and the text
                        // "ok". Parameter names match case-insensitively and any other name is
                        // ignored.
                        if(url.contains("mailto:")){

                                /**/ Ln.d("MAILTO: URL [" + url + "]");

                                int i = url.indexOf(':');
                                if(i < 0) return true;

                                String receipient_s = null;
                                String params_s = null;

                                String t = url.substring(i + 1);

                                final TextUtils.SimpleStringSplitter qmark_splitter = new TextUtils.SimpleStringSplitter('?');
                                qmark_splitter.setString(t);

                                if(qmark_splitter.hasNext()) {
                                        receipient_s = qmark_splitter.next();
                                }else{
                                        receipient_s = "";
                                }

                                if(qmark_splitter.hasNext()) {
                                        params_s = qmark_splitter.next();
                                }else{
                                        params_s = "";
                                }

                                Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                mailIntent.setType("text/plain");

                                // An empty recipient leaves EXTRA_EMAIL unset, so the mail app
                                // asks for one.
                                if(receipient_s.length() > 0){
                                        mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { receipient_s });
                                }

                                // Got receipient, parameters is what's left
                                final TextUtils.SimpleStringSplitter params_splitter = new TextUtils.SimpleStringSplitter('&');
                                params_splitter.setString(params_s);

                                for(String ts : params_splitter){
                                        final TextUtils.SimpleStringSplitter ts_splitter = new TextUtils.SimpleStringSplitter('=');
                                        ts_splitter.setString(ts);

                                        String pname = "";
                                        String pval  = "";

                                        if(ts_splitter.hasNext()){
                                                pname = ts_splitter.next();
                                        }

                                        if(ts_splitter.hasNext()) {
                                                String tmp = ts_splitter.next();

                                                pval = Uri.decode(tmp);
                                        }

                                        if(pname.equalsIgnoreCase("subject")){
                                                mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, pval);
                                        }

                                        if(pname.equalsIgnoreCase("body")){
                                                mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, pval);
                                        }
                                }

                                try {

                                        activity.startActivity(mailIntent);

                                } catch(ActivityNotFoundException e)
                                {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setTitle(getApplicationContext().getResources().getText(R.string.string_NoEmailTitle));
                                        builder.setMessage(getApplicationContext().getResources().getText(R.string.string_NoEmailText));
                                        AlertDialog alert = builder.create();

                                        alert.setButton(getResources().getText(R.string.string_Ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) { }});

                                        alert.show();
                                }

                                return true;

                        } else if(url.contains("playtoroku.asp")) {

                                v.loadUrl("javascript:resetlist()");

                                return performRoku(v, url);
                        }

                        // Sermon list links are loaded over https
                        if(url.startsWith(getString(R.string.url_SermonsList))){

                                url  = url.replace("http://", "https://");
                                v.loadUrl(url);

                                return true;
                        }

                        /**/ Ln.d("Not processing at all: URL [" + url + "]");

                        // Anything unmatched is loaded by the WebView itself.
                        return false;
                }

                /**
                 * Address for the second radio choice, set only by the one-argument constructor.
                 */
                String vcy_radio = null;
                String sermon_radio = null;

                /**
                 * Per-client guard so the loading dialog appears only for the first page start,
                 * and only in the Home tab's view.
                 */
                private boolean loaded_once = false;

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                        /**/ Ln.d("WEB: onPageStarted [" + url + "]");

                        super.onPageStarted(view, url, favicon);
                        if(loaded_once == false && view == current_webviews[TabHome]) {
                                loaded_once = true;
                                try{
                                        if(pd == null) {
                                                pd = new ProgressDialog(activity);
                                                pd.setMessage(getResources().getText(R.string.string_Loading));
                                                pd.setIndeterminate(true);
                                                pd.setCancelable(true);
                                                pd.show();
                                        }
                                }catch(Exception e){
                                        e.printStackTrace();
                                }
                        }
                }


                /**
                 * Dismisses the first-load dialog, clears history after a popall page and scrolls
                 * to the top when needPageTop is set. In isKindle() builds the live webcast tab
                 * also gets a timestamp injected by JavaScript after each load.
                 */
                public void onPageFinished(WebView view, String url)
                {
                        /**/ Ln.d("WEB: onPageFinished [" + url + "]");

                        if (isKindle()) {
                                if(isWebcast)
                                {
                                        // The script appends to each .outer1 element a short note
                                        // and the time of this check, sets that element's height
                                        // to 60%, and zero-pads each field with ('00' +
                                        // n).slice(-2): 7 becomes "007" and then "07". The format
                                        // is month/day/year hours:minutes:seconds in the device's
                                        // local time.
                                        String js = "javascript: ";

                                        js += "var d = new Date(); ";

                                        js += "var datetime = '<p align=center style=\"margin-left:5%;margin-right:5%\"> ";
                                        js += "<font face=verdana,arial style=font-size:9pt> ";
                                        js += "Tapping &quotclick to retry&quot will check to see if any new ";
                                        js += "webcasts have begun since the last refresh. If any new webcasts are ";
                                        js += "in progress, you will see them here. If no webcasts are in progress, ";
                                        js += "you will continue to see this page. Also note the webcasts tab ";
                                        js += "will change to show the number of webcasts in progress. ";
                                        js += "<p align=center>";
                                        js += "Last check at ' + ('00' + (d.getMonth() + 1)).slice(-2) + '/' + ";
                                        js += "    ('00' + d.getDate()).slice(-2) + '/' + ";
                                        js += "    d.getFullYear() + ' ' + ";
                                        js += "    ('00' + d.getHours()).slice(-2) + ':' + ";
                                        js += "    ('00' + d.getMinutes()).slice(-2) + ':' + ";
                                        js += "    ('00' + d.getSeconds()).slice(-2); ";

                                        js += "var nodeList = document.querySelectorAll('.outer1'); ";

                                        js += "for (var i = 0, length = nodeList.length; i < length; i++) { ";

                                        js += "  nodeList[i].style.height=\"60%\"; ";

                                        js += "  var htmlNode = document.createElement('span');";
                                        js += "  htmlNode.innerHTML = datetime; ";
                                        js += "  nodeList[i].appendChild(htmlNode);";

                                        js += " } ";

                                        view.loadUrl(js);
                                }
                        }

                        super.onPageFinished(view, url);

                        if(pd != null)
                        {
                                try {
                                        // cancel can throw when the dialog's window is already
                                        // gone; pd is cleared in either case so a later page
                                        // doesn't try again.
                                        pd.cancel();
                                } catch (Exception e) {  } finally{
                                        pd = null;
                                }
                        }

                        // Clearing here, after the popall page finished, leaves that page as the
                        // only history entry.
                        if(doClearHistory){
                                view.clearHistory();
                                doClearHistory = false;
                                /**/ Ln.d("WEB: POPALL clearing history");
                        }

                        if(needPageTop){
                                view.pageUp(true);
                                needPageTop = false;

                                /**/ Ln.d("HOME: Scrolled to top");
                        }

                }

                /**
                 * After a full start the failing view shows the string_NoConnection HTML and
                 * wifi_receiver starts watching connectivity; when a connection returns, every
                 * tab's default page is reloaded. Before a full start the whole activity switches
                 * to the tryagain layout, or finishes if even that fails to inflate.
                 */
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                {
                        if (isInitialized()) {

                                view.loadData(getString(R.string.string_NoConnection), "text/html", "UTF-8");
                                registerReceiver(wifi_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                        }else{

                                try{
                                        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        View layout = inflater.inflate(R.layout.tryagain, null);

                                        saWebViewActivity.this.setContentView(layout);
                                }catch(Exception e){
                                        /**/ Ln.d(e, "Could not inflate layout");
                                        Toast.makeText(saWebViewActivity.this, R.string.string_inflate_error, Toast.LENGTH_SHORT).show();

                                        saWebViewActivity.this.finish();
                                }

                        }
                }
        }

        /**
         * Handles the audio service's STATE_CHANGE broadcasts. NATURALEND is ignored entirely;
         * STOP, PAUSE and ABORT hide the now-playing action item and every other state shows it.
         * The rest runs only online on the tablet layout: STOP and ABORT restore the panel's
         * default texts and show the web view, while other states fill the panel with speaker
         * image, title, speaker, church and album art and keep the SID and source for the click
         * handlers.
         */
        private final BroadcastReceiver service_receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                                /**/ Ln.d("*** UI *** service_receiver called!");

                                /**/ Ln.d("*** UI *** service_receiver     Title=" + intent.getStringExtra("Title"));
                                /**/ Ln.d("*** UI *** service_receiver   Speaker=" + intent.getStringExtra("Speaker"));
                                /**/ Ln.d("*** UI *** service_receiver    Church=" + intent.getStringExtra("Church"));

                                /**/ Ln.d("*** UI *** service_receiver    Source=" + intent.getStringExtra("Source"));
                                /**/ Ln.d("*** UI *** service_receiver       SID=" + intent.getStringExtra("SID"));

                                /**/ Ln.d("*** UI *** service_receiver      Mode=" + intent.getStringExtra("Mode"));

                                /**/ Ln.d("*** UI *** service_receiver  Download=" + intent.getStringExtra("Download"));

                                /**/ Ln.d("*** UI *** service_receiver New State=" + intent.getStringExtra("StateChange"));

                                if (intent.getStringExtra("StateChange").equals("NATURALEND")) {

                                        /**/    Ln.d("*** UI *** service_receiver ignoring natural end state");
                                        return;
                                }

                                // Figure out whether to enable/disable now playing button
                                if (intent.getStringExtra("StateChange").equals("STOP") ||
                                    intent.getStringExtra("StateChange").equals("PAUSE") ||
                                    intent.getStringExtra("StateChange").equals("ABORT")) {
                                        disableNowPlayingButton();
                                } else {
                                        enableNowPlayingButton();
                                }

                                if(!isNetworkConnected(saWebViewActivity.this)){
                                        /**/    Ln.d("*** UI *** service_receiver network not connected, exiting");
                                        return;
                                }

                                // Phones have none of the panel views, so only the action item
                                // above is updated for them.
                                if(phone_screen) return;

                                final TextView tvtitle   = (TextView)findViewById(R.id.NowPlayingTitle);
                                final TextView tvspeaker = (TextView)findViewById(R.id.NowPlayingSpeaker);
                                final TextView tvchurch  = (TextView)findViewById(R.id.NowPlayingChurch);
                                final TextView tvblurb   = (TextView)findViewById(R.id.NowPlayingBlurb);

                                if(tvtitle == null || tvspeaker == null || tvchurch == null || tvblurb == null) {
                                    /**/    Ln.d("One of the textviews from the layout is null");
                                        return;
                                }

                                // Stop and abort put the web view back in the right-hand column
                                // and forget the click targets.
                                if(intent.getStringExtra("StateChange").equals("STOP") || 
                                   intent.getStringExtra("StateChange").equals("ABORT")){

                                        LinearLayout ll;

                                        // Swap order of web view and layout
                                        ll = (LinearLayout)findViewById(R.id.right_linnowplaying);
                                        ll.setVisibility(View.GONE);

                                        ll = (LinearLayout)findViewById(R.id.right_linwebview);
                                        ll.setVisibility(View.VISIBLE);

                                        nowplaying_Source = null;
                                        nowplaying_SID = null;

                                        tvblurb.setText(getResources().getText(R.string.nowplaying_DefaultBlurb));
                                        tvtitle.setText(getResources().getText(R.string.nowplaying_DefaultTitle));
                                        tvspeaker.setText(getResources().getText(R.string.nowplaying_DefaultSpeaker));
                                        tvchurch.setText(getResources().getText(R.string.nowplaying_DefaultChurch));

                                        return;
                                }

                                final ImageView iv_speaker = (ImageView)findViewById(R.id.nowplayingspeaker);

                                // Create speaker image
                                if(intent.getStringExtra("SID").equals("")){

                                        /**/    Ln.d("*** UI ***  Blank SID");

                                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.sa2014_nowplaying_nospeaker);

                                        if(iv_speaker != null && icon != null){
                                                iv_speaker.setImageBitmap(icon);
                                        }

                                        do_not_click_speaker = true;

                                }else{
                                        /**/    Ln.d("*** UI ***  SID: " + intent.getStringExtra("SID"));

                                        Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.sa2014_nowplaying_speaker);
                                        // The speaker image is requested by the Speaker name plus
                                        // ".png" and the SID, with a flag that is true when the
                                        // Download extra is "yes"; a null result falls back to the
                                        // no-speaker image.
                                        Bitmap speaker = saCommon.getSpeakerImage(intent.getStringExtra("Speaker") + ".png",
                                                                                  intent.getStringExtra("SID"),
                                                                                  getBaseContext(),
                                                                                  intent.getStringExtra("Download").equals("yes"));

                                        if(speaker == null){

                                                // No speaker image

                                                Bitmap noSpeaker = BitmapFactory.decodeResource(getResources(), R.drawable.sa2014_nowplaying_nospeaker);

                                                iv_speaker.setImageBitmap(noSpeaker);

                                                do_not_click_speaker = true;

                                        }else{

                                                do_not_click_speaker = false;

                                                // Need to create a new bitmap and draw background and speaker image to it

                                                Bitmap working=null;

                                                Canvas canvas=null;

                                                try{

                                                        // Resize image
                                                        double scale_factor = ((double)background.getWidth()) / 600.0;

                                                        double ss = scale_factor * 48;

                                                        int square = (int)Math.floor(ss);

                                                        Bitmap rounded_speaker = saCommon.getRoundedRectBitmap(speaker, speaker.getHeight());

                                                        speaker = Bitmap.createScaledBitmap(rounded_speaker, square, square, false);

                                                        // Mutable copy of the background bitmap to draw on
                                                        working = background.copy(Bitmap.Config.ARGB_8888, true);

                                                        canvas = new Canvas(working);

                                                        int drawX = (int)Math.floor(scale_factor * 276);
                                                        int drawY = (int)Math.floor(scale_factor * 116);

                                                        /**/    Ln.d("*** UI ***     background is " + background.getWidth() + " x " + background.getHeight());

                                                        /**/    Ln.d("*** UI ***   scale factor is " + scale_factor);
                                                        /**/    Ln.d("*** UI *** speaker square is " + square);

                                                        /**/    Ln.d("*** UI ***        speaker is " + speaker.getWidth()    + " x " + speaker.getHeight());
                                                        /**/    Ln.d("*** UI ***       draw pos is " + drawX + " x " + drawY);

                                                        Paint paint = new Paint();

                                                        paint.setAntiAlias(true);

                                                        // Draw speaker to bitmap
                                                        canvas.drawBitmap(speaker, drawX, drawY, paint);

                                                        iv_speaker.setImageBitmap(working);

                                                }catch(OutOfMemoryError OOME){
                                                        /**/    Ln.d(OOME, "OOME, can't draw bitmap");
                                                }catch(Exception e){
                                                        /**/    Ln.d(e, "Could not set speaker image");
                                                }

                                        }

                                }

                                // Swap order of web view and layout
                                LinearLayout ll;

                                // Shows the panel in place of the right-hand web view; the catch
                                // covers a layout that lacks these containers.
                                try{
                                        ll = (LinearLayout)findViewById(R.id.right_linnowplaying);
                                        ll.setVisibility(View.VISIBLE);

                                        ll = (LinearLayout)findViewById(R.id.right_linwebview);
                                        ll.setVisibility(View.GONE);
                                } catch(NullPointerException e) {
                                        /**/ Ln.d(e, "NPE inflating layout, but I have no idea what to do about it.");
                                }

                                String tchurch = "";

                                if(intent.getStringExtra("Church") != null) {
                                        // The church line is shortened with limits 35 and 30 and
                                        // stays empty when the extra is missing; title and speaker
                                        // keep their old text when absent.
                                        tchurch = saCommon.shortenLongText(intent.getStringExtra("Church"), 35, 30);
                                }

                                if (intent.getStringExtra("Title") != null) {

                                        tvtitle.setText(intent.getStringExtra("Title"));
                                }

                                if (intent.getStringExtra("Speaker") != null) {

                                        tvspeaker.setText(intent.getStringExtra("Speaker"));
                                }

                                tvchurch.setText(tchurch);

                                // Now set album art
                                final ImageView iv = (ImageView)findViewById(R.id.right_albumart);

                                try{
                                        Bitmap albumArt = saCommon.getAlbumArt(intent.getStringExtra("SID"), saWebViewActivity.this, intent.getStringExtra("Download").equals("yes"));

                                         /**/     Ln.d(" Bitmap:  width = " + albumArt.getWidth());
                                         /**/     Ln.d(" Bitmap: height = " + albumArt.getHeight());

                                        if(albumArt != null){

                                                // Art taller than 200 pixels is scaled to 200
                                                // density-independent pixels high, keeping its
                                                // aspect ratio: at density 2.0 a 600x500 image
                                                // becomes 480x400. Smaller art is shown as
                                                // delivered.
                                                if(albumArt.getHeight() > 200)
                                                {
                                                        int square = 200;
                                                        int square_dp = (int) (square * context.getResources().getDisplayMetrics().density);

                                                        int width = (int)(square_dp * (double)albumArt.getWidth() / (double)albumArt.getHeight());

                                                        albumArt = Bitmap.createScaledBitmap(albumArt, width, square_dp, true);
                                                }

                                                // debug...
                                                /**/    Ln.d(" Bitmap:  width = " + albumArt.getWidth());
                                                /**/    Ln.d(" Bitmap: height = " + albumArt.getHeight());

                                                iv.setImageBitmap(albumArt);
                                        }

                                }catch(OutOfMemoryError OOME){
                                        /**/    Ln.d(OOME, "OOME, can't draw bitmap");
                                }catch(Exception e){
                                        /**/    Ln.d(e, "Exception, can't draw bitmap");
                                }

                                // Radio keeps no source, so the church click does nothing. For the
                                // SID, a previously stored empty value becomes null; otherwise the
                                // intent's SID replaces the stored one.
                                if(intent.getStringExtra("Mode").equals("radio")){

                                        tvblurb.setText(getResources().getText(R.string.nowplaying_CurrentlyRadio));

                                        nowplaying_Source = null;

                                        if(nowplaying_SID != null && nowplaying_SID.equals("")) {
                                        /**/    Ln.d("*** UI *** service_receiver sermonid is blank");
                                                nowplaying_SID = null;
                                        }else{
                                        /**/    Ln.d("*** UI *** service_receiver sermonid is " + intent.getStringExtra("SID"));
                                                nowplaying_SID = intent.getStringExtra("SID");
                                        }

                                }else{

                                        tvblurb.setText(getResources().getText(R.string.nowplaying_CurrentlyPlaying));

                                        // For other modes the click targets change only on BEGIN
                                        // and RESUME, so other states keep the SID and source
                                        // already stored.
                                        if(intent.getStringExtra("StateChange").equals("BEGIN") ||
                                           intent.getStringExtra("StateChange").equals("RESUME")){

                                                nowplaying_Source = intent.getStringExtra("Source");
                                                nowplaying_SID    = intent.getStringExtra("SID");

                                        }
                                }
                        }
                };

        /**
         * Deferred request to show the nowplaying item, set when enableNowPlayingButton runs
         * before the menu exists and consumed in onCreateOptionsMenu.
         */
        private boolean enableNowPlayingOCOM = false;

        /**
         * True while the panel shows the no-speaker image; clickNowPlayingTitle and
         * clickNowPlayingChurch then return at once.
         */
        private boolean do_not_click_speaker = false;

        /**
         * Hides and disables the nowplaying item. With no menu yet nothing is recorded, since
         * onCreateOptionsMenu starts by hiding the item anyway.
         */
        private void disableNowPlayingButton(){
                /**/ Ln.d("disableNowPlayingButton called");

                if (myActionBarMenu != null) {
                        // activity already created
                        /**/ Ln.d("disableNowPlayingButton disabling");

                        MenuItem item = myActionBarMenu.findItem(R.id.nowplaying);

                        item.setEnabled(false);
                        item.setVisible(false);
                } else {
                        /**/ Ln.d("disableNowPlayingButton myActionBarMenu is null, can't do anything");
                }
        }

        /**
         * Shows and enables the nowplaying item, or, before the menu exists, sets
         * enableNowPlayingOCOM so onCreateOptionsMenu shows it later.
         */
        private void enableNowPlayingButton(){
        /**/ Ln.d("enableNowPlayingButton called");
        if (myActionBarMenu == null) {
        /**/ Ln.d("enableNowPlayingButton called, but myActionBarMenu is null, so deferring");
        // the menu is not created yet, save for later
        enableNowPlayingOCOM = true;
        } else {
        /**/ Ln.d("enableNowPlayingButton enabling");
        MenuItem item = myActionBarMenu.findItem(R.id.nowplaying);

        item.setEnabled(true);
        item.setVisible(true);
        }
        }

        /**
         * Targets for the panel's title and church clicks: a sermon page through url_SIDPrefix and
         * a broadcaster page through url_BroadcasterPrefix. service_receiver sets them and clears
         * them on STOP and ABORT.
         */
        private String nowplaying_SID    = null;
        private String nowplaying_Source = null;

        /**
         * Static, so it reflects the most recent onCreate in the process: it becomes true only at
         * the end of a complete start and false when the reachability check fails. It decides
         * whether load errors show the tryagain layout, whether tab state is saved and whether
         * Back finishes at once.
         */
        public static boolean isInitialized() { return appFullyInitialized; }
        private static boolean appFullyInitialized = false;

        /**
         * Online means the static networkConnected flag is set and the active network reports
         * connected; a null active network counts as offline. Static so other code can ask without
         * an activity instance.
         */
        public static boolean isNetworkConnected(Context context){
                ConnectivityManager conmgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo curInfo = conmgr.getActiveNetworkInfo();

                if(networkConnected && curInfo != null && curInfo.isConnected()){
                        return true;
                }else{
                        return false;
                }
        }

        /**
         * Opens the player screen only while the audio service is running; otherwise the tap does
         * nothing.
         */
        public void clickNowPlayingBlurb(View v) {
                /**/ Ln.d("*CLICK* on NowPlayingBlurb");

                if(saCommon.isAudioServiceRunning(this)){
                //Jump back to service page
                startSVA();
                }
        }

        /**
         * Opens the playing sermon's page in the Home tab, unless the panel shows the no-speaker
         * image or no non-empty SID is stored.
         */
        public void clickNowPlayingTitle(View v)
        {
                if (do_not_click_speaker) return;

                /**/ Ln.d("*CLICK* on NowPlayingTitle");
                /**/ Ln.d("nowplaying_SID=" + nowplaying_SID);

                if(nowplaying_SID != null && !nowplaying_SID.equals("")) {
                        do_loadhomeurl(getResources().getText(R.string.url_SIDPrefix) + nowplaying_SID);
                }
        }

        public void clickNowPlayingSpeaker(View v)
        {
                /**/ Ln.d("*CLICK* on NowPlayingSpeaker");
        }

        /**
         * Opens the broadcaster's page in Home when a source is stored; radio playback never
         * stores one.
         */
        public void clickNowPlayingChurch(View v)
        {
                if (do_not_click_speaker) return;

                /**/ Ln.d("*CLICK* on NowPlayingChurch");

                if(nowplaying_Source != null) {
                        do_loadhomeurl(getResources().getText(R.string.url_BroadcasterPrefix) + nowplaying_Source);
                }
        }

        public static boolean isPhoneScreen() {
                return phone_screen;
        }

        /**
         * Saves the history of the six browsing tabs, keyed by the tab index as a string ("0",
         * "1", and so on), and the current tab as last_tab; the live webcast tab isn't saved.
         * Before a full start only "initialized" = "no" is written, so onCreate doesn't try to
         * restore views that were never built.
         */
        @Override
        public void onSaveInstanceState(Bundle outState)
        {
                super.onSaveInstanceState(outState);

                if(!isInitialized()){
                        outState.putString("initialized", "no");
                        return;
                }

                Bundle bhome      = new Bundle();

                current_webviews[TabHome].saveState(bhome);
                outState.putBundle(Integer.toString(TabHome), bhome);

                Bundle bmychurch  = new Bundle();

                current_webviews[TabMyChurch].saveState(bmychurch);
                outState.putBundle(Integer.toString(TabMyChurch), bmychurch);

                Bundle blocal  = new Bundle();

                current_webviews[TabLocal].saveState(blocal);
                outState.putBundle(Integer.toString(TabLocal), blocal);

                Bundle bdaily  = new Bundle();

                current_webviews[TabDaily].saveState(bdaily);
                outState.putBundle(Integer.toString(TabDaily), bdaily);

                Bundle bnews      = new Bundle();

                current_webviews[TabNews].saveState(bnews);
                outState.putBundle(Integer.toString(TabNews), bnews);

                Bundle bhymns  = new Bundle();

                current_webviews[TabHymns].saveState(bhymns);
                outState.putBundle(Integer.toString(TabHymns), bhymns);

                outState.putInt("last_tab", current_tab);

                /**/ Ln.d("State saved");
        }

        /**
         * Handles intents delivered to the running activity. An intent with any action is either a
         * VIEW link, passed to handleURIScheme, or ignored; only intents without an action reach
         * the extras below, where mapurl loads a site page and gotosid opens a sermon page, both
         * only while online.
         */
        @Override
        protected void onNewIntent( Intent intent ) {
                Ln.d("SWVA - onNewIntent called");

                if (intent != null) {
                        String intent_action = intent.getAction();

                        if (intent_action != null) {
                                Ln.d("SWVA - action is not null, handling...");

                                if( intent_action.equals(Intent.ACTION_VIEW) ){
                                        Ln.d("onNewIntent got Intent.ACTION_VIEW");

                                        handleURIScheme(intent);

                                        return;
                                }

                                Ln.d("SWVA - action is not Intent.ACTION_VIEW, ignoring...");

                                return;
                        }
                }

                // This is for the map marker touch
                Bundle extras = intent.getExtras();
                if(extras != null) {
                        String mapurl = extras.getString("mapurl");
                        // isSiteUrl limits mapurl to http or https pages on the app's own hosts.
                        if(mapurl != null && isSiteUrl(mapurl)){
                                if(isNetworkConnected(this)){
                                        do_loadhomeurl(mapurl);
                                }else{
                                        /**/ Ln.d("Received map URL intent, but networking is not available");
                                        Toast.makeText(this, R.string.string_NoNetworkAvailable, Toast.LENGTH_SHORT).show();
                                }
                        }

                        String gotosid = extras.getString("gotosid");
                        if(gotosid != null) {
                                String url = getResources().getText(R.string.url_SIDPrefix) + gotosid;
                                if(isNetworkConnected(this)){
                                        do_loadhomeurl(url);
                                }else{
                                        /**/ Ln.d("Received map URL intent, but networking is not available");
                                        Toast.makeText(this, R.string.string_NoNetworkAvailable, Toast.LENGTH_SHORT).show();
                                }
                        }
                }
        }

        /**
         * Whole inches of the screen diagonal, floored, computed in onCreate; 6 or more selects
         * the tablet layout and affects do_ui.
         */
        private int screen_size = 0;
        private WebView webView = null;
        private saSettings mySettings = null;

        /**
         * Tab default or launch URL chosen in onCreate; shouldOverrideUrlLoading loads links equal
         * to it directly.
         */
        private String baseUrl = "";

        private boolean needPageTop = false;
        private MediaPlayer mp = null;

        /**
         * Switches to the Local tab without resetting it. activatetab fires the tab listener,
         * which already calls switchToWebView; setting current_tab to -1 makes the second call see
         * a different previous tab, so the branch that reloads the default URL and clears history
         * is skipped.
         */
        private void do_local_launch() {
                        /**/ Ln.d("Local launch!");

                        if(current_tab != TabLocal) {
                                activatetab(TabLocal);
                                current_tab = -1;
                                switchToWebView(TabLocal);
                        }
                }

        /**
         * Opens saMapv2 only while online. NoClassDefFoundError is caught because it is an Error
         * the generic handlers would miss, and the no-maps toast is shown instead.
         */
        private void do_maps_popup(){
                if(!isNetworkConnected(this)){
                        Toast.makeText(this, R.string.string_NoMapsWhenNetDown, Toast.LENGTH_SHORT).show();
                        return;
                }

                        /**/ Ln.d("Maps popup!");

                        Intent i = null;
                        try{
                                i = new Intent(this, saMapv2.class);
                                startActivity(i);
                        }catch(NoClassDefFoundError e){
                                /**/    Ln.d(e, "maps not available");
                                Toast.makeText(this, R.string.string_NoMapsOnDevice, Toast.LENGTH_SHORT).show();
                        }
                }

        private void do_downloads_popup(){
                        /**/ Ln.d("Downloads popup!");

                        Intent i = new Intent(this, saDownloadActivity.class);
                        startActivity(i);
                }

        /**
         * On the tablet layout, shows the right-hand column in landscape and hides it in portrait
         * when the screen measures six inches or more; phones have no such column. Called from
         * onCreate and after each configuration change.
         */
        public void do_ui(){

                if(!phone_screen){

                        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                                findViewById(R.id.right).setVisibility(View.VISIBLE);

                        }else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){

                                if(screen_size >= 6){
                                        findViewById(R.id.right).setVisibility(View.GONE);
                                }

                        }
                }
        }

        /**
         * Calls the action bar implementation's hidden setHasEmbeddedTabs(false) through
         * reflection so the tabs aren't embedded in the bar. getDeclaredMethod only sees methods
         * declared on the runtime class itself; when the method is absent or the call fails,
         * nothing changes and no error is shown.
         */
        private void do_ab_force_rows(ActionBar ab){
            // Reflection on the action bar is skipped on Android 10 and higher
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            {
              Ln.d("Not extending tabs on Android 10 and higher.");
              return;
            }

                // Make all tabs actually tabs
                Method setHasEmbeddedTabs = null;

                try{
                        setHasEmbeddedTabs = ab.getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
                }catch(NoSuchMethodException nsme){
                }

                if(setHasEmbeddedTabs == null) return;

                setHasEmbeddedTabs.setAccessible(true);

                try{
                        setHasEmbeddedTabs.invoke(ab, false);
                }catch(IllegalArgumentException iae){
                }catch(IllegalAccessException iae){
                }catch(InvocationTargetException ite){
                }

        }

        /**
         * Kept as a field so livewebcastTask can relabel the webcast tab with the current count.
         */
        private ActionBar.Tab abTabLiveWebcast = null;

        /**
         * Creates the tabs and wires each to a WebView or an activity. Reselecting a browsing tab
         * calls switchToWebView with that tab already current, which reloads its default URL and
         * clears its history. Church apps neither configure nor add the Local tab. The first tab
         * added is selected by the action bar, which runs Home's listener.
         */
        private void do_abtabs(ActionBar ab){

                abTabLiveWebcast              = ab.newTab();
                ActionBar.Tab abTabHome       = ab.newTab();
                ActionBar.Tab abTabMyChurch   = ab.newTab();
                ActionBar.Tab abTabLocal      = ab.newTab();
                ActionBar.Tab abTabNews       = ab.newTab();
                ActionBar.Tab abTabMaps       = ab.newTab();
                ActionBar.Tab abTabHymns      = ab.newTab();
                ActionBar.Tab abTabDaily      = ab.newTab();
                ActionBar.Tab abTabDownloads  = ab.newTab();

                abTabHome.setText(getApplicationContext().getResources().getText(R.string.abTabHome));

                abTabHome.setTabListener(new ActionBar.TabListener() {
                                public void onTabSelected( ActionBar.Tab tab, FragmentTransaction ft ) {
                                    switchToWebView(TabHome);
                                }

                                public void onTabReselected( ActionBar.Tab tab, FragmentTransaction ft ) {
                                    switchToWebView(TabHome);
                                }

                                public void onTabUnselected( ActionBar.Tab tab, FragmentTransaction ft ) { }
                                });


                abTabMyChurch.setText(getApplicationContext().getResources().getText(R.string.abTabMyChurch));

                abTabMyChurch.setTabListener(new ActionBar.TabListener() {
                                public void onTabSelected( ActionBar.Tab tab, FragmentTransaction ft ) {
                                        switchToWebView(TabMyChurch);
                                }

                                public void onTabReselected( ActionBar.Tab tab, FragmentTransaction ft ) {
                                        switchToWebView(TabMyChurch);
                                }

                                public void onTabUnselected( ActionBar.Tab tab, FragmentTransaction ft ) { }
                                });


                if(!isChurchApp())
                {
                        abTabLocal.setText(getApplicationContext().getResources().getText(R.string.abTabLocal));

                        abTabLocal.setTabListener(new ActionBar.TabListener() {
                                        public void onTabSelected( ActionBar.Tab tab, FragmentTransaction ft ) {
                                                switchToWebView(TabLocal);
                                        }

                                        public void onTabReselected( ActionBar.Tab tab, FragmentTransaction ft ) {
                                                switchToWebView(TabLocal);
                                        }

                                        public void onTabUnselected( ActionBar.Tab tab, FragmentTransaction ft ) { }
                                        });

                }

                abTabNews.setText(getApplicationContext().getResources().getText(R.string.abTabNews));

                abTabNews.setTabListener(new ActionBar.TabListener() {
                                public void onTabSelected( ActionBar.Tab tab, FragmentTransaction ft ) {
                                        switchToWebView(TabNews);
                                }

                                public void onTabReselected( ActionBar.Tab tab, FragmentTransaction ft ) {
                                        switchToWebView(TabNews);
                                }

                                public void onTabUnselected( ActionBar.Tab tab, FragmentTransaction ft ) { }
                                });

                abTabMaps.setText(getApplicationContext().getResources().getText(R.string.abTabMaps));

                abTabMaps.setTabListener(new ActionBar.TabListener() {
                                public void onTabSelected( ActionBar.Tab tab, FragmentTransaction ft ) {
                                        do_maps_popup();
                                }

                                public void onTabReselected( ActionBar.Tab tab, FragmentTransaction ft ) {
                                        do_maps_popup();
                                }

                                public void onTabUnselected( ActionBar.Tab tab, FragmentTransaction ft ) { }
                                });


                abTabHymns.setText(getApplicationContext().getResources().getText(R.string.abTabHymns));

                abTabHymns.setTabListener(new ActionBar.TabListener() {
                                public void onTabSelected( ActionBar.Tab tab, FragmentTransaction ft ) {
                                        switchToWebView(TabHymns);
                                }

                                public void onTabReselected( ActionBar.Tab tab, FragmentTransaction ft ) {
                                        switchToWebView(TabHymns);
                                }

                                public void onTabUnselected( ActionBar.Tab tab, FragmentTransaction ft ) { }
                                });


                abTabDaily.setText(getApplicationContext().getResources().getText(R.string.abTabDaily));

                abTabDaily.setTabListener(new ActionBar.TabListener() {
                                public void onTabSelected( ActionBar.Tab tab, FragmentTransaction ft ) {
                                        switchToWebView(TabDaily);
                                }

                                public void onTabReselected( ActionBar.Tab tab, FragmentTransaction ft ) {
                                        switchToWebView(TabDaily);
                                }

                                public void onTabUnselected( ActionBar.Tab tab, FragmentTransaction ft ) { }
                                });


                abTabDownloads.setText(getApplicationContext().getResources().getText(R.string.abTabDownloads));

                abTabDownloads.setTabListener(new ActionBar.TabListener() {
                                public void onTabSelected( ActionBar.Tab tab, FragmentTransaction ft ) {
                                        do_downloads_popup();
                                }

                                public void onTabReselected( ActionBar.Tab tab, FragmentTransaction ft ) {
                                        do_downloads_popup();
                                }

                                public void onTabUnselected( ActionBar.Tab tab, FragmentTransaction ft ) { }
                                });

                abTabLiveWebcast.setText(getApplicationContext().getResources().getText(R.string.abTabLiveWebcast));

                abTabLiveWebcast.setTabListener(new ActionBar.TabListener() {
                                public void onTabSelected( ActionBar.Tab tab, FragmentTransaction ft ) {
                                        switchToWebView(TabLiveWebcast);
                                }

                                public void onTabReselected( ActionBar.Tab tab, FragmentTransaction ft ) {
                                        switchToWebView(TabLiveWebcast);
                                }

                                public void onTabUnselected( ActionBar.Tab tab, FragmentTransaction ft ) { }
                                });

                // Add the tabs to the action bar now; maps and downloads are not added
                ab.addTab(abTabHome);
                ab.addTab(abTabMyChurch);

                if(!isChurchApp())
                {
                        ab.addTab(abTabLocal);
                }

                ab.addTab(abTabNews);

                ab.addTab(abTabHymns);
                ab.addTab(abTabDaily);
                ab.addTab(abTabLiveWebcast);
        }

        /**
         * Accepts only http or https URLs whose host equals, ignoring case, the host of url_Home
         * or url_SIDPrefix; paths and ports aren't compared, and a string without a scheme or host
         * is rejected.
         */
        private boolean isSiteUrl(String u){
                Uri target = Uri.parse(u);
                String host = target.getHost();
                String scheme = target.getScheme();
                if(host == null || scheme == null) return false;
                if(!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) return false;

                String[] known = { getString(R.string.url_Home), getString(R.string.url_SIDPrefix) };
                for(String k : known){
                        String knownHost = Uri.parse(k).getHost();
                        if(knownHost != null && knownHost.equalsIgnoreCase(host)) return true;
                }
                return false;
        }

        /**
         * Loads a URL in the Home tab, switching to it first. Selecting the action bar tab can run
         * the tab listener, and since Home is current by then, that resets Home to its default
         * URL; the loadUrl at the end comes afterwards, so the requested page wins. Offline it
         * only shows a toast, and a null URL or missing Home view shows the load error toast.
         */
        private void do_loadhomeurl(String url){
                if(!isNetworkConnected(this)){
                        Toast.makeText(this, R.string.string_NoLoadWhenNetDown, Toast.LENGTH_SHORT).show();
                        return;
                }

                if(current_tab != TabHome){
                        switchToWebView(TabHome);
                        activatetab(TabHome);
                }

                if(current_webviews[TabHome] != null && url != null) {
                        current_webviews[TabHome].loadUrl(url);
                }else{
                        Toast.makeText(saWebViewActivity.this, R.string.string_load_url_error, Toast.LENGTH_SHORT).show();
                }
        }

        /**
         * Reapplies the tab row adjustment and re-evaluates the tablet column for the new
         * orientation.
         */
        @Override
                public void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);

                /**/ Ln.d("*** screen orientation change ***");

                do_ab_force_rows(getActionBar());
                do_ui();
        }

        /**
         * Reloads each browsing tab's default URL and, on tablets, the now view; it returns early
         * before a full start because the views then don't exist. wifi_receiver calls it when
         * connectivity returns, replacing error pages. The now view gets now_url without the
         * church sourceid that onResume adds.
         */
        private void resetWebviewsToDefaultUrls(){
                if(!isInitialized()) return;

                current_webviews[TabHome].loadUrl(urls[TabHome]);
                current_webviews[TabMyChurch].loadUrl(urls[TabMyChurch]);
                current_webviews[TabLocal].loadUrl(urls[TabLocal]);

                current_webviews[TabDaily].loadUrl(urls[TabDaily]);

                current_webviews[TabNews].loadUrl(urls[TabNews]);
                current_webviews[TabHymns].loadUrl(urls[TabHymns]);

                current_webviews[TabLiveWebcast].loadUrl(urls[TabLiveWebcast]);

                if(!phone_screen) myNowView.loadUrl((String) getApplicationContext().getResources().getText(R.string.now_url));

        }

        /**
         * Registered by onReceivedError after a load fails. Each CONNECTIVITY_ACTION sets
         * networkConnected from EXTRA_NO_CONNECTIVITY; the first connected event reloads every tab
         * and unregisters the receiver, so one registration covers one recovery. The other extras
         * are read only for the log.
         */
        private final BroadcastReceiver wifi_receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                        if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                                Ln.d("onReceived() called with " + intent.getAction() + " and " + intent);
                                return;
                        }

                        boolean noConnectivity =
                                intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                        String mState = noConnectivity ? "NOT CONNECTED" : "CONNECTED";

                        NetworkInfo mNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                        NetworkInfo mOtherNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
                        String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
                        boolean isFailover =
                                intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);

                        Ln.d("Network=" + mNetworkInfo + " mOtherNetworkInfo = "
                             + (mOtherNetworkInfo == null ? "[none]" : mOtherNetworkInfo + " noConn=" + noConnectivity) + " mState=" + mState.toString());

                        if (!noConnectivity) {
                                /**/ networkConnected = true;

                                resetWebviewsToDefaultUrls();

                                try{
                                        // The catch covers an already unregistered receiver, which
                                        // unregisterReceiver reports with
                                        // IllegalArgumentException.
                                        unregisterReceiver(wifi_receiver);
                                }catch(IllegalArgumentException e){
                                        /**/ Ln.d(e, "Harmless unregister with no register");
                                }
                        } else {
                                /**/ networkConnected = false;
                        }
                }
        };

        /**
         * Sends the audio service's REBROADCAST action with "rebroadcast" as the request; onCreate
         * uses it when the service is already running at startup.
         */
        private void tellServiceToBroadcast(){
                        /**/ Ln.d("Forcing service to rebroadcast metadata...");

                        Intent msg = new Intent("com.calverel.android.sermons.service.REBROADCAST.goodnewsofjesus");
                        msg.putExtra("rebroadcast", "rebroadcast");

                        sendBroadcast(msg);

                        /**/ Ln.d("...done");
                }

        /**
         * Opens the player screen, saServiceViewActivity, as a normal new activity.
         */
        private void startSVA(){
                Intent i = new Intent(this, saServiceViewActivity.class);
                startActivity(i);
        }

        /**
         * Nine slots indexed by the Tab constants; slots 4 (TabMap) and 7 (TabDownloads) stay
         * null.
         */
        private WebView[] current_webviews = new WebView[9];

        /**
         * Default URL per tab index, filled in onCreate; switchToWebView and
         * resetWebviewsToDefaultUrls reload from it.
         */
        private String[] urls = new String[9];

        /**
         * On each download event the downloads icon is redrawn from saDownloadAsyncTask's
         * in-progress count: the active icon above zero, the plain one otherwise. Events before
         * the menu exists are ignored; the next one corrects the icon.
         */
        private final BroadcastReceiver download_receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {

                                /**/ Ln.d("*** UI download_receiver called!");

                                /**/ Ln.d("*** UI download_receiver     Event=" + intent.getStringExtra("event"));
                                /**/ Ln.d("*** UI download_receiver       SID=" + intent.getStringExtra("sid"));

                                if(myActionBarMenu != null) {
                                        MenuItem item = myActionBarMenu.findItem(R.id.downloads);
                                        if (saDownloadAsyncTask.getDownloadInProgressCount() > 0) {
                                                item.setIcon(R.drawable.sa2014_downloads_active);
                                        } else {
                                                item.setIcon(R.drawable.sa2014_downloads);
                                        }
                                }
                        }
                };

        /**
         * Stops the periodic webcast count while paused; onResume starts it again immediately.
         */
        @Override
        public void onPause(){
                super.onPause();
                livewebcastHandler.removeCallbacks(livewebcastTask);
        }

        /**
         * Refreshes the now view so its casting state is current, adding the church sourceid in
         * church apps, and restarts the webcast count task with no delay.
         */
        @Override
        public void onResume(){
                super.onResume();

                // reset audio tab
                if(webView != null) {
                    try {
                        webView.loadUrl("javascript:resetlist();");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // reload chromecast url to update state
                if(myNowView != null)
                {
                        String url = (String) getApplicationContext().getResources().getText(R.string.now_url);
                        if(isChurchApp())
                        {
                                url += "?sourceid=" + getChurchAppSource();
                        }

                        myNowView.loadUrl(url);
                }
                livewebcastHandler.postDelayed(livewebcastTask, 0);
        }

        /**
         * Index of the visible tab; switchToWebView writes it, and -1 is set briefly by callers
         * that want the next switch to keep the page.
         */
        private int current_tab = 0;

        /**
         * The order of steps matters: flags and the timeout are read from resources before
         * anything uses them, three state receivers are registered, and only if url_Home answers
         * with HTTP 200 does setup continue with settings, layout choice, user agent, tab views,
         * tabs and services. A failed check leaves the tryagain layout, sets appFullyInitialized
         * and networkConnected false and returns early.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
                setTheme(R.style.SAActionBarTheme);

                super.onCreate(savedInstanceState);

                // Only the resource value "1" turns on the church app or the kindle_flag variant;
                // any other value leaves the defaults.
                if(((String)getResources().getText(R.string.churchapp_flag)).equals("1")){
                        churchapp_flag = true;
                        churchapp_src = (String)getResources().getText(R.string.churchapp_source);
                }

                if(((String)getResources().getText(R.string.kindle_flag)).equals("1")){
                        kindle_flag = true;
                }

                networkTimeoutMS = Integer.parseInt((String)getResources().getText(R.string.string_NetworkTimeoutMS));

                ActionBar ab = getActionBar();
                saCommon.setupActionBar(ab, this, R.string.actionbar_TitleMain, false, false);

                final int version = android.os.Build.VERSION.SDK_INT;
                // The permitAll thread policy lets network calls run on the UI thread without
                // NetworkOnMainThreadException, which the reachability check below, search
                // suggestions and the calendar download all do.
                if (version > Build.VERSION_CODES.GINGERBREAD) {
                        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
                }

                // run download cleanup to see what we actually have
                saDownloadCleanup.doCleanup(this.getApplicationContext());

                registerReceiver(service_receiver,  new IntentFilter("com.calverel.android.sermons.service.STATE_CHANGE.goodnewsofjesus"));

                registerReceiver(chromecast_receiver,  new IntentFilter("com.calverel.android.sermons.service_chromecast.STATE_CHANGE"   ));

                registerReceiver(screenonoff_receiver, new IntentFilter("android.intent.action.SCREEN_ON"));

                // Assumed online before the check, so a failure recorded earlier in this process
                // doesn't carry over.
                networkConnected = true;

                /**/ Ln.d("Can we reach MediaHost?");

                // A synchronous GET of url_Home with networkTimeoutMS for both connect and read;
                // any exception, or a status other than 200, goes to the catch.
                try{

                        URL url    = new URL((String)getResources().getText(R.string.url_Home));

                        HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                        if (httpConnection != null) {
                                httpConnection.setConnectTimeout(networkTimeoutMS);
                                httpConnection.setReadTimeout(networkTimeoutMS);

                                httpConnection.setDoInput(true);
                                httpConnection.setRequestMethod("GET");
                                httpConnection.connect();
                        }else{
                                /**/ Ln.d("httpConnection is null!");
                        }

                        int responseCode = httpConnection.getResponseCode();
                        if(responseCode != HttpURLConnection.HTTP_OK){
                                /**/ Ln.d("response code not ok, throwing exception");
                                throw new Exception();
                        }

                } catch (Exception e) {
                        /**/ Ln.d("MediaHost unavailable: " + e.toString());

                        try{
                                LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                setContentView(inflater.inflate(R.layout.tryagain, null));

                                appFullyInitialized = false;

                                networkConnected = false;

                        }catch(Exception e2){
                                /**/ Ln.d(e2, "Could not inflate layout");
                                Toast.makeText(saWebViewActivity.this, R.string.string_inflate_error, Toast.LENGTH_SHORT).show();

                                finish();
                        }

                        return;
                }

                /**/ Ln.d("Yes, we can reach MediaHost.");

                mySettings = new saSettings(this);
                mySettings.mapcacheClear();

                PlayItem.setUnknownValue( (String)getResources().getText(R.string.string_Unknown) );
                saSOAP.setUnknownValue(   (String)getResources().getText(R.string.string_Unknown) );

                // Register broadcast receiver for downloads
                registerReceiver(download_receiver, new IntentFilter("com.calverel.android.sermons.downloads.ASYNC_EVENT"));

                // Set up all the URLs

                urls[TabHome]        = (String) getResources().getText(R.string.url_Home);
                urls[TabMyChurch]    = (String) getResources().getText(R.string.url_MyChurch);
                urls[TabLocal]       = (String) getResources().getText(R.string.url_Local);
                urls[TabNews]        = (String) getResources().getText(R.string.url_News);
                urls[TabMap]  = "";
                urls[TabHymns]       = (String) getResources().getText(R.string.url_Hymns);
                urls[TabDaily]       = (String) getResources().getText(R.string.url_Daily);
                urls[TabDownloads]   = "";
                urls[TabLiveWebcast] = (String) getResources().getText(R.string.url_LiveWebcast);

                // Initial tab from the start_tab resource; a restored state replaces it with
                // last_tab.
                int start_tab = Integer.parseInt((String)getResources().getText(R.string.start_tab));

                /**/ Ln.d("Start tab : " + start_tab);

                // Calculate screen size     

                DisplayMetrics dm = new DisplayMetrics();

                getWindowManager().getDefaultDisplay().getMetrics(dm); 

                // Diagonal in inches from pixels over dots per inch on each axis. For 1080x1920 at
                // 420 dpi, 2.571 and 4.571 inches give sqrt(6.612 + 20.898) = 5.24, floored to 5,
                // a phone; 1200x1920 at 224 dpi gives about 10.1, floored to 10, a tablet.
                double sizewidth  = Math.pow(dm.widthPixels  / dm.xdpi, 2); 
                double sizeheight = Math.pow(dm.heightPixels / dm.ydpi, 2);

                double size = Math.sqrt(sizewidth + sizeheight); 

                /**/ Ln.d("Screen inches : " + size);

                /**/ Ln.d("The Android Screen is: " + dm.widthPixels + " x " + dm.heightPixels);

                screen_size = (int)Math.floor(size);

                /**/ Ln.d("screen_size : " + screen_size);


                if(screen_size >= 6){

                        /**/ Ln.d("Screen size is >= 6 inches, using tablet layout");

                        phone_screen = false;

                        try{
                                setContentView(R.layout.webtablet);
                        }catch(Exception e){
                                /**/ Ln.d(e, "Could not inflate layout");
                                Toast.makeText(saWebViewActivity.this, R.string.string_inflate_error, Toast.LENGTH_SHORT).show();

                                finish();
                        }

                       // Setup NowView

                       myNowView = (WebView)findViewById(R.id.nowView);

                       // The now view gets its own user agent: the WebView default, the app
                       // prefix, the version and, for church apps, ":" plus the source id. Unlike
                       // the tab agent it has no tablet, language or location parts, until a
                       // location update overwrites it with sa_ua.
                       myNowView.setBackgroundColor(Color.BLACK);

                       myNowView.setVisibility(View.VISIBLE);

                       // Set UA string for NowView
                       String now_ua = myNowView.getSettings().getUserAgentString();

                       if(now_ua == null) now_ua = "";
                       else now_ua += " ";

                       if(isChurchApp()){
                               now_ua += (String) getResources().getText(R.string.sa_ua_prefix_churchapp);
                       }else{
                               now_ua += (String) getResources().getText(R.string.sa_ua_prefix);
                       }

                       now_ua += " "+ (String) getString(R.string.string_Version);

                       if(isChurchApp()) now_ua += ":" + getChurchAppSource();

                       myNowView.getSettings().setUserAgentString(now_ua);

                       /**/ Ln.d("NowView: UA is: [" + now_ua + "]");

                       // Set URL for NowView

                       String now = (String)getApplicationContext().getResources().getText(R.string.now_url);

                       if(isChurchApp()){
                               now += "?sourceid=" + getChurchAppSource();
                       }

                       /**/ Ln.d("NowView: URL is: [" + now + "]");

                       myNowView.loadUrl(now);

                       // Set client on now view

                       myNowView.setWebChromeClient(new WebChromeClient(){
                                       public void onProgressChanged(WebView view, int p){
                                               if(p == 100){
                                                       try{
                                                               Thread.sleep(1000);
                                                       }catch(InterruptedException e){
                                                               Thread.currentThread().interrupt();
                                                       }finally{
                                                               view.setVisibility(View.VISIBLE);
                                                       }
                                               }
                                       }
                                       });

                       // Links tapped in the now view open in the Home tab rather than inside the
                       // small view; only a load of its own current URL stays in the view. Errors
                       // show the short no-connection text.
                       myNowView.setWebViewClient(new WebViewClient(){

                                       @Override
                                               public boolean shouldOverrideUrlLoading(WebView view, String url){

                                               /**/ Ln.d("NowView: URL loading is: [" + url + "]");

                                               if(url.equals(view.getUrl()))
                                               {
                                                       /**/ Ln.d("NowView: Not loading my own URL!");
                                                       return false;
                                               }

                                               do_loadhomeurl(url);

                                               return true;
                                               }

                                       @Override
                                               public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                               String summary = getString(R.string.string_NoConnectionShort);
                                               view.loadData(summary, "text/html", "UTF-8");
                                               }

                                       @Override
                                               public void onPageFinished(WebView view, String url) {
                                               /**/ Ln.d("NowView: Finished loading: [" + url + "]");
                                               }

                                       });

                       // The panel starts with its default texts; service_receiver replaces them
                       // once something plays.
                       final TextView tvtitle   = (TextView)findViewById(R.id.NowPlayingTitle);
                       final TextView tvspeaker = (TextView)findViewById(R.id.NowPlayingSpeaker);
                       final TextView tvchurch  = (TextView)findViewById(R.id.NowPlayingChurch);
                       final TextView tvblurb   = (TextView)findViewById(R.id.NowPlayingBlurb);

                       tvblurb.setText(getResources().getText(R.string.nowplaying_DefaultBlurb));
                       tvtitle.setText(getResources().getText(R.string.nowplaying_DefaultTitle));
                       tvspeaker.setText(getResources().getText(R.string.nowplaying_DefaultSpeaker));
                       tvchurch.setText(getResources().getText(R.string.nowplaying_DefaultChurch));

                }else{

                        try{
                                setContentView(R.layout.webphone);
                        }catch(Exception e1){
                                /**/ Ln.d(e1, "Could not inflate layout");
                                Toast.makeText(saWebViewActivity.this, R.string.string_inflate_error, Toast.LENGTH_SHORT).show();

                                finish();
                        }

                }

                do_ui();

                /*
                 * Get view index - a parameter that gets sent from the launcher. The activity
                 * can be used both from the launcher, or called from another activity. When called
                 * from an activity, the current URL is loaded.
                 */

                Intent i = getIntent();

                // Out-of-range values fall back to 0, so 12 or -1 select TabHome.
                viewIndex = i.getIntExtra("ViewIndex", 0);
                if(viewIndex < 0 || viewIndex >= urls.length) viewIndex = 0;

                String url = i.getStringExtra("Url");

                current_tab = 0;

                current_webviews[TabHome] = (WebView) findViewById(R.id.WebView);
                current_webviews[TabHome].setVisibility(View.VISIBLE);

                // Set UA string for default web view
                String ua = current_webviews[TabHome].getSettings().getUserAgentString();

                if(ua == null) ua = "";
                else ua += " ";

                // Tab agent: the WebView's default agent, the app prefix (church or regular), the
                // version, ":" and the source id for church apps, the tablet word on non-church
                // tablets, and "lang-" with the language and any variant. On an English tablet
                // without variant the tail reads "<prefix> <version> <tablet> lang-en".
                if(isChurchApp()){
                        ua += (String) getResources().getText(R.string.sa_ua_prefix_churchapp);
                }else{
                        ua += (String) getResources().getText(R.string.sa_ua_prefix);
                }

                // Add app version and church code
                ua += " "+ (String) getString(R.string.string_Version);

                if(isChurchApp()) ua += ":" + getChurchAppSource();

                // Get device information
                String tabedit;
                if(phone_screen || isChurchApp()) tabedit = ""; else tabedit = " " + (String) getString(R.string.string_Tablet);

                // Indicate language
                tabedit = tabedit + " " + "lang-" + Locale.getDefault().getLanguage();

                // The variant is added with a dash only when non-empty.
                if (!Locale.getDefault().getVariant().equals("")) 
                {
                        tabedit = tabedit + "-" + Locale.getDefault().getVariant();
                }
                
                
                /**/ Ln.d("sa lang: [" + "lang-" + Locale.getDefault().getLanguage() + "]");
                
                ua += tabedit;

                // Set actual UA string and save ua_without_location
                /**/ Ln.d("*** USER AGENT *** " + ua);

                // The base is kept before any location is applied, so later location updates
                // rebuild from it.
                ua_without_location = ua;
                sa_ua = ua_without_location;

                // Runs before most tab views exist; updateUAStringsWithNewLocation tolerates that.
                // If a cached fix existed, sa_ua now has coordinates but the local ua doesn't, so
                // the views start without them until the initial-load branch below applies sa_ua.
                updateCurrentLocation(); // Update user agent with real values

                sa_version = (String) getResources().getText(R.string.string_Version);

                // Each browsing tab gets the same setup: JavaScript on, its own saWebViewClient,
                // overlay scrollbars, wide viewport, the shared agent and a black background; only
                // Home starts visible.
                current_webviews[TabHome].getSettings().setJavaScriptEnabled(true);
                current_webviews[TabHome].setWebViewClient(new saWebViewClient(this));
                current_webviews[TabHome].setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                current_webviews[TabHome].getSettings().setUseWideViewPort(true);
                current_webviews[TabHome].getSettings().setUserAgentString(ua);
                current_webviews[TabHome].setBackgroundColor(Color.BLACK);

                current_webviews[TabMyChurch] = (WebView) findViewById(R.id.WebViewMyChurch);
                current_webviews[TabMyChurch].setVisibility(View.INVISIBLE);
                current_webviews[TabMyChurch].getSettings().setJavaScriptEnabled(true);
                current_webviews[TabMyChurch].setWebViewClient(new saWebViewClient(this));
                current_webviews[TabMyChurch].setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                current_webviews[TabMyChurch].getSettings().setUseWideViewPort(true);
                current_webviews[TabMyChurch].getSettings().setUserAgentString(ua);
                current_webviews[TabMyChurch].setBackgroundColor(Color.BLACK);

                current_webviews[TabLocal] = (WebView) findViewById(R.id.WebViewLocal);
                current_webviews[TabLocal].setVisibility(View.INVISIBLE);
                current_webviews[TabLocal].getSettings().setJavaScriptEnabled(true);
                current_webviews[TabLocal].setWebViewClient(new saWebViewClient(this));
                current_webviews[TabLocal].setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                current_webviews[TabLocal].getSettings().setUseWideViewPort(true);
                current_webviews[TabLocal].getSettings().setUserAgentString(ua);
                current_webviews[TabLocal].setBackgroundColor(Color.BLACK);

                current_webviews[TabDaily] = (WebView) findViewById(R.id.WebViewDaily);
                current_webviews[TabDaily].setVisibility(View.INVISIBLE);
                current_webviews[TabDaily].getSettings().setJavaScriptEnabled(true);
                current_webviews[TabDaily].setWebViewClient(new saWebViewClient(this));
                current_webviews[TabDaily].setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                current_webviews[TabDaily].getSettings().setUseWideViewPort(true);
                current_webviews[TabDaily].getSettings().setUserAgentString(ua);
                current_webviews[TabDaily].setBackgroundColor(Color.BLACK);

                current_webviews[TabNews] = (WebView) findViewById(R.id.WebViewNews);
                current_webviews[TabNews].setVisibility(View.INVISIBLE);
                current_webviews[TabNews].getSettings().setJavaScriptEnabled(true);
                current_webviews[TabNews].setWebViewClient(new saWebViewClient(this));
                current_webviews[TabNews].setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                current_webviews[TabNews].getSettings().setUseWideViewPort(true);
                current_webviews[TabNews].getSettings().setUserAgentString(ua);
                current_webviews[TabNews].setBackgroundColor(Color.BLACK);

                current_webviews[TabHymns] = (WebView) findViewById(R.id.WebViewHymns);
                current_webviews[TabHymns].setVisibility(View.INVISIBLE);
                current_webviews[TabHymns].getSettings().setJavaScriptEnabled(true);
                current_webviews[TabHymns].setWebViewClient(new saWebViewClient(this));
                current_webviews[TabHymns].setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                current_webviews[TabHymns].getSettings().setUseWideViewPort(true);
                current_webviews[TabHymns].getSettings().setUserAgentString(ua);
                current_webviews[TabHymns].setBackgroundColor(Color.BLACK);

                current_webviews[TabLiveWebcast] = (WebView) findViewById(R.id.WebViewWebCasts);
                current_webviews[TabLiveWebcast].setVisibility(View.INVISIBLE);
                current_webviews[TabLiveWebcast].getSettings().setJavaScriptEnabled(true);
                // The live webcast tab's client is built with webcast true, enabling the timestamp
                // script for isKindle() builds.
                current_webviews[TabLiveWebcast].setWebViewClient(new saWebViewClient(this, true));
                current_webviews[TabLiveWebcast].setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                current_webviews[TabLiveWebcast].getSettings().setUseWideViewPort(true);
                current_webviews[TabLiveWebcast].getSettings().setUserAgentString(ua);
                current_webviews[TabLiveWebcast].setBackgroundColor(Color.BLACK);

                // Restores the six saved tab histories only when the bundle carries an
                // "initialized" entry other than "no"; otherwise sa_ua, possibly with coordinates,
                // is applied to all views and each tab loads its default URL.
                if(savedInstanceState != null && 
                   savedInstanceState.getString("initialized") != null &&
                   !savedInstanceState.getString("initialized").equals("no")){

                        /**/ Ln.d("Restoring saved state");

                        current_webviews[TabHome].restoreState(savedInstanceState.getBundle(Integer.toString(TabHome)));
                        current_webviews[TabMyChurch].restoreState(savedInstanceState.getBundle(Integer.toString(TabMyChurch)));
                        current_webviews[TabLocal].restoreState(savedInstanceState.getBundle(Integer.toString(TabLocal)));
                        current_webviews[TabDaily].restoreState(savedInstanceState.getBundle(Integer.toString(TabDaily)));
                        current_webviews[TabNews].restoreState(savedInstanceState.getBundle(Integer.toString(TabNews)));
                        current_webviews[TabHymns].restoreState(savedInstanceState.getBundle(Integer.toString(TabHymns)));

                        // The saved tab replaces the resource default, falling back to TabHome
                        // when last_tab is missing.
                        start_tab = savedInstanceState.getInt("last_tab", TabHome);

                        /**/ Ln.d("Reloaded start tab : " + start_tab);

                }else{

                        /**/ Ln.d("No saved state, initializing");

                        /**/ Ln.d("First making sure UA is current [" + sa_ua + "]");
                        updateUAStringsWithNewLocation(sa_ua);

                        /**/ Ln.d("Now loading URLs...");

                        current_webviews[TabHome].loadUrl(urls[TabHome]);
                        current_webviews[TabMyChurch].loadUrl(urls[TabMyChurch]);
                        current_webviews[TabLocal].loadUrl(urls[TabLocal]);
                        current_webviews[TabDaily].loadUrl(urls[TabDaily]);
                        current_webviews[TabNews].loadUrl(urls[TabNews]);
                        current_webviews[TabHymns].loadUrl(urls[TabHymns]);
                }

                // The live webcast tab loads in both branches because it isn't part of the saved
                // state.
                current_webviews[TabLiveWebcast].loadUrl(urls[TabLiveWebcast]);

                /**/ Ln.d("Views set up");

                // Without a "Url" extra the base URL is the default of the ViewIndex tab.
                if(url == null) {
                        baseUrl = urls[viewIndex];
                } else {
                        baseUrl = url;
                }

                /**/ Ln.d("BASE URL: [" + url + "]");

                /**/ Ln.d("Switch to tab: " + start_tab);

                // Values above the array length fall back to TabHome.
                switchToWebView(start_tab > current_webviews.length ? 0 : start_tab);

                do_ui();

                // A launch carrying a site mapurl opens that page in Home.
                Bundle extras = getIntent().getExtras();
                if(extras != null) {
                        String mapurl = extras.getString("mapurl");
                        if(mapurl != null && isSiteUrl(mapurl)){
                                do_loadhomeurl(mapurl);
                        }
                }

                // Tab navigation is turned on only after the views exist, since adding the first
                // tab triggers its listener and switchToWebView.
                ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

                do_ab_force_rows(ab);
                do_abtabs(ab);

                livewebcastHandler.postDelayed(livewebcastTask, 0);

                // Hide the now playing area on the right side of the tablet layout
                if(!phone_screen){
                        LinearLayout ll;

                        ll = (LinearLayout)findViewById(R.id.right_linnowplaying);
                        ll.setVisibility(View.GONE);

                        ll = (LinearLayout)findViewById(R.id.right_linwebview);
                        ll.setVisibility(View.VISIBLE);
                }

                /**/ Ln.d("Is the service running?");

                // An already running audio service is asked to rebroadcast so the now-playing
                // state reflects it.
                if(saCommon.isAudioServiceRunning(this)){

                        /**/ Ln.d("Yes, asking it to broadcast what it is playing.");

                        /**/ tellServiceToBroadcast();
                }else{
                        /**/ Ln.d("No, service is not running.");
                }

                // The casting discovery service is started only when checkForGooglePlayServices
                // succeeds and it isn't already running.
                if (saChromecastUtil.checkForGooglePlayServices(this)) {

                        /**/ // Start discover service if necessary
                        if (!saChromecastUtil.isChromecastDiscoverServiceRunning(this)) {
                                /**/ Ln.d("Chromecast discovery service is not running, starting...");

                                startService(new Intent(this, saChromecastDiscoverService.class));
                        }

                } else {
                /**/ Ln.d("Google Play services not available, not starting Chromecast discovery service.");
                }

                // Asks the casting component to rebroadcast its state, which chromecast_receiver
                // turns into the nowcasting item.
                Intent msg = new Intent("com.calverel.android.sermons.service_chromecast.REBROADCAST");
                msg.putExtra("rebroadcast", "rebroadcast");

                sendBroadcast(msg);

                // A launch through a link returns here, so this start doesn't start the Fling and
                // playlist services, doesn't set appFullyInitialized and skips the what's-new
                // dialog.
                Intent startIntent = getIntent();
                if (startIntent != null) {
                        String intent_action = startIntent.getAction();

                        if (intent_action != null) {
                                if (intent_action.equals(Intent.ACTION_VIEW)) {
                                        /**/ Ln.d("onCreate got Intent.ACTION_VIEW");

                                        // Launched through a URI scheme
                                        handleURIScheme(startIntent);
                                        return;
                                }
                        }

                }

                // The Fling discovery service must be running for performFireTV's non-creating
                // bind to connect.
                startService( new Intent( this, saFlingDiscoverService.class ) );

                startService(new Intent(this, saPlaylistService.class) );

                // Marks the start as complete; load errors from now on show the no-connection page
                // instead of the tryagain layout.
                appFullyInitialized = true;

                /**/ Ln.d("SWVA onCreate ends here");

                whatsNew();
        }

        /**
         * Undoes onCreate: stops the webcast task, releases settings and unregisters the five
         * receivers, ignoring IllegalArgumentException for any that were never registered
         * (wifi_receiver only after a load error, download_receiver only after a successful
         * start). It then stops the discovery and playlist services if they are running.
         */
        @Override
                public void onDestroy() {
                super.onDestroy();

                /**/ Ln.d("livewebcastHandler.removeCallbacks(livewebcastTask)");
                livewebcastHandler.removeCallbacks(livewebcastTask);

                if (mySettings != null) {
                        mySettings.destroyHelper();
                }

                try{
                        unregisterReceiver(service_receiver);
                } catch (IllegalArgumentException e) { /* Ignore */ }

                try{
                        unregisterReceiver(download_receiver);
                } catch (IllegalArgumentException e) { /* Ignore */ }

                try{
                        unregisterReceiver(chromecast_receiver);
                }catch(IllegalArgumentException e){ /* Ignore */ }

                try{
                        unregisterReceiver(screenonoff_receiver);
                } catch (IllegalArgumentException  iae) { /* Ignore */ }

                try{
                        unregisterReceiver(wifi_receiver);
                } catch (IllegalArgumentException e) { /* Ignore */ }

                // Stop discover service
                if( saChromecastUtil.isChromecastDiscoverServiceRunning(this) ){

                        /**/ Ln.d("Chromecast discovery service is running, stopping...");

                        stopService(new Intent(this, saChromecastDiscoverService.class));
                }

                if( saFlingUtil.isFlingDiscoverServiceRunning(this) ){

                        /**/ Ln.d("Fling discovery service is running, stopping...");

                        stopService(new Intent(this, saFlingDiscoverService.class));
                }

                if( saPlaylistService.isPlaylistServiceRunning(this) ){

                        /**/ Ln.d("Playlist service is running, stopping...");

                        stopService(new Intent(this, saPlaylistService.class));
                }

        }

        private int viewParentIndex = 0;
        private ViewGroup viewParent = null;

        /**
         * Back steps back in the current tab's history; at its start Back returns to Home, and on
         * Home it finishes the activity. Before a full start, or while offline, Back finishes at
         * once. The Search key opens the search dialog for Home, and every key other than Back
         * returns false so default handling continues.
         */
        @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                /**/ Ln.d("onKeyDown() called");

                if ((keyCode == KeyEvent.KEYCODE_BACK)) {

                        if(!isInitialized() || !isNetworkConnected(this)) {
                                finish();

                                return false;
                        }

                        if(mp != null){
                                mp.stop();
                                mp.release();
                                mp = null;
                        }

                        if(current_webviews[current_tab].canGoBack()){

                                current_webviews[current_tab].goBack();
                        }else{
                                // As in do_local_launch, current_tab is set to -1 so the switch
                                // keeps Home's page and history instead of resetting them.
                                if(current_tab != TabHome){

                                        activatetab(TabHome); // for action menus
                                        current_tab = -1;
                                        switchToWebView(TabHome);
                                }else{
                                        finish();
                                }
                        }

                        return true;
                }else{
                        if (keyCode == KeyEvent.KEYCODE_SEARCH){

                                showSearchDialog("", "", true);
                        }
                }

                return false;
        }

        /**
         * Fetches suggestions for s synchronously through saJSONSearch and shows them under the
         * search view. Rows get _id equal to their position, so _id 2 is the third suggestion,
         * which onSuggestionClick relies on to find the tapped row. Offline it clears the cursor
         * and returns false; a null result also returns false and keeps the old cursor.
         */
        private boolean do_autocomplete(String s){

                if(!isNetworkConnected(this)){
                        /**/ Ln.d("Not doing search autocomplete in offline mode.");
                        searchViewMatrixCursor = null;
                        return false;
                }

                // Hit server for suggestions

                ArrayList<saJSONSearchRow> sjs_slist = null;

                sjs_slist = saJSONSearch.getSuggestions(this, s);
                if(sjs_slist == null){
                        /**/ Ln.d("JSON array is null");
                        return false;
                }

                // _id is the row id column that cursor adapters require; title is shown and url is
                // loaded on click.
                String[] columns = {"_id",                  "title",       "url"};

                searchViewMatrixCursor = new MatrixCursor(columns);
                String[] v = new String[3];

                int i = 0;

                for(saJSONSearchRow r : sjs_slist){
                        v[0] = Integer.toString(i);          // BaseColumns._ID
                        v[1] = r.title;                      // SearchManager.SUGGEST_COLUMN_TEXT_1
                        v[2] = r.url;                        // SearchManager.SUGGEST_COLUMN_INTENT_DATA
                        searchViewMatrixCursor.addRow(v);
                        i++;
                }

                String[] from        = new String[]{"title"};
                int[]    toViews     = new int[]{R.id.searchViewTitle};

                // A new adapter is built around each new cursor and installed on the search view.
                svca = new saSearchViewCursorAdapter(this, searchViewMatrixCursor);

                mySearchView.setSuggestionsAdapter(svca);

                // Have to do this for any subsequent data!
                runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                        svca.notifyDataSetChanged();
                                }
                        });
                return true;

        }

        /**
         * Null until onCreateOptionsMenu runs; the receivers check it and defer through the OCOM
         * flags until it is set.
         */
        private Menu myActionBarMenu = null;

        /**
         * Stores the menu first so receivers can update it, hides the QR scanner for isKindle()
         * and church builds, applies any deferred now-playing or now-casting requests, then wires
         * the search view's click, suggestion and query listeners.
         */
        @Override
                public boolean onCreateOptionsMenu(Menu menu) {

                getMenuInflater().inflate(R.menu.action_bar_webview, menu);

                // Grab menu pointer before anything can happen
                myActionBarMenu = menu;

                // Hide QR code if Kindle build or church app
                if (isKindle() || isChurchApp()) {
                        MenuItem item = this.myActionBarMenu.findItem(R.id.scanqr);
                        item.setEnabled(false);
                        item.setVisible(false);
                }

                // Hiding first and then applying the deferred flag gives the item its correct
                // state whether or not playback started before the menu existed.
                disableNowPlayingButton();
                if (enableNowPlayingOCOM) {
                        enableNowPlayingButton();
                        enableNowPlayingOCOM = false;
                }

                MenuItem item = myActionBarMenu.findItem(R.id.nowcasting);

                if (enableNowCastingOCOM) {
                        item.setEnabled(true);
                        item.setVisible(true);
                        enableNowCastingOCOM = false;
                } else {
                        item.setEnabled(false);
                        item.setVisible(false);
                }

                // Updating downloads menu happens in the download event handler

                final MenuItem searchView = menu.findItem(R.id.search2);

                mySearchView = (SearchView)searchView.getActionView();

                searchViewControl = mySearchView;

                mySearchView.setIconifiedByDefault(true);

                // SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW lets collapseActionView() shrink the search
                // field back to its icon after a search or suggestion.
                searchView.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                                                MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

                mySearchView.setOnSearchClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        /**/ Ln.d("mySearchView>OnClickListener>onClick fired with query=[" + ((SearchView)v).getQuery() + "]");
                                }
                        });

                // Finds the row whose _id equals the tapped position, prefixes its url with
                // suggestions_prefix, loads it in Home and collapses the search view. It returns
                // true, consuming the click, when the row had a URL and false for an empty one; a
                // position with no matching row also returns true.
                mySearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                                @Override
                                public boolean onSuggestionClick(int position) {
                                        if(searchViewMatrixCursor != null){
                                                searchViewMatrixCursor.moveToFirst();
                                                do{
                                                        int index = searchViewMatrixCursor.getInt(searchViewMatrixCursor.getColumnIndex("_id"));

                                                        if(index == position){
                                                                String mtitle    = searchViewMatrixCursor.getString(searchViewMatrixCursor.getColumnIndex("title"));
                                                                String url       = searchViewMatrixCursor.getString(searchViewMatrixCursor.getColumnIndex("url"));

                                                                /**/ Ln.d("Search suggestions: Click!");
                                                                /**/ Ln.d("Search suggestions: title = [" + mtitle + "]");
                                                                /**/ Ln.d("Search suggestions:   url = [" + url + "]");

                                                                if(url != null && !url.equals("")){

                                                                        url = getApplicationContext().getResources().getText(R.string.suggestions_prefix) + url;
                                                                        do_loadhomeurl(url);

                                                                        mySearchView.clearFocus();
                                                                        searchView.collapseActionView();
                                                                        mySearchView.setIconified(true);

                                                                        searchViewLastQuery = "";
                                                                }

                                                                return url != null && !url.equals("");
                                                        }

                                                }while(searchViewMatrixCursor.moveToNext());
                                        }
                                        return true;
                                }

                                @Override
                                public boolean onSuggestionSelect(int position) {
                                        return false;
                                }
                        });

                // Requests suggestions at most about every 1500 ms. When a request ran less than
                // searchViewTimeoutMS ago, a Timer checks again after 1000 ms and runs
                // do_autocomplete through the Handler only if that last request is still under
                // 1500 ms old. Last request at 0 ms, typing at 400 ms: the timer fires at 1400 and
                // searches; typing at 700 ms: it fires at 1700 and skips. The timer path doesn't
                // update searchViewLastTime.
                mySearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                                @Override
                                public boolean onQueryTextChange(String query_final) {

                                        /**/ Ln.d("mySearchView>OnClickListener>onQueryTextListener fired with query=[" + query_final + "]");
                                        /**/ Ln.d("mySearchView>OnClickListener>onQueryTextListener last time=" + new Date(searchViewLastTime).toString());

                                        if (query_final.equals("")) {
                                            return false;
                                        }

                                        if (query_final.startsWith(searchViewLastQuery) &&
                                            query_final.length() == (searchViewLastQuery.length()-1)) {
                                                searchViewLastQuery = "";
                                                return false;
                                        }

                                        // if too fast, spawn a thread and sleep for timeout ms, then search
                                        if(searchViewLastTime != 0 && System.currentTimeMillis() < searchViewLastTime + searchViewTimeoutMS){

                                                // The Handler is created here, on the UI thread that
                                                // delivers query changes, so the delayed search is
                                                // posted back to that thread.
                                                final Handler h = new Handler();
                                                final Timer ft = new Timer();
                                                ft.schedule(new TimerTask(){

                                                                @Override
                                                                        public void run(){
                                                                        /**/ Ln.d("thread running at: " + new Date(searchViewLastTime).toString());

                                                                        if(searchViewLastTime != 0 && System.currentTimeMillis() < searchViewLastTime + searchViewTimeoutMS)
                                                                        {
                                                                                h.post(new Runnable() {
                                                                                                @Override
                                                                                                        public void run() {
                                                                                                                /**/ Ln.d("thread - user hasn't typed in a while");
                                                                                                                do_autocomplete(query_final);
                                                                                                        }});


                                                                        }else{
                                                                                /**/ Ln.d("thread - canceled because user is typing");
                                                                        }

                                                                }
                                                        }, 1000);

                                                /**/ Ln.d("typing too fast, started thread");

                                                return false;

                                        }else{
                                                do_autocomplete(query_final);

                                                searchViewLastTime = System.currentTimeMillis();

                                                /**/ Ln.d("time reset: " + new Date(searchViewLastTime).toString());

                                                return true;
                                        }

                                }

                                // Collapses the search view and runs a full search, loaded in
                                // Home, with no context.
                                @Override
                                public boolean onQueryTextSubmit(String query) {
                                        /**/ Ln.d("mySearchView>OnQueryTextListener>onQueryTextSubmit fired with query=[" + query + "]");

                                        searchViewLastQuery = "";

                                        mySearchView.clearFocus();
                                        searchView.collapseActionView();
                                        mySearchView.setIconified(true);

                                        performSearch(query, "", true);
                                        return true;
                                }
                        });

                return true;
        }

        private int menu2tab(int id)
        {
                int iTabID = 0;
                
                return iTabID;
        }
        
        /**
         * Selects the action bar tab for a tab constant by fixed position.
         * setSelectedNavigationItem throws IllegalStateException when the bar isn't in tab
         * navigation mode, as happens during onCreate before setNavigationMode, so that case is
         * logged and ignored.
         */
        private void activatetab(int iTabID) {
                try{
                        switch (iTabID) {
                        case TabHome:        getActionBar().setSelectedNavigationItem(0); break;
                        case TabMyChurch:    getActionBar().setSelectedNavigationItem(1); break;
                        case TabLocal:       getActionBar().setSelectedNavigationItem(2); break;
                        
                        case TabDaily:       getActionBar().setSelectedNavigationItem(4); break;
                        
                        case TabNews:        getActionBar().setSelectedNavigationItem(2); break;
                        case TabHymns:       getActionBar().setSelectedNavigationItem(3); break;
                        case TabLiveWebcast: getActionBar().setSelectedNavigationItem(5); break;
                        default:             getActionBar().setSelectedNavigationItem(0); break;
                        }
                }catch(IllegalStateException e){
                        /**/ Ln.d(e, "can't switch tabs");
                }
        }

        /**
         * Hides all seven browsing views and shows the requested one. Choosing the tab that is
         * already current resets it: the default URL is reloaded and history cleared. Entering
         * Home from another tab reloads it when reloadHome is set. Callers that want to keep a
         * page set current_tab to -1 first. An index without a view, such as TabMap, TabDownloads
         * or -1, throws inside the try after current_tab has already changed, and is only logged.
         */
        private void switchToWebView(int new_current_webview){

                try{

                        int previous_tab = current_tab;

                        current_tab = new_current_webview;

                        current_webviews[TabHome].setVisibility(View.INVISIBLE);
                        current_webviews[TabMyChurch].setVisibility(View.INVISIBLE);
                        current_webviews[TabLocal].setVisibility(View.INVISIBLE);
                        current_webviews[TabDaily].setVisibility(View.INVISIBLE);
                        current_webviews[TabNews].setVisibility(View.INVISIBLE);
                        current_webviews[TabHymns].setVisibility(View.INVISIBLE);
                        current_webviews[TabLiveWebcast].setVisibility(View.INVISIBLE);

                        current_webviews[current_tab].setVisibility(View.VISIBLE);

                        /**/ Ln.d("TAB SWITCH: from " + previous_tab + " to " + current_tab);

                        if(previous_tab == current_tab) {
                                // Reset that view to default
                                current_webviews[current_tab].loadUrl(urls[current_tab]);
                                current_webviews[current_tab].clearHistory();
                        } else if (current_tab == TabHome && reloadHome) {
                                current_webviews[current_tab].reload();
                                clearReloadHomeFlag();
                        }

                }catch(Exception e){
                        /**/ Ln.d(e, "can't happen"); // shouldn't get here
                }
        }

        @Override
                public boolean dispatchKeyEvent(KeyEvent e) {
                return super.dispatchKeyEvent(e);
        }

        /**
         * Throttle state for suggestions: searchViewTimeoutMS is the minimum gap in milliseconds
         * between direct requests, searchViewLastTime the moment of the last direct one, 0 before
         * any.
         */
        private long searchViewTimeoutMS = 1500; //ms
        private long searchViewLastTime = 0;
        private String searchViewLastQuery = "";

        private saSearchViewCursorAdapter svca = null;
        private MatrixCursor searchViewMatrixCursor = null;

        private boolean searchFastTypeFlag = false;

        private SearchView searchViewControl = null; 
        private SearchView mySearchView = null;

        /**
         * QR scanning needs the network and a rear camera; refresh updates the location first so
         * the reloaded page carries current coordinates in its user agent; nowplaying opens the
         * player only while the audio service runs. Items not matched above reach the tab switch
         * at the end.
         */
        @Override
                public boolean onOptionsItemSelected(MenuItem item) {

                if (item.getItemId() == R.id.scanqr) {

                        if(!isNetworkConnected(this)){

                                /**/ Ln.d("No QR during offline mode.");

                                Toast.makeText(this, R.string.string_NoQRWhenNetDown, Toast.LENGTH_SHORT).show();
                                return false;

                        }else{

                                if (saCommon.deviceHasRearCamera(this)) {
                                        Intent i = new Intent(this, saQRCaptureActivity.class);
                                        startActivity(i);

                                } else {
                                        Toast.makeText(this, R.string.qr_NoRearCamera, Toast.LENGTH_SHORT).show();

                                }
                        }

                        return true;
                }

                if (item.getItemId() == R.id.map) {

                        do_maps_popup();

                        return true;
                }

                if (item.getItemId() == R.id.downloads) {

                        do_downloads_popup();

                        return true;
                }

                if (item.getItemId() == R.id.search) {

                        showSearchDialog("", "", true);

                        return true;
                }

                if (item.getItemId() == R.id.refresh) {
                        /**/    Ln.d("REFRESH: Always update location first before refreshing");

                        updateCurrentLocation();

                        if(isNetworkConnected(this) && isInitialized()){
                                current_webviews[current_tab].reload();
                        }

                        if(myNowView != null)
                        {
                                String refurl = (String) getApplicationContext().getResources().getText(R.string.now_url);

                                if (refurl == null) return true;

                                if(isChurchApp())
                                {
                                        refurl += "?sourceid=" + getChurchAppSource();
                                }

                                // The now view is reloaded only when it shows something other than
                                // its default page.
                                if (!myNowView.getUrl().equals(refurl)){
                                        myNowView.loadUrl(refurl);
                                }
                        }

                        return true;
                }

                if (item.getItemId() == R.id.nowcasting) {

                        Intent i = null;

                        i = new Intent(this, saChromecastActivity.class);

                        startActivity(i);

                        return true;
                }

                if (item.getItemId() == R.id.nowplaying) {

                        if(saCommon.isAudioServiceRunning(this)){
                                startSVA();
                        }else{
                                AlertDialog.Builder dialog = new AlertDialog.Builder(this);

                                dialog.setTitle(getResources().getText(R.string.string_NotPlayingTitle));
                                dialog.setMessage(getResources().getText(R.string.string_NotPlaying));
                                AlertDialog ad = dialog.create();
                                ad.setButton(getResources().getText(R.string.string_Ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) { }});
                                ad.show();
                        }

                        return true;
                }

                switchToWebView(menu2tab(item.getItemId()));
                activatetab(menu2tab(item.getItemId()));

                return true;
        }

        /**
         * Shows a search box whose Search button and Enter key both hide the keyboard and call
         * performSearch with searchContext and gohome; an empty context searches through
         * search_url_prefix.
         */
        private void showSearchDialog(final String searchContext, String description, final boolean gohome){

                LayoutInflater inflater  = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                final View layout  = inflater.inflate(R.layout.searchlayout, null);

                if(description != null && description.length() > 0){
                        ((TextView)layout.findViewById(R.id.SearchTitle)).setText(description);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final AlertDialog alert  = builder.setView(layout)
                        .setCancelable(true)
                        .setPositiveButton(getResources().getText(R.string.string_Search), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface di, int id) {
                                                EditText et;
                                                et = ((EditText)layout.findViewById(R.id.EditTextSearch));

                                                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

                                                performSearch(et.getText().toString(), searchContext, gohome);
                                                di.cancel();
                                        }
                                })
                        .setNegativeButton(getResources().getText(R.string.string_Cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface di, int id) {
                                                di.cancel();
                                        }
                                })
                        .create();

                final EditText searchField = (EditText)layout.findViewById(R.id.EditTextSearch);

                searchField.setOnKeyListener(new View.OnKeyListener() {
                                @Override
                                public boolean onKey(View view, int keyCode, KeyEvent keyevent) {

                                        if(keyevent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){

                                                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

                                                performSearch(searchField.getText().toString(), searchContext, gohome);
                                                alert.cancel();
                                                return true;
                                        }

                                        return false;
                                }
                        });

                alert.show();
        }

        private void performSuggestions(String q){
                /**/ Ln.d("SEARCH: getting suggestions...");

                saJSONSearch.getSuggestions(this, q);

                /**/ Ln.d("SEARCH: done");
        }

        /**
         * Blank queries are ignored. The query is URL-encoded and appended either to the context
         * plus search_url_keyword or to search_url_prefix, so "grace of God" becomes
         * "grace%20of%20God". With gohome the result loads in Home, otherwise in the current tab.
         */
        private void performSearch(String q, String context, final boolean gohome){

                if (StringHelper.NZ(q).trim().length() == 0) return;

                String url = null;

                if(context.length() > 0){
                        url = context + getResources().getText(R.string.search_url_keyword) + Uri.encode(q);
                }else{
                        url = getResources().getText(R.string.search_url_prefix) + Uri.encode(q);
                }

                /**/ Ln.d("SEARCH: url [" + url + "]");

                if(gohome){
                        do_loadhomeurl(url);
                }else{
                        current_webviews[current_tab].loadUrl(url);
                }
        }

        /**
         * Loads a URL in whichever tab is current, without the network check that do_loadhomeurl
         * makes.
         */
        public void loadUrl(String u) {
                current_webviews[current_tab].loadUrl(u);
        }


        /**
         * One device answer from DiscoverRoku: the host and port parsed from its LOCATION header,
         * with "" and 0 as defaults.
         */
        class RokuDiscovery {
                public String ipAddress = "";
                public int port = 0;
        }

        /**
         * Sends a sermon to the first device that answers discovery. Everything after the progress
         * dialog runs on ThreadPool: discovery, a GET of query/apps, an XML search for the channel
         * id and a POST to launch/<id>?sid=...&mediatype=.... Dialogs are shown through
         * runOnUiThread, any exception is only printed, and finally closes the progress dialog on
         * every path.
         */
        public void PlayToRoku(String SID, String mediaType) {

                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getResources().getText(R.string.roku_sending));
                pd.setIndeterminate(true);
                pd.setCancelable(true);
                pd.show();

                final String fSID = SID;
                final String fMediaType = mediaType;

                ThreadPool.Enqueue(new Runnable() {
                                @Override
                                        public void run() {
                                        try {

                                                ArrayList<RokuDiscovery> devices = DiscoverRoku();

                                                // No dialog is attempted once the activity is
                                                // finishing.
                                                if (saWebViewActivity.this.isFinishing()) {
                                                        return;
                                                }

                                                if (devices.size() == 0) {
                                                        saWebViewActivity.this.runOnUiThread(new Runnable() {
                                                                        public void run() {
                                                                                AlertDialog.Builder builder = new AlertDialog.Builder(saWebViewActivity.this);
                                                                                builder.setMessage(getResources().getText(R.string.roku_not_found))
                                                                                .setCancelable(true)
                                                                                .setNegativeButton(getResources().getText(R.string.string_Ok), new DialogInterface.OnClickListener() {
                                                                                                public void onClick(DialogInterface dialog, int id) {
                                                                                                }
                                                                                        } );
                                                                                AlertDialog alert = builder.create();
                                                                                alert.show();
                                                                        }} );
                                                        pd.cancel();
                                                        return;
                                                } 

                                                RokuDiscovery device = devices.get(0); // Use first device

                                                String apps = SendRokuCommand(device.ipAddress, device.port, "query/apps", false);
                                                /**/ Ln.d("apps [" + apps + "]");

                                                String channelId = "";
                                                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

                                                // Do not resolve external entities in the device's reply
                                                db.setEntityResolver(new EntityResolver() {
                                                                public InputSource resolveEntity(String publicId, String systemId) {
                                                                        // An empty InputSource makes every external entity
                                                                        // in the reply resolve to nothing.
                                                                        return new InputSource(new StringReader(""));
                                                                }
                                                        });

                                                Document doc = db.parse(new ByteArrayInputStream(apps.getBytes("UTF-8")));
                                                NodeList nl = doc.getElementsByTagName("app");
                                                // Skips apps whose id is "dev" and takes the first
                                                // whose text equals a fixed channel name, ignoring
                                                // case; an app element without a text child throws
                                                // and ends in the catch.
                                                for (int i = 0; i < nl.getLength(); i++) {
                                                        if (saSOAP.getAttributeValue(nl.item(i), "id").equalsIgnoreCase("dev"))
                                                                continue;
                                                        if (nl.item(i).getFirstChild().getNodeValue().equalsIgnoreCase("CalveRel.com")) {
                                                                channelId = saSOAP.getAttributeValue(nl.item(i), "id");
                                                                break;
                                                        }
                                                }

                                                // No matching channel: a dialog tells the user, and
                                                // the progress dialog is closed by finally.
                                                if (channelId.length() == 0) {
                                                        saWebViewActivity.this.runOnUiThread(new Runnable() {
                                                                        public void run() {
                                                                                AlertDialog.Builder builder = new AlertDialog.Builder(saWebViewActivity.this);
                                                                                builder.setMessage(getResources().getText(R.string.roku_no_channel))
                                                                                .setCancelable(true)
                                                                                .setNegativeButton(getResources().getText(R.string.string_Ok), new DialogInterface.OnClickListener() {
                                                                                                public void onClick(DialogInterface dialog, int id) {
                                                                                                }
                                                                                        } );
                                                                                AlertDialog alert = builder.create();
                                                                                alert.show();
                                                                        }} );
                                                        return;
                                                }

                                                SendRokuCommand(device.ipAddress, device.port, "launch/" + channelId + "?sid=" + fSID + "&mediatype=" + fMediaType, true);
                                                saWebViewActivity.this.runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                        AlertDialog.Builder builder = new AlertDialog.Builder(saWebViewActivity.this);
                                                                        builder.setMessage(getResources().getText(R.string.roku_success))
                                                                        .setCancelable(true)
                                                                        .setNegativeButton(getResources().getText(R.string.string_Ok), new DialogInterface.OnClickListener() {
                                                                                        public void onClick(DialogInterface dialog, int id) {
                                                                                        }
                                                                                } );
                                                                        AlertDialog alert = builder.create();
                                                                        alert.show();
                                                                }} );
                                        } catch (Exception e) {
                                                e.printStackTrace();
                                        } finally {
                                                if (pd != null)
                                                        pd.cancel();
                                        }
                                }} );
        }

        public String SendRokuCommand(String ipAddress, int port, String cmd, boolean post) {
                try {
                        String url = "http://" + ipAddress + ":" + port + "/" + cmd;
                        byte[] results = saLoader.loadContent(url, post);
                        return new String(results, "UTF-8");
                } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                }
        }

        /**
         * Sends one SSDP M-SEARCH with search target roku:ecp to the roku_ssdp_address setting, SSDP
         * port. It waits up to discoverTimeout for a single reply; a timeout throws and yields an
         * empty list.
         */
        public ArrayList<RokuDiscovery> DiscoverRoku() {
                // Discovery waits at most 3000 ms for a reply.
                final int discoverTimeout = 3000; // Milliseconds

                ArrayList<RokuDiscovery> list = new ArrayList<RokuDiscovery>();

                try {
                        // The M-SEARCH asks only for devices offering roku:ecp; the Host header
                        // names the standard SSDP multicast group, while the packet itself goes to
                        // the roku_ssdp_address resource.
                        String loginRequest =
                                "M-SEARCH * HTTP/1.1\r\n" +
                                "Host: 239.255.255.250:1900\r\n" +
                                "Man:\"ssdp:discover\"\r\n" +
                                "ST:roku:ecp\r\n" +
                                "\r\n";

                        byte[] loginRequestBuffer = loginRequest.getBytes("UTF-8");

                        InetAddress ip = InetAddress.getByName((String)getResources().getText(R.string.roku_ssdp_address));
                        DatagramPacket loginPacket = new DatagramPacket(loginRequestBuffer, loginRequestBuffer.length, ip, 1900);
                        DatagramSocket loginSocket = new DatagramSocket();
                        loginSocket.send(loginPacket);

                        byte[] recvBuf = new byte[4096];
                        DatagramPacket loginReponse = new DatagramPacket(recvBuf, recvBuf.length);
                        loginSocket.setSoTimeout(discoverTimeout);
                        // Only the first reply is read; devices answering later are ignored, and a
                        // timeout throws SocketTimeoutException, caught below, leaving the list
                        // empty.
                        loginSocket.receive(loginReponse);

                        // getData returns the whole 4096-byte buffer, so the text carries unused
                        // zero bytes after the reply; removing carriage returns leaves one header
                        // per line.
                        String response = new String(loginReponse.getData(), "UTF-8");
                        response = response.replaceAll("\r", "");

                        String key = "";
                        String value = "";

                        final TextUtils.SimpleStringSplitter lineSplitter = new TextUtils.SimpleStringSplitter('\n');
                        lineSplitter.setString(response);

                        for (String line : lineSplitter) {
                                int ci = line.indexOf(':');
                                if (ci <= 0)
                                        continue;

                                key = line.substring(0, ci).trim();
                                value = line.substring(ci + 1).trim();

                                if (key.equalsIgnoreCase("location")) {
                                        if (value.startsWith("http://"))
                                                value = value.substring(7);
                                        if (value.endsWith("/"))
                                                value = value.substring(0, value.length() - 1);

                                        final TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
                                        colonSplitter.setString(value);
                                        String ipAddress = "";
                                        String port = "";
                                        if (colonSplitter.hasNext())
                                                ipAddress = colonSplitter.next();
                                        if (colonSplitter.hasNext())
                                                port = colonSplitter.next();

                                        RokuDiscovery device = new RokuDiscovery();
                                        device.ipAddress = ipAddress;
                                        device.port = Integer.parseInt(port);
                                        list.add(device);
                                }
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }

                return list;
        }

        /**
         * Created with the activity on the main thread, so livewebcastTask runs there; its network
         * call is moved to a separate Thread.
         */
        private Handler livewebcastHandler = new Handler();
        private int livewebcastCount = 0;

        public int getLivewebcastCount(){
                return livewebcastCount;
        }

        public void setLivewebcastCount(int count){
                livewebcastCount = count;
        }

        /**
         * Reschedules itself every livewebcast_timeout seconds. Church apps and offline periods
         * set the count to 0 and return without rescheduling, so the cycle starts again only from
         * onResume or onCreate. Each run starts a thread that asks saSOAP.GetLiveWebcastCount,
         * stores the count and relabels the webcast tab, for example "<label> (3)" for 3 and the
         * plain label for 0.
         */
        private Runnable livewebcastTask = new Runnable() {
                @Override
                public void run() {
                        

                        if(isChurchApp()){
                                /**/ Ln.d("Not getting webcast count because this is a church app");

                                livewebcastCount = 0;
                                return;
                        }

                        if(!isNetworkConnected(saWebViewActivity.this)){
                                /**/ Ln.d("Not getting webcast count because network is down");

                                livewebcastCount = 0;
                                return;
                        }

                        Thread updateThread = new Thread(new Runnable() {
                                        public void run() {
                                                /**/ Ln.d("Background webcast thread starting");

                                                getLivewebcastCount();

                                                int cnt = saSOAP.GetLiveWebcastCount();
                                                setLivewebcastCount(cnt);

                                                /**/ Ln.d("Update thread - LIVE WEBCAST COUNT: " + cnt);

                                                String wcstring = (String)getApplicationContext().getResources().getText(R.string.abTabLiveWebcast);

                                                final String wcstring_final = cnt > 0 ? wcstring + " (" + cnt + ")" : wcstring;

                                                // The tab text is changed on the UI thread, and only
                                                // once do_abtabs has created the tab.
                                                runOnUiThread(new Runnable(){
                                                                public void run(){
                                                                /**/ Ln.d("UI thread updating webcast tab");

                                                                if(abTabLiveWebcast != null) abTabLiveWebcast.setText(wcstring_final);
                                                                }
                                                        });

                                                /**/ Ln.d("End of background webcast thread");
                                        }
                                });
                        updateThread.start();

                        /**/ Ln.d("Calling postDelayed for next time...");

                        // livewebcast_timeout is in seconds; a value of 60 puts a minute between
                        // runs.
                        livewebcastHandler.postDelayed(this, (Integer.valueOf((String) getResources().getText(R.string.livewebcast_timeout)).intValue()*1000));
                        /**/ Ln.d("End of handler thread");
                }
        };
    
}
