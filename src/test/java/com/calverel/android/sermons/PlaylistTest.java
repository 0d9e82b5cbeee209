package com.calverel.android.sermons;

import static com.calverel.android.sermons.LauncherJobsTest.waitFor;
import static com.calverel.android.sermons.PlayerTest.openPlayer;
import static com.calverel.android.sermons.PlayerTest.started;
import static com.calverel.android.sermons.PlayerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.sermons.downloads.DownloadRowInfo;
import com.calverel.android.sermons.downloads.data.saSermonDatabaseAdapter;
import com.calverel.android.sermons.downloads.saDownloadActivity;
import com.calverel.android.sermons.playlist.saPlaylistService;
import com.calverel.android.sermons.service.saService;
import com.calverel.android.sermons.service.saServiceViewActivity;
import com.calverel.android.sermons.soap.SermonInfoResponse;
import com.calverel.android.sermons.soap.saSOAP;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Downloaded sermons in the player, and the playlist that plays them in turn. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.HostMediaPlayer.class)
public class PlaylistTest {

	@BeforeClass
	public static void site() throws Exception {
		// Every test fetches audio and sermon info from localhost, so the site must run before any
		// of them; start() keeps a server that is still alive.
		StandInSite.start();
	}

	/** A finished download of a sermon's audio: its file from the site and its downloads row. */
	static int download(Context c, String sid) throws Exception {
		// Files.copy below throws if this file already exists, so each sid is downloaded only once
		// in a test.
		File f = c.getFileStreamPath(sid + ".mp3");
		try (InputStream in = new URL("http://localhost/download/" + sid + "/" + f.getName()).openStream()) {
			Files.copy(in, f.toPath());
		}
		// Title, speaker and church come from the site's sermon info; playDownload later expects
		// them on the player screen.
		SermonInfoResponse info = saSOAP.GetSermonInfo(sid);
		saSermonDatabaseAdapter db = new saSermonDatabaseAdapter(c).open();
		// The row names the audio file and its size, cast to int, plus an image called sid.png.
		db.createSermon(sid, info.Title, info.Speaker, info.ChurchName, sid + ".png", f.getName(), (int) f.length());
		db.close();
		// The tests idle the looper for this many milliseconds to reach the end of playback.
		return PlayerTest.media(f.getAbsolutePath(), f.length());
	}

	/** Opens the downloads screen from the launcher's menu and taps the sermon there. */
	static void playFromDownloads(saWebViewActivity a, String sid) {
		// The menu click only records the intent, so the downloads activity is built from it to
		// get its list.
		shadowOf(a).clickMenuItem(R.id.downloads);
		saDownloadActivity dl = Robolectric.buildActivity(saDownloadActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		ListView list = dl.getListView();
		// Rows are matched by sermon id, not position, so the test does not depend on list order.
		for (int i = 0; i < list.getCount(); i++)
			if (sid.equals(((DownloadRowInfo) list.getItemAtPosition(i)).getSermonid())) list.performItemClick(null, i, i);
		// Runs the work the click posted, so the saService start is recorded for started().
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ServiceController<saService> start(Intent i) throws Exception {
		// Create, then onStartCommand with flags 0 and start id 1; the controller is returned so a
		// test can destroy the service before starting the next one.
		ServiceController<saService> c = Robolectric.buildService(saService.class, i).create().startCommand(0, 1);
		PlayerTest.bind(c.get(), i);
		return c;
	}

	@Test
	public void playDownload() throws Exception {
		saWebViewActivity a = LauncherTest.launch();
		download(a, "1210231002");
		playFromDownloads(a, "1210231002");
		Intent si = started(saService.class);
		// A download start carries "yes" here and the local file path in Url.
		assertEquals("yes", si.getStringExtra("download"));
		assertEquals(a.getFileStreamPath("1210231002.mp3").getAbsolutePath(), si.getStringExtra("Url"));
		saService s = start(si).get();
		saServiceViewActivity p = openPlayer(shadowOf(a).getNextStartedActivity()).get();
		assertTrue(s.GetPlayingItem().isDownload());
		assertEquals("Grace Upon Grace", text(p, R.id.AudioViewSermonLine));
		assertEquals("John Miller", text(p, R.id.AudioViewSpeakerLine));
		assertEquals("Grace Community Church", text(p, R.id.AudioViewChurchLine));
		// The playlist mode button is shown for a downloaded sermon.
		assertEquals(View.VISIBLE, p.findViewById(R.id.playlist_mode).getVisibility());
	}

	@Test
	public void playlist() throws Exception {
		saWebViewActivity a = LauncherTest.launch();
		// With the longer of the two lengths, one wait covers whichever download is playing.
		int ms = Math.max(download(a, "1210231002"), download(a, "1206231003"));
		// The launch started the playlist service; running its start command lets it take part
		// when playback ends.
		Robolectric.buildService(saPlaylistService.class, started(saPlaylistService.class)).create().startCommand(0, 1);
		playFromDownloads(a, "1210231002");
		ServiceController<saService> s = start(started(saService.class));
		// The three arrays are parallel: index m is the mode stored after m + 1 taps, with its
		// icon and toast.
		String[] modes = { "CONTINUOUS", "SHUFFLE", "ONCE" };
		int[] icons = { R.drawable.sa2016_playlist_continuous, R.drawable.sa2016_playlist_shuffle, R.drawable.sa2016_playlist_once };
		int[] toasts = { R.string.playlist_announce_continuous, R.string.playlist_announce_shuffle, R.string.playlist_announce_once };
		String sid = "1210231002";
		// Trace: m = 0 stores CONTINUOUS and the end starts the other download; m = 1 stores
		// SHUFFLE and, with only two downloads, again the other one; m = 2 stores ONCE, nothing
		// new starts and the loop breaks.
		for (int m = 0; m < modes.length; m++) {
			// A new player is opened each round because the previous one finishes at the end of
			// playback.
			saServiceViewActivity p = openPlayer(new Intent(a, saServiceViewActivity.class)).get();
			p.findViewById(R.id.playlist_mode).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The mode is kept in default preferences under the key named by
			// R.string.playlist_state.
			assertEquals(modes[m], PreferenceManager.getDefaultSharedPreferences(a).getString(a.getString(R.string.playlist_state), null));
			assertEquals(a.getString(toasts[m]), ShadowToast.getTextOfLatestToast());
			assertEquals(icons[m], shadowOf(((ImageButton) p.findViewById(R.id.playlist_mode)).getDrawable()).getCreatedFromResId());
			// at the natural end, continuous and shuffle play the other download, once stops
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
			waitFor(() -> p.isFinishing());
			Intent next = started(saService.class);
			if (modes[m].equals("ONCE")) {
				assertTrue(next == null || next.getExtras() == null); // none, or only the player's binding
				break;
			}
			// With two downloads, the next sermon must be the one not just played.
			assertNotEquals(sid, next.getStringExtra("SID"));
			assertEquals("yes", next.getStringExtra("download"));
			sid = next.getStringExtra("SID");
			// Ending a sermon stops the old saService before the next one is started.
			assertEquals(saService.class.getName(), shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());
			s.destroy();
			// The next round then taps and plays on the new service.
			s = start(next);
		}
	}

	@Test
	public void continuousPlaylistWhoseDownloadsAreGoneStopsAtTheEnd() throws Exception {
		saWebViewActivity a = LauncherTest.launch();
		// Only one sermon is downloaded, so continuous mode has nothing else to move to.
		int ms = download(a, "1210231002");
		Robolectric.buildService(saPlaylistService.class, started(saPlaylistService.class)).create().startCommand(0, 1);
		playFromDownloads(a, "1210231002");
		start(started(saService.class));
		openPlayer(new Intent(a, saServiceViewActivity.class)).get().findViewById(R.id.playlist_mode).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CONTINUOUS", PreferenceManager.getDefaultSharedPreferences(a).getString(a.getString(R.string.playlist_state), null));
		saSermonDatabaseAdapter db = new saSermonDatabaseAdapter(a).open();
		// Removing the row leaves the playlist empty by the time playback ends.
		db.deleteSermon("1210231002", 1);
		db.close();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		// The end of playback is then expected to show the playlist_one_sermon toast instead of
		// starting a sermon.
		waitFor(() -> a.getString(R.string.playlist_one_sermon).equals(ShadowToast.getTextOfLatestToast()));
	}
}
