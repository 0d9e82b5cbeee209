/*
 * Drives the launcher's "play to" links under Robolectric against StandInSite and StandInRoku. It
 * checks that media reaches a Fling RemoteMediaPlayer picked from a device dialog, or that a
 * launch command reaches the right channel. Helpers from ChromecastTest and LauncherJobsTest bind
 * the discovery service and tap links through a WebView's client, while waitFor polls as
 * background work runs. The site starts once per class and StandInRoku is stopped after every
 * test, so a test sees no such device unless it starts one with its own channel list. Dialogs are
 * read as the latest shown dialog, so each assertion must follow the action that opened it.
 */
package com.calverel.android.sermons;

import static com.calverel.android.sermons.ChromecastTest.bound;
import static com.calverel.android.sermons.ChromecastTest.service;
import static com.calverel.android.sermons.ChromecastTest.tap;
import static com.calverel.android.sermons.LauncherJobsTest.idle;
import static com.calverel.android.sermons.LauncherJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.webkit.WebView;

import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.sermons.fling_goodnewsofjesus.saFlingDiscoverService;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Sending sermons and webcasts to a Fire TV (Fling stand-in) and a Roku (stubs/roku) from the launcher's links. */
@RunWith(RobolectricTestRunner.class)
public class FireTvRokuTest {

	/**
	 * A redirect link with playto=true, which opens the "play on" chooser. In that chooser the
	 * tests rely on item 1 being the Fling entry and item 2 the StandInRoku entry.
	 */
	static final String PLAYTO = "http://localhost/redirect/1203231001.mp3?SID=1203231001&mediatype=audio&playto=true";

	@BeforeClass
	public static void site() throws Exception {
		// Started once for the whole class; no test here stops it.
		StandInSite.start();
	}

	@After
	public void rokuOff() {
		// Stopping after each test is what lets rokuMissingOrWithoutTheChannelSaysSo reach the
		// not-found case simply by never starting one.
		StandInRoku.stop();
	}

	static AlertDialog dialog() {
		// The most recently shown dialog, so callers must read it straight after the step that
		// opens the dialog they expect.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for the dialog with this message (the progress dialog comes first). */
	static void waitForDialog(String message) throws InterruptedException {
		// ProgressDialog is an AlertDialog, so while the request runs the latest dialog can be the
		// progress one; it is skipped. String.valueOf turns the CharSequence message into a String
		// so equals can match it.
		waitFor(() -> !(dialog() instanceof ProgressDialog) && message.equals(String.valueOf(shadowOf(dialog()).getMessage())));
	}

	/** The app says it sent the media; the player has the link and its metadata. */
	static void sent(RemoteMediaPlayer p, String link, String type, String title, String poster) throws Exception {
		// Read from resources so the check follows whatever text the build's strings hold.
		String sent = RuntimeEnvironment.getApplication().getString(R.string.safling_sent);
		// The toast only appears after the send finishes off the main thread, hence waitFor rather
		// than a single idle.
		waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
		// The player's private source and metadata fields are read by reflection, so renaming them
		// breaks this at run time, not at compile time.
		assertEquals(link, ReflectionHelpers.getField(p, "source"));
		// The metadata is a JSONObject carrying type, title and poster keys.
		JSONObject md = ReflectionHelpers.getField(p, "metadata");
		assertEquals(type, md.getString("type"));
		assertEquals(title, md.getString("title"));
		assertEquals(poster, md.getString("poster"));
	}

	@Test
	public void fireTvPlaysTheSermonVideoSentToIt() throws Exception {
		saWebViewActivity a = LauncherTest.launch();
		// The discovery service instance is kept so its players can be looked up by name later;
		// idle lets its queued work run before the tap.
		saFlingDiscoverService fling = service(saFlingDiscoverService.class);
		idle();
		// tap returns true when the web client handles the link itself instead of loading it.
		assertTrue(tap((WebView) a.findViewById(R.id.WebView), "http://localhost/android/playtofiretv.asp?SID=1217231005&mediatype=video"));
		assertEquals(a.getString(R.string.safling_select_device), shadowOf(dialog()).getTitle().toString());
		// Both discovered players are listed in this order, so clickOnItem(1) picks the second
		// one.
		assertEquals(Arrays.asList("Living Room Fire TV", "Bedroom Fire TV Stick"), Arrays.asList(shadowOf(dialog()).getItems()));
		shadowOf(dialog()).clickOnItem(1);
		// The same name the dialog showed finds the player the media should have reached.
		RemoteMediaPlayer stick = fling.getRemoteMediaPlayerByName("Bedroom Fire TV Stick");
		// The SID's video goes out as an m3u8 link, with the title and poster the site gives for
		// it.
		sent(stick, "http://localhost/media/1217231005.m3u8", "video", "Light in the Darkness", "http://localhost/images/firstbaptist.png");
	}

	@Test
	public void fireTvWithoutPlayersSaysSoAndTakesLiveWebcasts() throws Exception {
		saWebViewActivity a = LauncherTest.launch();
		WebView w = (WebView) a.findViewById(R.id.WebView);
		// discovery has not started yet: Fire TV picked in the "play on" chooser finds no player
		ServiceController<saFlingDiscoverService> fling = bound(saFlingDiscoverService.class);
		assertTrue(tap(w, PLAYTO));
		shadowOf(dialog()).clickOnItem(1);
		idle();
		// With no players discovered yet, the no-Fling dialog replaces the device list.
		assertEquals(a.getString(R.string.safling_nofling_title), shadowOf(dialog()).getTitle().toString());
		// Delivering a start command is what begins discovery; the idle that follows lets the
		// players appear.
		fling.startCommand(0, 1);
		idle();
		WebView webcasts = (WebView) a.findViewById(R.id.WebViewWebCasts);
		String live = "http://localhost/live/gracecc/index.m3u8?firetv=true";
		// A link in the webcasts tab marked firetv=true goes straight to the device list without
		// the chooser, so item 0 is the first player.
		assertTrue(tap(webcasts, live));
		shadowOf(dialog()).clickOnItem(0);
		// The live link is sent exactly as tapped, query included.
		sent(fling.get().getRemoteMediaPlayerByName("Living Room Fire TV"), live, "video", "Sunday Morning Worship",
				"http://localhost/images/gracecc.png");
	}

	@Test
	public void rokuLaunchesTheChannelWithTheSermon() throws Exception {
		// a development build of the channel is installed too, under the "dev" id
		StandInRoku.start("dev=CalveRel.com", "2213=Weather Now", "4242=CalveRel.com");
		// StandInRoku is started before launch, so it is already reachable when the link is
		// tapped.
		saWebViewActivity a = LauncherTest.launch();
		assertTrue(tap((WebView) a.findViewById(R.id.WebView), "http://localhost/android/playtoroku.asp?SID=1203231001&mediatype=audio"));
		// The success dialog only follows the progress dialog once the launch request is done.
		waitForDialog(a.getString(R.string.roku_success));
		// Launches are recorded off the main thread, so the list is polled until it is no longer
		// empty.
		waitFor(() -> !StandInRoku.launches.isEmpty());
		// Only id 4242 is launched, not the "dev" entry with the same name. The SID and media type
		// go along as lowercase query parameters.
		assertEquals(Arrays.asList("launch 4242 sid=1203231001&mediatype=audio"), StandInRoku.launches);
		// a link without its media type is taken and sends nothing
		assertTrue(tap((WebView) a.findViewById(R.id.WebView), "http://localhost/android/playtoroku.asp?SID=1203231001"));
		// The count still being 1 shows the second tap sent no launch.
		assertEquals(1, StandInRoku.launches.size());
	}

	@Test
	public void rokuMissingOrWithoutTheChannelSaysSo() throws Exception {
		saWebViewActivity a = LauncherTest.launch();
		WebView w = (WebView) a.findViewById(R.id.WebView);
		// No StandInRoku is running at this point, so the lookup ends in the not-found dialog.
		assertTrue(tap(w, "http://localhost/android/playtoroku.asp?SID=1203231001&mediatype=audio"));
		waitForDialog(a.getString(R.string.roku_not_found));
		// This one lists other channels but not 4242, so the app finds the device but not its
		// channel.
		StandInRoku.start("dev=CalveRel.com", "2213=Weather Now");
		// Roku picked in the "play on" chooser
		assertTrue(tap(w, PLAYTO));
		// Item 2 of the chooser is the StandInRoku entry.
		shadowOf(dialog()).clickOnItem(2);
		waitForDialog(a.getString(R.string.roku_no_channel));
		// Nothing is launched when the channel is missing.
		assertEquals(List.of(), StandInRoku.launches);
	}
}
