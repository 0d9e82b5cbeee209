/*
 * Drives casting end to end under Robolectric. A tap on a launcher link starts
 * saChromecastActivity and a device is picked from its dialog. The saChromecastService the app
 * started is then created by hand and bound through the shadow application, so the screen and the
 * service reach the same object. Tests share the fields a, cac, ca and cs, which cast, castFrom
 * and service fill in that order, and check the screen's text, the notification, the menus and the
 * service after each step.
 */
package com.calverel.android.sermons;

import static com.calverel.android.sermons.LauncherJobsTest.idle;
import static com.calverel.android.sermons.LauncherJobsTest.waitFor;
import static com.calverel.android.sermons.LauncherTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.goodnewsofjesus.saChromecastActivity;
import com.calverel.android.sermons.service_chromecast.saChromecastButtonReceiver;
import com.calverel.android.sermons.service_chromecast.saChromecastDiscoverService;
import com.calverel.android.sermons.service_chromecast.saChromecastService;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.api.GoogleApiClient;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Casting to a Chromecast from the launcher's links, with the Cast stand-in devices. */
@RunWith(RobolectricTestRunner.class)
public class ChromecastTest {

	/**
	 * The chromecast=true query makes the launcher take the tap and open the casting screen; a
	 * link without it plays on the phone.
	 */
	static final String SERMON = "http://localhost/redirect/1203231001.mp3?chromecast=true";

	/**
	 * Set by cast or by each test; every castFrom replaces cac and ca, while cs keeps the one
	 * service created per test.
	 */
	saWebViewActivity a;
	ActivityController<saChromecastActivity> cac;
	saChromecastActivity ca;
	saChromecastService cs;

	@BeforeClass
	public static void site() throws Exception {
		StandInSite.start();
	}

	/** The device's set-up: Play services installed (the version the casting code needs). */
	@Before
	public void playServices() {
		// Installed before every test; the last test installs a lower version and removes the
		// package to reach the other branches.
		playServices(4452000);
	}

	static void playServices(int version) {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		gms.versionCode = version;
		gms.applicationInfo = new ApplicationInfo();
		gms.applicationInfo.packageName = gms.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
	}

	/** A tap on a link in a tab: its web client takes it, or the web view loads it. */
	static boolean tap(WebView w, String url) {
		// True means the app handled the URL itself; false means the page loads in the web view,
		// as the sourceinfo link does in the live webcast test.
		boolean taken = shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
		if (!taken) w.loadUrl(url);
		idle();
		return taken;
	}

	/** The service the app last started, built and started as Android does; the app can bind to it. */
	static <T extends Service> T service(Class<T> c) {
		return bound(c).startCommand(0, 1).get();
	}

	/** The service the app last started, created; the app can bind to it. */
	static <T extends Service> ServiceController<T> bound(Class<T> c) {
		Application app = RuntimeEnvironment.getApplication();
		Intent started = null;
		for (Intent i : shadowOf(app).getAllStartedServices())
			if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) started = i;
		assertNotNull(c.getSimpleName() + " was not started", started);
		// Only create runs here; service() adds the start command, so bound() alone gives a
		// created but unstarted service.
		ServiceController<T> sc = Robolectric.buildService(c, started).create();
		// as on Android, unbinding does not tell the connection that the service is gone
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// Makes bindService with an Intent for class c return this instance's binder, so the app
		// talks to the same object the test holds.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, c), new ComponentName(app, c),
				sc.get().onBind(started));
		return sc;
	}

	static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/** Launcher, link, casting screen, device picked from its list, cast service: connected. */
	void cast(String link, int device) throws Exception {
		a = LauncherTest.launch();
		service(saChromecastDiscoverService.class);
		castFrom(R.id.WebView, link);
		// The list must hold exactly these two names in this order, so device 0 is Living Room TV
		// and device 1 is Kitchen Display.
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("Living Room TV", "Kitchen Display"), Arrays.asList(shadowOf(picker).getItems()));
		shadowOf(picker).clickOnItem(device);
		idle();
		cs = service(saChromecastService.class);
		connected();
	}

	void castFrom(int tab, String link) {
		// assertTrue requires the app to take the link rather than let the web view load it.
		assertTrue(tap((WebView) a.findViewById(tab), link));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(saChromecastActivity.class.getName(), i.getComponent().getClassName());
		// setup() runs the screen through create, start and resume with the launcher's Intent, so
		// extras such as livewebcast reach it.
		cac = Robolectric.buildActivity(saChromecastActivity.class, i).setup();
		ca = cac.get();
		idle();
	}

	void connected() throws Exception {
		waitFor(() -> text(ca, R.id.player_status).startsWith(ca.getString(R.string.sachromecast_state_connected)));
	}

	/** The launcher's "now casting" menu item is shown. */
	boolean nowCasting() {
		return castingItem(a, R.id.nowcasting);
	}

	@Test
	@Config(qualifiers = "land")
	public void castsSermonToDevicePickedFromList() throws Exception {
		cast(SERMON, 1);
		assertEquals("Connected to Kitchen Display", text(ca, R.id.player_status));
		assertEquals("The Good Shepherd", text(ca, R.id.AudioViewSermonLine));
		assertEquals("John Miller", text(ca, R.id.AudioViewSpeakerLine));
		assertEquals("Grace Community", text(ca, R.id.AudioViewChurchLine));
		assertEquals(View.VISIBLE, ca.findViewById(R.id.audioplayerspeaker).getVisibility());
		assertNotNull(((ImageView) ca.findViewById(R.id.audioplayerspeaker)).getDrawable());
		// A 48000 ms sermon at position 0 shows -00:48 remaining and 00:00 elapsed.
		waitFor(() -> text(ca, R.id.player_time_remaining).equals("-00:48"));
		assertEquals("00:00", text(ca, R.id.player_time_elapsed));
		// the receiver plays the media the two redirects lead to
		assertEquals("https://localhost/media/1203231001.mp3", cs.getUrl());
		assertEquals(48000, cs.getDuration());
		assertTrue(nowCasting());
		shadowOf(a).clickMenuItem(R.id.nowcasting);
		assertEquals(saChromecastActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void controlsDriveTheCastUntilItsNaturalEnd() throws Exception {
		cast(SERMON, 0);
		// the media waits, paused, and the button offers play
		assertFalse(cs.isPlaying());
		assertEquals(R.drawable.sa2014_player_play, shadowOf(((ImageButton) ca.findViewById(R.id.player_playpause)).getDrawable()).getCreatedFromResId());
		// pausing and resuming the screen leaves it one receiver of the service's state
		cac.pause().resume();
		// Counts the STATE_CHANGE receivers whose class is nested in saChromecastActivity; exactly
		// one must remain after a pause and resume.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("com.calverel.android.sermons.service_chromecast.STATE_CHANGE"))
				.stream().filter(r -> r.getClass().getEnclosingClass() == saChromecastActivity.class).count());
		ca.findViewById(R.id.player_playpause).performClick();
		idle();
		assertTrue(cs.isPlaying());
		// Advancing the main looper's clock by 10.5 s of play shows as 00:10 elapsed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
		assertEquals("00:10", text(ca, R.id.player_time_elapsed));
		// the notification: its title lines, and its play/pause button pauses
		Notification n = shadowOf((NotificationManager) ca.getSystemService(Service.NOTIFICATION_SERVICE))
				.getNotification(R.string.string_ServiceStarted);
		View nv = n.contentView.apply(RuntimeEnvironment.getApplication(), null);
		assertEquals("Casting", ((TextView) nv.findViewById(R.id.player_title_notification)).getText().toString());
		assertEquals("The Good Shepherd", ((TextView) nv.findViewById(R.id.player_subtitle_notification)).getText().toString());
		notificationAction(R.string.action_chromecast_playpause);
		assertFalse(cs.isPlaying());
		// 5% steps of 48 s
		long at = cs.getCurrentPosition();
		ca.findViewById(R.id.player_next).performClick();
		idle();
		// Next moves by 2400 ms, 5% of 48000, and back then returns exactly to at.
		assertEquals(at + 2400, cs.getCurrentPosition());
		ca.findViewById(R.id.player_back).performClick();
		idle();
		assertEquals(at, cs.getCurrentPosition());
		notificationAction(R.string.action_chromecast_fastforward);
		assertEquals(at + 2400, cs.getCurrentPosition());
		SeekBar bar = (SeekBar) ca.findViewById(R.id.player_seekbar);
		bar.setProgress(75);
		// Calling onStopTrackingTouch triggers the seek, as a finished drag would; progress 75
		// gives 36000 ms, 75% of 48000.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle();
		assertEquals(36000, cs.getCurrentPosition());
		// volume keys step the device's volume
		GoogleApiClient client = ReflectionHelpers.getField(cs, "mApiClient");
		ca.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		idle();
		// One key press moves the volume by 0.01: up gives 0.51, and down brings it back to 0.50.
		assertEquals(0.51, Cast.CastApi.getVolume(client), 1e-9);
		ca.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		idle();
		assertEquals(0.50, Cast.CastApi.getVolume(client), 1e-9);
		// the media play/pause button plays again, and the media plays to its end
		ca.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(ca, saChromecastButtonReceiver.class))
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
		idle();
		assertTrue(cs.isPlaying());
		assertTrue(nowCasting());
		// From 36000 ms, 12000 ms remain, so 13 s of play reaches the natural end: the screen
		// finishes, the service stops itself and the now-casting item hides.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
		assertTrue(ca.isFinishing());
		assertTrue(shadowOf(cs).isStoppedBySelf());
		assertFalse(nowCasting());
	}

	/** What a tap on a notification button sends, handed to the service. */
	void notificationAction(int action) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so
		// assertNotNull checks that the notification registered this action.
		PendingIntent pi = PendingIntent.getService(app, 0, new Intent(app.getString(action)).setPackage(app.getPackageName()),
				PendingIntent.FLAG_NO_CREATE);
		assertNotNull(pi);
		shadowOf(app).clearStartedServices();
		pi.send();
		// The start that pi.send() recorded is delivered to cs by hand, with start id 2.
		cs.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		idle();
	}

	@Test
	public void newSermonRecyclesTheSessionAndPlayingLocallyShutsItDown() throws Exception {
		cast(SERMON, 0);
		ca.findViewById(R.id.player_playpause).performClick();
		idle();
		ca.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		// leaving the screen while it plays keeps the cast going
		assertTrue(ca.isFinishing());
		// Ending the screen's lifecycle must stop neither the service nor the playback.
		cac.pause().stop().destroy();
		assertFalse(shadowOf(cs).isStoppedBySelf());
		assertTrue(cs.isPlaying());
		// Lists cs as running, so the next cast link finds the service already going.
		running();
		castFrom(R.id.WebView, "http://localhost/redirect/1217231005.mp4?chromecast=true");
		// the service, asked to say what it casts, is bound and recycled with the new sermon's video
		waitFor(() -> cs.getDuration() == 75000);
		assertEquals("https://localhost/media/1217231005.m3u8", cs.getUrl());
		assertFalse(cs.isAudio());
		connected();
		assertEquals("Light in the Darknes", text(ca, R.id.AudioViewSermonLine)); // the short title
		// the downloads and map screens, opened from the launcher's menu, show "now casting" too
		Activity d = open(R.id.downloads), m = open(R.id.map);
		assertTrue(castingItem(d, R.id.nowcasting_download) && castingItem(m, R.id.nowcasting_map));
		// playing a sermon on the phone asks the cast service to shut down
		assertTrue(tap((WebView) a.findViewById(R.id.WebView), "http://localhost/redirect/1210231002.mp3"));
		assertTrue(ca.isFinishing());
		assertTrue(shadowOf(cs).isStoppedBySelf());
		assertFalse(castingItem(d, R.id.nowcasting_download) || castingItem(m, R.id.nowcasting_map) || nowCasting());
	}

	/** The system lists the running cast service in the app's process. */
	void running() {
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(a, saChromecastService.class);
		running.process = a.getPackageName();
		shadowOf((ActivityManager) a.getSystemService(Service.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
	}

	/** The screen a launcher menu item opens. */
	Activity open(int menuItem) throws Exception {
		shadowOf(a).clickMenuItem(menuItem);
		Intent i = shadowOf(a).getNextStartedActivity();
		// Builds whatever activity class the menu Intent names, so one helper opens both the
		// downloads and the map screens.
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
	}

	static boolean castingItem(Activity act, int item) {
		return menu(act).findItem(item).isVisible();
	}

	@Test
	public void castButtonPicksTheDeviceAndLeavingItStopsTheCast() throws Exception {
		a = LauncherTest.launch();
		service(saChromecastDiscoverService.class);
		castFrom(R.id.WebView, SERMON);
		// The picker is dismissed with its negative button, leaving the Cast button to choose the
		// device.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		find(ca.getWindow().getDecorView()).performClick();
		idle();
		cs = service(saChromecastService.class);
		connected();
		assertEquals(48000, cs.getDuration());
		// A second click while connected disconnects: the status reads disconnected, the screen
		// finishes and the service stops itself.
		find(ca.getWindow().getDecorView()).performClick();
		idle();
		assertEquals(ca.getString(R.string.sachromecast_state_disconnected), text(ca, R.id.player_status));
		assertTrue(ca.isFinishing());
		assertTrue(shadowOf(cs).isStoppedBySelf());
	}

	static Button find(View v) {
		// Depth-first, the view itself and then each child in order; the first Button whose text
		// is exactly Cast wins, and null means none was found.
		if (v instanceof Button && ((Button) v).getText().toString().equals("Cast")) return (Button) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = find(((ViewGroup) v).getChildAt(i));
			if (b != null) return b;
		}
		return null;
	}

	@Test
	public void tapOnTitleLinesOpensTheSermonOnTheLauncher() throws Exception {
		cast(SERMON, 0);
		int[] at = new int[2];
		// A touch 2 px inside the speaker line's top-left corner, in screen coordinates, acts as
		// the tap.
		ca.findViewById(R.id.AudioViewSpeakerLine).getLocationOnScreen(at);
		long t = SystemClock.uptimeMillis();
		ca.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 2, at[1] + 2, 0));
		Intent i = shadowOf(ca).getNextStartedActivity();
		assertEquals("1203231001", i.getStringExtra("gotosid"));
		assertTrue(ca.isFinishing());
		// Delivered to the existing launcher through onNewIntent, which must load that sermon's
		// info page in the main web view.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a, i);
		idle();
		assertEquals("http://localhost/android/sermoninfo.asp?SID=1203231001",
				shadowOf((WebView) a.findViewById(R.id.WebView)).getLastLoadedUrl());
	}

	@Test
	public void liveWebcastShowsItsSourceAndNoSeekBar() throws Exception {
		a = LauncherTest.launch();
		service(saChromecastDiscoverService.class);
		WebView w = (WebView) a.findViewById(R.id.WebViewWebCasts);
		// The source page loads in the web view, not in the app; the webcast cast next shows this
		// church's name and place.
		assertFalse(tap(w, "http://localhost/android/sourceinfo.asp?sourceid=gracecc"));
		castFrom(R.id.WebViewWebCasts, "http://localhost/live/gracecc/index.m3u8?chromecast=true");
		assertEquals("gracecc", ca.getIntent().getStringExtra("livewebcast"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		cs = service(saChromecastService.class);
		connected();
		// The service holds no metadata for a live webcast, and the screen shows the church name
		// on the speaker line instead.
		waitFor(() -> cs.getMetadata() == null && text(ca, R.id.AudioViewSpeakerLine).equals("Grace Community Church"));
		assertEquals(ca.getString(R.string.sachromecast_livewebcast), text(ca, R.id.AudioViewSermonLine));
		assertEquals("Springfield, IL", text(ca, R.id.AudioViewChurchLine));
		// A live webcast hides the seek bar and leaves the remaining time empty.
		assertEquals(View.INVISIBLE, ca.findViewById(R.id.player_seekbar).getVisibility());
		assertEquals("", text(ca, R.id.player_time_remaining));
		// a sermon cast next, by the same service, shows the sermon
		running();
		castFrom(R.id.WebView, SERMON);
		// getRawUrl is the link as tapped, before any redirect, while getUrl is where the
		// redirects led.
		waitFor(() -> "http://localhost/redirect/1203231001.mp3?chromecast=true".equals(cs.getRawUrl()));
		assertFalse(cs.isLiveWebcast());
		assertEquals("The Good Shepherd", cs.getMetadata().getTitle());
	}

	@Test
	public void castingNeedsPlayServicesAndIsOffOnKindle() throws Exception {
		a = LauncherTest.launch();
		WebView w = (WebView) a.findViewById(R.id.WebView);
		// Installed, but below the version the @Before step sets up, so the app asks for an
		// update.
		playServices(4000000);
		assertTrue(tap(w, SERMON));
		assertEquals("Update Google Play services", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// With no package at all, the app shows a toast instead.
		shadowOf(a.getPackageManager()).removePackage("com.google.android.gms");
		assertTrue(tap(w, SERMON));
		assertEquals(a.getString(R.string.sachromecast_nogoogleplay), ShadowToast.getTextOfLatestToast());
		playServices(4452000);
		// kindle_flag is static, so it is reset in finally to keep it from reaching other tests.
		ReflectionHelpers.setStaticField(saWebViewActivity.class, "kindle_flag", true);
		try {
			// Chromecast picked in the "play on" chooser
			assertTrue(tap(w, "http://localhost/redirect/1203231001.mp3?SID=1203231001&mediatype=audio&playto=true"));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			idle();
			assertEquals(a.getString(R.string.sachromecast_nokindle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		} finally {
			ReflectionHelpers.setStaticField(saWebViewActivity.class, "kindle_flag", false);
		}
		// None of the three attempts started an activity, so the casting screen never opened.
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
