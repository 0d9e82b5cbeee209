/*
 * Plays downloaded sermons one after another by listening to the playback state broadcasts that
 * saService sends and starting saService on the next file when one ends naturally. onStartCommand
 * loads sermon ids and their file paths from the sermon database into two parallel lists.
 * service_receiver tracks whether the current playback is a download and where it sits in the
 * list. On a natural end it picks the next index according to the mode (ONCE, CONTINUOUS or
 * SHUFFLE) and calls playAtPos. toggle_receiver cycles that mode, which is saved to the default
 * shared preferences and read back in onCreate.
 */
package com.calverel.android.sermons.playlist;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.sermons.downloads.data.saSermonDatabaseAdapter;
import com.calverel.android.sermons.service.saService;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import roboguice.util.Ln;

public class saPlaylistService extends Service {

	/**
	 * playlist and filenames are parallel lists that getDownloadList fills together, so index i in
	 * each refers to the same sermon.
	 */
	private ArrayList<String> playlist = new ArrayList<String>();
	private ArrayList<String> filenames = new ArrayList<String>();
	/**
	 * Index into both lists of the sermon last started or reported; it can be -1 when indexOf does
	 * not find the sid.
	 */
	private int playlist_pos = 0;
	/**
	 * The sid of the sermon last started or announced, used after a reload to find that sermon
	 * again if the list order changed.
	 */
	private String lastsid = "";
	
	/**
	 * changeState cycles modes with modulo 3, so these values must stay 0, 1 and 2.
	 */
	private final int STATE_ONCE		= 0;
	private final int STATE_CONTINUOUS	= 1;
	private final int STATE_SHUFFLE		= 2;
	private int current_state = STATE_ONCE;
	/**
	 * Set only by a BEGIN or RESUME event for a download; NATURALEND events are acted on only
	 * while this is true.
	 */
	private boolean active = false;
	
	/**
	 * Returns true if any service in the list reported by ActivityManager has this class's name.
	 */
	public static boolean isPlaylistServiceRunning(Context c) { 
		ActivityManager manager = (ActivityManager) c.getSystemService(ACTIVITY_SERVICE);
 		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) { 
 			if (saPlaylistService.class.getName().equals(service.service.getClassName())) { 
 				return true;
 			}
 		}
 		return false;
	}

	
	private final BroadcastReceiver toggle_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the exact value "toggle" advances the mode; any other value is logged and
			// ignored.
			String message = intent.getStringExtra("playlist_mode_toggle");
			Ln.d("toggle: Called!");
			if (message.equals("toggle")) {

				changeState();

			}
			Ln.d("toggle_receiver: ...done");
		}
	};

	/**
	 * Stops saService first so the start intent below begins fresh playback; pos must be a valid
	 * index in both lists. If the file is missing, nothing is started and active is cleared, so
	 * later natural-end events are ignored.
	 */
	private void playAtPos(int pos) {
		stopService(new Intent(this, saService.class));

		Ln.d("playAtPos playing item at position [" + pos + "]");
		Ln.d("playAtPos                   sid is [" + playlist.get(pos) + "]");
		Ln.d("playAtPos                  file is [" + filenames.get(pos) + "]");

		File f = new File(filenames.get(pos));
		if (f.exists()) {
			
			Ln.d("File exists, everything is good.");
			
			Intent startService = new Intent(this, saService.class);
			startService.putExtra("Url", filenames.get(pos));
			startService.putExtra("SID", playlist.get(pos));
			startService.putExtra("download", "yes");

			startService(startService);
			
			// Recorded so the next natural end can find this sermon even if a reload reorders the
			// list.
			lastsid = playlist.get(pos);
		} else {
			Ln.d("File does not exist, stopping...");
			active = false;
		}



	}

	/*
	 * DATABASE STUFF
	 */

	private void getDownloadList() {
		
		// Cleared first so a reload replaces the lists rather than appending; if the database is
		// locked they end up empty or partly filled.
		playlist.clear();
		filenames.clear();

		try {
			saSermonDatabaseAdapter mDbHelper = new saSermonDatabaseAdapter(this);
			mDbHelper.open();
			// Column 0 holds the sid and column 5 a file name, which getFileStreamPath resolves
			// under the app's private files directory.
			Cursor cursor = mDbHelper.fetchSermonsWithType(1);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String sid = cursor.getString(0);
				Ln.d("Playlist: Adding " + sid);
				playlist.add(sid);
	
				File file = getFileStreamPath(cursor.getString(5));
				Ln.d("Filename: Adding " + file.getAbsolutePath());
				filenames.add(file.getAbsolutePath());
	
				cursor.moveToNext();
			}
			cursor.close();
			mDbHelper.close();
		} catch (SQLiteDatabaseLockedException ex) {
			Ln.d("Playlist service can't access sermon database, exiting");
			// stopSelf only requests a stop, so execution continues and the lists are still logged
			// below.
			this.stopSelf();
		}
		
		Ln.d("Dump of sermon list...");
		for (String s : playlist) {
			Ln.d(" -> [" + s + "]");
		}
		Ln.d("... end of sermon list");

		Ln.d("Dump of file paths...");
		for (String s : filenames) {
			Ln.d(" -> [" + s + "]");
		}	
		Ln.d("... end of file paths");
	}

	/*
	 * END DATABASE STUFF
	 */


	private void announceNewState() {

		// There is no default branch, so an out-of-range state shows no toast.
		switch (current_state) {
		case STATE_ONCE:
			Toast.makeText(this, R.string.playlist_announce_once, Toast.LENGTH_SHORT).show();
			break;
		case STATE_CONTINUOUS:
			Toast.makeText(this, R.string.playlist_announce_continuous, Toast.LENGTH_SHORT).show();
			break;
		case STATE_SHUFFLE:
			Toast.makeText(this, R.string.playlist_announce_shuffle, Toast.LENGTH_SHORT).show();
			break;
		}

	}

	/**
	 * The inverse of stateToInt for the three modes; any other value gives "ERROR".
	 */
	private String stateToString(int s) {

		switch (s) {
		case STATE_ONCE:
			return "ONCE";
		case STATE_CONTINUOUS:
			return "CONTINUOUS";
		case STATE_SHUFFLE:
			return "SHUFFLE";
		default:
			return "ERROR";
		}

	}

	/**
	 * Any unknown string maps to ONCE, so a bad saved preference falls back to playing a single
	 * sermon.
	 */
	private int stateToInt(String s) {

		switch (s) {
		case "ONCE":
			return STATE_ONCE;
		case "CONTINUOUS":
			return STATE_CONTINUOUS;
		case "SHUFFLE":
			return STATE_SHUFFLE;
		default:
			return STATE_ONCE;
		}

	}

	private void saveState() {
		Ln.d("writing state to preferences...");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		// The key is the playlist_state string resource; commit writes synchronously before the
		// broadcast in changeState.
		editor.putString(this.getResources().getString(R.string.playlist_state), stateToString(current_state));
		editor.commit();
	}

	private void changeState() {

		Ln.d("changeState: Old state: " + current_state);
		// Cycles ONCE, CONTINUOUS, SHUFFLE, then back to ONCE; for example 2 + 1 = 3 and 3 % 3 =
		// 0.
		current_state++;
		current_state = current_state % 3;
		Ln.d("changeState: New state: " + current_state);
		saveState();

		// Broadcasts the new mode name, then shows a toast naming it.
		Intent stateChange = new Intent("com.calverel.android.sermons.service.PLAYLIST_STATE_CHANGE");
		stateChange.putExtra("new_state", stateToString(current_state));
		sendBroadcast(stateChange);
		announceNewState();
	}
	
	private final BroadcastReceiver service_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Ln.d("*** Playlist *** service_receiver called!");

			Ln.d("*** Playlist *** service_receiver     Title=" + intent.getStringExtra("Title"));
			Ln.d("*** Playlist *** service_receiver   Speaker=" + intent.getStringExtra("Speaker"));
			Ln.d("*** Playlist *** service_receiver    Church=" + intent.getStringExtra("Church"));
			Ln.d("*** Playlist *** service_receiver    Source=" + intent.getStringExtra("Source"));
			Ln.d("*** Playlist *** service_receiver       SID=" + intent.getStringExtra("SID"));
			Ln.d("*** Playlist *** service_receiver      Mode=" + intent.getStringExtra("Mode"));
			Ln.d("*** Playlist *** service_receiver  Download=" + intent.getStringExtra("Download"));
			Ln.d("*** Playlist *** service_receiver New State=" + intent.getStringExtra("StateChange"));

			if (intent.getStringExtra("StateChange").equals("BEGIN") || intent.getStringExtra("StateChange").equals("RESUME")) {

				Ln.d("PLAYLIST: Begin or resume event");

				String dflag = intent.getStringExtra("Download");
				if (dflag == null) {
					Ln.d("PLAYLIST: Download is null, can't happen, aborting.");
					active = false;
					return;
				}
				if (dflag.equals("yes")) {
					Ln.d("PLAYLIST: This is a download, so we're active.");

					String sid = intent.getStringExtra("SID");
					lastsid = sid;

					if (sid != null) {
						// Yields -1 if the sid is not in the loaded list; the continuous branch
						// below relocates or restarts in that case.
						playlist_pos = playlist.indexOf(sid);
						active = true;
					} else {
						Ln.d("Can't happen!");
						active = false;
					}
				} else {	
					Ln.d("PLAYLIST: Not a download, so we're not active.");
					active = false;
				}

			} else if (intent.getStringExtra("StateChange").equals("NATURALEND")) {

				Ln.d("PLAYLIST: Natural end event.");

				if (active) {

					Ln.d("PLAYLIST: We're active, so starting next download.");

					// ONCE ends the run after the current sermon and clears active.
					if (current_state == STATE_ONCE) {

						Ln.d("PLAYLIST: State is once, not playing anything else.");
						active = false;

					} else {

						// Even though we have the sid of the current one, lets
						// get the new one. Our download may have been bumped
						// up the list
						getDownloadList();

						// Check if it has been moved, and if so, where it is
						// if this is a continuous playlist
						if (current_state == STATE_CONTINUOUS) {
							// The bounds are checked first so get is only called on a valid index;
							// for example, pos 3 in a list of size 3 goes to the search by sid.
							if (playlist_pos < 0 || playlist_pos >= playlist.size() || playlist.get(playlist_pos).equals(lastsid) == false) {
								// The last played sermon is no longer at the remembered position
								Ln.d("Sermon moved, can I find it?");
								Ln.d("Pos was " + playlist_pos);
								Ln.d("Looking for last sid=" + lastsid);
								if (playlist.contains(lastsid)) {
									Ln.d("Found it, resetting pos");
									playlist_pos = playlist.indexOf(lastsid);
									Ln.d("Pos now " + playlist_pos);
								} else {
									Ln.d("Sermon disappeared from list! Starting over.");
									// Set to -1 so the increment below wraps to 0: (-1 + 1) % size
									// = 0, restarting from the first sermon.
									playlist_pos = -1;
								}
							}
						}

						// Must have more than 1 sermon to play next one!
						if (playlist.size() <= 1) {
							Toast.makeText(saPlaylistService.this, R.string.playlist_one_sermon, Toast.LENGTH_SHORT).show();
							active = false;
						} else {

							Ln.d("Old pos = [" + playlist_pos + "]");

							if (current_state == STATE_CONTINUOUS) {

								Ln.d("Continuous...");
								playlist_pos++;
								// Wraps past the end; for example, size 4 and pos 3 give 4 % 4 =
								// 0.
								playlist_pos = playlist_pos % playlist.size();

							} else if (current_state == STATE_SHUFFLE) {

								Ln.d("Shuffle...");
								int newpos = 0;
								// Redraws until the index differs from the current position; the
								// size check above guarantees another index exists. When pos is
								// -1, the first draw is accepted.
								do {
									try {
										// The upper bound is exclusive, so indices run from 0 to
										// size - 1.
										newpos = ThreadLocalRandom.current().nextInt(0, playlist.size()); 									
									} catch(NoClassDefFoundError ex) {
										// Fallback when ThreadLocalRandom is unavailable
										Ln.d("No random number generator! Do it the hard way...");
										Random rnd = new Random();
										newpos = rnd.nextInt(playlist.size());
									}

									Ln.d("Trying " + newpos);
								} while (newpos == playlist_pos);
								Ln.d("Newpos is " + newpos);
								playlist_pos = newpos;

							}

							Ln.d("New pos = [" + playlist_pos + "]");
							Ln.d("Playing next file...");
							playAtPos(playlist_pos);
						}
					}
				} else {
					Ln.d("PLAYLIST: Not active, so ignoring.");
				}

			} else if (intent.getStringExtra("StateChange").equals("STOP") || intent.getStringExtra("StateChange").equals("ABORT")) {

				Ln.d("PLAYLIST: Stop or abort event.");

				// On STOP or ABORT, a blank sid is ignored and active is left unchanged.
				String sid = intent.getStringExtra("SID");
				
				if (sid == null) {
					Ln.d("Can't happen!");
					active = false;
					return;
				}
				
				if (sid.equals("")) {
					Ln.d("*** Playlist *** ignoring blank sid");
					return;
				}
				
				String dflag = intent.getStringExtra("Download");
				if (dflag == null) {
					Ln.d("PLAYLIST: Download is null, can't happen.");
					active = false;				
					return;
				}
				// A non-download stop clears active; a download stop leaves active unchanged.
				if (dflag.equals("yes") == false) {
					
					Ln.d("PLAYLIST: Not a download, so we're not active now.");
					active = false;
					
				}

			} else {
				// Any other state value is logged and ignored.
				Ln.d("*** Playlist *** service_receiver some other state [" + intent.getStringExtra("StateChange") + "] - ignoring!");
			}

		}
	};


	/*
	 * BINDINGS
	 */
	public class LocalBinder extends Binder {
		/**
		 * Returns the running instance so clients bound in the same process can call StopService,
		 * PauseService and ResumeService directly.
		 */
		public saPlaylistService getService() {
			Ln.d("Playlist Service BIND!");
			return saPlaylistService.this;
		}
	}

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		Ln.d("Playlist Service onBind() called!");
		return mBinder;
	}

	/*
	 * END BINDINGS
	 */


	@Override
	public void onCreate() {
		Ln.d("Playlist Service CREATE!");

		// These action strings must match the ones used by the senders of the state-change and
		// toggle broadcasts.
		registerReceiver(service_receiver, new IntentFilter("com.calverel.android.sermons.service.STATE_CHANGE.goodnewsofjesus"));
		registerReceiver(toggle_receiver, new IntentFilter("com.calverel.android.sermons.service.TOGGLE_PLAYLIST_MODE"));

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// "NONEERROR" is the default returned when nothing has been saved, and it leads to ONCE.
		String savedState = settings.getString(this.getResources().getString(R.string.playlist_state), "NONEERROR");
		Ln.d("PLAYLIST last preference " + savedState);
		if (savedState.equals("NONEERROR")) {
			Ln.d("PLAYLIST no setting found, defaulting...");
			current_state = STATE_ONCE;
		} else {
			Ln.d("PLAYLIST setting is " + savedState);
			current_state = stateToInt(savedState);
		}
	}

	@Override
	public void onDestroy() {
		Ln.d("Playlist Service DESTROY!");
		// The unregister calls are wrapped because StopService or PauseService may already have
		// unregistered these receivers, and unregisterReceiver throws for a receiver that is not
		// registered.
		try {
			unregisterReceiver(service_receiver);			
		} catch (Exception ex) { }
		try {
			unregisterReceiver(toggle_receiver);
		} catch (Exception ex) { }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Ln.d("Playlist Service: onStartCommand!");

		// The list is reloaded on every start command. Both branches return START_STICKY, so the
		// system may recreate a killed service and pass a null intent here.
		getDownloadList();

		// A null intent means the service was restarted after being killed.
		if (intent == null) {
			return START_STICKY;
		}		
		return START_STICKY;
	}

	/**
	 * Only unregisters the receivers; the service keeps running with its list, position and mode
	 * intact.
	 */
	public void StopService() {
		Ln.d("Playlist Service: StopService!");
		try {
			unregisterReceiver(service_receiver);
		} catch (Exception ex) { }
		try {
			unregisterReceiver(toggle_receiver);
		} catch (Exception ex) { }
	}

	/**
	 * Same effect as StopService: the receivers stop listening until ResumeService registers them
	 * again.
	 */
	public void PauseService() {
		Ln.d("Playlist Service: PauseService!");
		try {
			unregisterReceiver(service_receiver);
		} catch (Exception ex) { }
		try {
			unregisterReceiver(toggle_receiver);
		} catch (Exception ex) { }
	}

	/**
	 * Re-registers the same receivers and filters as onCreate, so it is meant to follow
	 * StopService or PauseService.
	 */
	public void ResumeService() {
		Ln.d("Playlist Service: ResumeService!");
		registerReceiver(service_receiver, new IntentFilter("com.calverel.android.sermons.service.STATE_CHANGE.goodnewsofjesus"));
		registerReceiver(toggle_receiver, new IntentFilter("com.calverel.android.sermons.service.TOGGLE_PLAYLIST_MODE"));
	}

}
