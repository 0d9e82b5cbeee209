/*
 * Opens the church map from the launcher's menu and checks its markers, info windows, location
 * handling, city search, church-app mode and now-playing items. openMap clicks the menu item,
 * takes the started map screen and waits until its loading dialog closes. map() then reads fields
 * of the GoogleMap that the map fragment returns, by reflection, so that tests can see markers,
 * the camera target, the info window and the listeners. lastKnown seeds the passive provider's
 * location before My Location is used, and search drives the search dialog through its positive
 * button. After each test the app is put back into its regular, non-church mode.
 */
package com.calverel.android.sermons;

import static com.calverel.android.sermons.LauncherJobsTest.waitFor;
import static com.calverel.android.sermons.LauncherTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.goodnewsofjesus.saChromecastActivity;
import com.calverel.android.sermons.maps.saMapv2;
import com.calverel.android.sermons.service.saService;
import com.calverel.android.sermons.service.saServiceViewActivity;
import com.calverel.android.sermons.service_chromecast.saChromecastBroadcast;
import com.calverel.android.sermons.settings.saSettings;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The map of churches, opened from the launcher's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {

	@BeforeClass
	public static void site() throws Exception {
		StandInSite.start();
	}

	@After
	public void regularApp() throws Exception {
		// Resets the church mode that churchAppShowsOnlyItsChurchCentred sets, so it does not
		// carry over into later tests.
		GalleryQrTest.churchApp(false, null);
	}

	/** Menu "map"; returns the map once its markers are loaded. */
	static saMapv2 openMap(saWebViewActivity a) throws Exception {
		// clickMenuItem returns true only when the screen handled the item.
		assertTrue(shadowOf(a).clickMenuItem(R.id.map));
		saMapv2 m = GalleryQrTest.next(a, saMapv2.class);
		// The loading dialog is taken right after the map starts, before any wait; reading the
		// latest dialog later could give a different one.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		return m;
	}

	/** The stand-in map's own state (package-private fields). */
	@SuppressWarnings("unchecked")
	static <T> T map(saMapv2 m, String field) throws Exception {
		// The map comes from the fragment with id mapview. getDeclaredField looks only at fields
		// declared on GoogleMap itself and throws NoSuchFieldException for an unknown name.
		GoogleMap map = ((MapFragment) m.getFragmentManager().findFragmentById(R.id.mapview)).getMap();
		Field f = GoogleMap.class.getDeclaredField(field);
		f.setAccessible(true);
		// The cast is unchecked, so a wrong T fails only where the caller uses the value.
		return (T) f.get(map);
	}

	static void assertCamera(double lat, double lon, saMapv2 m) throws Exception {
		LatLng c = map(m, "cameraTarget");
		// Each coordinate must match to within 1e-6 degrees.
		assertEquals(lat, c.latitude, 1e-6);
		assertEquals(lon, c.longitude, 1e-6);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void markersInfoWindowAndTapOpensChurchPage() throws Exception {
		saWebViewActivity a = LauncherTest.launch();
		saMapv2 m = openMap(a);
		List<Marker> markers = map(m, "markers");
		assertEquals(4, markers.size());
		Marker grace = markers.get(0);
		grace.showInfoWindow();
		View w = map(m, "infoWindowView");
		assertEquals("Grace Community Church", text(w, R.id.title));
		assertEquals("Springfield, IL | Pastor John Miller", text(w, R.id.snippet));
		// Opening the map also fills saSettings' map cache, and its first entry carries the state
		// name.
		assertEquals("Illinois", new saSettings(a).mapcacheGetEntries().get(0).State);
		assertNotNull(((BitmapDrawable) ((ImageView) w.findViewById(R.id.albumart)).getDrawable()).getBitmap());

		GoogleMap.OnInfoWindowClickListener click = map(m, "infoWindowClickListener");
		// Calling the listener directly stands for a tap on the info window: it shows a toast with
		// the church name, finishes the map and starts an intent back to the launcher.
		click.onInfoWindowClick(grace);
		assertEquals("Grace Community Church", ShadowToast.getTextOfLatestToast());
		assertTrue(m.isFinishing());
		Intent back = shadowOf(m).getNextStartedActivity();
		// Robolectric only records the started intent, so the test hands it to the launcher's
		// onNewIntent itself; Home then loads string_map_source_url followed by the church's id.
		a.onNewIntent(back);
		assertEquals(a.getString(R.string.string_map_source_url) + "gracecc",
				shadowOf((WebView) a.findViewById(R.id.WebView)).getLastLoadedUrl());
	}

	static void lastKnown(double lat, double lon) {
		Location l = new Location(LocationManager.PASSIVE_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Setting this on the shadow makes getLastKnownLocation for the passive provider return
		// this Location.
		shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, l);
	}

	@Test
	public void myLocationAfterGrantAndFromMenu() throws Exception {
		saWebViewActivity a = LauncherTest.launch();
		saMapv2 m = openMap(a);
		// Without the permission, my-location stays off and the map asks for permission instead.
		assertFalse((Boolean) map(m, "myLocationEnabled"));
		assertNotNull(shadowOf(m).getLastRequestedPermission());
		String[] perms = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
		// Permissions are granted on the application before the callback, so any check the map
		// makes inside onRequestPermissionsResult sees them; the results array follows the order
		// of perms.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
		m.onRequestPermissionsResult(1, perms, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertTrue((Boolean) map(m, "myLocationEnabled"));
		lastKnown(43.0747, -89.3841);
		// My Location moves the camera to the last known location just set, 43.0747, -89.3841.
		shadowOf(m).clickMenuItem(R.id.menu_MyLocation);
		assertCamera(43.0747, -89.3841, m);

		// next visit, permission already held: on at once, and the map starts at the user
		lastKnown(30.2672, -97.7431);
		// The location is changed before the second visit, so the camera check proves the map read
		// it afresh.
		saMapv2 again = openMap(a);
		assertTrue((Boolean) map(again, "myLocationEnabled"));
		assertCamera(30.2672, -97.7431, again);
	}

	static AlertDialog search(saMapv2 m, String query) {
		shadowOf(m).clickMenuItem(R.id.menu_Search);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.EditTextSearch)).setText(query);
		// The query is typed before the positive button is clicked; idling the main looper then
		// runs whatever the click posted.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	@Test
	public void citySearchPicksAPlaceOrSaysNone() throws Exception {
		saWebViewActivity a = LauncherTest.launch();
		saMapv2 m = openMap(a);
		AlertDialog blank = search(m, "   ");
		// A blank query opens no new dialog, so the search dialog is still the latest one.
		assertSame(blank, ShadowDialog.getLatestDialog());

		search(m, "Austin");
		// The matches come back later, as a list dialog; the test goes on once the latest alert
		// dialog has a list view.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		ShadowAlertDialog pick = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Austin, TX", pick.getItems()[0].toString());
		assertEquals(1, pick.getItems().length);
		// Picking the only match, Austin, TX, moves the camera to that city.
		pick.clickOnItem(0);
		assertCamera(30.2672, -97.7431, m);

		search(m, "Nowhere");
		String none = m.getString(R.string.string_No_cities);
		// A query with no match ends in a message dialog with string_No_cities.
		waitFor(() -> none.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void churchAppShowsOnlyItsChurchCentred() throws Exception {
		GalleryQrTest.churchApp(true, "hopebible");
		saWebViewActivity a = LauncherTest.launch();
		saMapv2 m = openMap(a);
		List<Marker> markers = map(m, "markers");
		assertEquals(1, markers.size());
		assertEquals("Hope Bible Chapel", markers.get(0).getTitle());
		// In church mode the single marker is also the one shown, and the camera starts on it.
		assertSame(markers.get(0), map(m, "shownMarker"));
		assertCamera(43.0747, -89.3841, m);
		Menu menu = menu(m);
		// In church mode the Search item is titled as the church's location.
		assertEquals(m.getString(R.string.actionbar_MenuChurchLocation), menu.findItem(R.id.menu_Search).getTitle().toString());

		lastKnown(30.2672, -97.7431);
		shadowOf(m).clickMenuItem(R.id.menu_MyLocation);
		shadowOf(m).clickMenuItem(R.id.menu_Search);
		// My Location first moves the camera to the user in Austin; the Search item then brings it
		// back to the church.
		assertCamera(43.0747, -89.3841, m);
		((GoogleMap.OnInfoWindowClickListener) map(m, "infoWindowClickListener")).onInfoWindowClick(markers.get(0));
		assertEquals(a.getString(R.string.string_map_source_url) + "hopebible",
				shadowOf(m).getNextStartedActivity().getStringExtra("mapurl"));
		// a church the map does not know: no marker, and the church item leaves the camera
		GalleryQrTest.churchApp(true, "nosuchchurch");
		m = openMap(a);
		assertTrue(((List<?>) map(m, "markers")).isEmpty());
		// A church the map does not know leaves no marker, yet the menu still reports the item as
		// handled.
		assertTrue(shadowOf(m).clickMenuItem(R.id.menu_Search));
	}

	@Test
	public void nowPlayingAndNowCastingItemsOpenThePlayers() throws Exception {
		ActivityManager.RunningServiceInfo player = new ActivityManager.RunningServiceInfo();
		player.service = new ComponentName(RuntimeEnvironment.getApplication(), saService.class);
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// saService is listed as running before the launch, so the map's now-playing item shows
		// from the start, while the casting item stays hidden.
		shadowOf(am).setServices(Collections.singletonList(player));
		saWebViewActivity a = LauncherTest.launch();
		saMapv2 m = openMap(a);
		Menu menu = menu(m);
		assertTrue(menu.findItem(R.id.nowplayingmaps).isVisible());
		assertFalse(menu.findItem(R.id.nowcasting_map).isVisible());
		// (the player's state broadcasts and a cast's end on this screen: PlayerTest, ChromecastTest)
		shadowOf(m).clickMenuItem(R.id.nowplayingmaps);
		assertEquals(saServiceViewActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

		// A cast broadcast with state 0 sent to the map makes the now-casting item visible; idling
		// lets the receiver run.
		saChromecastBroadcast.broadcast(0, m);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(menu.findItem(R.id.nowcasting_map).isVisible());
		shadowOf(m).clickMenuItem(R.id.nowcasting_map);
		assertEquals(saChromecastActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}
}
