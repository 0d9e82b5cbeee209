/*
 * Runs the launcher at a landscape 1280 x 800 dp size and checks the tablet layout: the now view
 * beside Home, the tablet user agent, link and refresh handling in the now view, and the Now
 * Playing panel that player state broadcasts fill and clear. The panel's title, church and blurb
 * are then clicked to check where each one leads. The activity keeps its screen kind in a static
 * field, so an @After step sets it back to phone by reflection once each test ends.
 */
package com.calverel.android.sermons;

import static com.calverel.android.sermons.LauncherJobsTest.idle;
import static com.calverel.android.sermons.LauncherJobsTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.sermons.service.saService;
import com.calverel.android.sermons.service.saServiceBroadcast;
import com.calverel.android.sermons.service.saServiceViewActivity;
import com.calverel.android.sermons.utils.PlayItemFactory;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The launcher on a screen of 6 inches or more (here 8 x 5 in): the now view and the Now Playing panel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LauncherTabletTest {

	@BeforeClass
	public static void site() throws Exception {
		// Runs once for the class, before any test launches the activity, so the launcher's pages
		// can load.
		StandInSite.start();
	}

	/** The app keeps the screen kind for the process; the next test's process starts as a phone. */
	@After
	public void phoneAgain() throws Exception {
		// getDeclaredField finds only fields declared on saWebViewActivity itself, and
		// setAccessible lets the field be written whatever its access.
		Field f = saWebViewActivity.class.getDeclaredField("phone_screen");
		f.setAccessible(true);
		// A null receiver works here only because the field is static; on an instance field
		// setBoolean would throw.
		f.setBoolean(null, true);
	}

	@Test
	public void nowViewAndNowPlayingPanel() throws Exception {
		saWebViewActivity a = LauncherTest.launch();
		String nowUrl = a.getString(R.string.now_url);
		WebView now = (WebView) a.findViewById(R.id.nowView);
		// At launch the now view has already loaded now_url, the page refresh must bring it back
		// to.
		assertEquals(nowUrl, shadowOf(now).getLastLoadedUrl());
		assertEquals(View.VISIBLE, a.findViewById(R.id.right).getVisibility());
		String ua = ((WebView) a.findViewById(R.id.WebView)).getSettings().getUserAgentString();
		// The suffix ends with the default locale's language code; in an English locale, for
		// example, the agent ends with " CalveRelAndroid 3.0 Tablet lang-en".
		assertTrue(ua, ua.endsWith(" CalveRelAndroid 3.0 Tablet lang-" + Locale.getDefault().getLanguage()));
		// A link in the now view opens on Home; refresh brings the now view back to its page
		String sermon = a.getString(R.string.url_SIDPrefix) + "1224231006";
		// True means the now view's client takes the link over, so the now view does not load it
		// and Home loads it instead.
		assertTrue(shadowOf(now).getWebViewClient().shouldOverrideUrlLoading(now, sermon));
		assertEquals(sermon, last(a, R.id.WebView));
		// The now view is moved to another page by hand so that refresh has something to undo.
		now.loadUrl(sermon);
		shadowOf(a).clickMenuItem(R.id.refresh);
		assertEquals(nowUrl, shadowOf(now).getLastLoadedUrl());
		((ViewGroup) a.findViewById(R.id.right_linwebview)).getChildAt(0).performClick();
		// Tapping the first child of the right-hand web area reloads the now view, and exactly one
		// reload is counted.
		assertEquals(1, shadowOf(now).getReloadInvocations());

		// The player's state broadcast fills the panel
		saServiceBroadcast.broadcast(6, PlayItemFactory.getItemForSID("1210231002"), a);
		idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.right_linnowplaying).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.right_linwebview).getVisibility());
		assertEquals(a.getString(R.string.nowplaying_CurrentlyPlaying), text(a, R.id.NowPlayingBlurb));
		assertEquals("Grace Upon Grace", text(a, R.id.NowPlayingTitle));
		assertEquals("John Miller", text(a, R.id.NowPlayingSpeaker));
		assertEquals("Grace Community Church", text(a, R.id.NowPlayingChurch));
		assertNotNull(((ImageView) a.findViewById(R.id.right_albumart)).getDrawable());
		assertNotNull(((ImageView) a.findViewById(R.id.nowplayingspeaker)).getDrawable());
		a.findViewById(R.id.NowPlayingTitle).performClick();
		assertEquals(a.getString(R.string.url_SIDPrefix) + "1210231002", last(a, R.id.WebView));
		a.findViewById(R.id.NowPlayingChurch).performClick();
		assertEquals(a.getString(R.string.url_BroadcasterPrefix) + "gracecc", last(a, R.id.WebView));
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(a, saService.class);
		// Listing saService as running is what lets the blurb click open the player screen, so it
		// has to come before that click.
		shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		a.findViewById(R.id.NowPlayingBlurb).performClick();
		assertEquals(saServiceViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// A broadcast with state 5 for the same item clears the panel and shows the web area
		// again.
		saServiceBroadcast.broadcast(5, PlayItemFactory.getItemForSID("1210231002"), a);
		idle();
		assertEquals(View.GONE, a.findViewById(R.id.right_linnowplaying).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.right_linwebview).getVisibility());
		assertEquals(a.getString(R.string.nowplaying_DefaultTitle), text(a, R.id.NowPlayingTitle));
		((WebView) a.findViewById(R.id.WebView)).loadUrl(sermon);
		// Once the panel is cleared, the church click loads nothing on Home, so Home still shows
		// the sermon loaded just before.
		a.findViewById(R.id.NowPlayingChurch).performClick();
		assertEquals(sermon, last(a, R.id.WebView));
	}

	static String text(saWebViewActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
