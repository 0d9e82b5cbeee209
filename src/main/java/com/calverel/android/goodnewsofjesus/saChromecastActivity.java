/*
 * Runs a player screen that hands a sermon or live-webcast URL to a Chromecast playback service
 * and mirrors that service's state on screen. onCreate reads the "url" and "livewebcast" extras
 * and builds a route selector for the app's cast category. If the selected route is a cast route,
 * it starts saChromecastService or asks the running one to rebroadcast; otherwise it binds
 * saChromecastDiscoverService so the user can pick a device. The service reports back through
 * STATE_CHANGE broadcasts: READY leads to binding, which enables the controls and attaches
 * position and end listeners. layoutForOrientation rebuilds the whole content view, so it
 * reapplies titles, seek bar, status text and play icon from the shared fields sermoninfo,
 * livewebcast, isConnecting, isConnected, isPlaying and mBoundService.
 */
package com.calverel.android.goodnewsofjesus;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.calverel.android.sermons.json.saJSON;
import com.calverel.android.sermons.json.saJSONSermonInfo;
import com.calverel.android.sermons.json.saJSONSourceInfo;
import com.calverel.android.sermons.saCommon;
import com.calverel.android.sermons.saWebViewActivity;
import com.calverel.android.sermons.service_chromecast.saChromecastDiscoverService;
import com.calverel.android.sermons.service_chromecast.saChromecastService;
import com.calverel.android.sermons.service_chromecast.saChromecastUtil;
import com.calverel.android.sermons.service_controls.saControlsNaturalEndListener;
import com.calverel.android.sermons.service_controls.saControlsPositionListener;

import java.util.List;

import roboguice.util.Ln;

public class saChromecastActivity extends ActionBarActivity
  {
    private static final int REQUEST_CODE = 1;
    /**
     * Router, selector and callback are created in onCreate. The selector admits only routes in
     * the cast category built from the sachromecast_app_id string, and the same selector is handed
     * to the action-bar route button in onCreateOptionsMenu.
     */
    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter.Callback mMediaRouterCallback;
    /**
     * Set from the selected route's extras in onCreate or onRouteSelected, and cleared on
     * onRouteUnselected and onDestroy.
     */
    private CastDevice mSelectedDevice;

    /**
     * Loaded at most once, from the speaker thumbnail URL of sermoninfo, and only in the landscape
     * branch of layoutForOrientation. Later rotations reuse it instead of loading it again.
     */
    Bitmap speaker_orig;
    /**
     * url is compared with the service's getRawUrl in bindToService to decide whether the service
     * must be recycled. rawurl is the same value copied in onCreate and sent as the "url" extra by
     * launchService.
     */
    private String url = null;
    private String rawurl = null;
    private boolean isaudio = false;
    private saJSONSermonInfo sermoninfo = null;
    /**
     * Starts true and is changed only by the PLAYING and PAUSED broadcasts. layoutForOrientation
     * reads it to put the play drawable back after inflating a fresh layout.
     */
    private boolean isPlaying = true;
    /**
     * Device name taken from CastDevice. performCastConnect appends it to the status text, except
     * on a phone in portrait.
     */
    private String friendlyName = null;
    /**
     * Non-null marks a live webcast. It hides the seek bar, stops position updates from touching
     * the time fields, and is passed to the service as the "livewebcast" extra.
     */
    String livewebcast = null;
    /**
     * Derived from the URL's file name in loadMetadata. layoutForOrientation compares it with the
     * bound service's sermon ID.
     */
    private String sid = null;

    /** Bound saChromecastDiscoverService, or null. */
    private saChromecastDiscoverService mBoundDiscoverService = null;

    /**
     * Becomes true only after the discover connection delivers a non-null service and the picker
     * has been shown. onStop sets it back to false.
     */
    private boolean mIsBoundDiscover = false;

    /**
     * A new connection object is created on each bindToDiscoverService call, and the same object
     * must be passed to unbindService.
     */
    private ServiceConnection mDiscoverConnection = null;

    /**
     * A BroadcastReceiver that handles events from the service.
     */
    private final BroadcastReceiver chromecast_receiver = new BroadcastReceiver()
      {
        // Registered in onCreate for the service's STATE_CHANGE action. It is unregistered in
        // onPause when finishing and again in onDestroy, where the second attempt throws and is
        // caught.
        @Override
        public void onReceive(Context context, Intent intent)
          {
            Ln.d("*** UI chromecast activity receiver called!");
            Ln.d("*** UI chromecast activity  Event=" + intent.getStringExtra("event"));
            
            String event = intent.getStringExtra("event");
            if (event == null)
              {
                Ln.d("State message has null event, can't continue");
                return;
              }
            // bindService is asynchronous, so the layout rebuilt in this branch may still see the
            // old or a null mBoundService. onServiceConnected rebuilds the layout again once the
            // binder arrives.
            if (event.equals("READY"))
              { // current state of service
                Ln.d("Service broadcasted new state: READY");

                // make sure this activity is bound to new service again
                bindToService();
                
                // tell activity and layout to update
                performCastConnect();
                // performCastConnect has just set isConnected, so when a service is bound, the end
                // of layoutForOrientation writes the connected status again onto the newly
                // inflated view.
                layoutForOrientation();
              }
            else if (event.equals("STOP"))
              { // user tapped "stop"
                Ln.d("Service broadcasted new state: STOP");
                
                // The time fields are cleared before finish, so the last position is not left on
                // screen while the activity closes.
                blankElapsedRemainingFields();
                finish();
              }
            else if (event.equals("RECYCLE"))
              { // service restarted to play new audio file
                Ln.d("Service broadcasted new state: RECYCLE");
                // Sets isConnecting, so any layout rebuild before the next READY keeps showing the
                // connecting text.
                blankElapsedRemainingFields();
                performCastConnecting();
              }
            else if (event.equals("PLAYING"))
              {
                Ln.d("Service broadcasted new state: PLAYING");
                
                // While playing, the button shows the pause drawable, which togglePaused sets. The
                // PAUSED branch below shows the play drawable instead.
                togglePaused();
                isPlaying = true;
              }
            else if (event.equals("PAUSED"))
              {
                Ln.d("Service broadcasted new state: PAUSED");
                
                togglePlaying();
                isPlaying = false;
              }
            else
              {
                Ln.d("Unknown event type " + event);
              }
          }
      };

    /** Bound saChromecastService, or null. */
    private saChromecastService mBoundService = null;

    /**
     * Set true at the end of a successful onServiceConnected. A connection that triggers a recycle
     * returns early and leaves it false.
     */
    private boolean mIsBound = false;

    /**
     * Replaced with a new object on every bindToService call. unbindFromService passes whichever
     * connection was created last.
     */
    private ServiceConnection mConnection = null;
    
    /**
     * Only performCastConnect, performCastConnecting and performCastDisconnect set these two
     * flags, and they never leave both true. Layout rebuilds read them to restore the status text.
     */
    private boolean isConnected = false;
    private boolean isConnecting = false;
    
    /**
     * Works only for on-demand audio with a URL. The sid is the last path segment, lowercased,
     * with a trailing ".mp3" or ".mp4" removed; for example "Talk42.MP3" becomes "talk42". Any
     * other ending leaves sid null and sermoninfo unchanged.
     */
    private void loadMetadata() 
      {
        Ln.d("loadMetadata() called");
        
        if (livewebcast == null)
          {
            Ln.d("not a live webcast");
            // load sermon metadata
            if (url != null)
              {
                Ln.d("url is not null");
                // load sermon metadata early
                Ln.d("Activity getting metadata early with sid...");
                // getLastPathSegment can return null when the URL has no path, which is why both
                // checks below test currentfile for null.
                String currentfile = Uri.parse(url).getLastPathSegment();
                if (currentfile != null)
                    currentfile = currentfile.toLowerCase();
                // sid is reset before parsing, so a URL without a recognised extension clears a
                // sid left from an earlier call.
                sid = null;
                if (currentfile != null)
                  {
                    if (currentfile.endsWith(".mp3") || currentfile.endsWith(".mp4"))
                      {
                        // sid of sermon is filename minus extension (".mp3" or ".mp4");
                        sid = currentfile.substring(0, currentfile.length() - 4);
                      }
                  }
                if (sid != null)
                  {
                    sermoninfo = saJSON.getSermonInfo(this, sid);
                  }
                else
                  {
                    Ln.d("SID is null?");
                  }
              }
          }
      }

    /**
     * Flags of 0 mean this bind does not create the discover service. onServiceConnected fires
     * only while that service is running, and it then opens the device picker through selectRoute.
     */
    private void bindToDiscoverService() 
      {
        mDiscoverConnection = new ServiceConnection()
          {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
              {
                Ln.d("Discover - onServiceConnected start");

                // The binder is cast to the discover service's LocalBinder. A null service stops
                // here, so no picker is shown and mIsBoundDiscover stays false.
                mBoundDiscoverService = ((saChromecastDiscoverService.LocalBinder) binder).getService();
                
                if (mBoundDiscoverService == null)
                  {
                    Ln.d("Discover - onServiceConnected null mBoundDiscoverService");
                    return;
                  }
                
                selectRoute();
                mIsBoundDiscover = true;
              }
            
            @Override
            public void onServiceDisconnected(ComponentName name)
              {
                // Clearing the field makes selectRoute's picker callback and
                // unbindFromDiscoverService skip the service once it is gone.
                mBoundDiscoverService = null;
               }
          };

        boolean ok = bindService(new Intent(this, saChromecastDiscoverService.class),
            mDiscoverConnection, 0);
        if (ok)
          {
            Ln.d("Successfully bound to discover service");
          }
        else
          {
            Ln.d("Can't bind to discover service");
          }
      }

    /**
     * Unbinds only when a service was actually delivered. An IllegalArgumentException, thrown when
     * the connection is no longer registered, is logged and ignored.
     */
    private void unbindFromDiscoverService()
      {
        if (mBoundDiscoverService != null)
          {
            try
              {
                unbindService(mDiscoverConnection);
              }
            catch (IllegalArgumentException ex)
              {
                Ln.d(ex, "We don't care about this.");
              }
          }
      }
    
    /**
     * Has three outcomes. A null name list returns silently. An empty list shows a "no Chromecast"
     * alert whose OK button only dismisses it. Otherwise a list dialog offers the names, and the
     * tapped name goes to the discover service's selectRoute.
     */
    private void selectRoute()
      {
        Ln.d("selectRoute() called");
        
        List<String> names = null;
        
        if (mBoundDiscoverService != null)
          {
            names = mBoundDiscoverService.getNamesOfRoutes();
          }
        
        if (names == null)
          {
            Ln.d("Names list is null, no Chromecasts found!");
            return;
          }
        if (names.size() == 0)
          {
            // No Chromecasts found!
            Ln.d("Names list is zero, no Chromecasts found!");
            
            // display alert dialog with OK button
            AlertDialog.Builder alert_box = new AlertDialog.Builder(this);

            alert_box.setTitle(getApplicationContext().getResources().getText(
                R.string.sachromecast_nochromecast_title));
            alert_box.setMessage(getApplicationContext().getResources().getText(
                R.string.sachromecast_nochromecast_string));

            AlertDialog ad = alert_box.create();
            // The listener is empty because an AlertDialog button dismisses the dialog after its
            // listener runs.
            ad.setButton(getResources().getText(R.string.string_Ok),
                new DialogInterface.OnClickListener()
                  {
                    @Override
                    public void onClick(DialogInterface dialog, int arg)
                      {
                      }
                  });
            ad.show();
            
            return; // exit
          }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.sa2014notification);
        builder.setTitle(getApplicationContext().getResources().getText(R.string.sachromecast_select_device));
        // The adapter wraps the same names list, so the tapped index maps back to the string the
        // discover service reported.
        final ArrayAdapter<String > arrayAdapter = new ArrayAdapter<String>(this, R.layout.chromecast_list_item, R.id.chromecast_list_item_textview, names);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
              }
          });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
              {
                String strName = arrayAdapter.getItem(which);
                if (mBoundDiscoverService != null)
                  {
                    mBoundDiscoverService.selectRoute(strName);
                  }
              }
          });
        builder.show();      
      }
    
    /**
     * Used instead of launchService when a service instance is already running. The existing
     * service is asked by broadcast to announce itself again rather than being started a second
     * time.
     */
    private void tellChromecastServiceToBroadcast() 
      {
        Ln.d("Forcing service to rebroadcast metadata...");
        Intent rebroadcastIntent = new Intent("com.calverel.android.sermons.service_chromecast.REBROADCAST");
        rebroadcastIntent.putExtra("rebroadcast", "rebroadcast");
        sendBroadcast(rebroadcastIntent);
        Ln.d("...done");
      }
    
    /**
     * Each call creates a new connection. If the service is already playing a different URL, it is
     * told to recycle with this activity's URL and the method returns before any controls or
     * listeners are set up. For example, opening the screen for "b.mp3" while the service plays
     * "a.mp3" recycles it; a null service URL skips the comparison.
     */
    private void bindToService()
      {
        mConnection = new ServiceConnection()
        {
          public void onServiceConnected(ComponentName name, IBinder service)
            {
              Ln.d("onServiceConnected start");
              mBoundService = ((saChromecastService.LocalBinder) service).getService();
              if (mBoundService == null)
                {
                  Ln.d("saServiceViewActivity: service is null, doesn't exist");
                  // A binder that yields no service leaves nothing to control, so the screen
                  // closes.
                  finish();
                  return;
                }
              if (url != null)
                {
                  // recycle service if url is different
                  String orig_url = mBoundService.getRawUrl();
                  if (orig_url != null)
                    {
                      Ln.d("Service was playing old URL [" + orig_url + "]");
                      Ln.d("                  My URL is [" + url + "]");
                      if (!url.equals(orig_url))
                        {
                          Ln.d("RECYCLE SERVICE because URL has changed");
                          Ln.d("Current = [" + mBoundService.getRawUrl() + "]");
                          Ln.d("    New = [" + url + "]");

                          mBoundService.recycleService(url, livewebcast);
                          return;
                        }
                    }

                  // The service's metadata replaces any the activity loaded itself, so titles
                  // match what is actually casting.
                  sermoninfo = mBoundService.getMetadata();
                }

              enableControls();
              // Each position update reads the duration from the service, so the seek bar and time
              // labels follow the remote playback.
              mBoundService.addPositionListener(new saControlsPositionListener()
                {
                  public void onPositionUpdated(long position)
                    {
                      // use service methods to get total runtime and current position
                      updateSeekBarPosition(position, mBoundService.getDuration());
                    }
                });
              // When playback ends by itself, the player screen closes.
              mBoundService.addNaturalEndListener(new saControlsNaturalEndListener()
                {
                  public void onNaturalEnd()
                    {
                      // close the player
                      finish();
                    }
                });
              
              // Takes the live source from the service, so a screen opened without the extra still
              // lays out as a webcast.
              if (mBoundService.isLiveWebcast())
                {
                  livewebcast = mBoundService.getLiveWebcastSource();
                }

              // Runs after the service, metadata and livewebcast are set, so the rebuilt layout
              // reflects the bound service.
              layoutForOrientation();

              mIsBound = true;
            }
          // Only mBoundService is cleared and the controls disabled. mIsBound keeps its last
          // value.
          public void onServiceDisconnected(ComponentName name)
            {
              mBoundService = null;
              disableControls();
            }
        };

        boolean ok = bindService(new Intent(this, saChromecastService.class),
            mConnection, 0);
        if (ok)
          {
            Ln.d("Successfully bound to service");

            // bindService returns before onServiceConnected runs, so this check sees the field as
            // it was before this bind.
            if (mBoundService == null)
              Ln.d("doBindService mBoundService is null");
          }
        else
          {
            Ln.d("Can't bind to service");
          }
      }
    
    /**
     * Guards on a delivered service and ignores the IllegalArgumentException thrown for an
     * unregistered connection. The caller decides whether to clear mBoundService afterwards.
     */
    private void unbindFromService()
      {
        if (mBoundService != null)
          {
            try {
              unbindService(mConnection);
            } catch (IllegalArgumentException ex)
              {
                Ln.d(ex, "Can't stop service, but don't really care.");
              }
          }
      }
    
    /**
     * Builds the status line from string resources. With friendlyName "Den" and not a phone in
     * portrait, the text is connected + " " + connected_to + " Den". A phone in portrait shows
     * only the first string.
     */
    private void performCastConnect()
      {
        Ln.d("performCastConnect called");
        
        String ready_string = getResources().getString(R.string.sachromecast_state_connected);
        
        if (saWebViewActivity.isPhoneScreen()
            && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT))
          {
            Ln.d("Don't construct full label on small portrait screen");
          }
        else
          {
            if (friendlyName != null)
              {
                ready_string += " ";
                ready_string += getResources().getString(R.string.sachromecast_state_connected_to);
                ready_string += " ";
                ready_string += friendlyName;
              }
          }
        
        TextView text = (TextView) findViewById(R.id.player_status);
        text.setText(ready_string);
        
        isConnected = true;
        isConnecting = false;
      }

    /**
     * Shows the connecting text and sets the flags so rebuilt layouts can restore it.
     */
    private void performCastConnecting()
      {
        Ln.d("performCastConnecting called");
        
        String connecting_string = getResources().getString(R.string.sachromecast_state_connecting);
        TextView text = (TextView) findViewById(R.id.player_status);
        text.setText(connecting_string);
        
        isConnected = false;
        isConnecting = true;
      }
    
    /**
     * Called when the cast route is unselected. Both flags end false, so later layout rebuilds
     * restore neither the connecting nor the connected text.
     */
    private void performCastDisconnect()
      {
        Ln.d("performCastDisconnect called");
        
        String disconnected_string = getResources().getString(R.string.sachromecast_state_disconnected);
        TextView text = (TextView) findViewById(R.id.player_status);
        text.setText(disconnected_string);
        
        isConnected = false;
        isConnecting = false;
      }
    
    /**
     * The public View parameter matches the layout onClick handler form. With no bound service,
     * the tap is only logged.
     */
    public void performRewind(View view)
      {
        if (mBoundService != null)
          {
            mBoundService.performRewind();
          }
        Ln.d("REWIND");
      }

    public void performFastForward(View view)
      {
        if (mBoundService != null)
          {
            mBoundService.performFastForward();
          }
        Ln.d("FAST FORWARD");
      }

    private void togglePlaying()
      {
        final ImageButton play_toggle = (ImageButton) findViewById(R.id.player_playpause);
        play_toggle.setImageResource(R.drawable.sa2014_player_play);
      }
    
    private void togglePaused()
      {
        final ImageButton play_toggle = (ImageButton) findViewById(R.id.player_playpause);
        play_toggle.setImageResource(R.drawable.sa2014_player_pause);
      }
    
    /**
     * The service toggles first, and the icon is then chosen from its isPlaying result: false
     * selects the pause drawable, true the play drawable. The isPlaying field is left to the
     * PLAYING and PAUSED broadcasts.
     */
    public void performPlayPause(View view)
      {
        if (mBoundService != null)
          {
            mBoundService.performPlayPause();

            if (mBoundService.isPlaying() == false)
              {
                togglePaused();
              }
            else
              {
                togglePlaying();
              }
            Ln.d("PLAY/PAUSE");
          }
      }

    /**
     * Disables the three buttons and the seek bar. enableControls re-enables only the buttons; the
     * seek bar is enabled separately by setupSeekBar.
     */
    private void disableControls()
      {
        final ImageButton play_toggle = (ImageButton) findViewById(R.id.player_playpause);
        play_toggle.setEnabled(false);

        final ImageButton player_back = (ImageButton) findViewById(R.id.player_back);
        player_back.setEnabled(false);

        final ImageButton player_next = (ImageButton) findViewById(R.id.player_next);
        player_next.setEnabled(false);

        final SeekBar seekbar = (SeekBar) findViewById(R.id.player_seekbar);
        seekbar.setEnabled(false);
      }

    private void enableControls()
      {
        final ImageButton play_toggle = (ImageButton) findViewById(R.id.player_playpause);
        play_toggle.setEnabled(true);

        final ImageButton player_back = (ImageButton) findViewById(R.id.player_back);
        player_back.setEnabled(true);

        final ImageButton player_next = (ImageButton) findViewById(R.id.player_next);
        player_next.setEnabled(true);
      }

    private void blankElapsedRemainingFields()
      {
        final TextView elapsed = (TextView) findViewById(R.id.player_time_elapsed);
        elapsed.setText("");

        final TextView remaining = (TextView) findViewById(R.id.player_time_remaining);
        remaining.setText("");
      }

    /**
     * Maps position to a 0–100 percentage, which setupSeekBar's listener reverses. For example,
     * 90,000 ms of 3,600,000 ms gives floor(2.5) = 2. The labels show "1:30"-style elapsed time
     * and a "-" prefixed remainder of 3,510,000 ms, in the form ms2hhmmssWithoutZeroHH produces. A
     * live webcast returns early, leaving the fields blank.
     */
    private void updateSeekBarPosition(long position, long duration)
      {
        if (livewebcast != null)
          {
            // live webcast, don't bother
            return;
          }
        
        // update position of seek bar
        final SeekBar seekbar = (SeekBar) findViewById(R.id.player_seekbar);
        seekbar.setProgress((int) Math.floor((double) position / duration * 100.0));

        // Both values are narrowed to int milliseconds before formatting. The remaining time is
        // their difference.
        int curtime = (int) position;
        int totaltime = (int) duration;
        final TextView elapsed = (TextView) findViewById(R.id.player_time_elapsed);
        elapsed.setText((saCommon.ms2hhmmssWithoutZeroHH(curtime)));

        final TextView remaining = (TextView) findViewById(R.id.player_time_remaining);
        remaining.setText("-" + saCommon.ms2hhmmssWithoutZeroHH(totaltime - curtime));
      }

    /**
     * Installs a new listener every time a bound layout is rebuilt. Only the release of a drag
     * issues a seek.
     */
    private void setupSeekBar(long duration)
    {
        Ln.d("Seek bar setup called");

        
        final SeekBar seekbar = (SeekBar) findViewById(R.id.player_seekbar);
        seekbar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                    // Updated on every progress change, including the position updates written by
                    // updateSeekBarPosition. At touch release it holds the percentage where the
                    // user let go.
                    int progressChanged = 0;

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                      {
                        progressChanged = progress;
                      }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                      {
                      }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                      {
                        long totaldur = 0;
                        if (mBoundService != null)
                            totaldur = mBoundService.getDuration();

                        // Converts the percentage back to milliseconds. Releasing at 25 with a
                        // 3,600,000 ms duration seeks to 900,000 ms. With no bound service,
                        // totaldur stays 0 and no seek is sent.
                        long newpos = (long) Math.floor(totaldur * (progressChanged / 100.0));
                        Ln.d("seek percent=[" + progressChanged + "] newpos=[" + newpos + "/" + totaldur + "]");

                        if (mBoundService != null)
                            mBoundService.performSeek(newpos);
                      }
                });
        
        seekbar.setEnabled(true);


    }

    /**
     * Lays out the player for the current orientation (portrait/landscape).
     */
    private void layoutForOrientation()
      {
        // Metadata is resolved first. A missing sermoninfo is taken from the bound service or
        // loaded from the URL. An existing one is replaced by the service's when its sermon ID
        // differs from this activity's sid.
        if (sermoninfo == null)
          {
            Ln.d("layoutForOrientation() sermoninfo is null, loading metadata");
            if (mBoundService != null)
              {
                Ln.d("layoutForOrientation() loading metadata from service");
                sermoninfo = mBoundService.getMetadata();
              }
            else
              {
                Ln.d("layoutForOrientation() loading metadata over network");
                loadMetadata();
              }
          }
        else if (sid != null)
          {
            Ln.d("layoutForOrientation() sid is not null, sid=" + sid);

            if (mBoundService != null)
              {
                if (mBoundService.getMetadata() != null)
                  {
                    Ln.d("layoutForOrientation() bound to service, sid="
                        + mBoundService.getMetadata().getSermonID());

                    if (!sid.equals(mBoundService.getMetadata().getSermonID()))
                      {
                        // ensure the sid of activity and service match
                        //  because this can be potentially confusing in user interface
                        sermoninfo = mBoundService.getMetadata();
                        Ln.d("layoutForOrientation() using service metadata");
                      }
                  }
              }
          }
        else
          {
            Ln.d("layoutForOrientation() sid is null");
          }
        
        // The layout resource is chosen by orientation and phone or tablet screen. An orientation
        // that is neither landscape nor portrait keeps the current content view.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
          {
            Ln.d("layoutForOrientation() using landscape layout");
            try {
              if (saWebViewActivity.isPhoneScreen())
                {
                  setContentView(R.layout.player_phone_landscape);
                }
              else
                {
                  setContentView(R.layout.player_tablet_landscape);
                }
            } catch (Exception ex)
              {
                Ln.d(ex, "Could not inflate layout");
                // When inflation fails, the user sees a toast and finish is requested.
                Toast.makeText(this, R.string.string_inflate_error, Toast.LENGTH_SHORT).show();
                finish();
              }

            ImageView pic = (ImageView) findViewById(R.id.audioplayerspeaker);
            // get background bitmap
            Bitmap above = BitmapFactory.decodeResource(getResources(),
                R.drawable.sa2014_audio_nowplaying_speaker_above);
            // The speaker image is loaded only when it is still missing and metadata exists, so it
            // is fetched once per activity instance.
            if (speaker_orig == null && sermoninfo != null)
              {
                Ln.d("Calling loadImageFromURL with [" + sermoninfo.getSpeakerThumbURL() + "]");
                speaker_orig = saCommon.loadImageFromURL(sermoninfo.getSpeakerThumbURL());
              }
            if (speaker_orig != null)
              {
                // Size and offsets scale with the background's decoded width relative to 700 px. A
                // 1400 px wide background gives a factor of 2.0, a 96 px square speaker image, and
                // a draw position of (112, 232).
                double decode_scalefactor = (double) above.getWidth() / 700.0;
                int speaker_width = (int) Math.floor(48.0 * decode_scalefactor);
                int speaker_height = speaker_width;

                Bitmap temp = saCommon.getRoundedRectBitmap(speaker_orig, speaker_orig.getHeight());
                Bitmap speaker = Bitmap.createScaledBitmap(temp, speaker_width, speaker_height, false);

                // decodeResource returns an immutable bitmap, and a Canvas needs a mutable one, so
                // the speaker is drawn onto an ARGB_8888 copy.
                Bitmap background = above.copy(Bitmap.Config.ARGB_8888, true);

                Canvas canvas = new Canvas(background);

                int xval = (int) Math.floor(56.0 * decode_scalefactor);
                int yval = (int) Math.floor(116.0 * decode_scalefactor);
                Ln.d("layoutForOrientation()      background is " + above.getWidth() + " x "
                    + above.getHeight());
                Ln.d("layoutForOrientation()    scale factor is " + decode_scalefactor);
                Ln.d("layoutForOrientation()  speaker square is " + speaker_width);
                Ln.d("layoutForOrientation()         speaker is " + speaker.getWidth() + " x "
                    + speaker.getHeight());
                Ln.d("layoutForOrientation()        draw pos is " + xval + " x " + yval);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                canvas.drawBitmap(speaker, xval, yval, paint);

                pic.setImageBitmap(background);
                
                pic.setVisibility(View.VISIBLE);
              }
            else
              {
                // Without a speaker image, the composited picture is hidden instead of showing the
                // bare background.
                pic.setVisibility(View.GONE);
              }
          }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
          {
            Ln.d("layoutForOrientation() using portrait layout");
            try {
              if (saWebViewActivity.isPhoneScreen())
                {
                  setContentView(R.layout.player_phone_portrait);
                }
              else
                {
                  setContentView(R.layout.player_tablet_portrait);
                }
            } catch (Exception ex)
              {
                Ln.d(ex, "Could not inflate layout");
                Toast.makeText(this, R.string.string_inflate_error, Toast.LENGTH_SHORT).show();
                finish();
              }
          }
        
        // Runs for every orientation because setContentView has just replaced the view. Views from
        // the previous layout no longer exist.
        ImageView pic = (ImageView) findViewById(R.id.ImageView01);
        pic.setImageResource(R.drawable.chromecast_playerback2);
        
        TextView sermon = (TextView) findViewById(R.id.AudioViewSermonLine);
        TextView speaker = (TextView) findViewById(R.id.AudioViewSpeakerLine);
        TextView church = (TextView) findViewById(R.id.AudioViewChurchLine);

        // For a live webcast, the seek bar is hidden and the labels come from saJSON source info
        // for the webcast source. Metadata or the bound service below may overwrite those labels.
        if (livewebcast != null)
          {
            SeekBar seekbar = (SeekBar) findViewById(R.id.player_seekbar);
            seekbar.setEnabled(false);
            seekbar.setVisibility(View.INVISIBLE);
            blankElapsedRemainingFields();
            
            sermon.setText(getResources().getString(R.string.sachromecast_livewebcast));
            saJSONSourceInfo src = saJSON.getSourceInfo(this, livewebcast);
            if (src != null)
              {
                speaker.setText(src.getLiveWebcastTitle());
                church.setText(src.getLiveWebcastSubtitle());
              }
          }

        if (sermoninfo != null)
          {
            sermon.setText(sermoninfo.getShortTitle());
            speaker.setText(sermoninfo.getSpeaker());
            church.setText(sermoninfo.getShortSourceDesc());
          }

        // The new layout has lost the status text, so a connecting state is written again.
        if (isConnecting)
          {
            performCastConnecting();
          }
        
        // A bound service is the final source for the three labels. For a live webcast, its own
        // title and subtitle override whatever was set above.
        if (mBoundService != null)
          {
            if (mBoundService.isLiveWebcast())
              {
                sermon.setText(getResources().getString(R.string.sachromecast_livewebcast));
                speaker.setText(mBoundService.getLiveWebcastTitle());
                church.setText(mBoundService.getLiveWebcastSubtitle());
              }
            else
              {
                if (sermoninfo == null)
                  {
                    if (mBoundService != null)
                      {
                        sermoninfo = mBoundService.getMetadata();
                      }
                  }
                
                if (sermoninfo != null)
                  {
                    sermon.setText(sermoninfo.getShortTitle());
                    speaker.setText(sermoninfo.getSpeaker());
                    church.setText(sermoninfo.getShortSourceDesc());
                  }
              }
          }
        
        // Being bound counts as connected here. A connecting state is promoted by
        // performCastConnect, which replaces the connecting text written just above, and the seek
        // bar is synced at once instead of waiting for the next position update.
        if (mBoundService != null)
          {
            setupSeekBar(mBoundService.getDuration());
            updateSeekBarPosition(mBoundService.getCurrentPosition(), mBoundService.getDuration());
            
            if (isConnecting || isConnected)
              {
                performCastConnect();
              }
          }

        // The fresh layout's play/pause button is set to the play drawable when the last broadcast
        // said PAUSED.
        if (isPlaying == false)
          {
            togglePlaying();
          }
      }

    /**
     * Starting the service, rather than binding it, lets playback on the device outlast this
     * activity's bindings. The activity binds only after the service broadcasts READY.
     */
    private void launchService()
      {
        Intent svcIntent = new Intent(this, saChromecastService.class);
        svcIntent.putExtra("url", rawurl);
        if (livewebcast != null)
          {
            Ln.d("adding extra for live webcast");
            svcIntent.putExtra("livewebcast", livewebcast);
          }
        startService(svcIntent);
      }
    
    /**
     * A service that is still playing is left running, so casting continues after the screen
     * closes. Only an idle service is unbound and told to shut down. finish then lets onPause do
     * the finishing cleanup.
     */
    private void handleBackButton()
      {
        if (mBoundService != null)
          {
            if (mBoundService.isPlaying() == false)
              {
                // nothing is playing, so shut down the service normally
                unbindFromService();
                mBoundService.shutdownNormally();
                mBoundService = null;
                mIsBound = false;
              }
          }
        
        finish();
      }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
      {
        // The theme is set before super.onCreate, so the action bar and views are created with it.
        setTheme(R.style.SAActionBarThemeCompat);
        super.onCreate(savedInstanceState);

        if (saChromecastUtil.checkForGooglePlayServices(this) == false)
          {
            Ln.d("Google Play services are not available...");
            Toast.makeText(this, R.string.sachromecast_nogoogleplay, Toast.LENGTH_SHORT).show();
            finish();
          }
        else
          {
            Ln.d("Google Play services available...");
          }

        // Set up the action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.sachromecast_actionbar_title));
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
            R.color.sa_actionbar_bkg2014)));
        // The microphone icon is skipped on Kindle devices.
        if (!saWebViewActivity.isKindle())
          actionBar.setIcon(R.drawable.sa2014ab_mic);
        actionBar.show();

        Intent caller_intent = this.getIntent();
        if (caller_intent == null)
          {
            Ln.d("Null intent! Finishing!");
            finish();
          }
        Ln.d("Is it a live webcast?");
        // A non-null "livewebcast" extra makes this a live-webcast session. Otherwise livewebcast
        // is reset to null.
        if (caller_intent.getStringExtra("livewebcast") != null)
          {
            Ln.d("Yes");
            livewebcast = caller_intent.getStringExtra("livewebcast");
          }
        else
          {
            Ln.d("No");
            livewebcast = null;
          }
        
        if (caller_intent.getStringExtra("url") != null)
          {
            url = caller_intent.getStringExtra("url");
            if (url != null)
                Ln.d("Got url as [" + url + "]");
            else
                Ln.d("URL is null");
          }
        else
          {
            Ln.d("URL is null");
          }
        // The URL is kept unchanged in rawurl for launchService. loadMetadata parses url
        // separately.
        rawurl = url;
        
        // Configure Cast device discovery
        mMediaRouter = MediaRouter.getInstance(getApplicationContext());
        mMediaRouteSelector = new MediaRouteSelector.Builder()
            .addControlCategory(
                CastMediaControlIntent.categoryForCast(getResources().getString(R.string.sachromecast_app_id)))
            .build();
        mMediaRouterCallback = new MyMediaRouterCallback();

        // The layout must exist before the findViewById calls below. At this point no service is
        // bound, so only metadata and labels are applied.
        layoutForOrientation();

        // Chromecast usage needs to disable seekbar user actions
        final SeekBar seekbar = (SeekBar) findViewById(R.id.player_seekbar);
        // Controls stay disabled until a READY broadcast leads to bindToService, whose connection
        // enables the buttons and sets up the seek bar.
        seekbar.setEnabled(false);

        disableControls();

        // set up broadcast listener to listen to what the Service is doing
        registerReceiver(chromecast_receiver, new IntentFilter(
            "com.calverel.android.sermons.service_chromecast.STATE_CHANGE"));

        if (saChromecastUtil.isChromecastServiceRunning(this))
          {
            Ln.d("Chromecast service is already running. Is it ours?");
            // Compares the process running the cast service with this package. A foreign service
            // with no other CalveRel apps running leads to no action.
            String proc_name = saChromecastUtil.getProcessForChromecastService(this);
            // The Cast service runs in another package's process. If other CalveRel apps are
            // running, a dialog that cannot be dismissed is shown, and its only button closes this
            // activity.
            if (proc_name != null && proc_name.equals(getPackageName()))
              {
                // our service is running
                Ln.d("This is our service");
              }
            else
              {
                Ln.d("No, not our service");
                if (saCommon.areOtherCalveRelAppsRunning(this))
                  {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(
                      getResources().getString(R.string.sachromecast_multiple_app_title));
                    builder.setMessage(
                      getResources().getString(R.string.sachromecast_multiple_app_message));
                    // Not cancelable, so back or an outside tap cannot dismiss it; the dialog's
                    // only button closes the activity.
                    builder.setCancelable(false);
                    builder.setNegativeButton(
                      getResources().getString(R.string.sachromecast_multiple_app_stop),
                      new DialogInterface.OnClickListener()
                        {
                          public void onClick(DialogInterface dialog, int id)
                            {
                              finish();
                            }
                        });
                    AlertDialog alert = builder.create();
                    alert.show();
                  }
              }
          }

        // Same cast category as the selector. If the router's current route already supports it,
        // the screen goes straight to connecting instead of showing the device picker.
        String castCategory = CastMediaControlIntent.categoryForCast(getResources().getString(R.string.sachromecast_app_id));
        if (mMediaRouter.getSelectedRoute().supportsControlCategory(castCategory))
          {
            // Chromecast is selected as the current route, so launch service
            Ln.d("Route looks like a Chromecast");

            performCastConnecting();
            
            if (saChromecastUtil.isChromecastServiceRunning(this))
              {
                tellChromecastServiceToBroadcast();
              }
            else
              {
                // launch a new service instance
                launchService();
              }
            // The device name is read here for later status text. performCastConnecting does not
            // use it, but performCastConnect does.
            mSelectedDevice = CastDevice.getFromBundle(mMediaRouter.getSelectedRoute().getExtras());
            friendlyName = mSelectedDevice.getFriendlyName();
          }
        else
          {
            Ln.d("Route is not for a Chromecast");
            
            // Without a cast route, the discover service is bound, and its connection opens the
            // device list.
            bindToDiscoverService();
          }
        
      } // onCreate

    @Override
    protected void onStart()
      {
        super.onStart();
      }

    @Override
    protected void onResume()
      {
        super.onResume();

        // Active scanning runs while the screen is in front. The callback is removed only in
        // onPause when the activity is finishing.
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
            MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        
        // the broadcast listener registered in onCreate stays until the screen finishes
      }

    @Override
    protected void onPause()
      {
        Ln.d("onPause() - PAUSE!");
        super.onPause();
        
        // Cleanup happens only on finishing, so an ordinary pause keeps receiving service
        // broadcasts. onDestroy repeats the unregister, and the resulting exception is caught.
        if (isFinishing())
          {
            mMediaRouter.removeCallback(mMediaRouterCallback);
            try {
              unregisterReceiver( this.chromecast_receiver );
            } catch (Exception ex)
              {
                Ln.d(ex, "can't unregisterReceiver(chromecast_receiver)");
              }
          }
      }

    @Override
    protected void onStop()
      {
        Ln.d("onStop() - STOP!");
        super.onStop();
        
        // Unbinding does not stop the started cast service, so playback continues while the screen
        // is stopped. The next READY broadcast rebinds.
        if (mBoundService != null)
          {
            Ln.d("onPause() - unbinding from discover service");
            unbindFromService();
            mIsBound = false;
          }
        if (mBoundDiscoverService != null)
          {
            Ln.d("onPause() - unbinding from chromecast service");
            
            unbindFromDiscoverService();
            mIsBoundDiscover = false;
          }
      }

    @Override
    protected void onDestroy()
      {
        Ln.d("onDestroy() - DESTROY!");
        super.onDestroy();
       
        mSelectedDevice = null;

        try {
          // The receiver may already have been unregistered in onPause. The exception from the
          // second attempt is caught.
          unregisterReceiver( this.chromecast_receiver );
        } catch (Exception ex)
          {
            Ln.d(ex, "can't unregisterReceiver(chromecast_receiver)");
          }
      }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
      {
        Ln.d("key down");
        // Back is consumed here so handleBackButton decides whether to shut down the service.
        // Other keys return false and are not handled by this method.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
          {
            Ln.d("Back!");
            handleBackButton();
            return true;
          }
        else
            return false;
      }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
      {
        // Only the view is rebuilt. Fields such as sermoninfo, speaker_orig, the connection flags
        // and mBoundService carry over and are reapplied by layoutForOrientation.
        super.onConfigurationChanged(newConfig);
        
        Ln.d("window configuration change");

        // replace the layout with the layout of the requested orientation
        layoutForOrientation();
      }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
      {
        Ln.d("onOptionsItemSelected called");

        // Handle item selection
        switch (item.getItemId())
          {
            // The Up button and the menu's back item both go through handleBackButton, so all
            // three exits apply the same shutdown rule.
            case android.R.id.home:
              handleBackButton();
              return true;

            case R.id.back:
              handleBackButton();
              return true;
              
            default:
                return super.onOptionsItemSelected(item);
          }
      }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
      {
        Ln.d("onCreateOptionsMenu called");
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chromecast, menu);

        MediaRouteActionProvider mediaRouteActionProvider = 
          (MediaRouteActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.media_route_menu_item));
        // The route button lists only routes matching the cast selector built in onCreate.
        mediaRouteActionProvider.setRouteSelector(mMediaRouteSelector);
        return true;
      }

    @Override 
    public boolean dispatchKeyEvent(KeyEvent event)
      {
        Ln.d("dispatchKeyEvent called");
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        Ln.d(" keycode = " + keyCode + " - and up=" + KeyEvent.KEYCODE_VOLUME_UP + ", down=" + KeyEvent.KEYCODE_VOLUME_DOWN);
        // Volume keys are consumed for both press and release so they never change local volume.
        // Only ACTION_DOWN, including auto-repeat presses, sends volumeUp or volumeDown to the
        // bound service. Every other key goes to the superclass, which lets back reach onKeyDown.
        switch (keyCode)
          {
            case KeyEvent.KEYCODE_VOLUME_UP:
              {
                Ln.d("code is up");
                if (action == KeyEvent.ACTION_DOWN)
                  {
                    Ln.d("action is down");
                    if (mBoundService != null)
                        mBoundService.volumeUp();
                  }
                return true;
              }
            case KeyEvent.KEYCODE_VOLUME_DOWN:
              {
                Ln.d("code is down");
                if (action == KeyEvent.ACTION_DOWN)
                  {
                    Ln.d("action is down");
                    if (mBoundService != null)
                        mBoundService.volumeDown();
                  }
                return true;
              }
            default:
                return super.dispatchKeyEvent(event);
          }
      }
    
    /**
     * Needs metadata with a non-empty sermon ID. It opens saWebViewActivity with "gotosid" and
     * CLEAR_TOP, then finishes even when startActivity throws.
     */
    public void clickGoToSermon(View v)
      {
        if (sermoninfo == null)
            return;

        Ln.d("clickNowPlayingBlurb - Text field tapped!");

        // if there is a sermon ID for this sermon, go to it via the
        // saWebViewActivity, using gotosid

        if ((sermoninfo.getSermonID() != null)
            && (sermoninfo.getSermonID().equals("") == false))
          {
            Ln.d("clickNowPlayingBlurb - Going to sid=" + sermoninfo.getSermonID());

            Intent webIntent = new Intent(this, saWebViewActivity.class);
            webIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            webIntent.putExtra("gotosid", sermoninfo.getSermonID());
            webIntent.setClass(this, saWebViewActivity.class);
            try
              {
                startActivity(webIntent);
              } catch (RuntimeException e)
              {
                Ln.d("clickGoToSermon RuntimeException " + e.toString());
              }
            
            finish();
          }
        else
          {
            Ln.d("clickNowPlayingBlurb - SID is null or blank, ignoring tap.");
          }
      }
    
    /**
     * Tests the tap against one rectangle anchored at the title's screen position. Its width is
     * the widest of the three lines and its height is their summed heights. Example: a title at
     * (40, 300) with widths 500/420/380 and heights 30/24/24 gives x from 40 to 540 and y from 300
     * to 378, with the edges excluded. Only ACTION_DOWN is tested, and the event always goes on to
     * super.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
      {
        // attempt to get finer granularity for Go To Sermon button!
        Ln.d("onTouchEvent called...");

        TextView player_title = (TextView) findViewById(R.id.AudioViewSermonLine);
        TextView player_speaker = (TextView) findViewById(R.id.AudioViewSpeakerLine);
        TextView player_church = (TextView) findViewById(R.id.AudioViewChurchLine);

        int[] win_topleft_xy = new int[2];
        int[] win_topleft_xy2 = new int[2];
        int[] win_topleft_xy3 = new int[2];
        
        player_title.getLocationOnScreen(win_topleft_xy);
        player_speaker.getLocationOnScreen(win_topleft_xy2);
        player_church.getLocationOnScreen(win_topleft_xy3);

        
        int total_x = Math.max(player_title.getWidth(), Math.max(player_speaker.getWidth(), player_church.getWidth()));
        int total_y = player_title.getHeight() + player_speaker.getHeight() + player_church.getHeight();
        int win_topleft_x = win_topleft_xy[0];
        int win_topleft_y = win_topleft_xy[1];
        int win_topright_x = win_topleft_x + total_x;
        int win_botleft_y = win_topleft_y + total_y;
        
        Ln.d("Is the tap on the text fields?");
        Ln.d("Top (x,y) = (" + win_topleft_x + ", " + win_topleft_y + ")");
        Ln.d("Bot (x,y) = (" + win_topright_x + ", " + win_botleft_y + ")");

        int tap_x = (int) Math.floor(event.getX());
        int tap_y = (int) Math.floor(event.getY());
        Ln.d("Tap (x,y) = (" + tap_x + ", " + tap_y + ")");

        if ((event.getAction() == MotionEvent.ACTION_DOWN) == false)
          {
            // don't care about these events
            Ln.d("Not a down event, we don't care.");
          }
        else if ((tap_x > win_topleft_x) && (tap_x < win_topright_x) && (tap_y > win_topleft_y) && (tap_y < win_botleft_y))
          {
            Ln.d("Yes! Ignoring tap");
            clickGoToSermon(null);
          }
        else
          {
            Ln.d("No!");
          }
        
        return super.onTouchEvent(event);
      }

    /**
     * Keeps the screen in step with route changes made from the action-bar button while the
     * callback is registered.
     */
    private class MyMediaRouterCallback extends MediaRouter.Callback
      {

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info)
          {
            Ln.d("onRouteSelected");

            // A new selection starts a service when none is running and rebuilds the layout.
            // Otherwise the running service is asked to rebroadcast, and its READY broadcast
            // updates the screen.
            mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
            friendlyName = mSelectedDevice.getFriendlyName();
            performCastConnecting();
            
            if (saChromecastUtil.isChromecastServiceRunning(saChromecastActivity.this))
              {
                tellChromecastServiceToBroadcast();
              }
            else
              {
                // launch a new service instance
                launchService();
                
                layoutForOrientation();
              }
          }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info)
          {
            Ln.d("onRouteUnselected: info=" + info);
            // Unselecting a route clears the device, disables the buttons and seek bar, and shows
            // the disconnected text. The cast service is not stopped here.
            mSelectedDevice = null;
            friendlyName = null;
            
            disableControls();
            
            performCastDisconnect();
          }

      }
  }
