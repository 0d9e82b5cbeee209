/*
 * Exercises the app's download flow end to end under Robolectric, against a site served on
 * localhost. Taps on download links in the launcher's web view start background tasks. The tests
 * poll those tasks' notifications, the launcher icon, the files and the database rows until they
 * settle. link() scrapes a sermon page and tap() hands the URL to the web view client; download()
 * combines them with waitFor(), and screen() opens the downloads activity through the launcher's
 * menu. hold() and release() pause a task at a known step so a running download can be inspected,
 * and some tests reset static app fields by reflection first.
 */
package com.calverel.android.sermons;

import static com.calverel.android.sermons.LauncherJobsTest.idle;
import static com.calverel.android.sermons.LauncherTest.menu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.service.notification.StatusBarNotification;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.sermons.downloads.saDownloadActivity;
import com.calverel.android.sermons.downloads.saDownloadAsyncTask;
import com.calverel.android.sermons.downloads.data.saDbCommon;
import com.calverel.android.sermons.downloads.data.saSermonDatabaseAdapter;
import com.calverel.android.sermons.service_chromecast.saChromecastBroadcast;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The download jobs, from a tab's download link and the launcher's downloads menu, against the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	// Samuel Ortiz (audio and video), John Miller (audio and PDF), Anna Lee (audio)
	static final String ORTIZ = "1217231005", MILLER = "1210231002", LEE = "1206231003";
	// Anna Lee's hymn story: its audio takes over 300 reads, so the notification gets a progress update
	static final String HYMN = "1213231004";

	/**
	 * Runs once before any test, so every page and media fetch in this class has the localhost
	 * site to talk to.
	 */
	@BeforeClass
	public static void site() throws Exception {
		StandInSite.start();
	}

	/**
	 * file(), notification() and db() all go through this one application, so they see the same
	 * files directory, notification manager and database.
	 */
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Waits up to a minute for the condition, idling the main looper when asked. */
	static void waitFor(boolean idling, BooleanSupplier c) throws InterruptedException {
		// The condition is checked before the deadline on each pass, so one that turns true at the
		// last moment still passes. Idling runs work that background tasks posted to the main
		// looper. Without it, conditions that depend on main-thread updates, such as notifications
		// or the icon, could never change.
		for (long end = System.currentTimeMillis() + 60000; !c.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) fail("timed out");
			if (idling) idle();
		}
	}

	/**
	 * Names resolve in the app's private files directory, where the downloaded media and cached
	 * images are written. getFileStreamPath rejects names containing a path separator, so only
	 * flat names work here.
	 */
	static File file(String name) {
		return app().getFileStreamPath(name);
	}

	/**
	 * Used both to read sermon pages and to get the exact bytes the app's copies must match.
	 */
	static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The download link of the sermon's page for the file with this ending. */
	static String link(String sid, String ext) throws Exception {
		// Captures an href value that ends in the extension followed by ?target=download.
		// Pattern.quote keeps the dot in ".mp3" from matching any character. Only the first such
		// link on the page is used.
		Matcher m = Pattern.compile("href=\"([^\"]*" + Pattern.quote(ext) + "\\?target=download)\"")
				.matcher(new String(fetch("http://localhost/android/sermoninfo.asp?SID=" + sid), "UTF-8"));
		assertTrue(m.find());
		return m.group(1);
	}

	static void tap(saWebViewActivity a, String url) {
		WebView w = (WebView) a.findViewById(R.id.WebView);
		// Calls the client as a click on the page would. The assertion checks that the app takes
		// the link over instead of letting the web view load it.
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url));
	}

	/** Taps the sermon's download link and waits until the file is in place and the task has ended (its notification gone). */
	static void download(saWebViewActivity a, String sid, String ext) throws Exception {
		// The task key is the sermon id plus the type letter for the extension; for ".mp3" the
		// tests use "a", as in HYMN + "a". The same key tags the notification and the running-task
		// check.
		String key = sid + saDbCommon.getLetterForType(saDbCommon.getTypeForExt(ext));
		tap(a, link(sid, ext));
		// The file can appear before the task leaves the running list or clears its notification.
		// Waiting for all three lets the next step start from a settled state.
		waitFor(true, () -> file(sid + ext).exists() && !saDownloadAsyncTask.isSIDDownloading(key) && notification(key) == null);
	}

	/**
	 * Holds a download after it has registered: its first cached speaker image is a named pipe,
	 * which blocks the reader until release() opens it for writing.
	 */
	static File hold(String speaker) throws Exception {
		// The pipe is named after the speaker, so it catches the first download of any of that
		// speaker's sermons.
		File fifo = file(speaker + ".png");
		// The files directory may not exist yet if nothing has been written, and mkfifo needs the
		// parent to be there.
		fifo.getParentFile().mkdirs();
		// Relies on the host's mkfifo command; a nonzero exit fails the test at once instead of
		// leaving a plain file that would not block.
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
		return fifo;
	}

	static void release(File fifo) throws Exception {
		// Opening the pipe for writing unblocks the reader's open; closing it at once gives the
		// reader end-of-file, so the image it reads is empty.
		new FileOutputStream(fifo).close();
	}

	static Notification notification(String tag) {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns the first active notification with this tag, or null; callers treat null as the
		// task having removed its notification.
		for (StatusBarNotification n : nm.getActiveNotifications()) if (tag.equals(n.getTag())) return n.getNotification();
		return null;
	}

	static String text(Notification n) {
		// A present notification without text yields the string "null" rather than null; only a
		// missing notification gives null.
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	static int downloadsIcon(saWebViewActivity a) {
		// Gives the resource id the menu icon was created from, which the tests compare with the
		// idle and active downloads drawables.
		return shadowOf(menu(a).findItem(R.id.downloads).getIcon()).getCreatedFromResId();
	}

	/** The downloads screen as the launcher's menu starts it. */
	static ActivityController<saDownloadActivity> screen(saWebViewActivity a) {
		// The click must be handled. The intent it started is then taken from the shadow, not
		// launched, and the activity is built here so the test holds its controller.
		assertTrue(shadowOf(a).clickMenuItem(R.id.downloads));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(saDownloadActivity.class.getName(), i.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so the list and the action
		// bar tabs exist when this returns.
		ActivityController<saDownloadActivity> c = Robolectric.buildActivity(saDownloadActivity.class, i).setup();
		idle();
		// Empties the record of started services, so later checks see only the services started
		// after the screen opened.
		while (shadowOf(a).getNextStartedService() != null) { }
		return c;
	}

	static View row(saDownloadActivity d, int i) {
		ListView l = d.getListView();
		// Builds a fresh row from the adapter instead of reading a laid-out child, so any position
		// can be read, including one that is not on screen.
		return l.getAdapter().getView(i, null, l);
	}

	static String title(View row) {
		// Throws on a group header row, which has no title view; captions() checks for the header
		// first.
		return ((TextView) row.findViewById(R.id.sermonTitle)).getText().toString();
	}

	/** Long-presses a row and returns the titles of the menu it opens. */
	static List<String> longPress(saDownloadActivity d, int i) {
		ListView l = d.getListView();
		// Unlike row(), this needs the child the list laid out, because the list's long-press
		// handling only runs for its own children.
		assertTrue(l.getChildAt(i).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		List<String> titles = new ArrayList<String>();
		// Menu titles are read in adapter order, so an index passed to choose() matches a position
		// in this list.
		for (int k = 0; k < shadowOf(menu).getAdapter().getCount(); k++) titles.add(shadowOf(menu).getAdapter().getItem(k).toString());
		return titles;
	}

	static void choose(int item) {
		// Idling afterwards lets the work the item posted to the main looper run before the test
		// checks its effects.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	static saSermonDatabaseAdapter db() {
		// Each call opens its own adapter on the app's downloads database.
		return new saSermonDatabaseAdapter(app()).open();
	}

	@Test
	public void downloadLinkFetchesTheFileItsInfoAndArt() throws Exception {
		// The cache is static, so it survives from earlier tests in the same run unless emptied
		// here.
		Field art = saCommon.class.getDeclaredField("albumart_cache");
		art.setAccessible(true);
		((Map<?, ?>) art.get(null)).clear(); // a fresh process
		saWebViewActivity a = LauncherTest.launch();
		// Before any tap the launcher shows the idle downloads icon.
		assertEquals(R.drawable.sa2014_downloads, downloadsIcon(a));
		// The pipe must exist before the tap so that the task blocks when it reaches the speaker's
		// image.
		File fifo = hold("Anna Lee");
		tap(a, link(HYMN, ".mp3"));
		// running: the launcher's icon shows it, the notification says it starts
		waitFor(true, () -> downloadsIcon(a) == R.drawable.sa2014_downloads_active);
		assertEquals(a.getString(R.string.download_Starting), text(notification(HYMN + "a")));
		release(fifo);
		// Not idling here: the task leaves the running list on its own thread, and the main-thread
		// updates it queued are left pending so the loop below can step through them.
		waitFor(false, () -> !saDownloadAsyncTask.isSIDDownloading(HYMN + "a"));
		// the progress reaches the notification before the end
		Notification n = null;
		// Runs queued main-thread tasks one by one and stops at the first notification with
		// nonzero progress, or when the queue is empty. A full idle would also run the final
		// update, which removes the notification before its progress could be seen.
		while (!shadowOf(Looper.getMainLooper()).isIdle() && (n == null || n.extras.getInt(Notification.EXTRA_PROGRESS) == 0)) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			n = notification(HYMN + "a");
		}
		assertTrue(n.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		assertEquals("Anna Lee | Amazing Grace", text(n));
		// the task's end (its result and STOP broadcast) reaches the main thread after it left the list
		waitFor(true, () -> notification(HYMN + "a") == null && downloadsIcon(a) == R.drawable.sa2014_downloads);
		byte[] media = Files.readAllBytes(file(HYMN + ".mp3").toPath());
		assertArrayEquals(fetch("http://localhost/media/" + HYMN + ".mp3"), media);
		// Type 1 holds the mp3 rows. Column 0 is the sermon id, then title, speaker and church,
		// column 5 the file name and column 6 the size in bytes.
		Cursor c = db().fetchSermonsWithType(1);
		assertTrue(c.moveToFirst());
		assertEquals(HYMN, c.getString(0));
		assertEquals("Amazing Grace", c.getString(1));
		assertEquals("Anna Lee", c.getString(2));
		assertEquals("Hope Bible Chapel", c.getString(3));
		assertEquals(HYMN + ".mp3", c.getString(5));
		assertEquals(media.length, c.getInt(6));
		// Two images named after the sermon, one plain and one with an "_aa" suffix, must both be
		// non-empty.
		assertTrue(file(HYMN + ".png").length() > 0);
		assertTrue(file(HYMN + "_aa.png").length() > 0);
	}

	/**
	 * An https server with the site's key, on a port of its own: it sends the first half of the media, and the rest
	 * once let go; without a latch it sends the half in chunks and then cuts the connection.
	 */
	static HttpsServer slowServer(byte[] media, CountDownLatch rest) throws Exception {
		char[] pw = "changeit".toCharArray();
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
			k.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(k, pw);
		SSLContext tls = SSLContext.getInstance("TLS");
		// Only key managers are given, so the server presents its key; the null trust managers and
		// random source fall back to the defaults.
		tls.init(kmf.getKeyManagers(), null, null);
		// Port 0 takes any free loopback port, which the tests read back with
		// getAddress().getPort(). A backlog of 0 uses the system default.
		HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(tls));
		s.createContext("/", x -> {
			// A length of 0 makes the reply chunked with no declared size. With a latch, the full
			// length is declared, so the client knows how many bytes to expect.
			x.sendResponseHeaders(200, rest == null ? 0 : media.length);
			OutputStream o = x.getResponseBody();
			// The split uses integer division: for 1001 bytes the first write sends 500 and the
			// later write sends the other 501 from offset 500.
			o.write(media, 0, media.length / 2);
			o.flush();
			// Throwing out of the handler ends the exchange without the closing chunk, so the
			// client sees a broken body instead of a clean end.
			if (rest == null) throw new IOException("cut"); // the chunked body is left unfinished
			// Closing the body after the second write completes the fixed-length reply.
			try (o) {
				// Blocks the server thread until the test counts the latch down.
				rest.await();
				o.write(media, media.length / 2, media.length - media.length / 2);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		s.start();
		return s;
	}

	@Test
	public void duplicateOfflineAndFailedInfoEndWithTheirMessages() throws Exception {
		saWebViewActivity a = LauncherTest.launch();
		// a second tap while the first download is half way through leaves the first file whole
		byte[] media = fetch("http://localhost/media/" + HYMN + ".mp3");
		CountDownLatch rest = new CountDownLatch(1);
		HttpsServer slow = slowServer(media, rest);
		// The app reads the sermon id from the second path segment, here HYMN, so this download
		// shares its key with the site's own link for HYMN.
		tap(a, "http://localhost:" + slow.getAddress().getPort() + "/download/" + HYMN + "/" + HYMN + ".mp3?target=download");
		// The partial download is written under the task's staging directory inside the files
		// directory.
		File staging = new File(app().getFilesDir(), saDownloadAsyncTask.stagedir + "/" + HYMN + ".mp3");
		// Waits until the staged file is within 8192 bytes of the half the server sends before the
		// latch is released.
		waitFor(true, () -> staging.length() > media.length / 2 - 8192);
		idle();
		// A second tap for the same sermon and type, while the first task is still held at the
		// half-way point.
		tap(a, link(HYMN, ".mp3"));
		waitFor(true, () -> a.getString(R.string.download_Dupe).equals(text(notification(HYMN + "a"))));
		// With the ongoing flag cleared, the duplicate notice can be dismissed by the user.
		assertEquals(0, notification(HYMN + "a").flags & Notification.FLAG_ONGOING_EVENT);
		rest.countDown();
		waitFor(true, () -> file(HYMN + ".mp3").exists() && !saDownloadAsyncTask.isSIDDownloading(HYMN + "a"));
		slow.stop(0);
		// The whole file matching the server's bytes shows the second tap left the first download
		// untouched.
		assertArrayEquals(media, Files.readAllBytes(file(HYMN + ".mp3").toPath()));
		assertEquals(1, db().countSermons());
		// the connection breaks half way: the download ends with the error and leaves nothing behind, so a retry runs
		HttpsServer cut = slowServer(fetch("http://localhost/media/" + LEE + ".mp3"), null);
		tap(a, "http://localhost:" + cut.getAddress().getPort() + "/download/" + LEE + "/" + LEE + ".mp3?target=download");
		// String.valueOf keeps the check from throwing while no notification exists yet.
		waitFor(true, () -> String.valueOf(text(notification(LEE + "a"))).startsWith(a.getString(R.string.download_ErrorPrefix)));
		cut.stop(0);
		assertFalse(saDownloadAsyncTask.isSIDDownloading(LEE + "a"));
		assertEquals(1, db().countSermons());
		// A normal download through the site now succeeds, so the broken attempt left nothing that
		// blocks a retry.
		download(a, LEE, ".mp3");
		assertEquals(2, db().countSermons());
		// the file is served, but its second path segment is no sermon the site knows
		tap(a, "http://localhost/redirect/" + LEE + ".mp3?target=download");
		// Here the second segment is "1206231003.mp3", so the task key becomes that segment plus
		// "a".
		waitFor(true, () -> a.getString(R.string.download_ErrorGettingSOAPInfo).equals(text(notification(LEE + ".mp3a"))));
		// the network goes away between the tap and the task's start
		List<Runnable> held = new ArrayList<Runnable>();
		// The executor only collects the task, so it is queued but not started until the test runs
		// it.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		tap(a, link(LEE, ".mp3"));
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The task starts only after the network is gone, so it finds no active connection.
		held.get(0).run();
		idle();
		assertEquals(a.getString(R.string.download_NoConnection), text(notification(LEE + "a")));
		assertEquals(2, db().countSermons());
	}

	@Test
	public void screenShowsTabsCountsListAndARunningRow() throws Exception {
		// a fresh process: the first visit picks the tab
		Field first = saWebViewActivity.class.getDeclaredField("ignoreDownload");
		first.setAccessible(true);
		first.set(null, true);
		saWebViewActivity a = LauncherTest.launch();
		download(a, ORTIZ, ".mp4");
		ActivityController<saDownloadActivity> c = screen(a);
		saDownloadActivity d = c.get();
		ActionBar ab = d.getActionBar();
		// Tab 1 is the video tab, and it is selected on this first opening.
		assertEquals(1, ab.getSelectedNavigationIndex());
		assertEquals("Downloaded video (1)", ((TextView) d.findViewById(R.id.downloadText)).getText().toString());
		assertEquals("Light in the Darkness", title(row(d, 0)));
		// Tab 2 has no downloads, so it shows the empty picture and hides the count text.
		ab.selectTab(ab.getTabAt(2));
		assertEquals(0, d.getListView().getAdapter().getCount());
		assertEquals(View.VISIBLE, d.findViewById(R.id.downloadNoDLPic).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.downloadText).getVisibility());
		// Full teardown, so the next screen() call builds a new activity instead of reusing this
		// one.
		c.pause().stop().destroy();

		File fifo = hold("John Miller");
		tap(a, link(MILLER, ".mp3"));
		waitFor(true, () -> saDownloadAsyncTask.isSIDDownloading(MILLER + "a"));
		d = screen(a).get();
		ab = d.getActionBar();
		// The new screen opens on tab 2, the tab that was selected when the previous screen
		// closed.
		assertEquals(2, ab.getSelectedNavigationIndex());
		// While the audio download runs, its tab label includes a count of one.
		assertEquals("Audio (1)", ab.getTabAt(0).getText().toString());
		ab.selectTab(ab.getTabAt(0));
		assertNotNull(row(d, 0).findViewById(R.id.progressBar1));
		release(fifo);
		// d is reassigned above, so the lambda needs this separate effectively final copy.
		saDownloadActivity s = d;
		// The count disappears from the label once the running download has finished.
		waitFor(true, () -> "Audio".equals(s.getActionBar().getTabAt(0).getText().toString()));
		assertEquals("Grace Upon Grace", title(row(d, 0)));
		// The finished row shows the church view, unlike the running row with its progress bar.
		assertNotNull(row(d, 0).findViewById(R.id.church));
	}

	@Test
	public void groupingChoicesAreSavedAndRegroupTheList() throws Exception {
		saWebViewActivity a = LauncherTest.launch();
		// The third id is a third audio sermon, so the list ends up with three rows.
		for (String sid : new String[] { MILLER, LEE, "1203231001" }) download(a, sid, ".mp3");
		saDownloadActivity d = screen(a).get();
		assertEquals(3, d.getListView().getAdapter().getCount());
		assertTrue(shadowOf(d).clickMenuItem(R.id.choose_grouping));
		// Option 0 groups by speaker: each upper-case header with its count comes before that
		// speaker's titles. Option 3 below groups the same rows by church.
		choose(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("ANNA LEE (1)|Faith That Waits|JOHN MILLER (2)|Grace Upon Grace|The Good Shepherd", captions(d));
		assertTrue(shadowOf(d).clickMenuItem(R.id.choose_grouping));
		choose(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("HOPE BIBLE CHAPEL (1)|Faith That Waits|GRACE COMMUNITY CHURCH (2)|Grace Upon Grace|The Good Shepherd", captions(d));
	}

	static String captions(saDownloadActivity d) {
		StringBuilder s = new StringBuilder();
		// Header rows add their header text and the other rows add their title, joined with "|".
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) {
			View v = row(d, i);
			TextView h = (TextView) v.findViewById(R.id.download_header);
			s.append(i == 0 ? "" : "|").append(h != null ? h.getText() : title(v));
		}
		return s.toString();
	}

	@Test
	public void tappingARowOpensVideoAndPdf() throws Exception {
		// (an audio row plays in the player: PlaylistTest.playDownload)
		saWebViewActivity a = LauncherTest.launch();
		download(a, ORTIZ, ".mp4");
		download(a, MILLER, ".pdf");
		saDownloadActivity d = screen(a).get();
		ListView l = d.getListView();
		ActionBar ab = d.getActionBar();
		ab.selectTab(ab.getTabAt(1));
		// Position 0 of tab 1 is the single video; no view is passed because the click is
		// dispatched by position.
		l.performItemClick(null, 0, 0);
		Intent v = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, v.getAction());
		assertEquals("video/*", v.getType());
		// the viewers get the private files through the app's file provider, with the right to read them
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, v.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Name and size must both match the downloaded file, so the URI has to point at that exact
		// file.
		assertEquals(ORTIZ + ".mp4 " + file(ORTIZ + ".mp4").length(), served(d, v.getData()));
		ab.selectTab(ab.getTabAt(2));
		l.performItemClick(null, 0, 0);
		Intent pdf = shadowOf(d).getNextStartedActivity();
		assertEquals("application/pdf", pdf.getType());
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, pdf.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
		assertEquals(MILLER + ".pdf " + file(MILLER + ".pdf").length(), served(d, pdf.getData()));
		// no PDF viewer on the device
		shadowOf(app()).checkActivities(true);
		l.performItemClick(null, 0, 0);
		assertEquals(d.getString(R.string.string_NoPDFTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** The name and size that the content provider behind the link tells for its file. */
	static String served(Context c, Uri uri) {
		assertEquals("content", uri.getScheme());
		// A null projection asks the provider for its default columns, which for an openable file
		// include the display name and size.
		try (Cursor f = c.getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(f.moveToFirst());
			return f.getString(f.getColumnIndex(OpenableColumns.DISPLAY_NAME)) + " " + f.getLong(f.getColumnIndex(OpenableColumns.SIZE));
		}
	}

	@Test
	public void longPressCancelsARunningDownload() throws Exception {
		saWebViewActivity a = LauncherTest.launch();
		// The held task is registered as running but cannot finish, so the row is a running one
		// when pressed.
		File fifo = hold("John Miller");
		tap(a, link(MILLER, ".mp3"));
		waitFor(true, () -> saDownloadAsyncTask.isSIDDownloading(MILLER + "a"));
		saDownloadActivity d = screen(a).get();
		// A running row's menu offers only one item, cancel.
		assertEquals(List.of(d.getString(R.string.download_MenuCancel)), longPress(d, 0));
		choose(0);
		// After cancelling, the screen starts itself again to show the new list.
		assertEquals(saDownloadActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		// No row exists yet, because the task is held before it could finish.
		assertEquals(0, db().countSermons());
		// Released, the task goes on and then ends as cancelled, leaving no media file behind.
		release(fifo);
		waitFor(true, () -> !saDownloadAsyncTask.isSIDDownloading(MILLER + "a"));
		assertEquals(d.getString(R.string.download_Canceled), text(notification(MILLER + "a")));
		assertFalse(file(MILLER + ".mp3").exists());
	}

	@Test
	public void longPressOnAFinishedDownloadDumpsCopiesPlaysAndDeletes() throws Exception {
		saWebViewActivity a = LauncherTest.launch();
		download(a, LEE, ".mp3");
		saDownloadActivity d = screen(a).get();
		String copy = d.getString(R.string.download_MenuCopyToSD) + " ";
		// Menu positions are Play 0, Delete 1, file-only copy 2, copy into the music library 3 and
		// Debug 4; the choose() calls below use them.
		assertEquals(List.of("Play", "Delete", copy + d.getString(R.string.download_MenuCopyToSD_PS),
				copy + d.getString(R.string.download_MenuCopyToSD_MP), d.getString(R.string.download_MenuDebug)), longPress(d, 0));
		// Debug: the hex dump, then its e-mail button
		choose(4);
		Dialog dump = ShadowDialog.getLatestDialog();
		String hex = ((TextView) dump.findViewById(R.id.hex)).getText().toString();
		// The dump begins with the file's absolute path, a blank line, then offset 00000000 and
		// the file's first bytes in hex.
		assertTrue(hex, hex.startsWith(file(LEE + ".mp3").getAbsolutePath() + "\n\n00000000  FF FB 14 C4"));
		((Button) dump.findViewById(R.id.email)).performClick();
		Intent mail = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		// The chooser wraps a send intent whose text is the same dump the dialog shows.
		assertEquals(hex, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// Copy to SD card, the file only, then into the music library
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The copy is named from the speaker, a space, the sermon id and the extension, in the
		// public Music directory.
		File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Anna Lee " + LEE + ".mp3");
		byte[] media = Files.readAllBytes(file(LEE + ".mp3").toPath());
		longPress(d, 0);
		choose(2);
		// Copy jobs use the bare sermon id as their notification tag, unlike downloads, which add
		// a type letter.
		waitFor(true, () -> target.length() == media.length && notification(LEE) == null);
		assertArrayEquals(media, Files.readAllBytes(target.toPath()));
		MediaStoreOnDevice store = new MediaStoreOnDevice();
		// Registered after the file-only copy and before the library copy, so any media store
		// insert lands in this provider.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
		assertTrue(store.rows.isEmpty());
		// Deleting the first copy means the next wait can only pass once the second copy is
		// written.
		target.delete();
		longPress(d, 0);
		choose(3);
		waitFor(true, () -> target.length() == media.length && notification(LEE) == null);
		assertEquals(target.getPath(), store.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("Faith That Waits", store.rows.get(0).getAsString(MediaStore.Audio.Media.TITLE));
		assertEquals("Anna Lee", store.rows.get(0).getAsString(MediaStore.Audio.Media.ARTIST));
		// Play, then Delete
		longPress(d, 0);
		choose(0);
		// Play starts a service with its "download" extra set to "yes".
		assertEquals("yes", shadowOf(d).getNextStartedService().getStringExtra("download"));
		longPress(d, 0);
		choose(1);
		assertEquals(0, db().countSermons());
		assertFalse(file(LEE + ".mp3").exists());
		assertFalse(file(LEE + ".png").exists());
		// After a delete the screen also starts itself again.
		assertEquals(saDownloadActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void longPressActsOnThePressedRowWhenTitlesRepeat() throws Exception {
		saSermonDatabaseAdapter db = db();
		// Both rows share a title but differ in id and file, so only acting by position can pick
		// the right one.
		db.createSermon(LEE, "Same Title", "Anna Lee", "Hope Bible Chapel", LEE + ".png", LEE + ".mp3", 3);
		db.createSermon(MILLER, "Same Title", "John Miller", "Grace Community Church", MILLER + ".png", MILLER + ".mp3", 3);
		db.close();
		// The files exist with the row's size of 3, so the launcher's startup cleanup keeps both
		// rows.
		Files.write(file(LEE + ".mp3").toPath(), new byte[3]);
		Files.write(file(MILLER + ".mp3").toPath(), new byte[3]);
		saDownloadActivity d = screen(LauncherTest.launch()).get();
		assertEquals("Same Title|Same Title", captions(d));
		longPress(d, 0);
		choose(1);
		// Row 0 is the first inserted sermon; only its file is deleted, and the other row's file
		// with the same title stays.
		assertFalse(file(LEE + ".mp3").exists());
		assertTrue(file(MILLER + ".mp3").exists());
	}

	/** A downloads database of an old schema (no type column) on the first visit: the user is told, nothing crashes. */
	@Test
	public void oldDownloadsDatabaseIsReportedOnTheFirstVisit() throws Exception {
		// A version 1 database whose sermons table lacks the type column the current code reads.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("downloads.db"), null);
		old.execSQL("CREATE TABLE sermons (_id INTEGER PRIMARY KEY AUTOINCREMENT, sermonid TEXT NOT NULL, title TEXT)");
		old.setVersion(1);
		old.close();
		Field first = saWebViewActivity.class.getDeclaredField("ignoreDownload");
		first.setAccessible(true);
		first.set(null, true);
		screen(LauncherTest.launch());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("old downloads database"));
	}

	/** The device's media store as the app's target level has it: rows keep the file path they are given. */
	public static class MediaStoreOnDevice extends ContentProvider {
		/**
		 * Rows are kept in insert order; the id returned for each is the row count after adding
		 * it, so 1, 2 and so on.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// Needs a projection and a selection: it returns the first requested column for each
			// row whose value, quoted as SQL, appears within the selection text.
			MatrixCursor c = new MatrixCursor(columns);
			for (ContentValues v : rows)
				if (where.contains(DatabaseUtils.sqlEscapeString(v.getAsString(columns[0])))) c.addRow(new Object[] { v.get(columns[0]) });
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	@Test
	public void cleanupAtLauncherStartDropsRowsWhoseFileIsGone() throws Exception {
		saSermonDatabaseAdapter db = db();
		db.createSermon(LEE, "Faith That Waits", "Anna Lee", "Hope Bible Chapel", LEE + ".png", LEE + ".mp3", 3);
		// This row's pdf file is never written, so the cleanup has no file for it.
		db.createSermon(MILLER, "Grace Upon Grace", "John Miller", "Grace Community Church", MILLER + ".png", MILLER + ".pdf", 3);
		db.close();
		Files.write(file(LEE + ".mp3").toPath(), new byte[3]);
		// Launching runs the cleanup that checks each row against its file.
		LauncherTest.launch();
		// The same adapter is opened again after close to read the rows as they are after cleanup.
		db.open();
		assertTrue(db.isSermonInDB(LEE, 1));
		// The row whose file was missing is gone, while the row with its file in place is kept.
		assertFalse(db.isSermonInDB(MILLER, 3));
	}

	/** A cast that starts while the screen is open shows "now casting" (playing and a cast's end: PlayerTest, ChromecastTest). */
	@Test
	public void nowCastingShowsWhenACastStarts() throws Exception {
		saDownloadActivity d = screen(LauncherTest.launch()).get();
		MenuItem casting = menu(d).findItem(R.id.nowcasting_download);
		// Hidden until a cast starts.
		assertFalse(casting.isVisible());
		// Sends the app's cast broadcast with argument 0; the idle lets the screen's receiver run
		// before the menu is checked.
		saChromecastBroadcast.broadcast(0, d);
		idle();
		assertTrue(casting.isVisible());
	}
}
