/*
 * Static helpers shared across the app: text shortening, notification ids from sermon ids, checks
 * for running services and processes, storage checks, URL query parsing, time formatting, image
 * fetching and shaping, camera detection, action bar setup and media store registration. Album art
 * goes from saSOAP's image URL through saLoader into a PNG in app-private storage, which is
 * decoded back and kept in albumart_cache. Speaker images go through downloadFile, which follows
 * redirects with getConnectionAfterRedirects and rounds the corners with getRoundedRectBitmap
 * before saving. albumart_cache is the only state shared between calls.
 */
package com.calverel.android.sermons;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.sermons.service.saService;
import com.calverel.android.sermons.soap.saLoader;
import com.calverel.android.sermons.soap.saSOAP;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.jaudiotagger.audio.mp3.MP3File;

import roboguice.util.Ln;

public class saCommon
{
	/**
	 * Keyed by sermon id and filled only at the end of getAlbumArt, possibly with null after a
	 * failed decode; once a key is present, later calls return the stored value, even null,
	 * without touching disk or network.
	 */
	static Map<String, Bitmap> albumart_cache = new HashMap<String, Bitmap>();

	// Number of characters to shorten notifications and church content too
	// if they are over X amount and smaller than Y while being limited by
	// the nearest word (if possible, not required)
	public static final int TOOLONG_NOTIFICATION = 25;
	/**
	 * Used with shortenLongText: text of at most the TOOLONG length is returned unchanged, and
	 * longer text is cut after the first word that brings the builder to the JUSTRIGHT length.
	 */
	public static final int JUSTRIGHT_NOTIFICATION = 20;
	/**
	 * Same pair of limits as the notification ones, for church text.
	 */
	public static final int TOOLONG_CHURCH = 35;
	public static final int JUSTRIGHT_CHURCH = 30;

	// Handy constants for the getAlbumArt() function
	public static final boolean IMAGE_FOR_DOWNLOAD = true;
	/**
	 * Passed as isDownload: true reuses an existing image file, false deletes it so a fresh copy
	 * is fetched.
	 */
	public static final boolean IMAGE_FOR_STREAMING = false;

	// Handy constants for the setupActionBar() function
	public static final boolean ACTIONBAR_HOME_ENABLED = true;
	/**
	 * Passed as bHomeButton to setupActionBar.
	 */
	public static final boolean ACTIONBAR_HOME_DISABLED = false;
	/**
	 * Passed as bDisplayHome to setupActionBar.
	 */
	public static final boolean ACTIONBAR_BACK_ENABLED = true;
	public static final boolean ACTIONBAR_BACK_DISABLED = false;

	/////////////////////////////////////////////////////////////////////////////////////
	public static String shortenLongText(String text, int tooLong, int justRight)
	{
		// Example with limits 25 and 20: "The quick brown fox jumps over the lazy dog" has 43
		// characters, so words are added as "The " (4), "quick " (10), "brown " (16), "fox " (20);
		// the loop stops at 20 and the result is "The quick brown fox ...". A first word longer
		// than justRight is still kept whole.
		if (text.length() <= tooLong) return text;

		// Runs of spaces produce empty entries, and each of them adds only a single space.
		String[] words = text.split(" ");
		StringBuilder short_text = new StringBuilder();
		for (String word : words)
		{
			short_text.append(word);
			short_text.append(" ");
			if (short_text.length() >= justRight)
				break;
		}
		short_text.append("...");

		return short_text.toString();
	}
	/////////////////////////////////////////////////////////////////////////////////////
	public static int makeNumFromSID(String sermonId)
	{
		int nNotificationID;
		try
		{
			// Only the last five characters count, so "abc12345" gives 12345. A shorter id, or a
			// tail that is not a whole number, drops to the fallback below.
			if (sermonId.length() >= 5)
				nNotificationID = Integer.parseInt(sermonId.substring(sermonId.length()-5));
			else
				throw new NumberFormatException();
		}
		catch (NumberFormatException nfe)
		{
			// The cast applies before the modulo, so the time is truncated to int first and the
			// result lies between -999 and 999 and can be negative.
			nNotificationID = (int) System.currentTimeMillis() % 1000;
		}

		return nNotificationID;
	}

	/////////////////////////////////////////////////////////////////////////////////////
	public static boolean isAudioServiceRunning(android.content.Context context)
	{
	    // Compares each running service's class name with saService, so it finds the service only
	    // when it is declared under that exact class.
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
	    {
	        if (saService.class.getName().equals(service.service.getClassName()))
	            return true;
	    }
	    return false;
	}
	/////////////////////////////////////////////////////////////////////////////
	public static boolean areOtherCalveRelAppsRunning(android.content.Context context)
	{
		boolean bFoundOther = false;

	    // Returns true at the first process that is not this package and is either "sa.android" or
	    // starts with "com.calverel.android.". The own-package check must come first because this
	    // app's own name also has that prefix.
	    final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    Ln.d("Context thinks this app is: " + context.getPackageName());
	    Ln.d("Examining running processes:");
	    List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
	    for (ActivityManager.RunningAppProcessInfo process : processInfos)
	    {
	    	Ln.d(" + Process [" + process.processName + "]");

	    	if (process.processName.equals(context.getPackageName()))
	    	{
	    		Ln.d("  => This is our process, ignoring.");
	    	}
	    	else if (process.processName.equals("sa.android"))
	    	{
	    		Ln.d("  => This is the main app!");
	    		bFoundOther = true;
	    		break;
	    	}
	    	// Look for all churches (including ours, which we ignore)
	    	else if (process.processName.startsWith("com.calverel.android."))
	    	{
	    		Ln.d("  => This is a church app!");
	    		bFoundOther = true;
	    		break;
	    	}
	    }

	    return bFoundOther;
	}

	/////////////////////////////////////////////////////////////////////////////////
    public static boolean isSDCardAvailable()
    {
    	// Reports true only when the external storage root both exists and is writable. Each
    	// failure is logged with its path.
    	File sroot = Environment.getExternalStorageDirectory();
    	if (!sroot.exists())
    	{
			Ln.d("ERROR: SD card dir does not exist");
			Ln.d("ERROR: [" + sroot.getAbsolutePath() + "]");
			return false;
		}

    	Ln.d("SD card dir exists, good.");

    	if (!sroot.canWrite())
    	{
			Ln.d("ERROR: SD card dir is not writeable");
			Ln.d("ERROR: [" + sroot.getAbsolutePath() + "]");
			return false;
	    }

    	Ln.d("SD card dir is writeable, good.");

    	return true;
    }
/////////////////////////////////////////////////////////////////////////////////
    public static java.util.Map<String,String> TokenizeURL(URL m_url)
    {
		StringTokenizer m_st;

    	// Example: a query of "a=1&b=2" gives {a=1, b=2}. A pair without "=" adds nothing, a later
    	// duplicate key replaces the earlier one, and values are stored without percent-decoding.
    	java.util.Map<String,String> KVPairs = new HashMap<String,String>();

    	if (m_url == null)
    		return KVPairs;

    	try
		{
			// A URL without a query passes null here; the resulting exception is caught below, so
			// the map comes back empty. An exception partway through returns the pairs gathered so
			// far.
			m_st = new StringTokenizer(m_url.getQuery(), "&", false);
			while(m_st.hasMoreElements())
			{
				String m_tmp = m_st.nextElement().toString();
				StringTokenizer tmp_st = new StringTokenizer(m_tmp, "=", false);
				int i = 0;
				String key = "";
				while(tmp_st.hasMoreElements())
				{
					String val = tmp_st.nextElement().toString();
					// For "a=1=2" the key is "a", and the map holds "2" because each token after
					// the key overwrites the previous one.
					if (i == 0)
						key = val;
					else
						KVPairs.put(key, val);
					i++;
				}
			}
		}
		catch (Exception ex)
		{
			Ln.d(ex, "exception in tokenizing string");
		}

		return KVPairs;
    }
    /////////////////////////////////////////////////////////////////////////////////
	public static String ms2hhmmss(int milliseconds)
	{
		// Each field subtracts the larger units already counted. Example: 3725000 ms gives 1 hour,
		// 62-60=2 minutes and 3725-3720=5 seconds, so "01:02:05". Hours are not wrapped at 24.
		return String.format("%02d:%02d:%02d",
			    TimeUnit.MILLISECONDS.toHours(milliseconds),
			    TimeUnit.MILLISECONDS.toMinutes(milliseconds) -
			    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)),
			    TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
			    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds))
		);
	}
	/////////////////////////////////////////////////////////////////////////////////
	public static String ms2hhmmssWithoutZeroHH(int milliseconds)
	{
		// One hour or more keeps the hours part
		if (milliseconds >= 3600000)
			return saCommon.ms2hhmmss(milliseconds);

		// Minutes
		long mins = TimeUnit.MILLISECONDS.toMinutes(milliseconds) -
		    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds));

		// Seconds
		long secs = TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
		    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds));

		// Below one hour the hour count is 0, so mins is the total minutes. Example: 125000 ms
		// gives "02:05".
		return String.format("%02d:%02d", mins, secs);
	}
	/////////////////////////////////////////////////////////////////////////////////
	public static Bitmap getAlbumArt(String sermonId, Context context, boolean isDownload)
	{
		Bitmap bmpReturn = null;
		// The same name is used for the file in app-private storage, read through
		// getFileStreamPath and written through openFileOutput.
		String filename = sermonId + "_aa.png";

		Ln.d("getAlbumArt called looking for [" + filename + "]");

		// Take care of memory caching
		if (albumart_cache.containsKey(sermonId))
		{
			Ln.d("getAlbumArt cache hit!");
			return albumart_cache.get(sermonId);
		}
		else
			Ln.d("getAlbumArt cache miss!");

		// The path points into the app's private files directory, which is where openFileOutput
		// writes below.
		File file = context.getFileStreamPath(filename);

		// If this is not being called from a download, then we don't
		// use the cache (necessarily)
		if (!isDownload)
		{
			Ln.d("getAlbumArt: This is not a download!");
			// For streaming, the stored file is removed so the fetch below always runs; only the
			// memory map can skip it.
			if (file.exists())
			{
				Ln.d("getAlbumArt: Cache file exists, deleting and recaching");
				if (file.delete())
					Ln.d("getAlbumArt: Deleted " + file.getName());
				else
					Ln.d("getAlbumArt: (should not happen) deleted failed for " + file.getName());
			}
			else
			{
				Ln.d("getAlbumArt: No cache exists, ignoring");
			}
		}
		else
			Ln.d("getAlbumArt: Download, using cache");

		// If the file does not exist, we make it and then cache it locally
		if (!file.exists())
		{
			Ln.d("getAlbumArt no cached file exists, so downloading it...");
			String image_url;

			try
			{
				Ln.d("getAlbumArt making soap connection");
				// Any exception here, including a null result from the lookup, goes to the catch
				// below and yields the placeholder image.
				image_url = saSOAP.GetSermonInfo(sermonId).ImageURL;
				Ln.d("getAlbumArt image URL: " + image_url);
				// String.replace swaps every "http:" in the string, not only the scheme.
				if (image_url.startsWith("http:"))
				{
					image_url = image_url.replace("http:", "https:");
					Ln.d("getAlbumArt override to=" + image_url);
				}

				byte[] pic_bytes = saLoader.loadContent(image_url);
				bmpReturn =  BitmapFactory.decodeByteArray(pic_bytes, 0, pic_bytes.length);
			}
			catch (Exception ex)
			{
				// caught exception, return empty song pic
				bmpReturn = BitmapFactory.decodeResource(context.getResources(), R.drawable.radio_playerback2);
				// The placeholder is neither written to a file nor put in the memory map, so the
				// next call tries the network again.
				return bmpReturn;
			}
			catch (OutOfMemoryError oome)
			{
				return null;
			}

			// The fetched bitmap is written to app-private storage and then decoded again from
			// that file below. Bytes that do not decode leave no file.
			if (bmpReturn == null)
				return null;
			try
			{
				Ln.d("getAlbumArt writing cached file " + filename);
				// MODE_PRIVATE replaces any earlier file of the same name. PNG output is lossless,
				// so the quality argument has no effect on it.
				FileOutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE);
				bmpReturn.compress(Bitmap.CompressFormat.PNG, 100, output);
				output.close();
			}
			catch (Exception ex)
			{
				return null;
			}
			catch (OutOfMemoryError oome)
			{
				Ln.d(oome, "out of memory!");
				return null;
			}
		}

		// We read the file either way
		Ln.d("getAlbumArt reading cached file " + filename);
		try
		{
			// The bitmap returned to the caller is the copy read back from the file, not the one
			// decoded from the downloaded bytes.
			bmpReturn = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		catch (OutOfMemoryError oome)
		{
			Ln.d(oome, "out of memory!");
			bmpReturn = null;
		}

		Ln.d("getAlbumArt caching");
		// Stored even when null, which makes later calls for this id return null at once.
		albumart_cache.put(sermonId, bmpReturn);
		Ln.d("getAlbumArt finished");

		return bmpReturn;
	}
	///////////////////////////////////////////////////////////////////////////
	public static Bitmap getSpeakerImage(String filename, String sermonId, Context context, boolean isDownload)
	{
		// Unlike getAlbumArt there is no memory map here. Every call reads from the file named by
		// the caller.
		Bitmap bmpReturn = null;

		Ln.d("getSpeakerImage called looking for [" + filename + "]");

		File file = context.getFileStreamPath(filename);

		// If this is not being called from a download, then we don't
		// use the cache (necessarily)
		if (!isDownload)
		{
			Ln.d("getSpeakerImage: This is not a download!");
			if (file.exists())
			{
				Ln.d("getSpeakerImage: Cache file exists, deleting and recaching");
				if (file.delete())
					Ln.d("getSpeakerImage: Deleted " + file.getName());
				else
					Ln.d("getSpeakerImage: (should not happen) deleted failed for " + file.getName());
			}
			else
			{
				Ln.d("getSpeakerImage: No cache exists, ignoring");
			}
		}
		else
			Ln.d("getAlbumArt: Download, using cache");


		if (file.exists())
		{
			Ln.d("getSpeakerImage cached file exists, so using it...");
		}
		else
		{
			String sImageURL;
			Ln.d("getSpeakerImage no cached file exists, so downloading it...");

			try
			{
				// Only a NullPointerException from this lookup is caught, and it returns null;
				// other exceptions reach the caller.
				sImageURL = saSOAP.GetSermonInfo(sermonId).SpeakerImageURL;
			}
			catch(NullPointerException npe)
			{
				return null;
			}

			// Convert to PNG
			sImageURL = sImageURL.replace(".gif", ".png");
			sImageURL = sImageURL.replace(".GIF", ".PNG");
			Ln.d("getSpeakerImage Downloading... image URL: " + sImageURL);

			// Failures inside downloadFile are only logged, so the file may still be missing.
			// decodeFile then returns null.
			downloadFile(sImageURL, filename, context);
		}

		// We read the file either way
		try
		{
			bmpReturn = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		catch (OutOfMemoryError oome)
		{
			Ln.d(oome, "out of memory!");
			bmpReturn = null;
		}

		Ln.d("getSpeakerImage finished");

		return bmpReturn;
	}
	///////////////////////////////////////////////////////////////////////////
	public static HttpURLConnection getConnectionAfterRedirects(String strURL) throws IOException, MalformedURLException
	{
	    // Loops until a response other than 301, 302 or 303 arrives, following as many redirects
	    // as the server sends. HttpURLConnection follows same-protocol redirects by itself by
	    // default, so the ones that reach this loop are mostly the http/https switches it
	    // declines.
	    while (true)
	    {
	        URL url = new URL(strURL);
	        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	        HttpURLConnection httpConnection = null;
	        // The scheme decides the cast. Either way the response code read below is what sends
	        // the request.
	        if (strURL.startsWith("https"))
	        	httpConnection = (HttpsURLConnection) (new URL(strURL)).openConnection();
	        else
	        	httpConnection = (HttpURLConnection) (new URL(strURL)).openConnection();

	        int nCode = httpConnection.getResponseCode();

	        if (nCode != HttpURLConnection.HTTP_MOVED_TEMP && nCode != HttpURLConnection.HTTP_MOVED_PERM && nCode != HttpURLConnection.HTTP_SEE_OTHER)
	            return httpConnection;

	        // The Location value is used as it is. A relative path is not resolved against the
	        // previous URL, so new URL throws MalformedURLException for it on the next pass.
	        strURL = httpConnection.getHeaderField("Location");
	    }
	}
	///////////////////////////////////////////////////////////////////////////
    private static void downloadFile(String sURL, String sFilename, Context context)
    {
		// A null URL leaves no file, so the caller's decode returns null.
		if (sURL == null)
		{
			Ln.d("downloadFile: file URL is null!");
			return;
		}

		// Plain http addresses are upgraded before connecting. As in getAlbumArt, every "http:" in
		// the string is replaced.
		if (sURL.startsWith("http:"))
		{
			sURL = sURL.replace("http:", "https:");
			Ln.d("Legacy http override to=" + sURL);
		}

		try
		{
			HttpURLConnection con = getConnectionAfterRedirects(sURL);

			// decodeStream returns null for data that is not an image. The getWidth call below
			// then throws, and the catch blocks absorb it.
			Bitmap bSrc = BitmapFactory.decodeStream(con.getInputStream());

			FileOutputStream output_stream = context.openFileOutput(sFilename, Context.MODE_PRIVATE);

			// Round the bitmap's edges before saving it
			Bitmap bMask = BitmapFactory.decodeResource(context.getResources(), R.drawable.tempcirc);

			// Copies the source into an ARGB_8888 bitmap so the rounding step works on a bitmap
			// with an alpha channel.
			Bitmap result = Bitmap.createBitmap(bSrc.getWidth(), bSrc.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas mCanvas = new Canvas(result);
			Paint paint = new Paint();
			paint.setAntiAlias(true);

			mCanvas.drawBitmap(bSrc, 0, 0, paint);

			// The corner radius is the full height. Canvas shrinks radii that do not fit the
			// rectangle, so a square image comes out as a circle and a wider one as a pill shape.
			Bitmap r = getRoundedRectBitmap(result, result.getHeight());

			r.compress(Bitmap.CompressFormat.PNG, 100, output_stream);
		}
		catch (MalformedURLException murle)
		{
			Ln.d("downloadFile: MalformedURLException " + murle.toString());
		}
		catch (IOException ioex)
		{
			Ln.d(ioex, "download file I/O exception");
		}
    	catch (Exception ex)
    	{
			Ln.d(ex, "download file exception");
    	}
		catch (OutOfMemoryError oome)
		{
			Ln.d(oome, "OOME");
		}

  	}
	///////////////////////////////////////////////////////////////////////////////////
	public static Bitmap getRoundedRectBitmap(Bitmap bitmap, int PIXEL)
	{
		// Draws the rounded rectangle as a mask, then draws the source with SRC_IN, which keeps
		// source pixels only where the mask is opaque. The mask colour matters only through its
		// alpha. A null bitmap or an out-of-memory error returns null, or a partly drawn result if
		// the error comes after createBitmap.
		Bitmap result = null;
		try
		{
			result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			int color = 0xff424242;
			Paint paint = new Paint();
			Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			RectF rectF = new RectF(rect);
			float roundPx = PIXEL;
			paint.setAntiAlias(true);
			// Clears the new bitmap to fully transparent, so everything outside the rounded shape
			// stays clear.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
		}
		catch (NullPointerException e)
		{
		}
		catch (OutOfMemoryError o)
		{
		}
		return result;
	}
	///////////////////////////////////////////////////////////////////////////
	public static Bitmap loadImageFromURL(String sURL)
	{
		URL url = null;
		try
		{
			url = new URL(sURL);
		}
		catch (MalformedURLException murle)
		{
			Ln.d("saCommon loadImageFromURL: MalformedURLException " + murle.toString());
			return null;
		}

		// SocketTimeoutException is a subclass of IOException, so it has to be caught first to be
		// reported on its own. All failure paths return null, as does data that decodeStream
		// cannot read.
		try
		{
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			// Both the connect and read timeouts use the shared value from saWebViewActivity.
			urlConnection.setConnectTimeout(saWebViewActivity.networkTimeoutMS);
			urlConnection.setReadTimeout(saWebViewActivity.networkTimeoutMS);
			urlConnection.setDoInput(true);
			urlConnection.connect();
			InputStream is = urlConnection.getInputStream();
			Bitmap bm = BitmapFactory.decodeStream(is);
			return bm;
		}
		catch (SocketTimeoutException stex)
		{
			Ln.d("saCommon loadImageFromURL: SocketTimeoutException " + stex.toString());
			stex.printStackTrace();
		}
		catch (IOException ioex)
		{
			Ln.d("saCommon loadImageFromURL: IOException " + ioex.toString());
			ioex.printStackTrace();
		}

		return null;
	}

	///////////////////////////////////////////////////////////////////////////
	public static Bitmap loadImageFromURLAndScale(String sURL, double dScale)
	{
		// dScale is a factor, not a width; see getResizedBitmap.
		Bitmap bm = saCommon.loadImageFromURL(sURL);

		if (bm == null)
			return null;

		return getResizedBitmap(bm, dScale);
	}

	///////////////////////////////////////////////////////////////////////////////////
	public static Bitmap getResizedBitmap(Bitmap bm, double newWidth)
	{
		int width = bm.getWidth();
	    int height = bm.getHeight();
	    // Despite its name, newWidth multiplies both sides. Example: 200x100 with 0.5 becomes
	    // 100x50. Results are rounded down, so a factor that gives a zero side makes
	    // createScaledBitmap throw IllegalArgumentException.
	    double scaleWidth = newWidth * width;
	    double scaleHeight = newWidth * height;

	    int iScaleWidth = (int) Math.floor(scaleWidth);
	    int iScaleHeight = (int) Math.floor(scaleHeight);
	    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, iScaleWidth, iScaleHeight, true);

	    return resizedBitmap;
	}
	//////////////////////////////////////////////////////////////////////////////////
	public static String readURLIntoString(String sURL)
	{
		Ln.d("readURLIntoString called...");
		URL url = null;
		try
		{
			url = new URL(sURL);
		}
		catch (MalformedURLException mue)
		{
			Ln.d("JSON MalformedURLException " + mue.toString());
			return null;
		}

		try
		{
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			// Sends the same User-Agent that saWebViewActivity provides.
			urlConnection.setRequestProperty("User-Agent", saWebViewActivity.getUA());

			urlConnection.setConnectTimeout(saWebViewActivity.networkTimeoutMS);
			urlConnection.setReadTimeout(saWebViewActivity.networkTimeoutMS);

			urlConnection.setDoInput(true);
			urlConnection.connect();
			// An HTTP error status makes getInputStream throw IOException, which the outer catch
			// turns into null.
			InputStream stream = urlConnection.getInputStream();

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];

			try
			{
				int bytesRead = 0;
				while((bytesRead = stream.read(buffer)) != -1)
				{
					byteStream.write(buffer, 0, bytesRead);
				}
			}
			catch (Exception ex)
			{
				// caught some exception (not out of memory) while reading,
				// return empty
				return new String("");
			}
			catch (OutOfMemoryError oome)
			{
				return null;
			}

			// Decodes with the platform's default charset.
			return new String(byteStream.toByteArray());
		}
		catch (Exception ex)
		{
			Ln.d(ex, "readURLIntoString failed, returning null");
		}
		catch (OutOfMemoryError oome)
		{
			return null;
		}

		return null;
	}
	/////////////////////////////////////////////////////////////////////////////////
	public static boolean deviceHasRearCamera(Context context)
	{
		// A device without the camera feature, or with zero cameras, returns false.
		boolean bCameraPresent = false;

		PackageManager pm = context.getPackageManager();
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
			Ln.d("Yes, device has a camera...");
			int nCameras = Camera.getNumberOfCameras();

			Ln.d("Device number of cameras: " + nCameras);
			// With a single camera, true only when camera 0 faces back.
			if (nCameras == 1)
			{
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(0 , info);

				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				{
					Ln.d("Device only camera is rear facing.");
					bCameraPresent = true;
				}
			}

			// With several cameras, true when any of them faces back. The loop checks all of them
			// and does not stop at the first match.
			if (nCameras > 1)
			{
				Ln.d("Device has more than one camera.");
				for (int i = 0; i < nCameras; i++)
				{
					Ln.d("Looking at camera " + i);
					Camera.CameraInfo info = new Camera.CameraInfo();
					Camera.getCameraInfo(i, info);
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
					{
						Ln.d("Device second camera is rear facing.");
						bCameraPresent = true;
					}
					else
						Ln.d("Device second camera is not facing.");
				}
			}
			else
			{
				Ln.d("Device either has one or no cameras.");
			}

		}

		return bCameraPresent;
	}
	/////////////////////////////////////////////////////////////////////////////
	public static void setupActionBar(ActionBar theBar, Context theContext, int nTitle, boolean bHomeButton, boolean bDisplayHome)
    {
        // Make Back button available
		theBar.setHomeButtonEnabled(bHomeButton);
        // nTitle is a string resource id, resolved below through the context's resources.
        theBar.setDisplayHomeAsUpEnabled(bDisplayHome);
        theBar.setDisplayShowTitleEnabled(true);
        // Set page title from the given resource
        String strTitle = theContext.getResources().getString(nTitle);
        theBar.setTitle(strTitle);

        theBar.setBackgroundDrawable(new ColorDrawable(theContext.getResources().getColor(R.color.sa_actionbar_bkg2014)));

        // The icon is set only when saWebViewActivity.isKindle() returns false.
        if (!saWebViewActivity.isKindle())
        	theBar.setIcon(R.drawable.sa2014ab_mic);

        theBar.show();
    }
	///////////////////////////////////////////////////////////////////////////////////
    public static void addToMediaStore(Context context, String filename, int type, boolean podcast, String sermonId, String title, String speaker, String church)
    {
    	// Only type 1, audio, is handled; any other type is just logged.
    	Ln.d("addToMediaStore starting");
    	Ln.d("addToMediaStore adding...");
    	Ln.d("addToMediaStore    filename: " + filename);
    	Ln.d("addToMediaStore    sermonid: " + sermonId);
    	Ln.d("addToMediaStore       title: " + title);
    	Ln.d("addToMediaStore     speaker: " + speaker);
    	Ln.d("addToMediaStore      church: " + church);

    	// type 1 is audio
    	if (type == 1)
    	{
    		Ln.d("addToMediaStore this is audio");

    		long current = System.currentTimeMillis();

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA,filename);

			// media store uses seconds, not milliseconds
			values.put(MediaStore.MediaColumns.DATE_ADDED, (int) (current/1000));
			Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			MP3File mp3File = null;
			long lDuration = 0;

			try
			{
				// jaudiotagger reads the length in whole seconds, which is converted to
				// milliseconds. If reading fails the duration stays 0 and the entry is still
				// added.
				mp3File = new MP3File(filename);
				MP3AudioHeader header = mp3File.getMP3AudioHeader();
				Ln.d("Duration =" + header.getTrackLengthAsString() + " [" + filename + "]");
				lDuration = header.getTrackLength()*1000L;
			}
			catch (Exception e)
			{
				Ln.d(e, "Can't get duration of MP3 file" + filename);
			}

			values.put(MediaStore.Audio.Media.DURATION,lDuration);
			values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3" );
			values.put(MediaStore.Audio.Media.TITLE, title);
			values.put(MediaStore.Audio.Media.ALBUM, church);
			values.put(MediaStore.Audio.Media.ARTIST, speaker);
			values.put(MediaStore.Audio.Media.IS_MUSIC, true);
			values.put(MediaStore.Audio.Media.IS_PODCAST, podcast);

			ContentResolver contentResolver = context.getContentResolver();

			// Check to see if we already have the file
			Cursor cursor = contentResolver.query(base, new String[] {MediaStore.MediaColumns.DATA}, MediaStore.MediaColumns.DATA + " = " + DatabaseUtils.sqlEscapeString(filename), null, MediaStore.MediaColumns.DATA);
			long count = cursor.getCount();
			cursor.close();
			// A path already in the media store is left as it is. Its values are not updated.
			if (count < 1)
			{
				Ln.d("addToMediaStore inserting");
				Uri newUri = contentResolver.insert(base,values);

		    	Ln.d("addToMediaStore broadcast");
				// Asks the media scanner to look at the newly inserted content Uri.
				context.sendBroadcast(new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));
			}
			else
			{
				Ln.d("addToMediaStore dupe, not updating");
			}
    		Ln.d("addToMediaStore ended");
    	}
    	else
    	{
    		Ln.d("addToMediaStore file is not audio");
    	}
    }

    /**
     * Unlike getAlbumArt, this has no file or memory caching. Any exception gives the placeholder,
     * but bytes that do not decode make decodeByteArray return null, and that null is what comes
     * back.
     */
    public static Bitmap getBitmapFromURL(String weburl, Context context)
    {
    	Bitmap bitmap = null;

			try
			{
				Ln.d("loading bitmap");
				byte[] pic_bytes = saLoader.loadContent(weburl);
				bitmap =  BitmapFactory.decodeByteArray(pic_bytes, 0, pic_bytes.length);
				return bitmap;
			}
			catch (Exception ex)
			{
				// caught exception, return empty song pic
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.radio_playerback2);
				return bitmap;
			}

    }
}
