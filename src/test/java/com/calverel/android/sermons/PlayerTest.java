/*
 * Drives the audio player from the launcher through saService and saServiceViewActivity under
 * Robolectric, against the site that StandInSite serves. A test first registers the length of the
 * audio with media so that Robolectric's media player can play it, then launches the launcher and
 * taps a link in Home with tap. started picks out the service start the app asked for;
 * startService or bind run that service and hand its binder to the screens, and openPlayer opens
 * the player screen once it shows its speed. HostMediaPlayer replaces Robolectric's media player
 * shadow for the whole class, so speeds and pending seeks read back. The tests cover playback
 * controls, saved positions, radio, the notification and media buttons, speed steps,
 * interruptions, the player menu and the now-playing menu items.
 */
package com.calverel.android.sermons;

import static com.calverel.android.sermons.LauncherJobsTest.waitFor;
import static com.calverel.android.sermons.LauncherTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.sermons.downloads.saDownloadActivity;
import com.calverel.android.sermons.maps.saMapv2;
import com.calverel.android.sermons.service.saService;
import com.calverel.android.sermons.service.saServiceButtonReceiver;
import com.calverel.android.sermons.service.saServiceViewActivity;
import com.calverel.android.sermons.settings.saSettings;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The audio player, reached from links in the launcher's tabs, against the stand-in site. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.HostMediaPlayer.class)
public class PlayerTest {

	/**
	 * Host set-up: Robolectric's media player made to act as the device's does here: it keeps the
	 * playback speed it is given, and reports a pending seek's target as its position.
	 */
	@Implements(MediaPlayer.class)
	public static class HostMediaPlayer extends ShadowMediaPlayer {
		/**
		 * Starts at speed 1.0, so getPlaybackParams has a value before anything calls
		 * setPlaybackParams.
		 */
		private PlaybackParams params = new PlaybackParams().setSpeed(1.0f);

		@Implementation
		protected void setPlaybackParams(PlaybackParams p) {
			// The params are kept exactly as given, so the speed test reads back the speed the app
			// set.
			params = p;
		}

		@Implementation
		protected PlaybackParams getPlaybackParams() {
			return params;
		}

		@Override
		@Implementation
		protected int getCurrentPosition() {
			// A negative pending seek means none is pending. Otherwise the seek target is reported
			// at once, so a paused player seeked to 2400 ms reads 2400 even before the seek
			// completes.
			return getPendingSeek() >= 0 ? getPendingSeek() : super.getCurrentPosition();
		}
	}

	/**
	 * The app is given this redirecting URL, and media(SERMON) follows the redirects to find its
	 * size.
	 */
	static final String SERMON = "http://localhost/redirect/1203231001.mp3";

	@BeforeClass
	public static void site() throws Exception {
		StandInSite.start();
	}

	/** Host set-up: tells Robolectric's media player the length of the audio the site serves. */
	static int media(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		while (c.getResponseCode() / 100 == 3) c = (HttpURLConnection) new URL(c.getHeaderField("Location")).openConnection();
		// The length is registered under the URL the test was given, because that is the data
		// source the app hands to the player.
		int ms = media(url, c.getContentLengthLong());
		c.disconnect();
		return ms;
	}

	/** The site's audio has 96-byte frames of 24 ms. */
	static int media(String source, long bytes) {
		// Integer division drops a partial frame. For example, 192000 bytes give 2000 frames,
		// which is 48000 ms, and 192050 bytes give the same. The second MediaInfo argument is a
		// preparation delay of 0.
		int ms = (int) (bytes / 96 * 24);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(ms, 0));
		return ms;
	}

	static String read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The first link on a page of the site that matches the pattern. */
	static String link(String page, String pattern) throws Exception {
		// The pattern goes into the regex unescaped, so callers pass regex syntax. Group 1 is the
		// href value, and if no link matches, the test fails with the pattern as its message.
		Matcher m = Pattern.compile("href=\"(" + pattern + ")\"").matcher(read(page));
		assertTrue(pattern, m.find());
		return m.group(1);
	}

	/** Taps a link in the launcher's Home tab, as its own web client sees it. */
	static void tap(saWebViewActivity a, String url) {
		WebView w = (WebView) a.findViewById(R.id.WebView);
		// The return value is ignored: the app's own client starts the service or opens a dialog,
		// and the idle runs whatever it posted.
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The newest start of the given service the app asked for (Robolectric lists bindings here too). */
	static Intent started(Class<?> cls) {
		Intent last = null;
		// The loop reads the queue to its end and keeps the last match, so each call uses up every
		// start recorded so far. For example, [other, saService A, saService B] gives B, and a
		// later call sees only newer starts. It returns null if nothing matches.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) last = i;
		return last;
	}

	/** Starts the service the app asked for, as Android does. */
	static saService startService(Intent i) throws InterruptedException {
		// create() and then onStartCommand with flags 0 and start id 1, as for a first start.
		saService s = Robolectric.buildService(saService.class, i).create().startCommand(0, 1).get();
		bind(s, i);
		return s;
	}

	/** Hands the service's binder to the screens that bind to it, and waits for it to play. */
	static void bind(saService s, Intent i) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		// Registers the service's binder for any bindService to saService's component; this has to
		// happen before openPlayer, so that the screen's bind gets this binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, saService.class), s.onBind(i));
		waitFor(() -> s.isPlaying());
	}

	static ActivityController<saServiceViewActivity> openPlayer(Intent i) throws InterruptedException {
		ActivityController<saServiceViewActivity> c = Robolectric.buildActivity(saServiceViewActivity.class, i).setup();
		// The screen counts as ready once the speed display exists and shows some text.
		waitFor(() -> c.get().findViewById(R.id.vsp_display) != null && ((TextView) c.get().findViewById(R.id.vsp_display)).length() > 0);
		return c;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void streamSermon() throws Exception {
		// ms is kept for the seek arithmetic below; the assertions further on imply a length of
		// 48000 ms.
		int ms = media(SERMON);
		saWebViewActivity a = LauncherTest.launch();
		tap(a, SERMON);
		// The tap itself counts one play for the sermon's id.
		assertEquals(1, new saSettings(a).getPlayCount("1203231001"));
		Intent si = started(saService.class);
		assertEquals(SERMON, si.getStringExtra("Url"));
		assertEquals("1203231001", si.getStringExtra("SID"));
		// The controller is kept so that the first service can be destroyed before the sermon is
		// played again.
		ServiceController<saService> sc = Robolectric.buildService(saService.class, si).create().startCommand(0, 1);
		saService s = sc.get();
		bind(s, si);
		ActivityController<saServiceViewActivity> c = openPlayer(shadowOf(a).getNextStartedActivity());
		saServiceViewActivity p = c.get();
		assertEquals("The Good Shepherd", text(p, R.id.AudioViewSermonLine));
		assertEquals("John Miller", text(p, R.id.AudioViewSpeakerLine));
		assertEquals("Grace Community Church", text(p, R.id.AudioViewChurchLine));
		ImageView art = (ImageView) p.findViewById(R.id.ImageView01);
		// The art arrives later, so the test waits until the image holds a bitmap 128 pixels wide.
		waitFor(() -> art.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) art.getDrawable()).getBitmap() != null
				&& ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth() == 128);

		// play/pause; after 10 s of play and a pause, fast-forward and rewind by 5% of the length
		p.findViewById(R.id.player_playpause).performClick();
		waitFor(() -> !s.isPlaying());
		p.findViewById(R.id.player_playpause).performClick();
		waitFor(() -> s.isPlaying());
		// Ten seconds of looper time pass while the sermon plays, so the pause position below is
		// not zero.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		p.findViewById(R.id.player_playpause).performClick();
		waitFor(() -> !s.isPlaying());
		long at = s.getCurrentPosition();
		p.findViewById(R.id.player_next).performClick();
		// Next skips ms / 20, that is 5% of the length; with 48000 ms that is 2400 ms, and back
		// returns by the same step to at.
		waitFor(() -> s.getCurrentPosition() == at + ms / 20);
		p.findViewById(R.id.player_back).performClick();
		waitFor(() -> s.getCurrentPosition() == at);
		// the seek bar seeks to a share of the length; elapsed and remaining time follow
		SeekBar bar = (SeekBar) p.findViewById(R.id.player_seekbar);
		bar.setProgress(50);
		// setProgress alone does not seek; the seek happens in the listener's onStopTrackingTouch,
		// which is called by hand. Progress 50 gives ms / 2, which is 24000.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		waitFor(() -> s.getCurrentPosition() == ms / 2);
		// Half a second of looper time lets the screen update its time labels.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("00:24", text(p, R.id.player_time_elapsed));
		assertEquals("-00:24", text(p, R.id.player_time_remaining));
		assertEquals(50, bar.getProgress());

		// leaving while paused saves the position and stops the service; the next play of the
		// sermon starts 10 s before that position
		c.pause().stop().destroy();
		// The saved position is ms / 2, that is 24000, the point the seek bar moved to.
		assertEquals(24000, new saSettings(a).getLastPos("1203231001"));
		assertEquals(saService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
		// The old service is destroyed before the sermon is played again, so the new start creates
		// a fresh service.
		sc.destroy();
		tap(a, SERMON);
		saService s2 = startService(started(saService.class));
		waitFor(() -> ShadowToast.showedToast(a.getString(R.string.service_restart_text) + " 00:00:14"));
		// 14 s is 10 s before the saved 24 s, matching the toast.
		assertEquals(14, s2.getCurrentPosition() / 1000);

		// the natural end resets the position and closes the player
		ActivityController<saServiceViewActivity> c2 = openPlayer(shadowOf(a).getNextStartedActivity());
		// Idling for the full length plays the sermon to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		waitFor(() -> c2.get().isFinishing());
		assertEquals(0, new saSettings(a).getLastPos("1203231001"));
	}

	@Test
	public void unknownSermonShutsDown() throws Exception {
		saWebViewActivity a = LauncherTest.launch();
		tap(a, "http://localhost/redirect/9999999999.mp3");
		saService s = Robolectric.buildService(saService.class, started(saService.class)).create().startCommand(0, 1).get();
		// For an unknown SID the service stops itself during its first start.
		assertTrue(shadowOf(s).isStoppedBySelf());
		assertNull(s.mp);
		// Since nothing plays, the launcher's now-playing item stays hidden.
		assertFalse(menu(a).findItem(R.id.nowplaying).isVisible());
	}

	/** Starts a sermon from the launcher. */
	static saService play(saWebViewActivity a, String url) throws Exception {
		tap(a, url);
		return startService(started(saService.class));
	}

	@Test
	public void radio() throws Exception {
		saWebViewActivity a = LauncherTest.launch();
		String live = link(a.getString(R.string.url_Home), "rtsp://radio[^\"]*");
		// a live stream does not end
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live), new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
		// The metadata is read before the tap as well as after, because it can change between
		// reads; the check below accepts a match with either read.
		String before = read(a.getString(R.string.radio_metadata_url));
		tap(a, live);
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// In the radio choice dialog, item 0 plays the live stream and item 1 plays VCY radio.
		shadowOf(choose).clickOnItem(0);
		Intent si = started(saService.class);
		assertEquals(live, si.getStringExtra("Url"));
		saService s = startService(si);
		ActivityController<saServiceViewActivity> c = openPlayer(shadowOf(a).getNextStartedActivity());
		saServiceViewActivity p = c.get();
		// the loading dialog shows for radio_loading_timeout seconds
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		// The timeout is a string resource in seconds, parsed here to advance the looper by that
		// much.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Integer.parseInt(a.getString(R.string.radio_loading_timeout))));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// now playing: title, speaker and church polled from radio_metadata_url
		String shown = text(p, R.id.AudioViewSermonLine) + "\n" + text(p, R.id.AudioViewSpeakerLine) + "\n" + text(p, R.id.AudioViewChurchLine) + "\n";
		assertTrue(shown, before.startsWith(shown) || read(a.getString(R.string.radio_metadata_url)).startsWith(shown));
		// A live stream has no seek bar.
		assertEquals(View.INVISIBLE, p.findViewById(R.id.player_seekbar).getVisibility());

		// VCY radio plays its stream with its fixed text
		media(a.getString(R.string.vcy_radio_proxy));
		tap(a, live);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		si = started(saService.class);
		assertEquals(a.getString(R.string.vcy_radio_proxy), si.getStringExtra("Url"));
		// The new start goes to the service that is already running, with start id 2, instead of
		// building another service.
		s.onStartCommand(si, 0, 2);
		waitFor(() -> s.isPlaying());
		p = openPlayer(shadowOf(a).getNextStartedActivity()).get();
		assertEquals(a.getString(R.string.vcy_title), text(p, R.id.AudioViewSermonLine));
		assertEquals(a.getString(R.string.vcy_speaker), text(p, R.id.AudioViewSpeakerLine));
		assertEquals(a.getString(R.string.vcy_church), text(p, R.id.AudioViewChurchLine));
	}

	@Test
	public void notificationAndMediaButtons() throws Exception {
		media(SERMON);
		saWebViewActivity a = LauncherTest.launch();
		saService s = play(a, SERMON);
		Application app = RuntimeEnvironment.getApplication();
		// The notification is looked up under the id R.string.string_ServiceStarted.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.string.string_ServiceStarted);
		// Applying bigContentView builds real views from the remote layout, so its buttons can be
		// clicked.
		View controls = n.bigContentView.apply(app, null);
		// Twenty seconds of play come first, so the pause position is not zero.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		// The skip step is 5% of the length, the same as on the player screen.
		int step = (int) s.getDuration() / 20;
		// each button reaches the service as a start with its action: pause, then skip both ways
		int[] buttons = { R.id.player_playpause_notification, R.id.player_next_notification, R.id.player_back_notification };
		long at = 0;
		for (int b : buttons) {
			controls.findViewById(b).performClick();
			// Robolectric only records each click's start, so it is handed to onStartCommand by
			// hand; the start is addressed to the app's own package.
			Intent i = shadowOf(app).getNextStartedService();
			assertEquals(s.getPackageName(), i.getPackage());
			s.onStartCommand(i, 0, 3);
			shadowOf(Looper.getMainLooper()).idle();
			if (b == R.id.player_playpause_notification) assertFalse(s.isPlaying());
			// The position is taken after the pause; next must add exactly one step, and back must
			// return to it.
			if (b == R.id.player_playpause_notification) at = s.getCurrentPosition();
			if (b == R.id.player_next_notification) assertEquals(at + step, s.getCurrentPosition());
			if (b == R.id.player_back_notification) assertEquals(at, s.getCurrentPosition());
		}
		// tapping the notification opens the player screen
		n.contentIntent.send();
		assertEquals(saServiceViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// a media button goes through saServiceButtonReceiver to the service: Android hands the
		// press (down, then up) to a new instance of the manifest's receiver
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
			new saServiceButtonReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
		waitFor(() -> s.isPlaying());
	}

	@Test
	public void speed() throws Exception {
		media(SERMON);
		saWebViewActivity a = LauncherTest.launch();
		saService s = play(a, SERMON);
		saServiceViewActivity p = openPlayer(shadowOf(a).getNextStartedActivity()).get();
		assertEquals("1.0x", text(p, R.id.vsp_display));
		// Each tap moves one step round the cycle 1.0x, 1.5x, 2.0x, 0.5x and back to 1.0x.
		String[] speeds = { "1.5x", "2.0x", "0.5x", "1.0x" };
		int[] toasts = { R.string.vsp_announce_15, R.string.vsp_announce_20, R.string.vsp_announce_05, R.string.vsp_announce_10 };
		for (int i = 0; i < speeds.length; i++) {
			String speed = speeds[i];
			p.findViewById(R.id.vsp_display).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(speed, text(p, R.id.vsp_display));
			// The speed the service's player reports, read back through HostMediaPlayer.
			assertEquals(Float.parseFloat(speed.replace("x", "")), s.mp.getPlaybackParams().getSpeed(), 0);
			assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			// The chosen speed is also stored in the default preferences under the vsp_state key.
			assertEquals(speed, PreferenceManager.getDefaultSharedPreferences(a).getString(a.getString(R.string.vsp_state), null));
		}
	}

	@Test
	public void interruptions() throws Exception {
		media(SERMON);
		saWebViewActivity a = LauncherTest.launch();
		// Android hands a new receiver of the connectivity broadcast its last, sticky, state
		a.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		saService s = play(a, SERMON);
		// a call pauses, its end resumes
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE));
		tm.setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Checked with no idle, so the call state reaches the service at once.
		assertFalse(s.isPlaying());
		tm.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(s.isPlaying());
		// losing the network pauses the stream, its return plays it again from there
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(s.isPlaying());
		assertEquals(a.getString(R.string.string_ServiceLostNet), ShadowToast.getTextOfLatestToast());
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> s.isPlaying());
		// The restart toast shows 00:00:10, which is 10 s before the 20 s reached.
		assertTrue(ShadowToast.showedToast(a.getString(R.string.service_restart_text) + " 00:00:10"));
		// audio focus: ducking lowers the volume, transient loss pauses until the gain after it, loss stops
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) a.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		// Ducking lowers the volume to 0.2, and the gain that follows restores 1.0.
		assertEquals(0.2f, shadowOf(s.mp).getLeftVolume(), 0);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1.0f, shadowOf(s.mp).getLeftVolume(), 0);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(s.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(s.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertNull(s.mp);
		// A full loss ends playback and the service stops itself.
		assertTrue(shadowOf(s).isStoppedBySelf());
	}

	@Test
	public void playerMenu() throws Exception {
		media(SERMON);
		saWebViewActivity a = LauncherTest.launch();
		play(a, SERMON);
		Application app = RuntimeEnvironment.getApplication();
		Intent open = shadowOf(a).getNextStartedActivity();
		// stop and continue: the screen closes, the service plays on
		ActivityController<saServiceViewActivity> c = openPlayer(open);
		shadowOf(c.get()).clickMenuItem(R.id.menu_StopAndCont);
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		// Destroying the screen after stop-and-continue records no stopped service, so the service
		// keeps playing.
		assertNull(shadowOf(app).getNextStoppedService());
		// tapping the title lines opens the sermon on the launcher
		saServiceViewActivity p = openPlayer(open).get();
		TextView title = (TextView) p.findViewById(R.id.AudioViewSermonLine);
		int[] xy = new int[2];
		title.getLocationOnScreen(xy);
		// A single touch-down at the centre of the title line, dispatched through the activity, is
		// enough to finish the screen and start the launcher with gotosid.
		p.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xy[0] + title.getWidth() / 2, xy[1] + title.getHeight() / 2, 0));
		assertTrue(p.isFinishing());
		Intent go = shadowOf(p).getNextStartedActivity();
		assertEquals("1203231001", go.getStringExtra("gotosid"));
		// The intent is handed to onNewIntent by hand; Home then loads url_SIDPrefix followed by
		// the id.
		a.onNewIntent(go);
		assertEquals(a.getString(R.string.url_SIDPrefix) + "1203231001", shadowOf((WebView) a.findViewById(R.id.WebView)).getLastLoadedUrl());
		// stop and exit: the screen closes and stops the service
		c = openPlayer(open);
		shadowOf(c.get()).clickMenuItem(R.id.menu_StopAndExit);
		// Pause and stop are enough for stop-and-exit to record the service's stop; destroy is not
		// needed.
		c.pause().stop();
		assertEquals(saService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void stateBroadcastShowsNowPlaying() throws Exception {
		media(SERMON);
		saWebViewActivity a = LauncherTest.launch();
		shadowOf(a).clickMenuItem(R.id.downloads);
		// The downloads and map screens are built from the intents the launcher started, so the
		// test can check the now-playing item on all three screens.
		Activity dl = Robolectric.buildActivity(saDownloadActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		shadowOf(a).clickMenuItem(R.id.map);
		Activity map = Robolectric.buildActivity(saMapv2.class, shadowOf(a).getNextStartedActivity()).setup().get();
		MenuItem[] items = { menu(a).findItem(R.id.nowplaying), menu(dl).findItem(R.id.nowplayingdl), menu(map).findItem(R.id.nowplayingmaps) };
		for (MenuItem i : items) assertFalse(i.isVisible());
		saService s = play(a, SERMON);
		for (MenuItem i : items) assertTrue(i.isVisible());
		// After performPause, and an idle to let the broadcast arrive, all three items are hidden
		// again.
		s.performPause();
		shadowOf(Looper.getMainLooper()).idle();
		for (MenuItem i : items) assertFalse(i.isVisible());
	}
}
