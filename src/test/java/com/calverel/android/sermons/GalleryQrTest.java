/*
 * Exercises the church gallery grid and photo pager, the sermon QR screen and the QR scanner, all
 * reached from the launcher. Robolectric runs with native graphics so bitmaps hold real pixels
 * that ZXing can decode. churchApp writes the launcher's static church-app fields by reflection,
 * and regularApp resets them after every test because static state outlives each activity. Links
 * are tapped through a tab's WebViewClient, and next replays the started intent into a freshly
 * built activity. For scanning, frame writes a QR image to the files dir, rearCamera registers a
 * back-facing camera, and scan clicks the menu item and waits until the scanner finishes.
 */
package com.calverel.android.sermons;

import static com.calverel.android.sermons.LauncherJobsTest.waitFor;
import static com.calverel.android.sermons.LauncherTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.sermons.gallery.saGalleryImageActivity;
import com.calverel.android.sermons.gallery.saGalleryViewActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** Church gallery, a sermon's QR code and the QR scanner, reached from the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryQrTest {

	@BeforeClass
	public static void site() throws Exception {
		// Started once for the class; galleryOnlyInChurchAppAndFailedCallClosesWithToast stops it
		// and starts it again inside try/finally.
		StandInSite.start();
	}

	/** Sets the church-app build flag and its church where the launcher keeps them. */
	static void churchApp(boolean on, String source) throws Exception {
		// Private static fields are looked up by name, so renaming them fails only when the test
		// runs.
		Field flag = saWebViewActivity.class.getDeclaredField("churchapp_flag");
		flag.setAccessible(true);
		// A null receiver works because the field is static.
		flag.setBoolean(null, on);
		Field src = saWebViewActivity.class.getDeclaredField("churchapp_src");
		src.setAccessible(true);
		src.set(null, source);
	}

	@After
	public void regularApp() throws Exception {
		// Puts the launcher back to the regular app with no church source before the next test.
		churchApp(false, null);
	}

	/** A link tapped in a tab, through that tab's own web client. */
	static void tap(Activity a, int webView, String url) {
		WebView w = (WebView) a.findViewById(webView);
		// The tab's client must take the link; idling then runs whatever UI work it posted.
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent from the queue, and a null here means nothing
		// was started.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		// setup takes the activity through create, start and resume. The 20 ms idle runs work it
		// posted with a short delay.
		T t = Robolectric.buildActivity(type, i).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return t;
	}

	static Bitmap bitmap(ImageView v) {
		// Requires the ImageView to hold a BitmapDrawable; any other drawable throws
		// ClassCastException.
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	static String decode(Bitmap b) throws Exception {
		// Pixels are copied as ARGB ints, one per pixel, and turned into luminance.
		// HybridBinarizer then thresholds them and QRCodeReader decodes the result, throwing if no
		// code is found.
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
	}

	static void singleTap(View v) {
		// Both events share one down time and the up comes 50 ms later, so the view sees a quick
		// tap at (10, 10), not a long press.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		// One second of idling lets any tap handling that was posted with a delay run before the
		// caller checks the result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void galleryLinkShowsGridThenPhotosWithPaging() throws Exception {
		// The gallery link only works with the church-app flag set and a church source, here
		// "gracecc".
		churchApp(true, "gracecc");
		saWebViewActivity a = LauncherTest.launch();
		tap(a, R.id.WebViewMyChurch, "http://localhost/android/gallery.asp?gallerycat=Youth");
		saGalleryViewActivity g = next(a, saGalleryViewActivity.class);
		// The 500 ms idle lets the category call return and the thumbnails load before the grid is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		GridView grid = (GridView) g.findViewById(R.id.ChurchAppGallery);
		// The Youth category holds two photos on the site.
		assertEquals(2, grid.getAdapter().getCount());
		// getView(1, null, grid) builds the second cell fresh, with its label and thumbnail.
		View cell = grid.getAdapter().getView(1, null, grid);
		assertEquals("102", ((TextView) cell.findViewById(R.id.GalleryItemLabel)).getText().toString());
		// The thumbnail is 168 px wide, while the full photo checked later is 480 px.
		assertEquals(168, bitmap((ImageView) cell.findViewById(R.id.GalleryItemImage)).getWidth());

		// Clicking position 1 opens the photo screen at the second and last photo.
		grid.performItemClick(cell, 1, 1);
		saGalleryImageActivity p = next(g, saGalleryImageActivity.class);
		TextView text = (TextView) p.findViewById(R.id.ChurchAppGalleryText);
		// The caption reads "position of count", then the bar with three spaces on each side, then
		// the photo's text.
		assertEquals("2 of 2   |   Youth choir on Easter morning", text.getText().toString());
		Menu menu = menu(p);
		// On the last photo Prev is enabled and Next is not. The same Menu object is read again
		// after paging, so the activity updates these items in place.
		assertTrue(menu.findItem(R.id.menu_Prev).isEnabled());
		assertFalse(menu.findItem(R.id.menu_Next).isEnabled());
		shadowOf(p).clickMenuItem(R.id.menu_Prev);
		assertEquals("1 of 2   |   Summer camp at the lake", text.getText().toString());
		assertFalse(menu.findItem(R.id.menu_Prev).isEnabled());
		ImageView photo = (ImageView) p.findViewById(R.id.ChurchAppGalleryImage);
		assertEquals(480, bitmap(photo).getWidth());

		// A first tap hides the caption and the action bar, and a second tap shows both again.
		singleTap(photo);
		assertEquals(View.GONE, text.getVisibility());
		assertFalse(p.getActionBar().isShowing());
		singleTap(photo);
		assertEquals(View.VISIBLE, text.getVisibility());
		assertTrue(p.getActionBar().isShowing());
	}

	@Test
	public void galleryOnlyInChurchAppAndFailedCallClosesWithToast() throws Exception {
		saWebViewActivity a = LauncherTest.launch();
		tap(a, R.id.WebViewMyChurch, "http://localhost/android/gallery.asp?gallerycat=Missions");
		// Without the church-app flag the gallery link starts no activity.
		assertNull(shadowOf(a).getNextStartedActivity());
		churchApp(true, "gracecc");
		// With the site stopped the category call fails; the finally block restarts it so later
		// steps and tests have the site again.
		StandInSite.stop();
		try {
			tap(a, R.id.WebViewMyChurch, "http://localhost/android/gallery.asp?gallerycat=Missions");
			saGalleryViewActivity g = next(a, saGalleryViewActivity.class);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// A failed call shows gallery_SoapError and the grid screen finishes itself.
			assertEquals(a.getString(R.string.gallery_SoapError), ShadowToast.getTextOfLatestToast());
			assertTrue(g.isFinishing());
		} finally {
			StandInSite.start();
		}
		// the next visit loads the category again
		tap(a, R.id.WebViewMyChurch, "http://localhost/android/gallery.asp?gallerycat=Missions");
		saGalleryViewActivity g = next(a, saGalleryViewActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Missions holds one photo, so the failure left nothing behind that blocks a new load.
		assertEquals(1, ((GridView) g.findViewById(R.id.ChurchAppGallery)).getAdapter().getCount());
		// a photo screen brought back after the process was restarted closes onto the grid
		Intent restored = new Intent(a, saGalleryImageActivity.class).putExtra("cat", "Choir").putExtra("pos", "0");
		// The restored intent carries cat and pos (as a string) but no category loaded in this
		// process, so the photo screen finishes at once.
		assertTrue(Robolectric.buildActivity(saGalleryImageActivity.class, restored).setup().get().isFinishing());
	}

	@Test
	public void qrLinkShowsCodeOfTheSermon() throws Exception {
		saWebViewActivity a = LauncherTest.launch();
		// A genqr link with a SID opens saGalleryImageActivity as the QR screen.
		tap(a, R.id.WebView, "http://localhost/android/genqr.asp?SID=1203231001");
		saGalleryImageActivity q = next(a, saGalleryImageActivity.class);
		assertEquals(a.getString(R.string.actionbar_TitleGalleryQR), q.getActionBar().getTitle().toString());
		// The QR screen hides Next, since there is nothing to page through.
		assertFalse(menu(q).findItem(R.id.menu_Next).isVisible());
		Bitmap code = bitmap((ImageView) q.findViewById(R.id.ChurchAppGalleryImage));
		// Decoding the shown bitmap proves it is a real QR code holding qr_SIDPrefix followed by
		// the SID.
		assertEquals(a.getString(R.string.qr_SIDPrefix) + "1203231001", decode(code));
	}

	/** The stand-in camera's frame: a QR code of text, in the files dir. */
	static void frame(String text) throws Exception {
		// A 300 by 300 BitMatrix is built where true marks a dark module. It is then copied pixel
		// by pixel as opaque black or white.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 300; x++) b.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
		// The same file name is overwritten on each call, so every scan sees the latest frame.
		try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "qr_frame.png"))) {
			// PNG is lossless, so the modules keep sharp edges; the quality argument has no effect
			// for PNG.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void rearCamera(Activity a) {
		// The camera feature alone is not enough; scannerNeedsRearCameraAndItsPermission shows the
		// no-rear-camera toast until camera 0 is registered facing back.
		shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo rear = new Camera.CameraInfo();
		rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, rear);
	}

	/** Menu "scan QR" on a device with a rear camera; returns the scanner once it has finished. */
	static saQRCaptureActivity scan(saWebViewActivity a) throws Exception {
		// Callers grant CAMERA before this, as both scanning tests do, so the scanner can go
		// straight to reading the frame.
		rearCamera(a);
		assertTrue(shadowOf(a).clickMenuItem(R.id.scanqr));
		saQRCaptureActivity s = next(a, saQRCaptureActivity.class);
		// The scanner finishes itself once it has handled a code, so polling isFinishing waits for
		// its result.
		waitFor(() -> s.isFinishing());
		return s;
	}

	@Test
	public void scannedSermonCodeOpensTheSermon() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		saWebViewActivity a = LauncherTest.launch();
		frame(a.getString(R.string.qr_SIDPrefix) + "1206231003");
		saQRCaptureActivity s = scan(a);
		// The scanner answers by starting the launcher with the SID in gotosid. The test hands
		// that intent to onNewIntent itself.
		Intent back = shadowOf(s).getNextStartedActivity();
		assertEquals("1206231003", back.getStringExtra("gotosid"));
		a.onNewIntent(back);
		// A SID from a code is loaded as url_SIDPrefix followed by the SID in the home view.
		assertEquals(a.getString(R.string.url_SIDPrefix) + "1206231003",
				shadowOf((WebView) a.findViewById(R.id.WebView)).getLastLoadedUrl());

		// A code holding an https link is loaded exactly as it is.
		frame("https://localhost/bible/psalm/23");
		s = scan(a);
		back = shadowOf(s).getNextStartedActivity();
		a.onNewIntent(back);
		assertEquals("https://localhost/bible/psalm/23",
				shadowOf((WebView) a.findViewById(R.id.WebView)).getLastLoadedUrl());
	}

	@Test
	public void scannedCodesThatAreNotOursShowTheirToasts() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		saWebViewActivity a = LauncherTest.launch();
		// "Hello" is not a URL at all. The second case is a link the scanner still rejects as not
		// one of the site's, unlike the https bible link accepted in the test above.
		String[][] cases = { { "Hello", a.getString(R.string.qr_NotAURL) },
				{ "http://localhost/android/home.asp", a.getString(R.string.qr_NotCalveRelURL) } };
		for (String[] c : cases) {
			frame(c[0]);
			saQRCaptureActivity s = scan(a);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			// Rejected codes start nothing back in the launcher.
			assertNull(shadowOf(s).getNextStartedActivity());
		}
	}

	@Test
	public void scannerNeedsRearCameraAndItsPermission() throws Exception {
		saWebViewActivity a = LauncherTest.launch();
		// The camera feature is set but no camera is registered, so the menu item only shows
		// qr_NoRearCamera and starts nothing.
		shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(a).clickMenuItem(R.id.scanqr);
		assertEquals(a.getString(R.string.qr_NoRearCamera), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		rearCamera(a);
		shadowOf(a).clickMenuItem(R.id.scanqr);
		saQRCaptureActivity s = next(a, saQRCaptureActivity.class);
		// Without the permission granted, the scanner asks for it instead of scanning.
		assertNotNull(shadowOf(s).getLastRequestedPermission());
		// A denial reply is simulated with request code 1. The scanner answers by showing
		// qr_needcamera and finishing.
		s.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(a.getString(R.string.qr_needcamera), ShadowToast.getTextOfLatestToast());
		assertTrue(s.isFinishing());
	}
}
