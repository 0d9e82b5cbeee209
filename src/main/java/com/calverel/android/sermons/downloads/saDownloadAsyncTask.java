/*
 * Downloads one sermon's audio, video or PDF file on a background thread into a staging folder
 * under the app's files directory, records it in the sermon database, then moves it into the files
 * directory, reporting through a per-download notification and broadcasts. A static concurrent
 * map, keyed by sermon id plus a one-letter type, tracks running tasks so other code can count
 * them, read their progress or request cancellation. doInBackground registers the task only after
 * its database row exists, and unregisters it when the copy ends or an IO failure follows.
 * Progress flows from the copy loop through publishProgress to onProgressUpdate. onPostExecute
 * then posts the final notification from the error, duplicate and cancel flags. Callers pass one
 * Hashtable with Context, URL, Filename, SermonID and Mode entries.
 */
package com.calverel.android.sermons.downloads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.sermons.downloads.data.saDbCommon;
import com.calverel.android.sermons.downloads.data.saSermonDatabaseAdapter;
import com.calverel.android.sermons.saCommon;
import com.calverel.android.sermons.soap.SermonInfoResponse;
import com.calverel.android.sermons.soap.saSOAP;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import roboguice.util.Ln;

/**
 * AsyncTask that does the actual downloading.  Notices are send with notification messages.
 */
public class saDownloadAsyncTask extends AsyncTask<Hashtable, Integer, Long> {
    static final String ACTION = "NotifyServiceAction";
    /**
     * Action of every intent sent by broadcast, which carries the event name and the disambiguated
     * sermon id as extras "event" and "sid".
     */
    public static final String broadcast_ASYNC_EVENT = "com.calverel.android.sermons.downloads.ASYNC_EVENT";
    private static final String broadcast_ERROR = "ERROR";
    /**
     * START is sent once the task is registered; STOP is sent when the copy ends or when an IO
     * failure removes a registered task.
     */
    private static final String broadcast_START = "START";
    private static final String broadcast_STOP = "STOP";

    // download in progress info
    private static Map<String, saDownloadAsyncTask> inprogress = new ConcurrentHashMap<String, saDownloadAsyncTask>();

    /**
     * Letter (a, v or p) of the most recent download that reached registration; it starts as "a".
     */
    private static String lasttype = "a";

    /**
     * Subfolder of the app files directory where the partial file is written before being renamed
     * into place.
     */
    public static String stagedir = "dlpending";


    /**
     * The first task stored under a key stays; a second add with the same key is only logged, so
     * queries keep reporting the earlier task.
     */
    static public void addTask(String sermonid, saDownloadAsyncTask task) {
        if (inprogress.containsKey(sermonid)) {
            Ln.e("saDownloadAsyncTask***ERROR***addTask: Key already exists " + sermonid);
        } else {
            inprogress.put(sermonid, task);
        }
    }

    static public void removeTask(String sermonid) {
        if (inprogress.containsKey(sermonid)) {
            inprogress.remove(sermonid);
        } else {
            Ln.e("saDownloadAsyncTask***ERROR***removeTask: Key does not exist " + sermonid);
        }
    }

    /**
     * Keys are sermon id plus type letter, so the suffix selects the kind: keys "123a", "123v" and
     * "77v" with type "v" give 2.
     */
    public static int getCountForLetter(String type) {
        int howmany = 0;
        Ln.e("saDownloadAsyncTask get count for letter "+type);
        Set<String> allsids = inprogress.keySet();
        for ( String key: allsids) {
            Ln.e("saDownloadAsyncTask examining key " + key);
            if ( key.endsWith(type) ) {
                howmany += 1;
            }
        }
        Ln.e("saDownloadAsyncTask count is "+howmany);
        return howmany;
    }

    static public int getDownloadInProgressCount() {
        return inprogress.size();
    }

    static public boolean isSIDDownloading(String sid) {
        return inprogress.containsKey(sid);
    }

    /**
     * Unknown keys give 0, the same value a registered task reports before any bytes arrive.
     */
    static public int getProgressForSID(String sid) {
        int percent = 0;
        if (inprogress.containsKey(sid)) {
            percent = inprogress.get(sid).progress;
        } else {
            Ln.e("saDownloadAsyncTask***ERROR***getProgressForSID: Key does not exist " + sid);
        }
        return percent;
    }

    /**
     * Only raises the flag; the copy loop checks it after each read, so the download stops at the
     * next chunk rather than at once.
     */
    static public void cancelDownload(String sid) {
        if (inprogress.containsKey(sid)) {
            inprogress.get(sid).cancelThisDownload();
        } else {
            Ln.e("saDownloadAsyncTask***ERROR***cancelDownload: Key does not exist " + sid);
        }
    }

    /**
     * The type of the last file downloaded
     */
    static public String getLastType() {
        return lasttype;
    }

    private synchronized void setLastType(String s) {
        lasttype = s;
    }



    private Notification myNotification;
    private NotificationManager notificationManager;
    private String notificationTitle;

    //to store our file
    private FileOutputStream fos;


    //stream of bytes dowloading
    private InputStream stream;

    private HttpURLConnection conn;
    private DownloadRowInfo info;
    private int downloaded;
    /**
     * Percentage 0 to 100 set by the copy loop on the background thread and read by
     * getProgressForSID from other threads.
     */
    private int progress = 0;
    /**
     * Content length from the server, which HttpURLConnection reports as -1 when unknown.
     */
    private int filesize;

    /**
     * Set through cancelThisDownload; besides stopping the copy, it makes onPostExecute leave the
     * cancel notification untouched.
     */
    private boolean cancelFlag = false;

    /**
     * The error flag and text carry a failure from doInBackground to onPostExecute, which shows
     * the text instead of the finished message.
     */
    private boolean error_found = false;
    private String error_string = "None";
    /**
     * Set when the sermon is already in the database, so onPostExecute keeps the duplicate notice
     * already posted.
     */
    private boolean dupe_found = false;

    Notification.Builder mBuilder = null;

    /**
     * Together with the sid_disambig tag this identifies the download's notification; every notify
     * and the final cancel use the same pair, so updates replace one entry.
     */
    private int MY_NOTIFICATION_ID = 1;

    private String sermonid = "None";
    /**
     * Sermon id plus type letter, so audio and video of one sermon get separate map keys and
     * separate notifications.
     */
    private String sid_disambig = "None";

    /**
     * Filled from the SOAP reply; until both are set, progress text shows a percentage instead.
     */
    private String notification_speaker = null;
    private String notification_title = null;

    /**
     * Set only in doInBackground; broadcast and isOnline depend on it, and isOnline returns false
     * while it is null.
     */
    private  Context c = null;

    // Send a broadcast to inform of START/STOP/ERROR/whatever
    public void broadcast(String event, String sid) {
        // Uses the context stored by doInBackground, so this only works once that method has
        // started.
        Intent intent = new Intent(broadcast_ASYNC_EVENT);
        intent.putExtra("event", event);
        intent.putExtra("sid", sid);

        Ln.d("Download - broadcasting event ="+event);
        Ln.d("Download -       for sermonid ="+sid);
        c.sendBroadcast(intent);
    }

    public void cancelThisDownload() {
        cancelFlag = true;
    }

    /**
     * Is this device online?  Get info form the connectivity manager
     */
    public boolean isOnline() {
        if ( c == null ) { return false; }

        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network this returns null; the resulting exception is caught below
            // and the method answers false.
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            return networkInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * do the actual download, then finish up with the database
     */
    @Override
    protected Long doInBackground( Hashtable... params ) {

        // Only the first Hashtable is read. Mode must be non-null; any value other than "video" or
        // "pdf" is treated as audio.
        c = (Context)params[0].get("Context");
        String sUrl = (String)params[0].get("URL");
        String filename = (String)params[0].get("Filename");
        sermonid = (String)params[0].get("SermonID");
        String mode = (String)params[0].get("Mode");

        Ln.d("Download - url="+sUrl);

        // Replace any http with https URLs
        if ( sUrl.startsWith("http:") ) {
            sUrl = sUrl.replace("http:","https:");
            Ln.d("Download - override to="+sUrl);
        }

        Ln.d("Download - filename="+filename);
        Ln.d("Download - sermonid="+sermonid);
        Ln.d("Download - mode="+mode);

        String ext = ".mp3";
        String filetype = "a";
        if ( mode.equals("video") ) {
            ext = ".mp4";
            filetype = "v";
        } else if ( mode.equals("pdf") ) {
            ext = ".pdf";
            filetype = "p";
        }

        // Notification id is derived from the sermon id, while the tag adds the type so audio and
        // video entries stay apart.
        MY_NOTIFICATION_ID = saCommon.makeNumFromSID(sermonid);
        sid_disambig = sermonid + filetype;
        notificationTitle = c.getResources().getText(R.string.download_TitlePrefix) + sid_disambig + c.getResources().getText(R.string.download_TitleSuffix);

        // Notification - set up from scratch each time we start a download
        notificationManager = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
        myNotification = new Notification(R.drawable.sa2014notification, notificationTitle, System.currentTimeMillis() );
        String progresstext = (String) c.getResources().getText(R.string.download_Starting);
        Intent in = new Intent(c, saDownloadActivity.class);
        // Tapping the notification opens saDownloadActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(c, 0, in, 0);

        // Notification channels are required from Android 8.0; the builder is tied to this channel
        // id below.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = c.getResources().getString(R.string.channel_name);
            String description = c.getResources().getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("com_calverel_channel", name, importance);
            mChannel.setDescription(description);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Ongoing and not auto-cancel, so the user cannot swipe the notice away while the download
        // runs.
        mBuilder = new Notification.Builder(c)
                .setContentTitle(notificationTitle)
                .setContentText(progresstext)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(contentIntent);
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId("com_calverel_channel");
        }
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            mBuilder.setSmallIcon(R.drawable.sa2014notification_material);
            mBuilder.setColor(c.getResources().getColor(R.color.sa_notification_material_bkg));
        } else {
            mBuilder.setSmallIcon(R.drawable.sa2014notification);
        }

        Notification notification;
        // build() exists from API 16; older releases use getNotification, and the same switch
        // repeats at each notify.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            notification = mBuilder.build();
        } else {
            notification = mBuilder.getNotification();
        }
        notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID, notification);

        // Offline: returns before any network or database work; onPostExecute then shows the
        // no-connection text and makes the notice dismissible.
        if (!isOnline()) {
            String noconnect = (String) c.getResources().getText(R.string.download_NoConnection);
            error_found = true;
            error_string = noconnect;
            mBuilder.setContentText(noconnect);
            mBuilder.setProgress(0, 0, false);
            Notification n;
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
                n = mBuilder.build();
            } else {
                n = mBuilder.getNotification();
            }
            notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID, n);
            return new Long(1);
        }

        try {

            conn = saCommon.getConnectionAfterRedirects( sUrl );

            // Read before connect; -1 here later keeps the percentage at 0.
            filesize = conn.getContentLength();
            conn.connect();

            // Created on first use; if it still cannot be written, the FileOutputStream below
            // throws and the IOException handler reports it.
            File staging_dir = new File(c.getApplicationContext().getFilesDir() + "/" + stagedir);
            if ( ! staging_dir.exists() ) {
                if ( staging_dir.mkdir() ) {
                    Ln.d("Created directory: "+staging_dir.getAbsolutePath());
                }
            }


            File staging_file = new File( staging_dir.getAbsolutePath()+"/" + filename+ext);
            Ln.d("Download: Target=["+staging_file.getAbsolutePath()+"]");

            // Db check for this sermon id already downloaded ===========
            saSermonDatabaseAdapter mAdapter = new saSermonDatabaseAdapter(c);
            mAdapter.open();
            boolean alreadyInDB = false;
            try {
                // The type comes from the staging file's extension. An SQLite error here is
                // reported as an outdated database and the task returns early.
                alreadyInDB = mAdapter.isSermonInDB(sermonid, saDbCommon.getTypeForExt(staging_file.getAbsolutePath()));
            } catch (SQLiteException e) {
                error_found = true;
                error_string = "Found old downloads database: Please uninstall and reinstall the app.";
                // make the notifier happy so it doesn't wait for something from this thread
                // it will do nothing with this...everything will be handled in onPostExecute
                return new Long(1);
            }
            // Duplicate: the task was never registered, so no broadcast is sent; the notice
            // becomes dismissible with the duplicate text.
            if ( alreadyInDB ) {
                Ln.d("SermonID " + sermonid + " is already in database");
                mAdapter.close();

                String dupe = (String) c.getResources().getText(R.string.download_Dupe);
                mBuilder.setOngoing(false);
                mBuilder.setContentText(dupe);
                mBuilder.setProgress(0, 0, false);
                Notification n;
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
                    n = mBuilder.build();
                } else {
                    n = mBuilder.getNotification();
                }
                notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID, n);
                dupe_found = true;

                // make the notifier happy so it doesn't wait for something from this thread
                // it will do nothing with this...everything will be handled in onPostExecute
                return new Long(1);
            }
            fos = new FileOutputStream( staging_file );

            BufferedInputStream stream = new BufferedInputStream(conn.getInputStream());
            BufferedOutputStream bout = new BufferedOutputStream(fos);

            long dbsize = mAdapter.countSermons();
            Ln.d("Open - database has "+dbsize+" entries");
            //============================================


            // insert pending row in db and update UI ====
            // need to get sermon info for db and UI ====

            SermonInfoResponse soapinfo = saSOAP.GetSermonInfo( sermonid );
            // A null reply means no metadata; the task returns before any row is created or the
            // task is registered.
            if ( soapinfo == null ) {
                error_found = true;
                error_string  = (String)c.getResources().getText(R.string.download_ErrorGettingSOAPInfo);
                return new Long(1);
            }

            DownloadRowInfo info = new DownloadRowInfo();
            info.setInfoFromSermonInfo(soapinfo);
            info.setUrl( sUrl );
            info.setFile( soapinfo.SermonID + ext );
            info.setImageFile( soapinfo.SermonID+".png" );
            info.setFinalFileSize( filesize );
            info.setImageURL(soapinfo.SpeakerImageURL);
            // The row is created before any bytes arrive, using the server's content length as
            // final size and the SOAP sermon id plus extension as file name.
            long rowID = mAdapter.createSermon(
                    soapinfo.SermonID, soapinfo.Title, soapinfo.Speaker, soapinfo.ChurchName, info.getImageFile(),
                    soapinfo.SermonID + ext, filesize);
            info.setSermonid(rowID);
            dbsize = mAdapter.countSermons();
            Ln.d("New row - database has "+dbsize+" entries");
            mAdapter.close();

            notification_speaker = soapinfo.Speaker;
            notification_title = soapinfo.Title;

            // Registered only now that the row exists; from here on an IO failure deletes that row
            // again.
            addTask(sid_disambig, this);

            broadcast(broadcast_START, sid_disambig);

            setLastType( filetype );

            Ln.d("AsyncTask caching speaker image and album art...");
            // Image caching may run out of memory; the error is logged and the download continues
            // without the images.
            try {
                saCommon.getSpeakerImage(soapinfo.Speaker + ".png", soapinfo.SermonID, c, true);
                saCommon.getSpeakerImage(soapinfo.SermonID + ".png", soapinfo.SermonID, c, true);
                saCommon.getAlbumArt(soapinfo.SermonID, c, true);
            } catch ( OutOfMemoryError e ) {
                Ln.d(e,"OOME");
            }
            Ln.d("AsyncTask ...done caching");

            // Actually do the work here to write to the file ================================
            byte[] data = new byte[1024];
            // total counts bytes and count counts reads; with 1024-byte reads, 300 reads is at
            // most 307200 bytes between progress updates.
            long total = 0;
            long count = 0;
            int read;

            // Copy from the inputstream to the file, publishing progress every 300 chunks
            while ((read = stream.read(data)) != -1) {

                // If someone made the cancel call, stop writing
                if ( cancelFlag ) {
                    Ln.d("In-progress download canceled");
                    break;
                }

                // Cancel is checked before the write, so the chunk just read is dropped.
                total += read;
                count += 1;
                bout.write(data, 0, read);
                // For example, 153600 of 614400 bytes gives 25. Integer division is avoided by the
                // float cast.
                // Without a length from the server the progress stays at 0.
                if ( filesize > 0 ) progress = (int) (((float)total / filesize) * 100);
                // Publishing every read would flood the notification manager; every 300th read
                // keeps updates spaced.
                if ( count % 300 == 0 ) {
                    publishProgress(progress);
                }
            }
            // Closing the buffered output flushes its remaining bytes to the file before the
            // rename below.
            stream.close();
            bout.close();


            // If the cancel button was hit, we have to also consider this as a stop
            if ( cancelFlag ) {
                Ln.d("Cancel! Handling cancel from outside this task.");
                // Cancel: the partial file is deleted and the notice becomes dismissible with the
                // canceled text; onPostExecute returns early for this case.
                staging_file.delete();

                String cancel = (String) c.getResources().getText(R.string.download_Canceled);
                mBuilder.setContentText(cancel);
                mBuilder.setProgress(0, 0, false);
                mBuilder.setOngoing(false);
                mBuilder.setAutoCancel( true );
                Notification n;
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
                    n = mBuilder.build();
                } else {
                    n = mBuilder.getNotification();
                }
                notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID, n);
            }


            // Move the file to the final destination =============
            File destFile = new File( c.getApplicationContext().getFilesDir() + "/" + filename + ext);
            // Moves the staged file to the app files directory under the same name.
            staging_file.renameTo(destFile);

            // Make the file readable and writeable by all
            String finalchmod = "chmod 666 " + destFile.getAbsolutePath();
            // Runs chmod as a separate process without waiting for it to finish.
            Runtime.getRuntime().exec(finalchmod);

            // Remove from in-progress list
            removeTask(sid_disambig);

            // Sent after removal, so a receiver querying the map no longer sees this download.
            broadcast(broadcast_STOP, sid_disambig);

            Ln.d("Finished download");
            // 0 means finished and 1 an early exit, but onPostExecute decides from the flags, not
            // from this value.
            return new Long(0);
        }
        catch (MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so this catch must come before
            // the IOException one.
            Ln.d("MalformedURLException: " + e.toString());
            Ln.d("          MUE message: " + e.getMessage());
            error_found = true;
            error_string = c.getResources().getText(R.string.download_ErrorPrefix) +" "+e.getMessage();
            // make the notifier happy so it doesn't wait for something from this thread
            // it will do nothing with this...everything will be handled in onPostExecute
            return new Long(1);
        }
        catch (IOException e) {
            Ln.d("IOException: " + e.toString());
            Ln.d("IO  message: " + e.getMessage());
            // A failure after the task registered leaves no file: its row goes, so a retry can start
            if (inprogress.remove(sid_disambig, this)) {
                saSermonDatabaseAdapter failedAdapter = new saSermonDatabaseAdapter(c).open();
                // The type is derived from the extension string such as ".mp3", matching the
                // lookup used for the duplicate check.
                failedAdapter.deleteSermon(sermonid, saDbCommon.getTypeForExt(ext));
                failedAdapter.close();
                broadcast(broadcast_STOP, sid_disambig);
            }
            error_found = true;
            error_string = c.getResources().getText(R.string.download_ErrorPrefix) +" "+e.getMessage();
            // make the notifier happy so it doesn't wait for something from this thread
            // it will do nothing with this...everything will be handled in onPostExecute
            return new Long(1);
        }
    }

    @Override
    protected void onProgressUpdate(Integer...values) {
        // Runs on the UI thread with the percentage passed to publishProgress.
        super.onProgressUpdate(values);

        String bartext;
        if ( notification_speaker != null && notification_title != null ) {
            bartext = notification_speaker + " | " + notification_title;
        } else {
            bartext = c.getResources().getText(R.string.download_ProgressTextPrefix) + " " + values[0] + c.getResources().getText(R.string.download_ProgressTextSuffix);
        }

        mBuilder.setContentText(bartext);
        // The maximum of 100 matches the percentage scale used by the copy loop.
        mBuilder.setProgress(100, values[0], false);
        Notification n;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            n = mBuilder.build();
        } else {
            n = mBuilder.getNotification();
        }
        notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID, n);
    }


    @Override
    protected void onPostExecute(Long result) {
        super.onPostExecute(result);

        // don't send notifications if this was dupe or if user canceled. a notification has been sent and dismissed already
        if ( dupe_found ) { return; }
        if ( cancelFlag ) { return; }

        // do finishing stuff here
        String finished = (String)c.getResources().getText(R.string.download_FinishedText);

        // some errors occurred so report them here
        if ( error_found ) {
            finished = error_string;
            Ln.d("Download error: [" + error_string + "]");
        }

        mBuilder.setContentText(finished);
        mBuilder.setProgress(0, 0, false);
        // Errors leave a dismissible notice that stays until the user clears it.
        if ( error_found ) {
            mBuilder.setOngoing(false);
            mBuilder.setAutoCancel( true );
        }
        Notification n;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            n = mBuilder.build();
        } else {
            n = mBuilder.getNotification();
        }
        notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID, n);

        // If no error, allow it to go away on its own...if there was an error, it sticks around for a while
        if ( !error_found ) {
            // On success the notice is posted and then removed right away.
            notificationManager.cancel( sid_disambig, MY_NOTIFICATION_ID );
        }
    }

}
