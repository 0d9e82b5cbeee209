/*
 * Shows the player screen for audio played by saService. It binds to the service, fills the title,
 * speaker and church lines, album art and an optional speaker picture, and drives the seek bar,
 * time labels and the play/pause, rewind, fast forward, playback speed and playlist mode buttons.
 * Three broadcast receivers carry state from the service (play state, playlist mode and speed
 * label), and each ends by calling layoutForOrientation, which inflates a fresh layout and fills
 * every view from the bound service. layoutForOrientation does nothing until fullyloaded is set,
 * which happens only after the background poll queued in onServiceConnected has waited for the
 * service's media player. onStop weighs stopServiceOnExit, menuExit and the player's paused state
 * to decide whether the service is stopped or keeps playing after the screen closes.
 */
package com.calverel.android.sermons.service;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.sermons.Threads.ThreadPool;
import com.calverel.android.sermons.saCommon;
import com.calverel.android.sermons.saWebViewActivity;
import com.calverel.android.sermons.service_controls.saControlsPositionListener;
import com.calverel.android.sermons.settings.saSettings;
import com.calverel.android.sermons.utils.PlayItem;

import roboguice.util.Ln;

public class saServiceViewActivity extends Activity{
	/**
	 * Text shown in the vsp_display view; it starts as "1.0x", is replaced in onCreate from the
	 * saved preference and is replaced again by each VSP_STATE_CHANGE broadcast.
	 */
	private String vsp_state = "1.0x";

    /** VSP STATE receiver */

    private final BroadcastReceiver vsp_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Ln.d("vsp_receiver called");
            String newstate = intent.getStringExtra("new_vsp_state");
            if(null == newstate){
                Ln.d("vsp_receiver new state is ... null!");
                return;
            }
            vsp_state = newstate;
            Ln.d("vsp_receiver new state is [" + vsp_state + "]");
            layoutForOrientation();
        }
    };

    /** PLAYLIST STATE receiver */

    private String playlist_state = "NONE";

    /**
     * Stores the new_state extra in playlist_state and rebuilds the layout, where setPlaylistState
     * maps ONCE, CONTINUOUS and SHUFFLE to an icon and hides the button for any other value,
     * including the initial NONE.
     */
    private final BroadcastReceiver playlist_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Ln.d("playlist_state_receiver called");
            String newstate = intent.getStringExtra("new_state");
            if(null == newstate){
                Ln.d("playlist_state_receiver new state is ... null!");
                return;
            }
            playlist_state = newstate;
            Ln.d("playlist_state_receiver new state is [" + playlist_state + "]");
            layoutForOrientation();
        }
    };

    /** SERVICE broadcast receiver */

	private final BroadcastReceiver service_receiver = new BroadcastReceiver() {
		// Acts on the StateChange extra: NATURALEND, ABORT and STOP close the screen, PAUSE shows
		// the play icon, and every other value is handled as a start or resume.
		@Override
	    public void onReceive(Context context, Intent intent) {
	        Ln.d("SVA service_receiver called!");
	        Ln.d("SVA service_receiver     Title=" + intent.getStringExtra("Title"));
	        Ln.d("SVA service_receiver   Speaker=" + intent.getStringExtra("Speaker"));
	        Ln.d("SVA service_receiver    Church=" + intent.getStringExtra("Church"));
	        Ln.d("SVA service_receiver    Source=" + intent.getStringExtra("Source"));
	        Ln.d("SVA service_receiver       SID=" + intent.getStringExtra("SID"));
            Ln.d("SVA service_receiver      Mode=" + intent.getStringExtra("Mode"));
            Ln.d("SVA service_receiver  Download=" + intent.getStringExtra("Download"));
            Ln.d("SVA service_receiver New State=" + intent.getStringExtra("StateChange"));

	        String new_state = intent.getStringExtra("StateChange");

            if(new_state.equals("NATURALEND")){
                // the service already stopped itself so just close the window
                Ln.d("SVA service_receiver Sermon stopped playing naturally");
                saServiceViewActivity.this.finish();
            } else if(new_state.equals("ABORT")){
                Ln.d("SVA service_receiver Service shut down unconditionally");
                saServiceViewActivity.this.finish();
            } else if(new_state.equals("STOP")){
                // service stopped, we have to leave
                Ln.d("SVA service_receiver got stop");
                saServiceViewActivity.this.finish();
            } else if(new_state.equals("PAUSE")){
                Ln.d("SVA service_receiver got stop or pause");
                // PAUSE only swaps the button image to the play icon; the player itself is not
                // touched here.
                togglePlaying();
            }
            else {
                Ln.d("SVA service_receiver got start or resume");

                // Radio stream text changes with each broadcast, so title, speaker and church are
                // cached in the lastRadio fields and compared first. An identical triple returns
                // early and skips rebuilding the layout.
                togglePaused();
                if(intent.getStringExtra("Mode").equals("radio")){
                    if(lastRadioTitle.equals(intent.getStringExtra("Title")) &&
                        lastRadioSpeaker.equals(intent.getStringExtra("Speaker")) &&
                        lastRadioSource.equals(intent.getStringExtra("Church"))
                    ){
                        Ln.d("SVA service_receiver no change, not updating");
                        return;
                    }
                    // save state, and take action if screen is active
                    lastRadioTitle = intent.getStringExtra("Title");
                    lastRadioSpeaker = intent.getStringExtra("Speaker");
                    lastRadioSource = intent.getStringExtra("Church");
                    // The sid saved here is what enables tapping the text to open the sermon page
                    // and drawing the speaker picture on the next rebuild.
                    sid=intent.getStringExtra("SID");
                    is_download=intent.getStringExtra("Download").equals("yes");
                }
                // Non-radio items reach this call on every start or resume broadcast, so their
                // views are refreshed from the service's current PlayItem.
                layoutForOrientation();
            }
	    }
	};

    /** SERVICE MANAGEMENT **/

    private boolean mIsBound = false;
    /**
     * Service instance taken from the local binder. It is set in onServiceConnected and cleared in
     * onServiceDisconnected, so it can be null whenever the service is not connected.
     */
    private saService mBoundService = null;
    /**
     * Loading dialog shared by onServiceConnected and DownloadAlbumArt. The non-radio paths set it
     * to null after dismissing it, so later null checks skip it.
     */
    private ProgressDialog pd = null;
    /**
     * Read in onStop and onDestroy, where the service is stopped only when this is true together
     * with the paused conditions there. Only the Stop and Continue menu item sets it to false.
     */
    private boolean stopServiceOnExit = true;
    /**
     * Set when the polling thread finds no media player. onStop then skips saving the position and
     * sends the stop broadcast with no item.
     */
    private boolean unconditionalExit = false;
    private boolean menuExit = false; // set by menu to make exit decisions with certainty
    /**
     * Last radio title, speaker and church shown on screen. They stay empty until
     * onServiceConnected fills defaults from resources, and lastRadioSpeaker also names the
     * speaker image file as the name plus ".png".
     */
    private String lastRadioTitle = "";
    private String lastRadioSpeaker = "";
    private String lastRadioSource = "";
    private boolean is_download = false;
    /**
     * Sermon id of the current item. A null or empty value makes taps on the text do nothing and
     * hides the landscape speaker picture.
     */
    private String sid = null;
    private boolean userPaused = false;
    /**
     * Set by layoutForOrientation when no speaker image can be loaded, so that clickGoToSermon
     * ignores taps in that case.
     */
    private boolean do_not_click_speaker = false;

    /**
     * Created once in onCreate and reused by each doBindService call from onResume and by
     * doUnbindService.
     */
    private ServiceConnection mConnection = null;
    /**
     * Guards layoutForOrientation until the polling thread from onServiceConnected finishes,
     * whether the player became ready or the 30-second limit ran out.
     */
    private boolean fullyloaded = false;
    /**
     * Created at the end of onCreate, used for play counts and saved positions, and released in
     * onDestroy.
     */
    private saSettings mySettings = null;

    /**
     * Only passes the intent to the superclass. Since setIntent is not called, getIntent() still
     * returns the intent that first started the activity.
     */
    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

    /**
     * Opens saWebViewActivity at the current sid through the gotosid extra and then closes this
     * screen. Does nothing when no speaker image was found or sid is null or empty.
     */
    public void clickGoToSermon(View v){
        if(do_not_click_speaker){
            return;
        }
        Ln.d("clickNowPlayingBlurb - Text field tapped!");
        if((null == sid) || (sid.equals(""))){
            Ln.d("clickNowPlayingBlurb - SID is null or blank, ignoring tap.");
        }
        else{
            Ln.d("clickNowPlayingBlurb - Going to sid=" + sid);
            Intent i = new Intent(this, saWebViewActivity.class);
            // CLEAR_TOP reuses an existing saWebViewActivity in the task and removes the
            // activities above it, this one included.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("gotosid", sid);

            i.setClass(this, saWebViewActivity.class);
            try {
                startActivity(i);
            }
            catch (RuntimeException e){
                Ln.d("clickGoToSermon RuntimeException " + e.toString());
            }
            // finish runs even when startActivity throws, so a failed launch still leaves the
            // player screen.
            saServiceViewActivity.this.finish();
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Ln.d("player window configuration change");
		layoutForOrientation();
	}

	/**
	 * Treats a down press inside one box covering the three text lines as a tap on the now-playing
	 * text. The box starts at the sermon line's screen position, is as wide as the widest line and
	 * as tall as the three heights added together. Example: the sermon line at (40, 300), widths
	 * 200, 260 and 180 and heights of 30 each give x from 40 to 300 and y from 300 to 390, with
	 * both edges excluded.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    Ln.d("onTouchEvent called...");
	    TextView t1 = (TextView) findViewById(R.id.AudioViewSermonLine);
	    TextView t2 = (TextView) findViewById(R.id.AudioViewSpeakerLine);
	    TextView t3 = (TextView) findViewById(R.id.AudioViewChurchLine);
	    int[] pos1 = new int[2];
	    int[] pos2 = new int[2];
	    int[] pos3 = new int[2];
	    t1.getLocationOnScreen(pos1);
	    t2.getLocationOnScreen(pos2);
	    t3.getLocationOnScreen(pos3);
	    int maxwidth = Math.max(t1.getWidth(),Math.max(t2.getWidth(),t3.getWidth()));
	    int totalheight = t1.getHeight()+t2.getHeight()+t3.getHeight();
	    int x1 = pos1[0];
	    int y1 = pos1[1];
	    int x2 = x1+maxwidth;
	    int y2 = y1+totalheight;
	    Ln.d("Is the tap on the text fields?");
	    Ln.d("Top (x,y) = (" + x1 + ", " + y1 + ")");
	    Ln.d("Bot (x,y) = (" + x2 + ", " + y2 + ")");
	    int xpos = (int)Math.floor(event.getX());
	    int ypos = (int)Math.floor(event.getY());
	    Ln.d("Tap (x,y) = (" + xpos + ", " + ypos + ")");
	    if(event.getAction() == MotionEvent.ACTION_DOWN){
		    if(xpos > x1 && xpos < x2 && ypos > y1 && ypos < y2){
		        Ln.d("Yes! Ignoring tap");
		        // A hit opens the sermon page. clickGoToSermon never reads its View argument, so
		        // passing null is allowed.
		        clickGoToSermon(null);
		    }else{
		        Ln.d("No!");
		    }
	    }else{
	        Ln.d("Not a down event, we don't care.");
	    }
	    // The event always goes on to the superclass, so a hit on the text does not consume it.
	    return super.onTouchEvent(event);
	}

	/**
	 * Rebuilds the whole screen by inflating the phone or tablet layout for the current
	 * orientation and, when bound to a service with a media player, filling every view from the
	 * playing item. setContentView replaces all views, so icons, listeners and labels are set
	 * again here, which is why the receivers and onConfigurationChanged call this method.
	 */
	private void layoutForOrientation(){
		// Returns early until the service poll sets fullyloaded, so the call from onResume on
		// first start stops here.
		if(! fullyloaded){
			Ln.d("SERVICE VIEW: layoutForOrientation() not fully loaded");
			return;
		}
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			Ln.d("SERVICE VIEW: layoutForOrientation() using landscape layout");
			try {
                if(saWebViewActivity.isPhoneScreen()){
				    setContentView(R.layout.player_phone_landscape);
                }
                else{
                    setContentView(R.layout.player_tablet_landscape);
                }
			}
			catch(Exception e){
				Ln.d(e, "Could not inflate layout");
				Toast.makeText(saServiceViewActivity.this, R.string.string_inflate_error, Toast.LENGTH_SHORT).show();
				saServiceViewActivity.this.finish();
			}
			// Speaker picture view in landscape.
			ImageView speakerView = (ImageView) findViewById(R.id.audioplayerspeaker);
		    // Only the landscape branch builds the speaker picture, and it does so only when a
		    // sermon id is known.
		    if((null == sid) || (sid.equals(""))){
		    	Ln.d("SERVICE VIEW: layoutForOrientation() blank or null SID no speaker");
				speakerView.setVisibility(View.INVISIBLE);
		    }
		    else {
		    	Ln.d("SERVICE VIEW: layoutForOrientation() sid: " + sid);
				// The background drawable is decoded to size and host the composite image. If
				// decoding runs out of memory, bgmap stays null and the NullPointerException
				// handler below skips drawing.
				Bitmap bgmap = null;
				try {
					bgmap = BitmapFactory.decodeResource(this.getResources(),
							R.drawable.sa2014_audio_nowplaying_speaker_above);
				} catch (OutOfMemoryError e) {
					Ln.d(e, "Bitmap can't be created");
				}
				// Speaker images are looked up by the cached speaker name plus .png, together with
				// sid and whether the playing item is a download.
				String filename = lastRadioSpeaker + ".png";
				Bitmap speaker = null;
				if(null != mBoundService){
					speaker = saCommon.getSpeakerImage(filename, sid, getBaseContext(), mBoundService.GetPlayingItem().isDownload());
				}
				// Without an image, the picture stays hidden and taps on the text lines are
				// ignored through do_not_click_speaker.
				if(null == speaker){
					do_not_click_speaker = true;
					speakerView.setVisibility(View.INVISIBLE);
				}
				else{
					do_not_click_speaker = false;
					try {
						// Placement is scaled by the background width divided by 700: the speaker
						// square is 48 units wide and its top-left corner sits at (56, 116) units.
						// Example: a background 1050 pixels wide gives factor 1.5, a 72-pixel
						// square and a draw position of (84, 174).
						int bgw = bgmap.getWidth();
						double wd = bgw;
						double factor = wd / 700.0;
						int dim = (int) Math.floor(48.0 * factor);
						double wf = 56.0 * factor;
						double hf = 116.0 * factor;
						int wi = (int) Math.floor(wf);
						int hi = (int) Math.floor(hf);
						// The speaker image is rounded using its own height as the size argument,
						// then scaled to a square of dim pixels with filtering turned off.
						Bitmap bmScaled = saCommon.getRoundedRectBitmap(speaker, speaker.getHeight());
						bmScaled = Bitmap.createScaledBitmap(bmScaled, dim, dim, false);
						// Drawing needs a mutable ARGB_8888 copy because a bitmap decoded from a
						// resource is immutable by default.
						Bitmap bm = bgmap.copy(Bitmap.Config.ARGB_8888, true);
						Canvas canvas = new Canvas(bm);
						Ln.d("SERVICE VIEW: layoutForOrientation() "
							+ "      background is "
							+ bgmap.getWidth()
							+ " x "
							+ bgmap.getHeight());
						Ln.d("SERVICE VIEW: layoutForOrientation() "
							+ "    scale factor is "
							+ factor);
						Ln.d("SERVICE VIEW: layoutForOrientation() "
							+ "  speaker square is "
							+ dim);
						Ln.d("SERVICE VIEW: layoutForOrientation() "
							+ "         speaker is "
							+ bmScaled.getWidth()
							+ " x "
							+ bmScaled.getHeight());
						Ln.d("SERVICE VIEW: layoutForOrientation() "
							+ "        draw pos is "
							+ wi
							+ " x "
							+ hi);
						Paint paint = new Paint();
						paint.setAntiAlias(true);
						canvas.drawBitmap(bmScaled, wi, hi, paint);
						speakerView.setImageBitmap(bm);
						speakerView.setVisibility(View.VISIBLE);
					}
					catch(OutOfMemoryError e){
						Ln.d(e, "Out of memory, not drawing bitmap");
					}
					catch(NullPointerException e) {
						Ln.d(e, "NPE, no bitmap to draw");
					}
				}
		    }
		}
		else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			// Portrait has no speaker picture step. Neither branch runs for other orientation
			// values, which leaves the current layout in place.
			Ln.d("SERVICE VIEW: layoutForOrientation() using portrait layout");
			try {
                if(saWebViewActivity.isPhoneScreen()){
				    setContentView(R.layout.player_phone_portrait);
                }
                else{
                    setContentView(R.layout.player_tablet_portrait);
                }
			}
			catch(Exception e){
				Ln.d(e, "Could not inflate layout");
				Toast.makeText(saServiceViewActivity.this, R.string.string_inflate_error, Toast.LENGTH_SHORT).show();
				saServiceViewActivity.this.finish();
			}
		}
		// Filling the views needs both a live service object and the bound flag. Without a media
		// player, the newly inflated views keep their layout defaults.
		if((null != mBoundService) && mIsBound){
            Ln.d("SERVICE VIEW: layoutForOrientation() bound to service");
            if(null != mBoundService.mp){
            	Ln.d("SERVICE VIEW: layoutForOrientation() player isn't null, "
            		+ "so it's playing");
            	// Only a player that is not playing changes the icon here; otherwise the layout's
            	// icon stays until a state broadcast swaps it.
            	if(!mBoundService.isPlaying()){
                	togglePlaying();
            	}
            	// The playlist button appears only for downloaded items.
            	setPlaylistState(mBoundService.GetPlayingItem().isDownload());
				TextView vspview = ((TextView) findViewById(R.id.vsp_display));
            	if(null != vspview){
					vspview.setText(vsp_state);
            	}
                // The seek bar listener must be attached again because setContentView created a
                // new SeekBar. The position update then fills the bar and the time labels.
                setupSeekBar(mBoundService.getDuration());
                updateSeekBarPosition(mBoundService.getCurrentPosition(), mBoundService.getDuration());
                PlayItem playing = mBoundService.GetPlayingItem();
                TextView tview = (TextView) findViewById(R.id.AudioViewSermonLine);
				TextView sview = (TextView) findViewById(R.id.AudioViewSpeakerLine);
				TextView cview = (TextView) findViewById(R.id.AudioViewChurchLine);
				ImageView albumArtView = (ImageView) findViewById(R.id.ImageView01);
                // Radio items show the text cached from broadcasts instead of PlayItem fields, use
                // a built-in background image, and then hide the seek, skip and speed controls.
                if(playing.getRadio()){
                    Ln.d("SERVICE VIEW: layoutForOrientation() this is a radio stream.");
                    tview.setText(lastRadioTitle);
                    sview.setText(lastRadioSpeaker);
                    cview.setText(lastRadioSource);
                    Bitmap temp;
                    // getVCYRadio chooses between two built-in background drawables. A decode that
                    // returns null leaves the album art view as inflated.
                    if(playing.getVCYRadio()){
                        temp = BitmapFactory.decodeResource(
                            this.getResources(),
                            R.drawable.vcy_radio_playerback
                        );
                    }
                    else{
                        temp = BitmapFactory.decodeResource(
                            this.getResources(),
                            R.drawable.radio_playerback2
                        );
                    }
                    if(null != temp){
	                    albumArtView.setImageBitmap(temp);
                    }
                    setupForRadio();
                }
                else{
                    tview.setText(playing.getTitle());
                    sview.setText(playing.getSpeaker());
                    cview.setText(playing.getChurch());
                    albumArtView.setImageBitmap(playing.getImage());
                    // Non-radio items also refresh sid from the playing item, so taps and the next
                    // rebuild use the current sermon.
                    sid = playing.getSID();
                }
            }
            else{
                Ln.d("SERVICE VIEW: layoutForOrientation() player is null, not good");
            }
        }
        else{
            Ln.d("SERVICE VIEW: layoutForOrientation() not bound to service, not good");
        }
		Ln.d("SERVICE VIEW: layoutForOrientation() ends normally");
	}

	/** User has pressed rewind button (<<) */
	public void performRewind(View v){
        // Calls the service on a new thread so the rewind does not run on the UI thread. A
        // disconnected service makes the press do nothing.
        Ln.d("REWIND ui thread");
        new Thread(new Runnable() {
		    public void run() {
                Ln.d("REWIND in background thread");
                if ((null != mBoundService)) {
                    mBoundService.performRewind();
                }
		    }
		}).start();
    }

    /** User has pressed fast forward button (>>) */
	public void performFastForward(View v){
        // Same pattern as performRewind, with a null service check inside the new thread.
        Ln.d("FAST FORWARD ui thread");
        new Thread(new Runnable() {
			public void run() {
				Ln.d("FAST FORWARD in background thread");
				if((null != mBoundService)){
					mBoundService.performFastForward();
				}
			}
		}).start();
    }

	/** User has pressed the VSP change button */
	public void performVSPChange(View v){
        // On API 23 and above, a TOGGLE_VSP broadcast asks for a speed change, and the new label
        // only appears when vsp_receiver gets VSP_STATE_CHANGE. Older versions show an information
        // dialog whose button just closes it.
        Ln.d("VSP CHANGE ui thread");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            {
                Intent i = new Intent("com.calverel.android.sermons.service.TOGGLE_VSP");
                i.putExtra("vps_toggle", "toggle");
                sendBroadcast(i);
            }
        }
        else {
            // VSP is not available below API 23
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // set title
            alertDialogBuilder.setTitle(getResources().getText(R.string.vsp_unavailable_title));
            // set dialog message
            alertDialogBuilder
                    .setMessage(getResources().getText(R.string.vsp_unavailable_text));
            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setButton(getResources().getText(R.string.string_Ok), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // do nothing
                }
            });

            alertDialog.show();

        }
    }

    /** User has pressed the playlist change button (once, continuous, shuffle) */
	public void performPlaylistChange(View v){
        // This method leaves playlist_state alone. The screen changes only when a
        // PLAYLIST_STATE_CHANGE broadcast reaches playlist_receiver.
        Ln.d("PLAYLIST CHANGE ui thread");
        Intent i = new Intent("com.calverel.android.sermons.service.TOGGLE_PLAYLIST_MODE");
        i.putExtra("playlist_mode_toggle", "toggle");
        sendBroadcast(i);
    }

    /** Update play list indicator button */
    private void setPlaylistState(boolean is_playlist){
        // Callers pass whether the playing item is a download. The button is hidden for other
        // items and for any unknown playlist_state, and a layout without the button is logged and
        // left as is.
        Ln.d("PLAYLIST button setup");
        ImageButton b = ((ImageButton) findViewById(R.id.playlist_mode));
        if(null == b){
            Ln.d("PLAYLIST button is null...");
        }
        else {
            if(is_playlist){
                Ln.d("PLAYLIST button - this is a download, setting...");
                switch(this.playlist_state){
                    case "ONCE":
                        Ln.d("PLAYLIST button - state is ONCE");
                        b.setVisibility(View.VISIBLE);
                        b.setImageResource(R.drawable.sa2016_playlist_once);
                        break;
                    case "CONTINUOUS":
                        Ln.d("PLAYLIST button - state is CONTINUOUS");
                        b.setVisibility(View.VISIBLE);
                        b.setImageResource(R.drawable.sa2016_playlist_continuous);
                        break;
                    case "SHUFFLE":
                        Ln.d("PLAYLIST button - state is SHUFFLE");
                        b.setVisibility(View.VISIBLE);
                        b.setImageResource(R.drawable.sa2016_playlist_shuffle);
                        break;
                    default:
                        Ln.d("PLAYLIST button - state is unknown, error! hiding button...");
                        b.setVisibility(View.INVISIBLE);
                        break;
                }
            }
            else {
                Ln.d("PLAYLIST button - not a download, ignoring...");
                b.setVisibility(View.INVISIBLE);
            }
        }
    }

    /** Toggles button state from pause to play */
    private void togglePlaying(){
	    ImageButton b = (ImageButton) findViewById(R.id.player_playpause);
    	// A layout without the button is skipped, so a broadcast arriving on any layout changes
    	// nothing in that case.
    	if(null != b){
	        b.setImageResource(R.drawable.sa2014_player_play);
	    }
    }

    /** Toggles button state from play to pause */
    private void togglePaused(){
	    ImageButton b = (ImageButton) findViewById(R.id.player_playpause);
    	if(null != b){
	        b.setImageResource(R.drawable.sa2014_player_pause);
	    }
    }

    /** User has pressed the play/pause button */
    public void performPlayPause(View v){
        // This method leaves the icon alone; it changes when service_receiver gets the next state
        // broadcast.
        Ln.d("PLAY/PAUSE ui thread");
	    new Thread(new Runnable() {
			public void run() {
			    Ln.d("PLAY/PAUSE in background thread");
			    if(null != mBoundService){
			        mBoundService.performPlayPause();
			    }
			    else{
				    Ln.d("Service handle is null, ignoring");
			    }
			}
		}).start();
    }

    /** Remove seek bar and play timer when playing radio stream */
    private void setupForRadio(){
		// Precondition: the current layout holds the seek bar, both time labels, both skip buttons
		// and vsp_display, because each lookup is used without a null check.
		SeekBar bar = (SeekBar) findViewById(R.id.player_seekbar);
		bar.setVisibility(View.INVISIBLE);
		TextView e = (TextView) findViewById(R.id.player_time_elapsed);
		TextView r = (TextView) findViewById(R.id.player_time_remaining);
		e.setText("");
		r.setText("");
		ImageButton b = (ImageButton) findViewById(R.id.player_back);
		b.setVisibility(View.INVISIBLE);
		b = (ImageButton) findViewById(R.id.player_next);
		b.setVisibility(View.INVISIBLE);
		TextView vsp = (TextView) findViewById(R.id.vsp_display);
		vsp.setVisibility(View.INVISIBLE);
    }

    /** Initialize seek bar */
	private void setupSeekBar(long duration){
		// The listener treats progress as a percentage and seeks only when the user lifts the
		// thumb, converting the last progress value into milliseconds of the service's current
		// duration.
		Ln.d("Seek bar setup called");
		try {
			SeekBar bar = (SeekBar) findViewById(R.id.player_seekbar);
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				int progressChanged = 0;
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					progressChanged = progress;
				}
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				public void onStopTrackingTouch(SeekBar seekBar) {
					// convert percent to millisecond
					long dur = 0;
				    if((null != mBoundService)){
				        dur = mBoundService.getDuration();
				    }
					// Example: progress 25 on a 3,600,000 ms file gives newpos 900,000 ms. A
					// disconnected service gives dur 0 and no seek call.
					long newpos = (long) Math.floor((double)dur * ((double)progressChanged / 100.0));
			        Ln.d("seek percent=[" + progressChanged + "] newpos=[" + newpos + "/" + dur + "]");
				    if((null != mBoundService)){
				        mBoundService.performSeek(newpos);
				    }
				}
			});
			bar.setEnabled(true);
		}
		catch (NullPointerException e){
			// A layout without the seek bar throws on the listener call, and the bar is then left
			// without a listener.
			Ln.d(e, "seekbar");
		}
	}

    /** Use new position received from service to update seek bar and timer display */
	private void updateSeekBarPosition(long curPos, long fileTotal){
		// Called from the service's position listener and from layoutForOrientation. Radio items
		// and layouts without a seek bar are skipped. Example: 90,500 of 600,000 ms is 15.08
		// percent and is shown as 15; elapsed is 90,500 ms and remaining is 509,500 ms, shown with
		// a leading minus.
		if(mBoundService == null){
			return;
		}
        PlayItem playing = mBoundService.GetPlayingItem();
		if(playing.getRadio()){
			// we do nothing for radio
			return;
		}
		SeekBar bar = (SeekBar) findViewById(R.id.player_seekbar);
		if (null == bar) {
            // no seek bar in the current layout
			return;
		}
        double cp = curPos;
        double ft = fileTotal;
		// With a zero total, 0/0 gives NaN, which casts to 0, while a positive position gives
		// infinity, which casts to Integer.MAX_VALUE.
		double percent = cp / ft;
		percent = Math.floor(percent * 100.0);
		int percentAsInt = (int) percent;
		bar.setProgress(percentAsInt);
		TextView e = (TextView) findViewById(R.id.player_time_elapsed);
		// An int holds up to 2,147,483,647 ms, about 24.8 days, so the narrowing cast keeps normal
		// positions exact.
		int elapsed = (int) curPos;
		e.setText(saCommon.ms2hhmmssWithoutZeroHH(elapsed));
		TextView r = (TextView) findViewById(R.id.player_time_remaining);
		int remaining = (int) fileTotal - elapsed;
		r.setText("-" + saCommon.ms2hhmmssWithoutZeroHH(remaining));
	}

	/**
	 * Sets up the action bar, the receivers, the saved playlist and speed state, the service
	 * connection and a first layout that shows a connecting message. Binding itself happens in
	 * onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Ln.d("SERVICE VIEW: CREATE!");
		super.onCreate(savedInstanceState);
        {
            ActionBar actionBar = getActionBar();
            saCommon.setupActionBar(actionBar, this, R.string.actionbar_TitleAudioPlayer, true, true);
        }
		stopServiceOnExit = true;
		unconditionalExit = false;
        Ln.d("SERVICE VIEW: registering service receiver");
		// The receivers are registered here and again in onResume, and onPause unregisters them.
		// onDestroy's unregister calls tolerate receivers that are already gone.
		registerReceiver(service_receiver, new IntentFilter("com.calverel.android.sermons.service.STATE_CHANGE.goodnewsofjesus"));
		registerReceiver(playlist_receiver, new IntentFilter("com.calverel.android.sermons.service.PLAYLIST_STATE_CHANGE"));
		registerReceiver(vsp_receiver, new IntentFilter("com.calverel.android.sermons.service.VSP_STATE_CHANGE"));

        // read shared preference state

        Ln.d("PLAYLIST setting playlist state from preference...");
        String savedState;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        savedState = settings.getString(this.getResources().getString(R.string.playlist_state), "NONEERROR");
        Ln.d("PLAYLIST last preference " + savedState);
        // NONEERROR is a sentinel default; a missing preference falls back to ONCE, so downloads
        // show the once icon on a first run.
        if(savedState.equals("NONEERROR")){
            Ln.d("PLAYLIST no setting found, defaulting...");
            playlist_state = "ONCE";
        }
        else{
            Ln.d("PLAYLIST setting is " + savedState);
            playlist_state = savedState;
        }

        Ln.d("VSP setting playlist state from preference...");
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        savedState = settings.getString(this.getResources().getString(R.string.vsp_state), "NONEERROR");
        Ln.d("VSP last preference " + savedState);
        // A missing speed preference falls back to 1.0x, the same value the field starts with.
        if(savedState.equals("NONEERROR")){
            Ln.d("VSP no setting found, defaulting...");
            vsp_state = "1.0x";
        }
        else{
            Ln.d("VSP setting is " + savedState);
            vsp_state = savedState;
        }

        // create a new connection
		mConnection = new ServiceConnection(){
			// Prepares the loading dialog, registers the position listener, fills text for radio
			// or non-radio items, and queues a poll that waits for the player before the full
			// layout is built.
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
                Ln.d("saServiceViewActivity: starting");
				mBoundService = ((saService.LocalBinder)service).getService();
				if(mBoundService == null){
		            Ln.d("saServiceViewActivity: service is null, doesn't exist");
					saServiceViewActivity.this.finish();
				}
				final PlayItem playing = mBoundService.GetPlayingItem();
				pd = new ProgressDialog(saServiceViewActivity.this);
				pd.setMessage(getResources().getText(R.string.string_Loading));
			    pd.setIndeterminate(true);
			    // Cancelling the loading dialog closes the whole screen.
			    pd.setCancelable(true);
			    pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
				        saServiceViewActivity.this.finish();
					}
				});
			    // Position updates can arrive while views are being replaced or after the service
			    // is gone; any exception from that is logged and dropped.
			    mBoundService.addPositionListener(new saControlsPositionListener() {
					public void onPositionUpdated(long position) {
						try {
							updateSeekBarPosition(position, mBoundService.getDuration());
						}
						catch (Exception e){
							Ln.d(e, "NPE or similar trying to update seek bar");
						}
					}
				});
				// Radio text defaults to resource strings only while lastRadioTitle is still
				// empty; values cached from broadcasts are kept.
				if(playing.getRadio()){
			        if(lastRadioTitle.equals("")){
						lastRadioTitle = (String) getResources().getText(R.string.radio_default_title);
						lastRadioSpeaker = (String) getResources().getText(R.string.radio_default_speaker);
						lastRadioSource = (String) getResources().getText(R.string.radio_default_church);
			        }
					saServiceViewActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
	                        Ln.d("saServiceViewActivity: Getting text/image...");
							if(playing.getRadio()){
			                    Ln.d("saServiceViewActivity: This is a radio stream.");
								// The dialog appears only when the service asks for it, and closes
								// itself after radio_loading_timeout seconds, read from a string
								// resource and converted to milliseconds. A resource value of 10,
								// for example, gives 10000 ms.
								if(saService.shouldDisplayLoadingDialog()){
		                            pd.show();
									new Handler().postDelayed(new Runnable(){
										@Override
										public void run() {
											try {
												if(null != pd){
										            pd.dismiss();
												}
											}
											catch(Exception e){
		                                        Ln.d(e, "can't happen");
											}
										}
		                            }, Integer.valueOf((String) getResources()
		                                .getText(R.string.radio_loading_timeout)) * 1000);
								}
							}
						}
					});
				}
				else {
					// Non-radio items with a sid show the loading dialog, queue the album art
					// fetch on the thread pool, and then post a UI update that closes the dialog
					// and writes the three text lines.
					if(playing.getSID().length() > 0){
						pd.show();
				        sid = playing.getSID();
						Ln.d("sid = [" + sid + "]");
						Ln.d("is download = [" + (playing.isDownload() ? "true" : "false") + "]");
						// get text and album art image on separate thread
						ThreadPool.Enqueue(new DownloadAlbumArt(playing.getSID(), playing.isDownload()));
				        saServiceViewActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(null != pd){
									pd.dismiss();
									pd = null;
								}
								if(sid == null){
	                                Ln.d("radio scrape thread: sid == null should not happen");
								}
								mySettings.getPlayCount(sid);
								TextView title = (TextView) saServiceViewActivity.this
										.findViewById(R.id.AudioViewSermonLine);
								title.setText(playing.getTitle());
								Ln.d("radio scrape thread: title is " + playing.getTitle());
								TextView speaker = (TextView) saServiceViewActivity.this
										.findViewById(R.id.AudioViewSpeakerLine);
								speaker.setText(playing.getSpeaker());
								Ln.d("radio scrape thread: speaker is " + playing.getSpeaker());
								// The speaker name is cached even for non-radio items because
								// layoutForOrientation builds the speaker image file name from
								// lastRadioSpeaker.
								lastRadioSpeaker = playing.getSpeaker();
								TextView church = (TextView) saServiceViewActivity.this
										.findViewById(R.id.AudioViewChurchLine);
								church.setText(playing.getChurch());
								Ln.d("radio scrape thread: church is " + playing.getChurch());
							}
						});
					}
				}
				// Polls every 500 ms for up to 30 seconds until the player reports a positive
				// duration or is playing. Exceptions, such as those from a null player, count as
				// not ready yet.
				ThreadPool.Enqueue(new Runnable() {
					@Override
					public void run() {
						Ln.d("SVA: trying to get service's mp");
						// Try for up to 30 seconds to allow the service to start completely
						long waitUntil = System.currentTimeMillis()+30000;
						// The local object exists only so that wait(500) can sleep inside its
						// monitor; nothing notifies it, so each wait lasts the full timeout.
						Object dummyLockObject = new Object();
						while(System.currentTimeMillis() < waitUntil){
							Ln.d("SVA: ...waiting...");
							synchronized (dummyLockObject) {
								try {
									if(mBoundService.mp.getDuration() > 0){
										// service is loaded and playing audio
										break;
									}
									if(mBoundService.mp.isPlaying()){
										break;
									}
								}
								catch(Exception e){
									Ln.d("exception trying to see if mp is playing");
								}

								try {
									dummyLockObject.wait(500);
								}
								catch(Exception e){
									Ln.d("exception wait 500ms");
								}
							}
						}
						// After the loop, a null player shows a toast, marks an unconditional exit
						// so onStop skips saving the position, and finishes the screen from this
						// pool thread.
						if(mBoundService.mp == null){
							Ln.d("SVA: ...service media player is null, not good!");
							// Clean up and leave
							Ln.d("SVA: ...exiting");
							saServiceViewActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(	saServiceViewActivity.this,
											R.string.string_ServiceDied,
											Toast.LENGTH_SHORT).show();
								}
							});
							stopServiceOnExit = true;
							unconditionalExit = true;
				            saServiceViewActivity.this.finish();
						}
						Ln.d("SVA: ... got it! Starting new thread...");
						// Whatever the poll found, the UI thread then sets fullyloaded and builds
						// the full layout. From then on every broadcast and resume rebuilds the
						// screen.
						saServiceViewActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Ln.d("SVA: ...new thread trying to get mp...");
								try {
									fullyloaded = true;
									layoutForOrientation();
									Ln.d("SVA: ...thread ended");
								}
								catch(Exception e){
									Ln.d("SVA: thread exception: " + e.toString());
								}
							}
						});
					}
				});
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Clearing the reference makes the null checks elsewhere skip service calls.
				// mIsBound stays true until doUnbindService runs.
				mBoundService = null;
			}
		};

		// Makes the same orientation and screen-size choice as layoutForOrientation, so the views
		// exist before the first fill.
		Ln.d("SERVICE VIEW: choosing a layout");
		// Find the right layout and display it
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			Ln.d("SERVICE VIEW: using landscape layout");
			try {
                if(saWebViewActivity.isPhoneScreen()){
				    setContentView(R.layout.player_phone_landscape);
                }
                else{
                    setContentView(R.layout.player_tablet_landscape);
                }
			}
			catch(Exception e){
				Ln.d(e, "Could not inflate layout");
				Toast.makeText(saServiceViewActivity.this, R.string.string_inflate_error, Toast.LENGTH_SHORT).show();
				saServiceViewActivity.this.finish();
			}
		}
		else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			Ln.d("SERVICE VIEW: using portrait layout");
			try {
                if(saWebViewActivity.isPhoneScreen()){
                    setContentView(R.layout.player_phone_portrait);
                }
                else{
                    setContentView(R.layout.player_tablet_portrait);
                }
			}
			catch(Exception e){
				Ln.d(e, "Could not inflate layout");
				Toast.makeText(saServiceViewActivity.this, R.string.string_inflate_error, Toast.LENGTH_SHORT).show();
				saServiceViewActivity.this.finish();
			}
		}
		// A missing title line means no usable layout was inflated, so a toast is shown and the
		// screen is finished.
		TextView textview = (TextView) findViewById(R.id.AudioViewSermonLine);
		if(null == textview){
			Toast.makeText(saServiceViewActivity.this, R.string.string_inflate_error, Toast.LENGTH_SHORT).show();
			saServiceViewActivity.this.finish();
		}
		textview.setText(R.string.string_Connecting);
		mySettings = new saSettings(this);
        // Allow all operations on the main thread
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // Turns off StrictMode's thread checks for the main thread on API levels above 9, so
            // disk or network work started there is not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    @Override
    protected void onPause() {
		// Receivers listen only while the screen is in the foreground. onResume asks the service
		// to send its state again to cover anything missed.
		Ln.d("SERVICE VIEW: PAUSE!");
        unregisterReceiver(service_receiver);
        unregisterReceiver(playlist_receiver);
        unregisterReceiver(vsp_receiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
		Ln.d("SERVICE VIEW: RESUME!");
        registerReceiver(service_receiver, new IntentFilter("com.calverel.android.sermons.service.STATE_CHANGE.goodnewsofjesus"));
        registerReceiver(playlist_receiver, new IntentFilter("com.calverel.android.sermons.service.PLAYLIST_STATE_CHANGE"));
        registerReceiver(vsp_receiver, new IntentFilter("com.calverel.android.sermons.service.VSP_STATE_CHANGE"));
        // ask the service to resend its current state
        Intent i = new Intent("com.calverel.android.sermons.service.REBROADCAST.goodnewsofjesus");
        i.putExtra("rebroadcast", "rebroadcast");
        sendBroadcast(i);
		// Binding with flags 0 attaches only to a service that is already running and does not
		// create one.
		doBindService();
		// Before the first poll finishes, this call returns at the fullyloaded check; after that,
		// the screen is rebuilt on each resume.
		layoutForOrientation();
		// Cleared on every resume; only the menuExit branch in onStop sets it back to true.
		userPaused = false;
        super.onResume();
    }

    @Override
	protected void onStop() {
		// Saves the playback position, then either stops the service and sends one state
		// broadcast, or leaves it playing and sends another.
		Ln.d("SERVICE VIEW: STOP!");
		if(!unconditionalExit){
			Ln.d("SERVICE VIEW: trying to save position");
	    	// record the last position to preference
	    	boolean paused = false;
	    	try{
				if((null != mBoundService) && mIsBound){
					Ln.d("SERVICE VIEW: save position service is bound");
				    if(mBoundService.mp != null){
				    	Ln.d("SERVICE VIEW: save position player is active");
	                    // Positions within the last 5000 ms are not saved. Example: on a 600,000
	                    // ms file, position 590,000 is saved but 598,000 is not.
	                    PlayItem playing = mBoundService.GetPlayingItem();
					    // Save position every time the player stops
	                    if(mBoundService.mp.getCurrentPosition() 
		        			< mBoundService.mp.getDuration() - 5000){
					        Ln.d("SERVICE VIEW: save position saved position");
		                    mySettings.setLastPos(playing.getSID(), 
	                    		mBoundService.mp.getCurrentPosition());
	        			}
	               	    if((null != mBoundService.mp) && mBoundService.mp.isPlaying() == false){
							Ln.d("SERVICE VIEW: Service currently paused");
							paused = true;
					    }
					    else {
							Ln.d("SERVICE VIEW: Service still playing");
					    }
					}
				}
			}
		    catch (IllegalStateException e){
		        Ln.d(e, "onStop() IllegalStateException, service is gone");
		    }
		    catch (Exception e){
		        Ln.d(e, "onStop() generic exception");
		    }
		    if(stopServiceOnExit){
		    	Ln.d("SERVICE VIEW: stopServiceOnExit true");
		    }
		    else{
		    	Ln.d("SERVICE VIEW: stopServiceOnExit false");
		    }
		    if(paused){
		    	Ln.d("SERVICE VIEW: paused true");
		    }
		    else{
		    	Ln.d("SERVICE VIEW: paused false");
		    }
		    if(userPaused){
		    	Ln.d("SERVICE VIEW: userPaused true");
		    }
		    else{
		    	Ln.d("SERVICE VIEW: userPaused false");
		    }
		    if(menuExit){
		    	// Menu exit forces the service to be stopped
		    	paused = true;
		    	userPaused = true;
		    	stopServiceOnExit = true;
		    }
			// The service is stopped here only after a menu exit. userPaused is reset to false on
			// every onResume and is set to true only in the menuExit branch above, which also
			// forces paused, so Home or Stop and Exit stops the service even while audio is still
			// playing.
			if (stopServiceOnExit && paused && userPaused) {
		    	Ln.d("SERVICE VIEW: Stop service on exit");
				if((null != mBoundService) && mIsBound){
					saServiceBroadcast.broadcast(5, 
									mBoundService.GetPlayingItem(),
						    		mBoundService);
				}
				doUnbindService();
	    		stopService(new Intent(saServiceViewActivity.this, saService.class));
			}
			else{
				Ln.d("SERVICE VIEW: Keep playing on exit");
				if((null != mBoundService) && mIsBound){
					saServiceBroadcast.broadcast(4, 
									mBoundService.GetPlayingItem(), 
									mBoundService);
				}
			}
		}
		else{
			// With the service unavailable, only the state broadcast is sent, with no item and
			// this activity as the context.
			Ln.d("SERVICE VIEW: Unconditional exit - service is not available");
			saServiceBroadcast.broadcast(5, null, this);
		}
	    super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Unregisters each receiver and ignores those that onPause already removed. It then
		// releases the settings helper, unbinds, and stops the service only if the player is
		// paused and stopServiceOnExit is still set.
		Ln.d("SERVICE VIEW: DESTROY!");
		try {
			unregisterReceiver(service_receiver);
		} catch (IllegalArgumentException e) {
			// discard
		}
        try {
            unregisterReceiver(playlist_receiver);
        } catch (IllegalArgumentException e) {
            // discard
        }
        try {
            unregisterReceiver(vsp_receiver);
        } catch (IllegalArgumentException e) {
            // discard
        }
		if(null != mySettings){
			mySettings.destroyHelper();
		}
    	try{
    		boolean paused = false;
			if((null != mBoundService) && mIsBound){
			    if(mBoundService.mp != null){
			    	paused = (null != mBoundService.mp) && (mBoundService.mp.isPlaying() == false);
			    }
			}
			doUnbindService();
		    if(paused && stopServiceOnExit){
		        stopService(new Intent(saServiceViewActivity.this, saService.class));
		    }
	    }
	    catch (IllegalStateException e){
	    	// service is already destroyed
	        Ln.d(e, "onDestroy() IllegalStateException");
	    }
	    super.onDestroy();
	}
	
	/**
	 * Returns whether bindService accepted the request. mBoundService is filled later by
	 * onServiceConnected, so the checks here only log what an earlier connection left behind.
	 */
	private boolean doBindService() {
		Ln.d("doBindService called");
		if(bindService(new Intent(saServiceViewActivity.this, saService.class),
				mConnection, 0)){
            Ln.d("doBindService bound");
            if(null == mBoundService){
                Ln.d("doBindService mBoundService is null");
            }
			else if(null == mBoundService.mp){
                Ln.d("doBindService mp is null");
			}
			else {
                Ln.d("doBindService mp is not null");
                if(!mBoundService.mp.isPlaying()){
                    Ln.d("doBindService mp is not playing");
                }
				else {
                    Ln.d("doBindService mp is playing");
                }
			}
            mIsBound = true;
	    	return true;
		}
		else{
			Ln.d("doBindService not bound");
		}
		return false;
	}
	
	/**
	 * The mIsBound guard makes this unbind at most once per bind, because unbinding a connection
	 * that is not bound throws IllegalArgumentException.
	 */
	void doUnbindService() {
		if(mIsBound){
			unbindService(mConnection);
			mIsBound = false;
		}
	}
	
	/**
	 * The Back key sets stopServiceOnExit and closes the screen; every other key goes to
	 * MediaController.
	 */
	private class saMediaController extends MediaController {

		public saMediaController(Context context){
		    super(context);
		}

		public boolean dispatchKeyEvent(KeyEvent event){
		    if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
		    	stopServiceOnExit = true;
		        saServiceViewActivity.this.finish();
		        return true;
		    }
		    return super.dispatchKeyEvent(event);
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.playermenu, menu);
        return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home and Stop and Exit both set menuExit, which makes onStop stop the service. Stop and
		// Continue clears stopServiceOnExit so the service keeps playing after the screen closes.
		switch (item.getItemId()) {
		case android.R.id.home:
            // menuExit makes onStop treat the player as paused by the user, so the service is
            // stopped even if it is still playing.
            menuExit = true;
            stopServiceOnExit = true;
            finish();
			break;
		case R.id.menu_StopAndCont:
			stopServiceOnExit = false;
	        finish();
			break;
		case R.id.menu_StopAndExit:
            menuExit = true;
            stopServiceOnExit = true;
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Runs on the thread pool. It fetches art for the given sid only when the playing item has
	 * none, stores it back in the service's item so later rebuilds reuse it, and sets the image on
	 * the UI thread.
	 */
	private class DownloadAlbumArt implements Runnable{

		private String SID="";
		private boolean is_download=false;

		public DownloadAlbumArt(String SID,boolean is_download){
			this.SID=SID;
			this.is_download=is_download;
		}

		@Override
		public void run() {
			try{
				if((null != mBoundService)){
					PlayItem playing = mBoundService.GetPlayingItem();
					Bitmap temp = null;
					if(null == playing.getImage()){
						Ln.d("SERVICE VIEW: DownloadAlbumArt getting image...");
						// The fetched bitmap, which may be null, is written back through
						// UpdatePlayingItem so the service and later layouts see it.
						temp = saCommon.getAlbumArt(SID, saServiceViewActivity.this.getBaseContext(),is_download);
						playing.setImage(temp);
						mBoundService.UpdatePlayingItem(playing);
					}
					else{
						Ln.d("SERVICE VIEW: DownloadAlbumArt image already available...");
						temp = playing.getImage();
					}
					final Bitmap art = temp;
					saServiceViewActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ImageView albumArtView = (ImageView) saServiceViewActivity.this.findViewById(R.id.ImageView01);
	                        albumArtView.setImageBitmap(art);
	                        Ln.d("radio bitmap thread: just set the bitmap");
						}
					});
				}
				else{
					Ln.d("Service handle is null, not downloading album art");
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally{
				// The finally block closes the loading dialog even when the fetch throws, and sets
				// pd to null so other paths skip it.
				if(null != pd){
					pd.dismiss();
					pd = null;
				}
			}
		}
	}
}
