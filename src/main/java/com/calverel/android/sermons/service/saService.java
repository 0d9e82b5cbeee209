/*
 * Plays sermons, downloads and radio streams in a foreground Android service and keeps a
 * notification, the lock-screen controls and bound clients in step with the player. onStartCommand
 * builds a PlayItem from the intent extras, stores it in playing under playLock and posts MSG_PLAY
 * to a Handler owned by a private looper thread. That thread creates the MediaPlayer, and the
 * prepared callback seeks to a saved position, starts playback, begins position polling and
 * applies the stored playback speed. Notification buttons, media keys, phone-call states,
 * audio-focus changes and network outages either call the perform* methods or post messages to
 * that looper. onCreate must run first, because it builds the notification, starts the looper
 * thread and loads the speed setting that later calls rely on.
 */
package com.calverel.android.sermons.service;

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
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.sermons.saCommon;
import com.calverel.android.sermons.service_controls.saControlsNaturalEndListener;
import com.calverel.android.sermons.service_controls.saControlsPositionListener;
import com.calverel.android.sermons.service_controls.saIServiceControls;
import com.calverel.android.sermons.settings.saSettings;
import com.calverel.android.sermons.utils.PlayItem;
import com.calverel.android.sermons.utils.PlayItemFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import roboguice.util.Ln;

public class saService extends Service implements saIServiceControls
{
	/**
	 * Read from resources in onCreate and null until then; showNotification turns them into button
	 * PendingIntents, and onStartCommand compares incoming actions against them.
	 */
	private String							ACTION_PLAYPAUSE	= null;
	private String							ACTION_FASTFORWARD	= null;
	private String							ACTION_REWIND		= null;
	/**
	 * Set on a transient focus loss only when mp was playing at that moment, so the next
	 * AUDIOFOCUS_GAIN resumes only playback that the focus loss stopped.
	 */
	private boolean							audiofocusPausedPlayback = false;
	/**
	 * Static so that shouldDisplayLoadingDialog can read it without an instance. It is true from a
	 * radio start request until the loading-timeout Runnable or stopCurrentPlayback clears it.
	 */
	protected static boolean				radioLoadingFlag	= false;
	private Notification					notification		= null;
	private NotificationManager				mNM;
	/**
	 * Monitor for reads and writes of playing, which is assigned from the main thread
	 * (onStartCommand, UpdatePlayingItem) and from the looper thread (PlayVideo).
	 */
	private Object							playLock			= new Object();
	/**
	 * The item currently loaded; GetPlayingItem hands out copies, while UpdatePlayingItem stores
	 * the object it is given.
	 */
	private PlayItem						playing				= null;
	private LooperThread					thread				= null;
	/**
	 * Assigned on the looper thread inside LooperThread.run and null until that runs, which is why
	 * most senders first pass through WaitForThread.
	 */
	private Handler							handler;
	/**
	 * Message codes for the handler's switch; each code maps to one LooperThread method.
	 */
	private final int						MSG_PLAY			= 0;
	private final int						MSG_STOP			= 1;
	private final int						MSG_PAUSE			= 2;
	private final int						MSG_RESUME			= 3;
	/**
	 * Set by PauseVideo only when it really paused a playing player; ResumeVideo restarts only
	 * when it is true, so ResumeService does not restart audio that the user paused through
	 * performPause.
	 */
	private Boolean							autoPaused			= false;
	private PhoneListener					phoneListener;
	/**
	 * Null between a release (stopCurrentPlayback, StopVideo, or the start of PlayVideo) and the
	 * next successful MediaPlayer.create.
	 */
	public MediaPlayer						mp					= null;
	/**
	 * The wake lock is taken with a 5000 ms timeout in onStartCommand; both locks are released in
	 * stopCurrentPlayback if still held.
	 */
	private PowerManager.WakeLock			wl					= null;
	private WifiManager.WifiLock			wifilock			= null;

	// response to connectivity change
	private final BroadcastReceiver			wifi_receiver		= new BroadcastReceiver()
																{
																	// silently swallow on start ONLY
																	private boolean	ignore_first_message	= false;
																	// Records that this receiver, not the user, paused
																	// playback, so a reconnect resumes only in that
																	// case; it is cleared on every up event.
																	private boolean	we_did_the_pause		= false;

																	@Override
																	public void onReceive(Context context, Intent intent)
																	{
																		String action = intent.getAction();
																		// Registering for the sticky CONNECTIVITY_ACTION
																		// delivers the current state at once; that first
																		// delivery is dropped so that registration alone is
																		// not treated as a network change.
																		if (!ignore_first_message)
																		{
																			ignore_first_message = true;
																			return;
																		}
																		// Download items skip all connectivity handling;
																		// only streamed items are paused and resumed here.
																		if (playing.isDownload())
																		{
																			Ln.d("SERVICE: wifi_receiver onReceived() ignoring network event for download");
																		} else
																		{
																			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
																			{
																				boolean down = false;
																				try
																				{
																					// EXTRA_NO_CONNECTIVITY is true only when no network
																					// is left at all, so a hand-over from one network to
																					// another arrives as an up event.
																					down = intent
																									.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
																													false);
																				}
																				catch (NullPointerException npe)
																				{
																					Ln.d(npe,
																									"NPE in getBooleanExtra() - should not happen");
																					return;
																				}

																				if (down)
																				{
																					Ln.d("SERVICE: wifi_receiver Network down - lost connection");
																					if (mp != null && mp.isPlaying())
																					{
																						Ln.d("SERVICE: wifi_receiver Network down - was playing, so we pause");
																						Toast.makeText(saService.this,
																										R.string.string_ServiceLostNet,
																										Toast.LENGTH_SHORT)
																										.show();
																						// For non-radio items the position is saved before
																						// pausing, so the prepared callback of the next
																						// PlayVideo can seek back to it.
																						if (!playing.getRadio()) new saSettings(
																										saService.this).setLastPos(playing.getSID(),
																										mp.getCurrentPosition());
																						performPause();
																						we_did_the_pause = true;
																					} else
																					{
																						Ln.d("SERVICE: wifi_receiver Network down - not playing, ignoring");
																						we_did_the_pause = false;
																					}

																				}

																				else
																				{
																					Ln.d("SERVICE: wifi_receiver Network up - reconnected");
																					if (we_did_the_pause)
																					{
																						Ln.d("SERVICE: wifi_receiver Network up - resuming play");
																						Toast.makeText(saService.this,
																										R.string.string_ServiceResumeNet,
																										Toast.LENGTH_SHORT)
																										.show();
																						// Resuming posts MSG_PLAY with the current item, so
																						// PlayVideo builds a new player from the URL rather
																						// than restarting the paused one; for sermons the
																						// position saved above restores the place.
																						Message message = Message.obtain(handler,
																										MSG_PLAY, playing);
																						handler.sendMessage(message);
																						saServiceBroadcast.broadcast(
																										4,
																										playing, saService.this);
																						if (myRemoteControlClient != null) myRemoteControlClient
																										.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
																						toggleNotificationPause();
																					} else
																					{
																						Ln.d("SERVICE: wifi_receiver Network up - was paused, ignoring");
																					}
																					we_did_the_pause = false; // reset
																				}
																			} else
																			{
																				Ln.d("SERVICE: wifi_receiver onReceived() called with " + intent);
																			}
																		}
																	}

																};
	//
	// Rebroadcasts the current metadata on request
	//
	private final BroadcastReceiver			rebroadcast_receiver	= new BroadcastReceiver()
																	{
																		@Override
																		public void onReceive(
																						Context context,
																						Intent intent)
																		{
																			// Only the extra value "rebroadcast" triggers a
																			// rebroadcast; any other value is just logged.
																			String message = intent
																							.getStringExtra("rebroadcast");

																			Ln.d("rebroadcast_receiver: Called!");
																			if (message.equals("rebroadcast"))
																			{
																				Ln.d("rebroadcast_receiver: Rebroadcast metadata!");
																				rebroadcast();
																			}
																			Ln.d("rebroadcast_receiver: ...done");
																		}
																	};
	/**
	 * Created while the service object is constructed, so radioMetadataTask runs on that thread's
	 * looper.
	 */
	private Handler							radioHandler		= new Handler();
	private Runnable						radioMetadataTask	= new Runnable()
																{
																	// Reads the reply line by line. Any exception
																	// replaces the list with the three default strings
																	// and a short reply is padded, so callers can always
																	// read indexes 0 to 2; index 3 is optional.
																	public ArrayList<String> getlines(
																					String url)
																	{
																		Ln.d("SERVICE radioMetadataTask - getlines()");
																		String line;
																		ArrayList<String> lines = new ArrayList<String>();
																		try
																		{
																			URL oUrl = new URL(url);
																			URLConnection yc = oUrl.openConnection();
																			InputStreamReader inputStream = new InputStreamReader(
																							yc.getInputStream());
																			BufferedReader in = new BufferedReader(inputStream);
																			while ((line = in.readLine()) != null)
																			{
																				Ln.d("SERVICE radioMetadataTask - getlines: " + line);
																				lines.add(line);
																			}
																			in.close();
																		} catch (Exception ioe)
																		{
																			Ln.d("SERVICE radioMetadataTask - EXCEPTION: "
																							+ ioe.toString());
																			// Lines read before the failure are dropped so the
																			// defaults are not mixed with part of a reply.
																			lines = new ArrayList<String>(); // clear
																			// any
																			// lines
																			lines.add((String) getResources().getText(
																							R.string.radio_default_title));
																			lines.add((String) getResources().getText(
																							R.string.radio_default_speaker));
																			lines.add((String) getResources().getText(
																							R.string.radio_default_church));
																		}
																		// ensure we got a full set of lines!
																		if (lines.size() < 3)
																		{
																			// Padding appends the defaults of the missing
																			// entries. For example, a two-line reply gets the
																			// default church.
																			int[] defaults = { R.string.radio_default_title,
																							R.string.radio_default_speaker, R.string.radio_default_church };
																			while (lines.size() < 3)
																				lines.add((String) getResources().getText(defaults[lines.size()]));
																		}
																		return lines;
																	}

																	@Override
																	public void run()
																	{
																		Ln.d("SERVICE radioMetadataTask - run() called");

																		// The resource holds the refresh interval in seconds
																		// as text and is parsed on every run; a value of 30
																		// schedules the next run 30000 ms later.
																		int radio_metadata_interval = Integer.valueOf((String) getResources()
																						.getText(R.string.radio_metadata_timeout));
																		String url = (String) getResources().getText(R.string.radio_metadata_url);
																		ArrayList<String> alines = getlines(url);
																		String SID = "";
																		try
																		{
																			// A fourth reply line, when present, carries the
																			// SID; a three-line reply leaves SID empty.
																			SID = alines.get(3);
																		} catch (IndexOutOfBoundsException e)
																		{
																			SID = ""; // not an error, default value
																		}

																		Ln.d("SERVICE radioMetadataTask - title="
																						+ alines.get(0));
																		Ln.d("SERVICE radioMetadataTask - speaker="
																						+ alines.get(1));
																		Ln.d("SERVICE radioMetadataTask - source="
																						+ alines.get(2));
																		Ln.d("SERVICE radioMetadataTask - SID="
																						+ SID);

																		// GetPlayingItem returns a copy, so the new fields
																		// are set on that copy and stored back through
																		// UpdatePlayingItem, which also refreshes the
																		// notification and lock-screen metadata.
																		PlayItem item = GetPlayingItem();

																		if (item != null)
																		{
																			item.setTitle(alines
																							.get(0));
																			item.setSpeaker(alines
																							.get(1));
																			item.setChurch(alines
																							.get(2));
																			item.setSID(SID);

																			saServiceBroadcast
																							.broadcast(
																											4,
																											item,
																											saService.this);
																			UpdatePlayingItem(item);
																		}
																		// The task reschedules itself, so it repeats until
																		// stopRadioMetadataThread removes it; it reschedules
																		// even when no item is loaded.
																		radioHandler
																						.postDelayed(
																										this,
																										radio_metadata_interval * 1000);
																		Ln.d("SERVICE radioMetadataTask - run() ended");
																	}

																};
	private final IBinder					mBinder				= new LocalBinder();
	/**
	 * Set only when a ringing or off-hook state paused audio that was playing, so returning to
	 * idle restarts only what the call interrupted.
	 */
	private boolean							we_paused_for_incoming_call	= false;

	private AudioManager.OnAudioFocusChangeListener	focusChangeListener = null;

	private BroadcastReceiver				activityMediaControlReceiver	= null;
	private BroadcastReceiver				internalMediaControlReceiver	= null;

	public RemoteControlClient				myRemoteControlClient		= null;

	/**
	 * Milliseconds between position reports to the listeners.
	 */
	final int								poll_interval		= 500; 
	ArrayList<saControlsPositionListener>	positionListeners	= new ArrayList<saControlsPositionListener>();
	Handler									handlerPosition		= new Handler();
	Runnable								runPosition			= new Runnable()
																{
																	@Override
																	public void run()
																	{
																		// getCurrentPosition yields 0 when there is no
																		// player, so listeners keep receiving 0 after a
																		// release until polling is ended.
																		long lPosition = getCurrentPosition();
																		for (saControlsPositionListener l : positionListeners)
																		{
																			l.onPositionUpdated(lPosition);
																		}

																		// Reposting itself every 500 ms keeps the chain
																		// alive until endPositionPolling removes it.
																		handlerPosition.postDelayed(this, poll_interval);
																	}
																};

	/**
	 * Built once by showNotification; the notification toggle and update methods return early
	 * while it is null.
	 */
	private RemoteViews			mRemoteViews	= null;
	private Notification.Builder mBuilder = null;

	private class PhoneListener extends PhoneStateListener
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			Ln.d("PhoneListener called");

			// Trace: ringing while playing sets the flag and pauses; answering arrives as off-hook
			// with isPlaying already false, so nothing changes; hanging up arrives as idle, which
			// sees the flag and calls performPlay.
			switch (state)
			{
				case TelephonyManager.CALL_STATE_IDLE:
					Ln.d("PhoneListener got idle message");
					if (we_paused_for_incoming_call)
					{
						we_paused_for_incoming_call = false;
						performPlay();
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Ln.d("PhoneListener got off hook message");
					if (isPlaying())
					{
						we_paused_for_incoming_call = true;
						performPause();
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					Ln.d("PhoneListener got ringing message");
					if (isPlaying())
					{
						we_paused_for_incoming_call = true;
						performPause();
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Sends codes 5 and 8 with a copy of the current item, removes the notification and calls
	 * stopSelf; the rest of the teardown happens in onDestroy when the service is destroyed.
	 */
	private void unconditionalShutdown()
	{
		Ln.d("SERVICE: Unconditional shutdown called.");

		saServiceBroadcast.broadcast(5, GetPlayingItem(), saService.this);
		saServiceBroadcast.broadcast(8, GetPlayingItem(), saService.this);

		mNM.cancel(R.string.string_ServiceStarted);
		stopSelf();
	}

	/**
	 * Lets other classes in the package decide whether a loading dialog should stay up; it returns
	 * the static flag without locking.
	 */
	static boolean shouldDisplayLoadingDialog()
	{
		return radioLoadingFlag;
	}

	// rebroadcasts metadata data to anyone listening
	public void rebroadcast()
	{
		Ln.d("SERVICE: Rebroadcasting metadata...");
		// Code 6 is also what the looper sends after starting a non-radio item, so listeners get
		// the same data either way.
		saServiceBroadcast.broadcast(6, playing, saService.this);
		Ln.d("SERVICE: ...done");
	}

	@Override
	public void onCreate()
	{
		// These must be read before showNotification, which builds its button intents from them.
		ACTION_PLAYPAUSE = getString(R.string.action_audioplayer_playpause);
		ACTION_FASTFORWARD = getString(R.string.action_audioplayer_fastforward);
		ACTION_REWIND = getString(R.string.action_audioplayer_rewind);

		// Registered here and again in onStartCommand and ResumeService; stopCurrentPlayback and
		// PauseService unregister it and catch the exception when it is not registered.
		registerReceiver(rebroadcast_receiver, new IntentFilter("com.calverel.android.sermons.service.REBROADCAST.goodnewsofjesus"));

		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// showNotification creates mRemoteViews and mBuilder and calls startForeground; the next
		// two calls only modify them, so their order after it matters.
		showNotification(); 
		toggleNotificationPause(); 
		enableNotificationControls();
		
		

		// Pausing and resuming around calls is handled by PhoneListener; onDestroy stops this
		// listening.
		phoneListener = new PhoneListener();
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		// Start up message handler thread
		thread = new LooperThread();
		// The handler is created asynchronously on this thread, so later senders wait for it
		// through WaitForThread.
		thread.start();
		
		//
		// restore preferences
		//
		
		String vps = PreferenceManager.getDefaultSharedPreferences(saService.this).getString(
				getResources().getString(R.string.vsp_state),
				"NONEERROR");
		// The speed is stored as a label such as "1.5x"; "NONEERROR" is only the fallback when
		// nothing is saved, and vspStateToInt maps any other unknown label to 1.0x as well.
		Ln.d("VSP last preference " + vps);
		
		if (vps.equals("NONEERROR"))
		{
			Ln.d("VSP no setting found, defaulting...");
			vspstate_state = VSPSTATE_10;
		} else
		{
			Ln.d("VSP setting is " + vps);
			vspstate_state = vspStateToInt(vps);
		}

	}

	/**
	 * Full teardown: stops polling, releases the player, drops both locks, stops radio metadata,
	 * unregisters receivers, gives up focus and the lock-screen client, then clears the loading
	 * flag, removes the notification and sends code 5 with no item. onStartCommand and onDestroy
	 * can both call it, so each step tolerates having run already.
	 */
	private void stopCurrentPlayback()
	{
		endPositionPolling();

		if (mp != null)
		{
			// The release sits in a try because the player may already be released or in an error
			// state; mp is nulled either way.
			try
			{
				if (mp.isPlaying()) mp.stop();
				mp.release();
			} catch (Exception ex)
			{
				Ln.d(ex, "someone already released the mp");
			}
			mp = null;
		}
		if (wl != null && wl.isHeld()) wl.release();
		if (wifilock != null && wifilock.isHeld()) wifilock.release();
		// Only radio items run the metadata task; playing is checked for null because the service
		// may stop before any item was set.
		if (this.playing != null && this.playing.getRadio()) stopRadioMetadataThread();

		try
		{
			// Each receiver has its own try so one missing registration does not stop the others
			// from being unregistered.
			unregisterReceiver(rebroadcast_receiver);
		} catch (Exception ex)
		{
			Ln.d(ex, "SERVICE: stopCurrentPlayback() " + "can't unregisterReceiver(rebroadcast_receiver)");
		}
		
		try
		{
			unregisterReceiver(wifi_receiver);
		} catch (Exception ex)
		{
			Ln.d(ex, "SERVICE: stopCurrentPlayback() " + "can't unregisterReceiver(wifi_receiver)");
		}
		
		try
		{
			unregisterReceiver(vsp_receiver);
		} catch (Exception ex)
		{
			Ln.d(ex, "SERVICE: stopCurrentPlayback() " + "can't unregisterReceiver(vsp_receiver)");
		}

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Abandoning with the same listener passed to requestAudioFocus is what identifies this
		// request to the AudioManager.
		am.abandonAudioFocus(focusChangeListener);

		try
		{
			Ln.d("SERVICE: stopping remote control client");
			if (myRemoteControlClient != null)
			{
				myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
				am.unregisterRemoteControlClient(myRemoteControlClient);
				myRemoteControlClient = null;
			}
			unregisterReceiver(activityMediaControlReceiver);
			unregisterReceiver(internalMediaControlReceiver);
		} catch (Exception ex)
		{
			Ln.d(ex, "SERVICE: stopCurrentPlayback() " + "can't stop remote control client");
		}

		// Clearing the flag here lets a waiting loading dialog close at once instead of waiting
		// for the timeout.
		radioLoadingFlag = false;
		mNM.cancel(R.string.string_ServiceStarted);
		saServiceBroadcast.broadcast(5, null, saService.this); // no item, we just halt
		Toast.makeText(this, R.string.string_ServiceStopped, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDestroy()
	{
		Ln.d("SERVICE: DESTROY!");
		stopCurrentPlayback();
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
	}

	private void startRadioMetadataThread()
	{
		// Removing pending runs first keeps a single chain of the self-rescheduling task after a
		// repeated start.
		radioHandler.removeCallbacks(radioMetadataTask);
		radioHandler.postDelayed(radioMetadataTask, 100); // wait 100ms for UI init
	}

	private void stopRadioMetadataThread()
	{
		radioHandler.removeCallbacks(radioMetadataTask);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Ln.d("SERVICE: onStartCommand!");
		// The system restarts a sticky service with a null intent after killing it; nothing is
		// played in that case.
		if (intent == null) return START_STICKY;

		String startaction = intent.getAction();
		// Intents with an action come from the notification buttons through
		// PendingIntent.getService; they only control the current player and never load a new
		// item.
		if (startaction != null)
		{
			if (startaction.equals(ACTION_PLAYPAUSE))
			{
				Ln.d("Service got intent ACTION_PLAYPAUSE");
				performPlayPause();
			} else
			{
				if (startaction.equals(ACTION_FASTFORWARD))
				{
					Ln.d("Service got intent ACTION_FASTFORWARD");
					performFastForward();
				} else
				{
					if (startaction.equals(ACTION_REWIND))
					{
						Ln.d("Service got intent ACTION_REWIND");
						performRewind();
					} else
					{
						Ln.d("Service got intent with unknown action " + startaction);
					}
				}
			}
			return START_STICKY;
		}

		try
		{
			// A new play request while a player exists releases it and runs the full teardown,
			// then registers again the rebroadcast and speed receivers that stopCurrentPlayback
			// unregistered; wifi_receiver is registered again further down.
			if (mp != null)
			{
				if (mp.isPlaying()) mp.stop();
				mp.release();
				mp = null;
				
				stopCurrentPlayback();
				registerReceiver(rebroadcast_receiver, new IntentFilter("com.calverel.android.sermons.service.REBROADCAST.goodnewsofjesus"));
				registerReceiver(vsp_receiver, new IntentFilter("com.calverel.android.sermons.service.TOGGLE_VSP"));
			}
		} catch (IllegalStateException ise)
		{
			Ln.d(ise, "onStartCommand()");
		}

		PlayItem item = null;

		// "yes" makes a radio item whose metadata comes from radioMetadataTask, "vcy" makes one
		// with fixed metadata from resources, and any other value leaves item null, which
		// PlayVideo answers by shutting the service down.
		if (intent.getStringExtra("radio") != null)
		{
			if (intent.getStringExtra("radio").equals("yes"))
			{
				item = new PlayItem(); // create blank
				item.setRadio(true);
				item.setVCYRadio(false);
				item.setUrl(intent.getStringExtra("Url")); // however we received it
				item.setSID(intent.getStringExtra("SID"));

				Ln.d("SERVICE: This is a radio stream");
				Ln.d("SERVICE: Starting radio metadata broadcast thread");
				startRadioMetadataThread();

			} else
			{
				if (intent.getStringExtra("radio").equals("vcy"))
				{
					item = new PlayItem(); // create blank
					item.setRadio(true);
					item.setVCYRadio(true);
					item.setUrl(intent.getStringExtra("Url")); // however we received it
					item.setSID(intent.getStringExtra("SID"));

					Ln.d("SERVICE: This is a VCY radio stream");

					// take dummy metadata

					item.setTitle((String) getResources().getText(R.string.vcy_title));
					item.setSpeaker((String) getResources().getText(R.string.vcy_speaker));
					item.setChurch((String) getResources().getText(R.string.vcy_church));

				} else
				{
					Ln.d("SERVICE: Not a radio stream");
				}
			}

			// semaphore, for use to stop dialog.
			radioLoadingFlag = true;

			// stop loading dialog after the configured timeout
			new Handler().postDelayed(new Runnable()
			{
				// Runs once after the configured loading timeout, read in seconds from resources;
				// a value of 10 clears the flag 10000 ms after the start request.
				public void run()
				{
					synchronized (this)
					{
						radioLoadingFlag = false;
					}
				}
			}, Integer.valueOf((String) getResources().getText(R.string.radio_loading_timeout)) * 1000);

		} else
		{
			// A download item is built from the SID by PlayItemFactory.getItemForDownload; a
			// stream item comes from getItemForSID, which can return null.
			if (intent.getStringExtra("download") != null)
			{
				Ln.d("SERVICE: Playing download");
				// If we're playing from a download, create it that way. The
				// SID will either have a valid ID or be a temporary filename
				item = PlayItemFactory.getItemForDownload(intent.getStringExtra("SID"), this);
			} else
			{
				Ln.d("SERVICE: Playing stream");
				// If we're streaming, we should be able to get our metadata from the
				// call to list the sermons. Just to be sure, we'll use the
				// null-returning PlayItemFactory
				// method here.
				item = PlayItemFactory.getItemForSID(intent.getStringExtra("SID"));
				if (item == null)
				{
					// Can't find list data for passed SID
					unconditionalShutdown();
					return START_STICKY;
				}
			}

			// The URL and SID from the intent overwrite whatever the factory filled in.
			item.setUrl(intent.getStringExtra("Url")); // however we received it
			item.setSID(intent.getStringExtra("SID"));

			// rebroadcast on start to repopulate any existing UI
			rebroadcast();
		}

		// Set before MSG_PLAY is posted so that registerRemoteControlClient below can read
		// playing.getRadio() before the looper has run.
		synchronized (playLock)
		{
			playing = item;
		}

		// If the handler is still missing after 15 s no play message is sent, but the locks,
		// receivers and focus below are still set up.
		if (WaitForThread())
		{
			Message message = handler.obtainMessage(MSG_PLAY);
			message.obj = item;
			message.sendToTarget();
		}

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The 5000 ms timeout means the wake lock only covers startup; the wifi lock has no
		// timeout and is held until stopCurrentPlayback.
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CalveRel");
		if (wl != null && !wl.isHeld()) wl.acquire(5000); // intial max hold time

		WifiManager wMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifilock = wMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "CalveRel");
		if (wifilock != null && !wifilock.isHeld()) wifilock.acquire();

		// Registered after playing is set, because the receiver reads playing on every event after
		// the first.
		registerReceiver(wifi_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// SET UP LOCK SCREEN!

		if (myRemoteControlClient == null) // not running yet?
		{
			Ln.d("SERVICE: onstartcommand remote control client is null, setting up");
			Ln.d("SERVICE: onstartcommand setting up audio focus...");
			// On refusal setupAudioFocus has already called stopSelf and shown a toast, so no
			// lock-screen client is created.
			if (setupAudioFocus()) // if we get audio focus...
			{
				Ln.d("SERVICE: onstartcommand registering");
				registerRemoteControlClient();
			} else
			{
				Ln.d("SERVICE: onstartcommand audio focus failed");
			}
		}

		// Only download items are pushed to the notification and lock screen at this point; radio
		// items get their metadata from radioMetadataTask.
		if (intent.getStringExtra("download") != null) // download now has
														// meta
														// values
														// available
			UpdatePlayingItem(item);

		// Registers the speed-toggle receiver for the lifetime of this playback;
		// stopCurrentPlayback and PauseService unregister it.
		registerReceiver(vsp_receiver, new IntentFilter("com.calverel.android.sermons.service.TOGGLE_VSP"));
		
		return START_STICKY;
	}

	// might fail on a slow platform under heavy load, especially if another heavy app is running in
	// background. Unlikely to occur
	private Boolean WaitForThread()
	{
		// Spins, checking handler under thread.oSync, for up to 15000 ms. LooperThread.run holds
		// the same monitor while it assigns handler, so a true result means the handler is fully
		// built. thread must already exist, which onCreate ensures.
		long lTimeBegin = System.currentTimeMillis();
		long lTimeNow = lTimeBegin;
		while (lTimeNow < lTimeBegin + 15000)
		{ // give up waiting for the looper handler after 15 seconds
			synchronized (thread.oSync)
			{
				if (handler != null)
				{
					return true;
				}
				lTimeNow = System.currentTimeMillis();
			}
		}
		return false;
	}

	/**
	 * Tears down playback without calling stopSelf, so the service object stays alive for bound
	 * clients.
	 */
	public void StopService()
	{
		Ln.d("SERVICE: StopService!");
		stopCurrentPlayback();
	}

	/**
	 * Unlike performPause, it pauses through the looper so autoPaused is set and ResumeService can
	 * restart; it also gives up focus and the lock-screen client. It sends no broadcast and leaves
	 * the notification icon unchanged.
	 */
	public void PauseService()
	{
		Ln.d("SERVICE: PauseService!");

		try { unregisterReceiver(rebroadcast_receiver); } catch (Exception ex) {}
		try { unregisterReceiver(vsp_receiver); } catch (Exception ex) {}
		
		if (WaitForThread())
		{
			handler.obtainMessage(MSG_PAUSE).sendToTarget();
		}

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.abandonAudioFocus(focusChangeListener);

		try
		{
			if (myRemoteControlClient != null)
			{
				myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
				am.unregisterRemoteControlClient(myRemoteControlClient);
				myRemoteControlClient = null;
			}
			unregisterReceiver(activityMediaControlReceiver);
			unregisterReceiver(internalMediaControlReceiver);
		} catch (Exception ex)
		{
			Ln.d(ex, "can't stop audio manager or focus");
		}
	}

	/**
	 * Counterpart of PauseService: re-registers the receivers it dropped, posts MSG_RESUME and,
	 * when the lock-screen client was released, requests focus and registers a new one.
	 */
	public void ResumeService()
	{
		Ln.d("SERVICE: ResumeService!");
		
		registerReceiver(rebroadcast_receiver, new IntentFilter("com.calverel.android.sermons.service.REBROADCAST.goodnewsofjesus"));
		registerReceiver(vsp_receiver, new IntentFilter("com.calverel.android.sermons.service.TOGGLE_VSP"));
		
		if (WaitForThread())
		{
			handler.obtainMessage(MSG_RESUME).sendToTarget();
		}
		if (myRemoteControlClient == null)
		{
			Ln.d("SERVICE: ResumeService ********** remote control not set up");
			Ln.d("SERVICE: ResumeService **********-> setting up audio focus...");
			if (setupAudioFocus()) // if we get audio focus...
			{
				Ln.d("SERVICE: ResumeService **********-> registering remote control");
				registerRemoteControlClient();
			} else
			{
				Ln.d("SERVICE: ResumeService **********-> audio focus failed");
			}
		} else
		{
			Ln.d("SERVICE: ResumeService ********** remote control set up, skipping");
		}
	}
	
	
	/**
	 * Owns the looper on which every MSG_* message is handled, so PlayVideo, StopVideo, PauseVideo
	 * and ResumeVideo run one after another on this thread.
	 */
	private class LooperThread extends Thread
	{
		/**
		 * Monitor shared with WaitForThread so that the assignment of handler is seen by the
		 * waiting thread.
		 */
		public Object	oSync	= new Object();

		@Override
		public void run()
		{
			// prepare must come before the Handler constructor, which binds to this thread's
			// looper.
			Looper.prepare();
			synchronized (oSync)
			{
				handler = new Handler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						switch (msg.what)
						{
							case MSG_PLAY:
							{
								Ln.d("LOOPER: PLAY!");
								PlayVideo((PlayItem) msg.obj);
								// PlayVideo has just stored msg.obj in playing; radio items are
								// skipped because radioMetadataTask broadcasts their metadata.
								if (!GetPlayingItem().getRadio())
								{
									Ln.d("LOOPER: Not radio, broadcasting");
									saServiceBroadcast.broadcast(6,
													GetPlayingItem(), saService.this);
								} else
								{
									Ln.d("LOOPER: Radio stream, not broadcasting");
								}
							}
								break;

							case MSG_STOP:
							{
								Ln.d("LOOPER: STOP!");
								StopVideo();
							}
								break;

							case MSG_PAUSE:
							{
								Ln.d("LOOPER: PAUSE!");
								PauseVideo();
							}
								break;

							case MSG_RESUME:
							{
								Ln.d("LOOPER: RESUME!");
								ResumeVideo();
							}
								break;
						}
					}
				};
			}
			
			try
			{
				// loop blocks for the life of the thread; an IllegalStateException escaping a
				// handler method ends the thread and shuts the service down.
				Looper.loop();
			} catch (IllegalStateException ise)
			{
				Ln.d(ise, "Looper.loop() threw an IllegalStateException");
				unconditionalShutdown();
			}
		}

		/**
		 * Replaces any existing player, stores the item and creates a new player from its URL. The
		 * listeners attached afterwards handle natural completion and the start of playback; a
		 * null item or a failed create shuts the service down.
		 */
		private void PlayVideo(PlayItem item)
		{
			Ln.d("SERVICE: PlayVideo!");

			if (item == null)
			{
				Ln.d("SERVICE: PlayVideo - item is null - should not happen!");
				unconditionalShutdown();
				return;
			}

			try
			{
				if (mp != null)
				{
					if (mp.isPlaying()) mp.stop();
					mp.release();
					mp = null;
				}

				synchronized (playLock)
				{
					playing = item;
				}

				Ln.d("SERVICE: Play url [" + item.getUrl() + "]");
				// MediaPlayer.create prepares the player before returning, so the loading wait
				// happens on this looper thread rather than on the main thread.
				mp = MediaPlayer.create(saService.this, Uri.parse(item.getUrl()));

				if (mp == null)
				{
					Ln.d("SERVICE: MediaPlayer create failed!");
					unconditionalShutdown();
					return;
				}
				
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					public void onCompletion(MediaPlayer mp)
					{
						Ln.w("Media Player OnCompletionListener fired, current=" + mp.getCurrentPosition()
										+ " duration=" + mp.getDuration());
						// Completion counts as a natural end only within 5000 ms of the duration.
						// With a duration of 1800000, a position of 1797000 passes (at least
						// 1795000), so the saved position is reset to 0, code 7 is sent and the
						// service shuts down; a stream cut at 900000 is ignored.
						if (mp.getCurrentPosition() >= mp.getDuration() - 5000)
						{
							Ln.w("Media Player OnCompletionListener fired, position at end, so setting pos to zero");
							saSettings settings = new saSettings(saService.this);
							settings.setLastPos(playing.getSID(), 0);

							// signal a normal finish
							Ln.w("...and broadcasting!");
							saServiceBroadcast.broadcast(7, playing,
											saService.this);
							unconditionalShutdown();
						} else
						{
							Ln.w("Media Player OnCompletionListener fired, position not at end, ignoring");
						}
					}
				});

				mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
				{
					public void onSeekComplete(MediaPlayer mp)
					{
						Ln.w("Media Player onSeekComplete fired");
					}
				});

				final boolean isradio = item.getRadio();
				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					public void onPrepared(MediaPlayer mp)
					{
						Ln.d("SERVICE: On media prepared listener starting...");

						if (isradio)
						{
							Ln.d("SERVICE: Radio feed, not repositioning");
						} else
						{
							Ln.d("SERVICE: Repositioning sermon");

							saSettings settings = new saSettings(saService.this);
							// Positions above 15000 ms back up 10000 ms before seeking: a saved
							// 600000 seeks to 590000, a saved 12000 seeks to 12000, and 0 starts
							// from the beginning with no toast.
							int iLastPos = settings.getLastPos(playing.getSID());
							if (iLastPos != 0)
							{
								if (iLastPos > 15000)
								{
									iLastPos = iLastPos - 10000; // rewind 10 sec
								}

								mp.seekTo(iLastPos);
								// The toast shows the position read back from the player after the
								// seek, formatted by saCommon.ms2hhmmss.
								String sShortLastPos = saCommon.ms2hhmmss(mp.getCurrentPosition());
								Toast.makeText(saService.this,
												getResources().getText(R.string.service_restart_text)
																+ " " + sShortLastPos, Toast.LENGTH_SHORT).show();
								Ln.d("SERVICE: On media prepared reposition ended");
							}
						}

						// Starting first, then polling, then setting the speed makes each new item
						// play at the saved speed.
						mp.start();
						
						beginPositionPolling();
						
						vspChangePlaybackSpeed();
					}
				});

			} catch (Exception e)
			{
				// Setup exceptions are only printed; no shutdown follows, so the service can stay
				// up without a working player.
				e.printStackTrace();
			}
		}

		private void StopVideo()
		{
			Ln.d("SERVICE: STOP!");

			try
			{
				if (mp != null)
				{
					if (mp.isPlaying()) mp.stop();
					mp.release();
					mp = null;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		private void PauseVideo()
		{
			Ln.d("SERVICE: PAUSE!");

			try
			{
				if (mp != null)
				{
					if (mp.isPlaying())
					{
						mp.pause();
						// Set only when this call really paused the player, so ResumeVideo does
						// not restart a player that was already paused.
						autoPaused = true;
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		private void ResumeVideo()
		{
			Ln.d("SERVICE: RESUME!");

			try
			{
				Ln.d("try to resume...");
				if (mp != null)
				{
					Ln.d("mp is not null...");
					if (!mp.isPlaying())
					{
						Ln.d("mp is not playing...");
						// Only a pause made by PauseVideo is undone here; a user pause through
						// performPause leaves autoPaused false.
						if (autoPaused)
						{
							Ln.d("mp is autopaused...");
							mp.start();
							autoPaused = false;
						} else
						{
							Ln.d("mp is not autopaused, ignoring");
						}
					} else
					{
						Ln.d("mp is playing, ignoring");
					}
				} else
				{
					Ln.d("mp is null, oops...");

					Ln.d("shutting down service");
					// With no player there is nothing to resume, so the service shuts itself down.
					unconditionalShutdown();
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public PlayItem GetPlayingItem()
	{
		// A fresh PlayItem filled by CopyFrom under the lock, so callers can change it without
		// touching playing.
		PlayItem item = new PlayItem();

		synchronized (playLock)
		{
			item.CopyFrom(playing);

			return item;
		}
	}

	public void UpdatePlayingItem(PlayItem playitem)
	{
		synchronized (playLock)
		{
			// Stores the given object itself, not a copy, so later changes by the caller also
			// change playing.
			playing = playitem;

			// loading a saved playitem, bitmap needs to be restored here
			if (playing.getImage() == null)
			{
				Ln.d("No bitmap yet.");
				playing.setImage(saCommon.getAlbumArt(playing.getSID(), saService.this, true));
			}

			Intent button_intent = new Intent(this, saServiceViewActivity.class);
			button_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent.getActivity(this, 0, button_intent, 0);

			// Radio items show a fixed tagline from resources; other items show "speaker | title"
			// built from the item.
			if (playitem.getRadio())
			{
				updateNotificationMetadata(
						(String) getText(R.string.string_ServiceLabel),
						(String) getText(R.string.radio_notification_text));
			} else
			{
				updateNotificationMetadata(
						(String) getText(R.string.string_ServiceLabel),
						playitem.getSpeaker() + " | " + playitem.getTitle());
			}
			// Still inside playLock, so the lock-screen metadata matches the item just stored.
			setRemoteControlMetadata(playing); // update lock screen
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Ln.d("***SERVICE*** onBind() called");
		// Returns the LocalBinder, so in-process clients get the service object itself.
		return mBinder;
	}

	private boolean setupAudioFocus()
	{
		// A new listener is created on each call and replaces focusChangeListener;
		// stopCurrentPlayback and PauseService abandon focus with the current one.
		focusChangeListener = new AudioManager.OnAudioFocusChangeListener()
		{

			@Override
			public void onAudioFocusChange(int focusChange)
			{
				Ln.d("audio focus changed");
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

				switch (focusChange)
				{
					case AudioManager.AUDIOFOCUS_GAIN:
						// resume playback
						Ln.d("audio focus AUDIOFOCUS_GAIN"); // other app terminated...

						if (audiofocusPausedPlayback == true)
						{
							audiofocusPausedPlayback = false;
							// With a player the paused audio restarts; without one, MSG_PLAY with
							// playing builds a new player.
							if (mp != null) // standard resume
							{
								performPlay();
							} else // service had been shutdown due to
									// other app needing audio focus
							{
								Ln.d("audio focus AUDIOFOCUS_GAIN: mp is null, restarting");
								Message message = handler.obtainMessage(MSG_PLAY);
								message.obj = playing;
								message.sendToTarget();
							}
						}

						// Full volume is restored on every gain, undoing any ducking to 0.2.
						if (mp != null)
						{
							Ln.d("audio focus AUDIOFOCUS_GAIN - volume 1");
							mp.setVolume(1.0f, 1.0f);
						}

						break;

					case AudioManager.AUDIOFOCUS_LOSS:
						// Lost focus for an unbounded amount of time:
						// stop playback and release media player
						Ln.d("audio focus AUDIOFOCUS_LOSS");
						// performStop posts MSG_STOP to the looper, while stopCurrentPlayback
						// releases the player directly on this thread; the media button receiver
						// is unregistered before the full shutdown.
						performStop();
						am.unregisterMediaButtonEventReceiver(new ComponentName(saService.this,
										saServiceButtonReceiver.class));
						stopCurrentPlayback();
						unconditionalShutdown();
						break;

					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
						// Lost focus for a short time, but we have to stop
						// playback. We don't release the media player because playback
						// is likely to resume
						Ln.d("audio focus AUDIOFOCUS_LOSS_TRANSIENT");
						// Transient loss pauses through performPause, so the notification and lock
						// screen show paused. Playback that it paused resumes on the next gain.
						audiofocusPausedPlayback = mp != null && mp.isPlaying();
						performPause();
						break;

					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
						// Lost focus for a short time, but it's ok to keep playing
						// at an attenuated level
						Ln.d("audio focus AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");

						// Ducking lowers volume to 0.2 only while playing; the next gain restores
						// 1.0.
						if (mp != null)
						{
							Ln.d("audio focus AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK - volume 0.2");
							if (mp != null && mp.isPlaying())
								mp.setVolume(0.2f, 0.2f);
						}

						// turn down volume
						break;
				}
			}

		};

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Request audio focus for playback
		boolean weHaveAudioFocus = false;
		Ln.d("getting audio focus");
		// Asks for permanent focus on the music stream; the result is checked against
		// AUDIOFOCUS_REQUEST_GRANTED.
		int result = am.requestAudioFocus(focusChangeListener,

										// Use the music stream.
										AudioManager.STREAM_MUSIC,

										// Request permanent focus.
										AudioManager.AUDIOFOCUS_GAIN
										);

		// On refusal the service calls stopSelf, shows a toast and returns false.
		if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		{
			// Could not gain focus
			Ln.d("could not get audio focus, shutting down");
			stopSelf();
			Toast.makeText(this, R.string.string_ServiceNoAudioFocus, Toast.LENGTH_LONG).show();
		} else
			weHaveAudioFocus = true;

		return weHaveAudioFocus;
	}

	/**
	 * Replaces a stale client, registers saServiceButtonReceiver and an inner receiver for one
	 * custom action, registers the media-button component, then creates the RemoteControlClient
	 * with a PendingIntent aimed at saServiceButtonReceiver and sets its transport flags.
	 */
	private void registerRemoteControlClient()
	{
		Ln.d("setting up RemoteControlClient...");

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		if (myRemoteControlClient != null)
		{
			Ln.d("stale RemoteControlClient, unregistering with audio manager");
			try
			{
				am.unregisterRemoteControlClient(myRemoteControlClient);
				myRemoteControlClient = null;
			} catch (Exception ex)
			{
				Ln.d(ex, "unregistering stale remote control client");
			}
		}

		String thefilter = "com.calverel.android.sermons.service.saServiceButtonReceiver.ACTION_MEDIA_BUTTON.goodnewsofjesus";
		IntentFilter ifilt = new IntentFilter(thefilter);

		activityMediaControlReceiver = new saServiceButtonReceiver();
		internalMediaControlReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
				Ln.d(" *** INTERNAL*** receiver fired");

				String intentAction = intent.getAction();

				// Only the custom media-button action is handled; any other action returns at
				// once.
				if (!"com.calverel.android.sermons.service.saServiceButtonReceiver.ACTION_MEDIA_BUTTON.goodnewsofjesus"
								.equals(intentAction))
				{
					return;
				}

				Ln.d(" *** INTERNAL*** saServiceButtonReceiver.ACTION_MEDIA_BUTTON");

				KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

				// Only ACTION_UP is handled, so one press acts once instead of once for the down
				// and once for the up event.
				if (KeyEvent.ACTION_UP != event.getAction())
				{
					Ln.d(" *** INTERNAL*** not an up event, ignoring");
					return;
				}

				switch (event.getKeyCode())
				{
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						Ln.d("activityMediaControlReceiver KEYCODE_MEDIA_PLAY_PAUSE");
						performPlayPause();
						break;

					case KeyEvent.KEYCODE_MEDIA_STOP:
						Ln.d("activityMediaControlReceiver KEYCODE_MEDIA_STOP");
						performStop();
						break;

					// Next and fast-forward share one handler, as do previous and rewind; both
					// jump by 5% of the duration.
					case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						Ln.d("activityMediaControlReceiver KEYCODE_MEDIA_NEXT/FF");
						performFastForward();
						break;

					case KeyEvent.KEYCODE_MEDIA_REWIND:
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						Ln.d("activityMediaControlReceiver KEYCODE_MEDIA_PREVIOUS/REWIND");
						performRewind();
						break;

					case KeyEvent.KEYCODE_MEDIA_PAUSE:
						Ln.d("activityMediaControlReceiver KEYCODE_MEDIA_PAUSE");
						performPause();
						break;

					case KeyEvent.KEYCODE_MEDIA_PLAY:
						Ln.d("activityMediaControlReceiver KEYCODE_MEDIA_PLAY");
						performPlay();
						break;

				}
			}
		};

		registerReceiver(activityMediaControlReceiver, ifilt);
		// Both receivers listen for the same action, so a matching broadcast reaches
		// saServiceButtonReceiver and the inner receiver.
		registerReceiver(internalMediaControlReceiver, ifilt);

		// Build the PendingIntent for the remote control client
		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		ComponentName eventReceiver = new ComponentName(this, saServiceButtonReceiver.class);
		mediaButtonIntent.setComponent(eventReceiver);

		PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
						mediaButtonIntent, 0);

		Ln.d("SERVICE: Registering button event receiver");
		am.registerMediaButtonEventReceiver(eventReceiver);

		// Create the RemoteControlClient and register it with the AudioManager
		myRemoteControlClient = new RemoteControlClient(mediaPendingIntent);

		Ln.d("registering RemoteControlClient with audio manager");
		am.registerRemoteControlClient(myRemoteControlClient);

		int transportFlags = RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
						| RemoteControlClient.FLAG_KEY_MEDIA_STOP;

		// Radio items get only play/pause and stop; next and previous are offered only for
		// seekable items. This reads playing, which onStartCommand sets before calling here.
		if (!playing.getRadio())
		{
			transportFlags |= RemoteControlClient.FLAG_KEY_MEDIA_NEXT
							| RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS;
		}

		myRemoteControlClient.setTransportControlFlags(transportFlags);
		// Update the remote controls
		myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
	}

	private void setRemoteControlMetadata(PlayItem item)
	{
		if (myRemoteControlClient == null)
		{
			Ln.d("attempt to set metadata with null RemoteControlClient ignored");
			return;
		}

		Ln.d("setting metadata");

		Bitmap tmpBitmap = null;
		try
		{
			// Radio items use a fixed drawable; an OutOfMemoryError while decoding leaves the
			// artwork out, and the text fields are still written.
			if (!item.getRadio())
				tmpBitmap = item.getImage();
			else
				tmpBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.radio_playerback2);
		}
		catch (OutOfMemoryError oome)
		{
			Ln.d(oome, "OOME, bitmap");
		}
		// editMetadata(true) clears the earlier values, so every field is written again on each
		// update.
		RemoteControlClient.MetadataEditor medit = myRemoteControlClient.editMetadata(true);
		if (tmpBitmap != null)
			medit.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, tmpBitmap);
		medit.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, item.getTitle());
		medit.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, item.getChurch());
		medit.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, item.getSpeaker());
		medit.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, item.getSpeaker());
		medit.apply();
	}

	@Override
	public void volumeDown()
	{
		// Volume requests are only logged; volume is changed only by the audio-focus ducking.
		Ln.d("SERVICE: volumeDown called");

	}

	@Override
	public void volumeUp()
	{
		Ln.d("SERVICE: volumeUp called");

	}

	@Override
	public long getCurrentPosition()
	{
		// Returns 0 when there is no player or when the player throws.
		long lCurrentPos = 0;
		try
		{
			if (mp != null)
			{
				lCurrentPos = mp.getCurrentPosition();
			}
		} catch (Exception e)
		{
		}
		return lCurrentPos;
	}

	@Override
	public long getDuration()
	{
		long lDuration = 0;
		try
		{
			if (mp != null)
			{
				lDuration = mp.getDuration();
			}
		} catch (Exception e)
		{
		}
		return lDuration;
	}

	@Override
	public void performSeek(long position)
	{
		Ln.d("SERVICE: performSeek called to pos=[" + position + "]");
		if (mp != null)
		{
			// The position is narrowed to int; millisecond values up to about 24.8 days fit.
			mp.seekTo((int) position);
		}
	}

	@Override
	public void performRewind()
	{
		Ln.d("SERVICE: performRewind called");
		// Jumps back 5% of the duration; radio is ignored. With a duration of 3600000 the step is
		// 180000, so at 100000 the new position is -80000 and no seek happens, since it must be
		// above 0.
		if (mp != null && !playing.getRadio())
		{
			int pos = mp.getCurrentPosition();
			int newpos = pos
							-
							(int) Math.floor(mp.getDuration()
											* 0.05);

			Ln.d("Current pos=[" + pos + "], new pos=[" + newpos + "]");
			if (newpos > 0)
			{
				mp.seekTo(newpos);
			}
		}
	}

	@Override
	public void performFastForward()
	{
		Ln.d("SERVICE: performFastForward called");
		if (mp != null && !playing.getRadio())
		{
			int pos = mp.getCurrentPosition();
			int mxpos = mp.getDuration();
			// With a duration of 3600000 at 3500000 the new position is 3680000, not below the
			// duration, so no seek happens.
			int newpos = pos
							+
							(int) Math.floor(mp.getDuration()
											* 0.05);

			Ln.d("Current pos=[" + pos + "], new pos=[" + newpos + "], dur=[" + mxpos + "]");

			if (newpos < mxpos)
			{
				mp.seekTo(newpos);
			}
		}
	}

	@Override
	public boolean isPlaying()
	{
		boolean bPlaying = false;

		Ln.d("SERVICE: isPlaying called");

		try
		{
			if (mp != null)
			{
				bPlaying = mp.isPlaying();
			}
		} catch (IllegalStateException e)
		{
			Ln.d(e, "isPlaying() can't determine if the media player is playing!");
			// bPlaying is already false (init)
		}
		return bPlaying;
	}

	@Override
	public void performPlayPause()
	{
		Ln.d("SERVICE: performPlayPause called");

		// Decides by the player's state; the pause branch sends code 3 and shows the play icon,
		// while the play branch sends code 4 and shows the pause icon even when there is no
		// player.
		boolean bPlaying = mp != null && mp.isPlaying();
		if (bPlaying)
		{
			Ln.d("playing, toggle to -> PAUSE");
			if (mp != null)
			{
				if (mp.isPlaying())
				{
					mp.pause();
				}
			}
			saServiceBroadcast.broadcast(3, playing, saService.this);
			if (myRemoteControlClient != null) myRemoteControlClient
							.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
			toggleNotificationPlay();
		} else
		{
			Ln.d("not playing, toggle to -> PLAY");

			if (mp != null)
			{
				if (!mp.isPlaying())
				{
					Ln.d("starting...");
					mp.start();
				}
			}
			saServiceBroadcast.broadcast(4, playing, saService.this);
			if (myRemoteControlClient != null) myRemoteControlClient
							.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			toggleNotificationPause();
		}
	}

	@Override
	public void performPlay()
	{
		Ln.d("SERVICE: performPlay called");

		// An IllegalStateException from start skips the broadcast, lock-screen state and icon
		// update, which come after it.
		try
		{
			if (mp != null)
			{
				if (!mp.isPlaying())
				{
					Ln.d("playing...");
					mp.start();
				}
			}
			saServiceBroadcast.broadcast(4, playing, saService.this);
			if (myRemoteControlClient != null) myRemoteControlClient
							.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			toggleNotificationPause();
		} catch (IllegalStateException e)
		{
			Ln.d(e, "performPlay()");
		}
	}

	@Override
	public void performPause()
	{
		Ln.d("SERVICE: performPause called");
		if (mp != null)
		{
			if (mp.isPlaying())
			{
				mp.pause();
			}
		}
		// The broadcast, lock-screen state and play icon are updated whether or not the player was
		// playing.
		saServiceBroadcast.broadcast(3, playing, saService.this);
		if (myRemoteControlClient != null) myRemoteControlClient
						.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
		toggleNotificationPlay();
	}

	@Override
	public void performStop()
	{
		Ln.d("SERVICE: performStop called");

		// The release runs on the looper thread; handler must already exist, as no WaitForThread
		// precedes this.
		handler.obtainMessage(MSG_STOP).sendToTarget();

		if (myRemoteControlClient != null) myRemoteControlClient
						.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
	}

	@Override
	public void addPositionListener(saControlsPositionListener observer)
	{
		Ln.d("SERVICE: addPositionListener called");
		// Duplicates are allowed and receive each update once per entry; removePositionListener
		// removes one entry per call.
		positionListeners.add(observer);
	}

	@Override
	public void removePositionListener(saControlsPositionListener observer)
	{
		Ln.d("SERVICE: removePositionListener called");
		positionListeners.remove(observer);
	}

	// save CPU and battery by only polling position on demand
	private void beginPositionPolling()
	{
		// Zero delay gives listeners a value as soon as playback starts.
		Ln.d("beginPositionPolling called");
		handlerPosition.postDelayed(runPosition, 0);
	}

	private void endPositionPolling()
	{
		Ln.d("endPositionPolling called");
		handlerPosition.removeCallbacks(runPosition);
	}

	@Override
	public void addNaturalEndListener(saControlsNaturalEndListener observer)
	{
		// Natural-end listeners are not kept; a natural end is reported through broadcast code 7
		// instead.
		Ln.d("SERVICE: addNaturalEndListener called - NOT USED IN PLAYER SERVICE");
	}

	@Override
	public void removeNaturalEndListener(saControlsNaturalEndListener observer)
	{
		Ln.d("SERVICE: removeNaturalEndListener called - NOT USED IN PLAYER SERVICE");
	}

	public class LocalBinder extends Binder
	{
		/**
		 * Returns the service itself so bound components in the same process call its public
		 * methods directly.
		 */
		public saService getService()
		{
			// Return this instance of LocalService so clients can call public
			// methods

			return saService.this;
		}
	}

	private void toggleNotificationPlay()
	{
		Ln.d("toggleNotificationPlay called");

		if (mRemoteViews == null)
		{
			Ln.d("mRemoteViews is null, ignoring");
			return;
		}
		
		// Shows the play icon, so the button offers play while audio is paused.
		mRemoteViews.setImageViewResource(R.id.player_playpause_notification, R.drawable.sa2014_player_notif_play);
        
		// build() needs API 16, bigContentView is set from API 21
		
		Notification notify = null;
		
		// Builds a fresh notification from mBuilder, which holds mRemoteViews as content, and
		// posts it under the same id as startForeground so it replaces the foreground
		// notification.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
			notify = mBuilder.build();
		else 
			notify = mBuilder.getNotification();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			notify.bigContentView = mRemoteViews;
		
		mNM.notify(R.string.string_ServiceStarted, notify);
	}

	private void toggleNotificationPause()
	{
		Ln.d("toggleNotificationPause called");

		if (mRemoteViews == null)
		{
			Ln.d("mRemoteViews is null, ignoring");
			return;
		}
		
		// Shows the pause icon, so the button offers pause while audio plays.
		mRemoteViews.setImageViewResource(R.id.player_playpause_notification, R.drawable.sa2014_player_notif_pause);
        
		// build() needs API 16, bigContentView is set from API 21
		
		Notification notify = null;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
			notify = mBuilder.build();
		else 
			notify = mBuilder.getNotification();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			notify.bigContentView = mRemoteViews;

		mNM.notify(R.string.string_ServiceStarted, notify);
	}
	

	private void updateNotificationMetadata(String title, String tagline)
	{
		Ln.d("updateNotificationMetadata called");

		if (mRemoteViews == null)
		{
			Ln.d("mRemoteViews is null, ignoring");
			return;
		}
		
		// Sermon title | speaker and also speaker name update. Prevent overflow graphically.
		mRemoteViews.setTextViewText(R.id.player_title_notification, saCommon.shortenLongText(title, 25, 20));
		mRemoteViews.setTextViewText(R.id.player_subtitle_notification, saCommon.shortenLongText(tagline, 25, 20));
		
		mBuilder.setContentTitle(saCommon.shortenLongText(title, 25, 20));
		mBuilder.setContentText(saCommon.shortenLongText(tagline, 25, 20));
		
		
		// build() needs API 16, bigContentView is set from API 21
		
		Notification notify = null;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
			notify = mBuilder.build();
		else 
			notify = mBuilder.getNotification();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			notify.bigContentView = mRemoteViews;

		mNM.notify(R.string.string_ServiceStarted, notify);
	}

	// Makes the notification controls visible
	private void enableNotificationControls()
	{
		// showNotification hides the button row; onCreate calls this right after it, so the
		// controls become visible from the start.
		Ln.d("enableNotificationControls called");

		if (mRemoteViews == null)
		{
			Ln.d("mRemoteViews is null, ignoring");
			return;
		}
		
		mRemoteViews.setViewVisibility(R.id.player_buttons_notification, View.VISIBLE);

		Notification notify = null;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
			notify = mBuilder.build();
		else 
			notify = mBuilder.getNotification();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			notify.bigContentView = mRemoteViews;

		mNM.notify(R.string.string_ServiceStarted, notify);
	}
	
	
	
	private void showNotification()
	{
		// Opens saServiceViewActivity when the notification body is tapped.
		Intent button_intent = new Intent(this, saServiceViewActivity.class);
		
		// mRemoteViews in this use case = the sticky notification playback control (the actual lockscreen is above in the media manager code)
		
		if (mRemoteViews == null)
		{
			mRemoteViews = new RemoteViews(getPackageName(), R.layout.player_notification_controls);
		}
		
        // Lollipop and later get the dark text colour of the light appcompat theme; earlier
        // versions get opaque white.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
        {
        	mRemoteViews.setTextColor(R.id.player_title_notification, getResources().getColor(android.support.v7.appcompat.R.color.primary_text_default_material_light));
        	mRemoteViews.setTextColor(R.id.player_subtitle_notification, getResources().getColor(android.support.v7.appcompat.R.color.primary_text_default_material_light));
        } else
        {
        	mRemoteViews.setTextColor(R.id.player_title_notification, 0xFFFFFFFF);
        	mRemoteViews.setTextColor(R.id.player_subtitle_notification, 0xFFFFFFFF);
        }
		
		mRemoteViews.setTextViewText(R.id.player_title_notification, getText(R.string.player_notification_loading));
		mRemoteViews.setTextViewText(R.id.player_subtitle_notification, "");

		mRemoteViews.setImageViewResource(R.id.player_notification_picture, R.drawable.sa2014_player_notification);
		
		// controls stay hidden until enableNotificationControls()
		mRemoteViews.setViewVisibility(R.id.player_buttons_notification, View.GONE);
		
		// Set up for Back button
		Intent myIntentBack = new Intent(ACTION_REWIND).setPackage(getPackageName());
		// All three PendingIntents use request code 0 but their intents carry different actions,
		// so they remain distinct; each one starts this service, and onStartCommand dispatches by
		// action.
		PendingIntent pendingIntentBack = PendingIntent.getService(getApplicationContext(), 0, myIntentBack, PendingIntent.FLAG_UPDATE_CURRENT);
		mRemoteViews.setOnClickPendingIntent(R.id.player_back_notification, pendingIntentBack);

		
		// Set up for Next button
		Intent myIntentForward = new Intent(ACTION_FASTFORWARD).setPackage(getPackageName());
		PendingIntent pendingIntentForward = PendingIntent.getService(getApplicationContext(), 0, myIntentForward, PendingIntent.FLAG_UPDATE_CURRENT);
		mRemoteViews.setOnClickPendingIntent(R.id.player_next_notification, pendingIntentForward);

		// Set up for PlayPause button
		Intent myIntentPP = new Intent(ACTION_PLAYPAUSE).setPackage(getPackageName());
		PendingIntent pendingIntentPP = PendingIntent.getService(getApplicationContext(), 0, myIntentPP, PendingIntent.FLAG_UPDATE_CURRENT);
		mRemoteViews.setOnClickPendingIntent(R.id.player_playpause_notification, pendingIntentPP);
		
		button_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, button_intent, 0);
		
		String CHANNEL_ID = "com_calverel_channel";
		
		// The channel id is fixed and the channel is created on every onCreate; the builder below
		// is bound to it on Oreo and later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  // Oreo and later need a notification channel
			CharSequence name = getString(R.string.channel_name);
			String description = getString(R.string.channel_description);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			channel.setDescription(description);
			// Register the channel with the system; you can't change the importance or other notification behaviors after this
			mNM.createNotificationChannel(channel);
		}
		
		// The builder is kept in mBuilder so that later toggles and metadata updates rebuild from
		// the same settings.
		mBuilder =
		        new Notification.Builder(this)
		        .setContentTitle(getText(R.string.string_ServiceLabel))
		        .setContentText(getText(R.string.string_ServiceStarted))
		        .setAutoCancel(false)
		        .setOngoing(true)
		        .setContentIntent(contentIntent)
		        ;	    
	    
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  
	    		mBuilder.setChannelId(CHANNEL_ID);

	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    	mBuilder.setSmallIcon(R.drawable.sa2014notification_material);
			mBuilder.setColor(getResources().getColor(R.color.sa_notification_material_bkg));
			mBuilder.setContent(mRemoteViews);	        
	    } else {
			mBuilder.setContent(mRemoteViews);
			mBuilder.setSmallIcon(R.drawable.sa2014notification);
	    }
		
	    Notification notify = null;
		
		// build() needs API 16, bigContentView is set from API 21
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
			notify = mBuilder.build();
		else 
			notify = mBuilder.getNotification();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			notify.bigContentView = mRemoteViews;
			
		mNM.notify(R.string.string_ServiceStarted, notify);
		
		// Posting and starting foreground with the same id makes the later notify calls update the
		// foreground notification.
		startForeground(R.string.string_ServiceStarted, notify);
	}


	//
	// VSP - Variable Speed Playback support
	//
	
	private final int 	VSPSTATE_05 = 0;
	/**
	 * Values 0 to 3 in speed order, so vspChangeState cycles 1.0x → 1.5x → 2.0x → 0.5x → 1.0x by
	 * adding one modulo 4.
	 */
	private final int	VSPSTATE_10 = 1;
	private final int	VSPSTATE_15 = 2;
	private final int VSPSTATE_20 = 3;

	/**
	 * Overwritten in onCreate from the saved label.
	 */
	private int vspstate_state = VSPSTATE_10; // default state, can be overridden by preference store
	
	
	/**
	 * Shows one toast for the current speed; any other value shows nothing.
	 */
	private void vspAnnounceNewState()
	{
		switch (vspstate_state)
		{
			case VSPSTATE_10:
						Toast.makeText(this, R.string.vsp_announce_10, Toast.LENGTH_SHORT).show();
						break;
			case VSPSTATE_15:
						Toast.makeText(this, R.string.vsp_announce_15, Toast.LENGTH_SHORT).show();
						break;
			case VSPSTATE_20:
						Toast.makeText(this, R.string.vsp_announce_20, Toast.LENGTH_SHORT).show();
						break;
			case VSPSTATE_05:
						Toast.makeText(this, R.string.vsp_announce_05, Toast.LENGTH_SHORT).show();
						break;
			default:
						break;
		}
	}

	
	/**
	 * Any label other than the four known ones falls back to 1.0x.
	 */
	private int vspStateToInt(String sState)
	{
		switch (sState)
		{
			case "1.0x":
						return VSPSTATE_10;
			case "1.5x":
						return VSPSTATE_15;
			case "0.5x":
						return VSPSTATE_05;
			case "2.0x":
					return VSPSTATE_20;
			default:
						return VSPSTATE_10;
		}
	}

	/**
	 * Inverse of vspStateToInt; an out-of-range value gives "ERROR", which vspStateToInt would
	 * read back as 1.0x.
	 */
	private String vspStateToString(int iState)
	{
		switch (iState)
		{
			case VSPSTATE_10:
						return "1.0x";
			case VSPSTATE_15:
						return "1.5x";
			case VSPSTATE_05:
						return "0.5x";
			case VSPSTATE_20:
					return "2.0x";
			default:
						return "ERROR";
		}		
	}
	
	private void vspSaveState()
	{
		Ln.d("writing state to preferences...");
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(saService.this).edit();
		editor.putString(getResources().getString(R.string.vsp_state), vspStateToString(vspstate_state));
		// commit writes synchronously before returning.
		editor.commit();
	}
	
	private void vspChangeState()
	{
		Ln.d("changeState: Old state: " + vspstate_state);
		int oldstate = vspstate_state;
		// From 2.0x (3) the next state is 4 % 4 = 0, i.e. 0.5x.
		vspstate_state++;
		vspstate_state = vspstate_state % 4;
		Ln.d("changeState: New state: " + vspstate_state);

		// keep the old state if the speed could not be applied
		if (!vspChangePlaybackSpeed())
		{
			// vspChangePlaybackSpeed returns false with no player, below Android 6, or on an
			// exception, so the old state comes back; toggling with no player therefore leaves the
			// speed unchanged but still saves, broadcasts and announces it.
			vspstate_state = oldstate;
		}
		
		vspSaveState();

		// Tells listeners the resulting label through the extra "new_vsp_state".
		Intent sendintent = new Intent("com.calverel.android.sermons.service.VSP_STATE_CHANGE");
		sendintent.putExtra("new_vsp_state", vspStateToString(vspstate_state));
		sendBroadcast(sendintent);
	
		vspAnnounceNewState();
	}
	
	private final BroadcastReceiver vsp_receiver	= new BroadcastReceiver()
												{
													@Override
													public void onReceive(
																	Context context,
																	Intent intent)
													{
														// Only the extra "vps_toggle" with the value
														// "toggle" advances the speed.
														String message = intent
																		.getStringExtra("vps_toggle");

														Ln.d("vsp_receiver: Called!");
														if (message.equals("toggle"))
														{
															vspChangeState(); // toggles state from received broadcast
														}
														Ln.d("vsp_receiver: ...done");
													}
												};
                
	
	//
	// vspChangePlaybackSpeed
	//
	
	private boolean vspChangePlaybackSpeed()
	{
		Ln.d("vspChangePlaybackSpeed() called");
		if (mp != null) 
		{
			Ln.d("vspChangePlaybackSpeed() audio playing, changing speed");
			// PlaybackParams needs Android 6 (API 23); pitch stays at 1.0, so speed changes do not
			// shift pitch.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			{
				try 
				{
					PlaybackParams params = new PlaybackParams();
					params.setPitch(1.0f);
					float fSpeed = 1.0f;

					switch (this.vspstate_state) 
					{
						case VSPSTATE_10 : fSpeed = 1.0f; break;
						case VSPSTATE_15 : fSpeed = 1.5f; break;
						case VSPSTATE_05 : fSpeed = 0.5f; break;
						case VSPSTATE_20 : fSpeed = 2.0f; break; 
					}
					params.setSpeed(fSpeed);

					mp.setPlaybackParams(params);
					Ln.d("Current playback speed is: " + mp.getPlaybackParams().getSpeed());
					return true;
				} catch (Exception ex)
				{
					Ln.d("Exception setting pitch" + ex.toString());
					// On failure the speed falls back to 1.0x and is saved; vspChangeState then
					// restores its previous state and saves again.
					vspstate_state = VSPSTATE_10;
					vspSaveState();
					Toast.makeText(this, R.string.vsp_announce_error, Toast.LENGTH_SHORT).show();
					return false;
				}
			} else
			{
				Ln.d("vspChangePlaybackSpeed() can't do this earlier than Android 6!");
				return false;
			}
		} else
		{
			return false;
		}
	}
}
