/*
 * Starts saWebViewActivity with the launcher intent under Robolectric and checks what it shows,
 * first with the site up and then with it stopped. launch() is also used by the tablet, map and
 * player tests to get a running launcher. menu() gives those tests the activity's own action bar
 * menu, so they can check which items it shows.
 */
package com.calverel.android.sermons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.calverel.android.goodnewsofjesus.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The launcher started as Android starts it, against the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@BeforeClass
	public static void site() throws Exception {
		StandInSite.start();
	}

	static saWebViewActivity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() drives create, start, post-create, resume and visible; idling the main looper
		// afterwards runs the work the activity posted, so the tabs have loaded their URLs by the
		// time launch returns.
		saWebViewActivity a = Robolectric.buildActivity(saWebViewActivity.class, main).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** The action bar menu a screen keeps for its receivers (the window makes it; the shadow does not see it). */
	static Menu menu(Activity a) {
		// The field is read by name and cast to Menu; if myActionBarMenu is renamed in an
		// activity, every test that calls this helper breaks.
		return ReflectionHelpers.getField(a, "myActionBarMenu");
	}

	@Test
	public void probePassesAndTabsLoadTheirUrls() {
		saWebViewActivity a = launch();
		ActionBar ab = a.getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, ab.getNavigationMode());
		String[] labels = { a.getString(R.string.abTabHome), a.getString(R.string.abTabMyChurch),
				a.getString(R.string.abTabLocal), a.getString(R.string.abTabNews), a.getString(R.string.abTabHymns),
				a.getString(R.string.abTabDaily) };
		// There are seven tabs but only six labels, so the label loop checks the first six, while
		// the URL loop below covers all seven views including the webcast one.
		assertEquals(7, ab.getTabCount());
		for (int i = 0; i < labels.length; i++) assertEquals(labels[i], ab.getTabAt(i).getText().toString());
		int[] views = { R.id.WebView, R.id.WebViewMyChurch, R.id.WebViewLocal, R.id.WebViewNews, R.id.WebViewHymns,
				R.id.WebViewDaily, R.id.WebViewWebCasts };
		int[] urls = { R.string.url_Home, R.string.url_MyChurch, R.string.url_Local, R.string.url_News,
				R.string.url_Hymns, R.string.url_Daily, R.string.url_LiveWebcast };
		for (int i = 0; i < views.length; i++) {
			WebView w = (WebView) a.findViewById(views[i]);
			assertEquals(a.getString(urls[i]), shadowOf(w).getLastLoadedUrl());
		}
	}

	@Test
	public void siteDownShowsTryAgain() throws Exception {
		// With the site stopped, the launcher shows a try-again layout in place of the tabs.
		StandInSite.stop();
		try {
			saWebViewActivity a = launch();
			assertNull(a.findViewById(R.id.WebView));
			// The try-again layout is the first child of the content frame, and its own first
			// child holds the text.
			ViewGroup tryagain = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(a.getString(R.string.tryagain_text), ((TextView) tryagain.getChildAt(0)).getText().toString());
		} finally {
			// Restarted in finally because @BeforeClass started the site only once for the class
			// and later tests in it need the site up.
			StandInSite.start();
		}
	}
}
