/*
 * Scanning screen built on a decoder activity that asks for the camera permission on Android 6 and
 * later, inflates its layout and sets up the action bar. handleDecode routes the decoded text.
 * Bible-prefixed URLs open the web view with a "url" extra. Other http or https URLs must begin
 * with the sermon prefix, and their last path segment is passed as "gotosid". Every decode outcome
 * finishes this activity, as do a camera denial, a failed layout, the back key and the home item.
 */
package com.calverel.android.sermons;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.zxing.Result;
import com.jwetherell.quick_response_code.DecoderActivity;
import com.jwetherell.quick_response_code.result.ResultHandler;
import com.jwetherell.quick_response_code.result.ResultHandlerFactory;
import com.calverel.android.goodnewsofjesus.R;

import roboguice.util.Ln;

public class saQRCaptureActivity extends DecoderActivity {

	private boolean inScanMode = false;

	/*
	 * Handles the results from our runtime permission requests.
	 * Closes the scanner if the camera permission was denied.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// permissions and grantResults are parallel arrays; a camera denial shows a toast and
		// closes the screen, since scanning cannot work without it.
		for (int i=0; i < permissions.length; ++i) {
			Ln.d("Checking "+i+" ["+permissions[i]+"]");
			if (permissions[i].equals(Manifest.permission.CAMERA) ) {
				Ln.d("Camera!");
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					Ln.d("Granted!");
				} else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					Ln.d("Denied!");
					Toast.makeText(this, R.string.qr_needcamera, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	}


	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		// Runtime permissions exist only from M on. The answer arrives in
		// onRequestPermissionsResult, which does not check the request code 1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] perms = { Manifest.permission.CAMERA };
			if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			} else {
				requestPermissions(perms, 1);
			}
		}


        // If inflation throws, a toast is shown and finish is called, but onCreate still goes on
        // to the action bar setup because finish does not return early.
        try {
        	setContentView(R.layout.capture);
        } catch (Exception ie) {
            Ln.d(ie, "Could not inflate layout");
            Toast.makeText(saQRCaptureActivity.this, R.string.string_inflate_error, Toast.LENGTH_SHORT).show();
        	finish();
        }

		Ln.d("QRCODE: onCreate()");
        
		saCommon.setupActionBar(getActionBar(), this, R.string.actionbar_TitleQR, true, true);

	}

	@Override
	protected void onDestroy(){
		super.onDestroy();

		Ln.d("QRCODE: onDestroy()");

	}

	@Override
	protected void onResume(){
		super.onResume();

		Ln.d("QRCODE: onResume()");

	}

	@Override
	protected void onPause(){
		super.onPause();

		Ln.d("QRCODE: onPause()");

	}

	/**
	 * Back closes the scanner at once and consumes the event.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();
			return true;

		}

		return (super.onKeyDown(keyCode, event));
	}

    public void handleDecode(Result rawResult, Bitmap barcode) {

        String text;
        
		// Marks the detected points on the captured barcode bitmap.
		drawResultPoints(barcode, rawResult);

		ResultHandler rh = ResultHandlerFactory.makeResultHandler(this, rawResult);

		// Any exception while reading the display contents is treated as an unusable code.
		try {
			text = (String)rh.getDisplayContents();
		} catch (Exception io) {
            Ln.d(io, "Not a QR code");
			Toast.makeText(this, R.string.qr_NotAURL, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
        
        Ln.d("QRCODE: ****************************************");
        Ln.d("QRCODE: Decoded string ["+text+"]");
        
        String biblePrefix = getString(R.string.url_BiblePrefix);
        // Matches both the stored prefix and its https form, made by swapping the scheme. This
        // runs before the generic URL checks, so these links skip the sermon-prefix test.
        if (text.startsWith(biblePrefix) || text.startsWith(biblePrefix.replace("http://", "https://"))) {
            
            Intent myIntent = new Intent(this, saWebViewActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            myIntent.setAction(Intent.ACTION_VIEW);
            myIntent.putExtra("url", text);
            startActivity(myIntent);
            finish();
            return;
            
        }

        if (!text.startsWith("http://") && !text.startsWith("https://")) {
			Toast.makeText(this, R.string.qr_NotAURL, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        String sermonPrefix = (String) getResources().getText(R.string.qr_SIDPrefix);
        // Unlike the bible prefix, the sermon prefix is compared only as stored, with no scheme
        // variant.
        if (!text.startsWith(sermonPrefix)) {
			Toast.makeText(this, R.string.qr_NotCalveRelURL, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // Takes everything after the last slash, e.g. ".../x/ABC123" gives "ABC123"; a trailing
        // slash yields an empty sid.
        String sid = text.substring(text.lastIndexOf("/")+1, text.length());
        Ln.d("QRCODE: SID is ["+sid+"]");
        Ln.d("QRCODE: ****************************************");
            
        Intent myIntent = new Intent(this, saWebViewActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// CLEAR_TOP removes any activities above an existing web view instance, so the sid is
		// delivered to it instead of stacking a new one.
		myIntent.putExtra("gotosid", sid);
        startActivity(myIntent);
        finish();
        return;

    }  

    public boolean onOptionsItemSelected (MenuItem item) {

		int itemID = item.getItemId();
		if (itemID == android.R.id.home) {
			finish();
		}

		return (super.onOptionsItemSelected(item));

	}
	
	/**
	 * These only set or clear the inScanMode flag.
	 */
	protected void showScanner() {
		inScanMode = true;
	}

	protected void showResults() {
		inScanMode = false;
	}

}
