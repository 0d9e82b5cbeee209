package com.calverel.android.sermons;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the stand-in site, then the launcher under Robolectric (the app's host here).
 * Prints what the screen shows and saves a screenshot of the window. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The site starts before launch so the launcher's requests find it.
		StandInSite.start();
		saWebViewActivity a = LauncherTest.launch();
		ActionBar ab = a.getActionBar();
		System.out.println("Title: " + ab.getTitle());
		// The selected navigation index marks which tab is current.
		for (int i = 0; i < ab.getTabCount(); i++)
			System.out.println("Tab " + i + ": " + ab.getTabAt(i).getText()
					+ (ab.getSelectedNavigationIndex() == i ? "  (selected)" : ""));
		printWebViews(a.getWindow().getDecorView());
		View root = a.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; native graphics mode makes draw render
		// real pixels into it.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File png = new File(System.getProperty("standin.top", "."), "app/target/launcher.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value 100 has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getCanonicalPath());
		// Runs main-looper work still pending before the test ends.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first walk of the view tree; a WebView is tested first, so its own children are not
	 * visited.
	 */
	private static void printWebViews(View v) {
		if (v instanceof WebView) {
			System.out.println("WebView " + v.getResources().getResourceEntryName(v.getId()) + ": "
					+ shadowOf((WebView) v).getLastLoadedUrl()
					+ (v.getVisibility() == View.VISIBLE ? "  (shown)" : ""));
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printWebViews(((ViewGroup) v).getChildAt(i));
		}
	}
}
