/*
 * Checks the launcher activity's own work: tabs and reloads, the webcast count in a tab title,
 * deep links, the three ways to search, menu items, the web client's link routing, calendar links,
 * Back, connection loss, the what's-new dialog and the user agent. Static helpers shared with the
 * other test classes live here. idle drains the main looper, and waitFor repeats it until a
 * condition holds so work done on background threads is seen. tap hands a URL to a tab's
 * WebViewClient and reports whether it was taken, and visited fills history through the shadow
 * without loading pages. Started intents are read with getNextStartedActivity, which removes each
 * one, so they are checked once and in order.
 */
package com.calverel.android.sermons;

import static com.calverel.android.sermons.LauncherTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.sermons.maps.saMapv2;
import com.calverel.android.sermons.service.saService;
import com.calverel.android.sermons.service.saServiceViewActivity;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher's own jobs, reached from the app's start against the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {

	/**
	 * Base of the site's pages; visited and many expected URLs are built on it.
	 */
	static final String SITE = "http://localhost/android/";

	@BeforeClass
	public static void site() throws Exception {
		StandInSite.start();
	}

	static void idle() {
		// Runs only the main-looper tasks due now, without moving Robolectric's clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (background work included), at most 20 s. */
	static void waitFor(BooleanSupplier c) throws InterruptedException {
		// The 20 s deadline is wall-clock time, not the looper's clock. The condition is checked
		// after every idle, and the 20 ms sleep gives background threads time to post results; the
		// test fails only once the condition is still false past the deadline.
		long end = System.currentTimeMillis() + 20000;
		for (idle(); !c.getAsBoolean(); idle()) {
			if (System.currentTimeMillis() > end) fail("condition not met in time");
			Thread.sleep(20);
		}
	}

	static WebView web(saWebViewActivity a, int id) {
		return (WebView) a.findViewById(id);
	}

	static String last(saWebViewActivity a, int id) {
		return shadowOf(web(a, id)).getLastLoadedUrl();
	}

	/** A link tapped in a tab: the tab's own web client decides. */
	static boolean tap(saWebViewActivity a, int id, String url) {
		WebView w = web(a, id);
		// true means the client handled the link itself; false means the WebView should go on
		// loading it.
		boolean taken = shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
		idle();
		return taken;
	}

	/** Pages the user went through in a view. */
	static void visited(WebView w, String... pages) {
		// pushEntryToHistory gives canGoBack and goBack real entries without any page load.
		for (String p : pages) shadowOf(w).pushEntryToHistory(SITE + p);
	}

	static Intent next(saWebViewActivity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	static String started(saWebViewActivity a) {
		// Requires an activity to have been started; with none, next returns null and this throws.
		return next(a).getComponent().getClassName();
	}

	static void setStatic(String name, boolean v) throws Exception {
		// Sets a private static boolean on the launcher; callers put it back in finally, since it
		// outlives the activity.
		Field f = saWebViewActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		f.setBoolean(null, v);
	}

	@Test
	public void tabsShowReloadAndCountWebcasts() throws Exception {
		saWebViewActivity a = launch();
		ActionBar ab = a.getActionBar();
		WebView news = web(a, R.id.WebViewNews);
		// Tab 3 shows the news view and hides the home view.
		ab.getTabAt(3).select();
		assertEquals(View.VISIBLE, news.getVisibility());
		assertEquals(View.INVISIBLE, web(a, R.id.WebView).getVisibility());
		// A page and a history are set up so that selecting the current tab again can be seen
		// resetting both.
		news.loadUrl(SITE + "broadcaster.asp?SourceID=gracecc");
		visited(news, "news.asp", "broadcaster.asp?SourceID=gracecc");
		ab.getTabAt(3).select();
		// Selecting the selected tab again loads url_News afresh and clears the history.
		assertEquals(a.getString(R.string.url_News), last(a, R.id.WebViewNews));
		assertFalse(news.canGoBack());
		// Two sources of the data are live; the count is polled again after livewebcast_timeout
		waitFor(() -> "Webcasts (2)".equals(ab.getTabAt(6).getText().toString()));
		// Overwriting the title shows that the later "Webcasts (2)" comes from a fresh poll, not
		// the first one.
		ab.getTabAt(6).setText("x");
		// 60 s of looper time is enough to bring the next poll due.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
		waitFor(() -> "Webcasts (2)".equals(ab.getTabAt(6).getText().toString()));
	}

	@Test
	public void linksIntoTheApp() throws Exception {
		ActivityController<saWebViewActivity> c = Robolectric.buildActivity(saWebViewActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("sa://sermon/1203231001?from=mail"))).setup();
		idle();
		saWebViewActivity a = c.get();
		assertEquals(a.getString(R.string.url_SIDPrefix) + "1203231001", last(a, R.id.WebView));
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sa://source/gracecc")));
		assertEquals(a.getString(R.string.url_BroadcasterPrefix) + "gracecc", last(a, R.id.WebView));
		// a bible link opened from another app reaches the launcher through its intent filter
		Intent bible = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/bible/John%201")).addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(saWebViewActivity.class.getName(), a.getPackageManager().resolveActivity(bible, 0).activityInfo.name);
		c.newIntent(bible);
		// The bible link is loaded over https, with the rest of the URL unchanged.
		assertEquals("https://localhost/bible/John%201", last(a, R.id.WebView));
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sa://chapter/7")));
		assertEquals(a.getString(R.string.url_badSAPrefix), ShadowToast.getTextOfLatestToast());
		// A map URL that is no site page is not loaded
		c.newIntent(new Intent(a, saWebViewActivity.class).putExtra("mapurl", "javascript:alert(1)"));
		// The bible page is still the last load, so the javascript map URL was dropped.
		assertEquals("https://localhost/bible/John%201", last(a, R.id.WebView));
	}

	@Test
	public void searchViewSuggestsAndSearches() throws Exception {
		saWebViewActivity a = launch();
		SearchView sv = (SearchView) menu(a).findItem(R.id.search2).getActionView();
		// Setting the query without submitting fetches suggestions from the site.
		sv.setQuery("grace", false);
		idle();
		CursorAdapter ad = sv.getSuggestionsAdapter();
		// Five rows: two headers, at positions 0 and 3, with view type 0, and three entries under
		// them with view type 1.
		assertEquals(5, ad.getCount());
		String[] titles = { "Sermons", "Amazing Grace", "Grace Upon Grace", "Churches", "Grace Community Church" };
		for (int i = 0; i < 5; i++) {
			android.database.Cursor row = (android.database.Cursor) ad.getItem(i);
			// Column 1 of each suggestion row holds its title.
			assertEquals(titles[i], row.getString(1));
			assertEquals(i == 0 || i == 3 ? 0 : 1, ad.getItemViewType(i));
		}
		// Starting from tab 1 shows that picking a suggestion brings the home tab back into view.
		a.getActionBar().getTabAt(1).select();
		AutoCompleteTextView text = (AutoCompleteTextView) sv.findViewById(
				a.getResources().getIdentifier("search_src_text", "id", "android"));
		// Position 4 is the church suggestion, which loads that church's broadcaster page in the
		// home view.
		text.getOnItemClickListener().onItemClick(null, null, 4, 4);
		idle();
		assertEquals(View.VISIBLE, web(a, R.id.WebView).getVisibility());
		assertEquals(SITE + "broadcaster.asp?SourceID=gracecc", last(a, R.id.WebView));
		// Submitting, in a fresh launcher (a second query within 1.5 s would wait on a timer)
		a = launch();
		((SearchView) menu(a).findItem(R.id.search2).getActionView()).setQuery("good shepherd", true);
		idle();
		// The submitted query is URL-encoded, so the space becomes %20.
		assertEquals(SITE + "sermonslist.asp?keyword=good%20shepherd", last(a, R.id.WebView));
	}

	@Test
	public void searchDialogFromMenuKeyAndLink() throws Exception {
		saWebViewActivity a = launch();
		// The search menu item opens a dialog with an EditTextSearch field.
		shadowOf(a).clickMenuItem(R.id.search);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.EditTextSearch)).setText("Psalm 23");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(SITE + "sermonslist.asp?keyword=Psalm%2023", last(a, R.id.WebView));
		// The SEARCH key; an empty query does nothing
		a.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		d = ShadowAlertDialog.getLatestAlertDialog();
		EditText et = (EditText) d.findViewById(R.id.EditTextSearch);
		et.setText("  ");
		// Enter with a blank query closes the dialog and loads nothing, so the earlier search
		// stays the last URL.
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
		assertFalse(d.isShowing());
		assertEquals(SITE + "sermonslist.asp?keyword=Psalm%2023", last(a, R.id.WebView));
		// A church page's search link searches in the tab it was tapped in
		a.getActionBar().getTabAt(1).select();
		String link = SITE + "popupsearch.asp?page=sermonslist.asp&sourceid=gracecc&title=Search%20Grace%20Community";
		// The popupsearch link is taken, and its title parameter becomes the dialog's title.
		assertTrue(tap(a, R.id.WebViewMyChurch, link));
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Search Grace Community", ((TextView) d.findViewById(R.id.SearchTitle)).getText().toString());
		((EditText) d.findViewById(R.id.EditTextSearch)).setText("advent");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The keyword is added to the link's own query, with popupsearch.asp replaced by the page
		// value, and the result loads in the church tab where the link was tapped.
		assertEquals(SITE + "sermonslist.asp?page=sermonslist.asp&sourceid=gracecc&title=Search%20Grace%20Community&keyword=advent",
				last(a, R.id.WebViewMyChurch));
	}

	static saWebViewActivity launch() {
		return LauncherTest.launch();
	}

	@Test
	public void refreshAndNowPlayingItems() throws Exception {
		saWebViewActivity a = launch();
		// Counting from the reloads already made keeps the check true however many launch caused.
		int reloads = shadowOf(web(a, R.id.WebView)).getReloadInvocations();
		shadowOf(a).clickMenuItem(R.id.refresh);
		assertEquals(reloads + 1, shadowOf(web(a, R.id.WebView)).getReloadInvocations());
		shadowOf(a).clickMenuItem(R.id.nowplaying);
		// With saService not running, Now Playing only shows the not-playing dialog.
		assertEquals(a.getString(R.string.string_NotPlayingTitle),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(a, saService.class);
		// Listing saService among the running services makes Now Playing open
		// saServiceViewActivity instead.
		shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		shadowOf(a).clickMenuItem(R.id.nowplaying);
		assertEquals(saServiceViewActivity.class.getName(), started(a));
	}

	@Test
	public void webClientLinksInOrder() throws Exception {
		saWebViewActivity a = launch();
		int home = R.id.WebView;
		WebView hv = web(a, home);
		visited(hv, "home.asp", "local.asp");
		// goback.asp is taken and turned into exactly one goBack on the view.
		assertTrue(tap(a, home, SITE + "goback.asp"));
		assertEquals(1, shadowOf(hv).getGoBackInvocations());
		// popall: the page loads in the view, and once it has, Back cannot go past it
		assertFalse(tap(a, home, SITE + "broadcaster.asp?SourceID=gracecc&popall=true"));
		visited(hv, "broadcaster.asp?SourceID=gracecc&popall=true");
		// The page-finished callback for a popall page is where the history is cleared.
		shadowOf(hv).getWebViewClient().onPageFinished(hv, SITE + "broadcaster.asp?SourceID=gracecc&popall=true");
		assertFalse(hv.canGoBack());
		// launchmap.asp starts saMapv2.
		assertTrue(tap(a, home, SITE + "launchmap.asp"));
		assertEquals(saMapv2.class.getName(), started(a));
		// launchlocal.asp switches to the local tab, at navigation index 2.
		assertTrue(tap(a, home, SITE + "launchlocal.asp"));
		assertEquals(View.VISIBLE, web(a, R.id.WebViewLocal).getVisibility());
		assertEquals(2, a.getActionBar().getSelectedNavigationIndex());
		// Taken, yet the same URL ends up as the home view's last load.
		assertTrue(tap(a, home, SITE + "sermoninfo.asp?SID=1203231001&noswipe=1"));
		assertEquals(SITE + "sermoninfo.asp?SID=1203231001&noswipe=1", last(a, home));
		// The mime parameter is removed from the link and used as the intent's type.
		assertTrue(tap(a, home, "http://localhost/live/gracecc/index.m3u8?mime=application/vnd.apple.mpegurl"));
		Intent v = next(a);
		assertEquals("http://localhost/live/gracecc/index.m3u8", v.getDataString());
		assertEquals("application/vnd.apple.mpegurl", v.getType());
		assertTrue(tap(a, home, "http://localhost/android/home.asp?target=safari"));
		assertEquals("http://localhost/android/home.asp?target=safari", next(a).getDataString());
		// target=safari is removed from a market link but kept on the http link above.
		assertTrue(tap(a, home, "market://details?id=com.calverel.android.goodnewsofjesus&target=safari"));
		assertEquals("market://details?id=com.calverel.android.goodnewsofjesus", next(a).getDataString());
		// With kindle_flag set, the same market link opens a different store URL; finally resets
		// the flag for later tests.
		setStatic("kindle_flag", true);
		try {
			assertTrue(tap(a, home, "market://details?id=com.calverel.android.goodnewsofjesus&target=safari"));
			assertTrue(next(a).getDataString().endsWith("/gp/mas/dl/android?p=sa.android"));
		} finally {
			setStatic("kindle_flag", false);
		}
		assertTrue(tap(a, home, "geo:39.799,-89.644?q=Grace%20Community%20Church"));
		assertEquals("geo:39.799,-89.644?q=Grace%20Community%20Church", next(a).getDataString());
		assertTrue(tap(a, home, "feed://localhost/android/news.asp"));
		assertEquals("https://localhost/android/news.asp", next(a).getDataString());
		// Media: video is resolved through the redirects, then viewed
		assertTrue(tap(a, home, "http://localhost/redirect/1203231001.mp4"));
		v = next(a);
		// The redirect ends at an https media URL, which also goes along as the Url extra together
		// with the SID.
		assertEquals("https://localhost/media/1203231001.mp4", v.getDataString());
		assertEquals("https://localhost/media/1203231001.mp4", v.getStringExtra("Url"));
		assertEquals("1203231001", v.getStringExtra("SID"));
		assertTrue(tap(a, home, "http://localhost/redirect/1224231006.pdf"));
		v = next(a);
		// The PDF keeps its http URL and is opened with type application/pdf.
		assertEquals("http://localhost/media/1224231006.pdf", v.getDataString());
		assertEquals("application/pdf", v.getType());
		// The mailto link becomes ACTION_SEND, with the address in EXTRA_EMAIL, the decoded
		// subject, and the decoded body as EXTRA_TEXT.
		assertTrue(tap(a, home, "mailto:pastor@localhost?subject=The%20Good%20Shepherd&body=" + Uri.encode(SITE + "sermoninfo.asp?SID=1")));
		v = next(a);
		assertEquals(Intent.ACTION_SEND, v.getAction());
		assertEquals("pastor@localhost", v.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("The Good Shepherd", v.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(SITE + "sermoninfo.asp?SID=1", v.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(tap(a, home, SITE + "sermonslist.asp?speaker=Anna%20Lee"));
		// The speaker list is loaded over https in the same view.
		assertEquals("https://localhost/android/sermonslist.asp?speaker=Anna%20Lee", last(a, home));
		// A plain sermoninfo link is not taken and starts nothing, so the WebView loads it.
		assertFalse(tap(a, home, SITE + "sermoninfo.asp?SID=1206231003"));
		assertNull(next(a));
	}

	@Test
	public void calendarLinkOpensTheEventInsert() throws Exception {
		saWebViewActivity a = launch();
		a.getActionBar().getTabAt(3).select();
		// The event's data comes from the site for ID 501 and is turned into an ACTION_INSERT on
		// the Events URI.
		assertTrue(tap(a, R.id.WebViewNews, SITE + "getoutlookcal.asp?ID=501"));
		Intent e = next(a);
		assertEquals(Intent.ACTION_INSERT, e.getAction());
		assertEquals(CalendarContract.Events.CONTENT_URI, e.getData());
		assertEquals("New Year Prayer Breakfast", e.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals("Grace Community Church, Springfield, IL", e.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
		assertEquals("Breakfast and prayer in the fellowship hall", e.getStringExtra(CalendarContract.Events.DESCRIPTION));
		assertTrue(e.getBooleanExtra(CalendarContract.Events.ALL_DAY, false));
		// GregorianCalendar builds these at local midnight in the default zone; the end is exactly
		// one day after the begin, as an all-day event needs.
		assertEquals(new GregorianCalendar(2024, Calendar.JANUARY, 7).getTimeInMillis(), e.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertEquals(new GregorianCalendar(2024, Calendar.JANUARY, 8).getTimeInMillis(), e.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
	}

	@Test
	public void backThenHomeThenLeave() throws Exception {
		saWebViewActivity a = launch();
		a.getActionBar().getTabAt(3).select();
		WebView news = web(a, R.id.WebViewNews);
		visited(news, "news.asp", "broadcaster.asp?SourceID=gracecc");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first Back goes back in the news view's history.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(news).getGoBackInvocations());
		// With no history left, Back returns to the home tab at index 0 instead of leaving.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		idle();
		assertEquals(View.VISIBLE, web(a, R.id.WebView).getVisibility());
		assertEquals(0, a.getActionBar().getSelectedNavigationIndex());
		assertFalse(a.isFinishing());
		// Back on the home tab with nothing to go back to finishes the launcher.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(a.isFinishing());
	}

	@Test
	public void pageErrorShowsNoConnectionUntilReconnect() throws Exception {
		saWebViewActivity a = launch();
		WebView news = web(a, R.id.WebViewNews);
		news.loadUrl(SITE + "broadcaster.asp?SourceID=riverside");
		// A host-lookup error replaces the page with the NoConnection text, loaded as data.
		shadowOf(news).getWebViewClient().onReceivedError(news, WebViewClient.ERROR_HOST_LOOKUP, "down", SITE + "news.asp");
		assertEquals(a.getString(R.string.string_NoConnection), shadowOf(news).getLastLoadData().data);
		// A broadcast flagged as having no connectivity leaves isNetworkConnected false.
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		idle();
		assertFalse(saWebViewActivity.isNetworkConnected(a));
		// A plain connectivity broadcast counts as a reconnect and reloads news and home with
		// their start URLs.
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertTrue(saWebViewActivity.isNetworkConnected(a));
		assertEquals(a.getString(R.string.url_News), last(a, R.id.WebViewNews));
		assertEquals(a.getString(R.string.url_Home), last(a, R.id.WebView));
		// Once reset, the receiver is gone: a later reconnect leaves the pages alone
		news.loadUrl(SITE + "broadcaster.asp?SourceID=riverside");
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(SITE + "broadcaster.asp?SourceID=riverside", last(a, R.id.WebViewNews));
	}

	@Test
	public void offlineTheLauncherRefusesWithAMessage() throws Exception {
		saWebViewActivity a = launch();
		// With no active network the launcher takes links and menu items but refuses them with
		// toasts.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(tap(a, R.id.WebView, SITE + "launchmap.asp"));
		assertEquals(a.getString(R.string.string_NoNetworkAvailable), ShadowToast.getTextOfLatestToast());
		assertNull(next(a));
		shadowOf(a).clickMenuItem(R.id.map);
		assertEquals(a.getString(R.string.string_NoMapsWhenNetDown), ShadowToast.getTextOfLatestToast());
		shadowOf(a).clickMenuItem(R.id.scanqr);
		assertEquals(a.getString(R.string.string_NoQRWhenNetDown), ShadowToast.getTextOfLatestToast());
		assertNull(next(a));
		// Offline, Back finishes the launcher at once.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	@Test
	public void whatsNewUntilDontShowAgain() throws Exception {
		launch();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("What's new in version 3.0", shadowOf(d).getTitle().toString());
		// The positive button only closes the dialog, so it shows again on the next launch.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Resetting the latest dialog means a null at the end really shows that none appeared.
		ShadowAlertDialog.reset();
		launch();
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// The negative button stores "don't show again", so the third launch shows no dialog.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void userAgentCarriesVersionLanguageAndLocation() throws Exception {
		Location fix = new Location(LocationManager.PASSIVE_PROVIDER);
		fix.setLatitude(42.9634);
		fix.setLongitude(-85.6681);
		LocationManager lm = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The fix is set as the passive provider's last known location before launch, so the first
		// user agent carries it.
		shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix);
		saWebViewActivity a = launch();
		String ua = web(a, R.id.WebView).getSettings().getUserAgentString();
		// The suffix is the app version, the default locale's language and the fix. %f prints six
		// decimals, matched here by the same String.format.
		assertTrue(ua, ua.endsWith(" CalveRelAndroid 3.0 lang-" + Locale.getDefault().getLanguage()
				+ " " + String.format("geolat=%f geolong=%f", 42.9634, -85.6681)));
		// The webcasts view gets the same user agent as the home view.
		assertEquals(ua, web(a, R.id.WebViewWebCasts).getSettings().getUserAgentString());
		// Refresh takes the newest fix before it reloads
		fix.setLatitude(30.2672);
		fix.setLongitude(-97.7431);
		shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix);
		shadowOf(a).clickMenuItem(R.id.refresh);
		// After refresh, the local view also carries the new fix.
		ua = web(a, R.id.WebViewLocal).getSettings().getUserAgentString();
		assertTrue(ua, ua.endsWith(String.format(" geolat=%f geolong=%f", 30.2672, -97.7431)));
	}
}
