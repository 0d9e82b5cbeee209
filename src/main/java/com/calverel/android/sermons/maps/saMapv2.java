/*
 * Shows a map of church locations with a custom pop-up for each marker, and opens a church's web
 * page when its pop-up is tapped. onCreate sets up the map, adapter and listeners, then starts
 * LoadMarkers, which fills the shared locations list (and, in church-app mode, churchapp_location)
 * on a background thread. onPostExecute then adds the markers and writes each marker id into its
 * location's v2markerid, which is how the info window adapter and click listener map a tapped
 * marker back to its location. A city search runs a SOAP query on a ThreadPool thread and shows
 * the results on the UI thread. Two broadcast receivers show or hide the now-playing and
 * now-casting action bar items as audio and cast state change.
 */
package com.calverel.android.sermons.maps;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.goodnewsofjesus.saChromecastActivity;
import com.calverel.android.sermons.Threads.ThreadPool;
import com.calverel.android.sermons.saCommon;
import com.calverel.android.sermons.saWebViewActivity;
import com.calverel.android.sermons.service.saServiceViewActivity;
import com.calverel.android.sermons.service_chromecast.saChromecastUtil;
import com.calverel.android.sermons.settings.saSettings;
import com.calverel.android.sermons.soap.saMapLocation;
import com.calverel.android.sermons.soap.saSOAP;

import java.util.ArrayList;

import roboguice.util.Ln;

public class saMapv2 extends Activity {

	/**
	 * One dialog field shared by the initial load and every search; performSearch replaces it, so
	 * LoadMarkers dismisses whichever dialog is current when it finishes.
	 */
	private ProgressDialog pd = null;
	/**
	 * Stays null until onCreateOptionsMenu runs, so the receivers and the enable/disable helpers
	 * check it before touching menu items.
	 */
	private Menu myActionBarMenu = null;
	/**
	 * Assigned on the LoadMarkers background thread and read on the UI thread by the info window
	 * adapter and the click listener to match marker ids.
	 */
	private ArrayList<saMapLocation> locations = null;
	private GoogleMap map;
	/**
	 * Set only in church-app mode, when a cached entry's SourceID equals the church app source;
	 * otherwise it stays null and church zooming does nothing.
	 */
	private saMapLocation churchapp_location=null;

	
	// 
	// return snippet to display for church address
	//
	public String createSnippet(saMapLocation location) {
		// if we have no location info, no need to show anything
		if ((location.SourceLocation1() == null || location.SourceLocation1().equals("")) &&
			(location.SourceLocation2() == null || location.SourceLocation2().equals(""))) {
			Ln.d("Both source location 1 and two are not there - panic!");
			return "";
		}
		
		// if we have both parts, include both
		else if (location.SourceLocation1() != null && !location.SourceLocation1().equals("")  &&
			(location.SourceLocation2() != null && !location.SourceLocation2().equals(""))) 
		{
			// Only this case trims: " Main St " and "Springfield " give "Main St | Springfield".
			return location.SourceLocation1().trim() + " | " + location.SourceLocation2().trim();
		}
		
		// else missing one or the other, just display the non-empty part
		else if (location.SourceLocation1() != null && !location.SourceLocation1().equals("")) {
			// Reached when part 2 is null or empty; the value is returned untrimmed.
			return location.SourceLocation1();
		}
		else {
			// Reached only when part 1 is null or empty and part 2 is not, since the first branch
			// caught the case where both are empty.
			return location.SourceLocation2();
		}
	}

	/////////////////////////////////////////////////////////////////////	
	
	private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		/**
		 * Inflated once and reused for every marker, so each call to getInfoWindow must overwrite
		 * the image and both texts, or the previous marker's values would show.
		 */
		private View view;
		public CustomInfoWindowAdapter() {
			view = getLayoutInflater().inflate(R.layout.maplayoutv2_popup, null);
		}

		@Override
		public View getInfoContents(Marker marker) {
			// if a window is currently displayed, and it's really just a position change, 
			// we need to forcibly redraw the info window
			//
			if (marker != null && marker.isInfoWindowShown()) {
				// Hiding and then showing the window makes the map rebuild it from the adapter.
				marker.hideInfoWindow();
				marker.showInfoWindow();
			}
			// Returning null lets the map use its default contents.
			return null;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			
			Ln.d("Drawing info window...");

			saMapLocation good_match = null;
			// The loop does not stop at a match, so if two locations held the same id, the last
			// one would win.
			for (saMapLocation location:locations) {
				if (marker.getId().equals(location.v2markerid)) {
					good_match = location;
					Ln.d(" + found it!");
				}
			}
			
			// With no matching location, the shared view is returned as last drawn.
			if (good_match != null) {
				ImageView image = ((ImageView) view.findViewById(R.id.albumart));
				
				// don't fetch from the internet again for the same image
				if (good_match.v2bitmap == null) {
					// The fetched bitmap is cached on the location, so later redraws of the same
					// marker skip the network. A null result stays null and is fetched again on
					// the next draw.
					good_match.v2bitmap = saCommon.getBitmapFromURL(good_match.Image, getBaseContext());
				}
				
				Bitmap bitmap = good_match.v2bitmap;
				if (bitmap == null) {
					Ln.d("Bitmap is null");
					// Clears the shared ImageView so the previous marker's picture is not shown.
					image.setImageBitmap(null);
				}
				else {
					Ln.d(" + set bitmap");					
					image.setImageBitmap(bitmap);
				}
				
				String title = marker.getTitle();
				TextView textdisplay = ((TextView) view.findViewById(R.id.title));
				
				// check void case
				if (title != null) {
					textdisplay.setText(title);
					Ln.d(" + set title to " + title);
				}
				else {
					// Blanked because the view is shared between markers.
					textdisplay.setText("");
				}
				 
				String snippet = marker.getSnippet();
				textdisplay = ((TextView) view.findViewById(R.id.snippet));
				if (snippet != null) {
					textdisplay.setText(snippet);
					Ln.d(" + set snippet to " + title);
				}
				else {
					// Blanked for the same reason as the title.
					textdisplay.setText("");
				}
			}
			return view;
		}
	}
	
	private void zoomToCurrentLocation() {

        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        Criteria c = new Criteria();
        c.setAccuracy(Criteria.ACCURACY_COARSE);
		Location lastLocation;
		
		try {
			// The passive provider returns a fix already cached by any provider and does not start
			// a new one. Without location permission the call throws a SecurityException, which
			// the catch turns into null.
			lastLocation = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		}
		catch(Exception e) {
			Ln.d(e,"locationManager.getLastKnownLocation threw an exception");
			lastLocation = null;
		}

		if (lastLocation != null) {
			Ln.d("locationManager.getLastKnownLocation location isn't null, using");
			// Zoom 10.0 is the level also used for the church and search-result zooms; with no fix
			// the camera is left where it is.
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 10.0F));
		}
		else {
			Ln.d("locationManager.getLastKnownLocation returned null");
		}
	}
	
	private void zoomToChurchAppLocation() {
		// Needs churchapp_location, which is set by LoadMarkers only when a matching SourceID
		// is found.
		if (churchapp_location != null) {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(churchapp_location.GetLatitude(), churchapp_location.GetLongitude()), 10.0F));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Receivers are registered before the map exists. service_receiver is also registered in
		// onResume and unregistered in onPause, while chromecast_receiver stays registered until
		// onDestroy.
		registerReceiver(this.service_receiver, new IntentFilter("com.calverel.android.sermons.service.STATE_CHANGE.goodnewsofjesus"));
		registerReceiver(this.chromecast_receiver, new IntentFilter("com.calverel.android.sermons.service_chromecast.STATE_CHANGE"));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maplayoutv2);
		
		// setup action bar and back button
		saCommon.setupActionBar(getActionBar(), this, R.string.actionbar_TitleMap, true, true);
		
		MapFragment myMapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.mapview);
		// A null map ends the activity before any adapter, listener, dialog or load task is set
		// up.
		map = myMapFragment.getMap();
		if (map == null) {
			Toast.makeText(this, R.string.string_map_create_error, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		// set custom info window adapter
		map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		
		// Needs locations to be loaded, since it scans the list for the tapped marker's id.
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				// user must have clicked on infowindow. find the match.
				saMapLocation good_match = null;
				for (saMapLocation location:locations) {
					if (marker.getId().equals(location.v2markerid)) {
						good_match = location;
						Ln.d(" + found it!");
						Toast.makeText(saMapv2.this, good_match.SourceDesc, Toast.LENGTH_LONG).show();

						// and fire up the church url
						String url = getResources().getText(R.string.string_map_source_url) + good_match.SourceID;
						Ln.d("MAP_URL: url ["+url+"]");

						Intent myIntent = new Intent(saMapv2.this, saWebViewActivity.class);
						// CLEAR_TOP plus finish() leaves the web view in place of this map rather
						// than above it.
						myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						myIntent.putExtra("mapurl", url);
						saMapv2.this.startActivity(myIntent);
						saMapv2.this.finish();
						// Stops at the first match, so only one web view is started per tap.
						break;
					}
				}
			}
		});
			
		// popup progressdialog to indicated map loading
		pd = new ProgressDialog(this);
		pd.setMessage(getResources().getText(R.string.string_Loading));
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		// Cancelling the loading dialog closes the map; the LoadMarkers task already started is
		// not cancelled.
		pd.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface arg0)
			{
				finish();
			}
		});
		pd.show();
		
		// Started after the adapter and click listener are attached, so markers added in
		// onPostExecute use them.
		LoadMarkers load = new LoadMarkers();
		load.execute();
		
		// From Android M, location permission is granted at runtime. Only fine location is
		// checked, and request code 1 must match the case in onRequestPermissionsResult. When it
		// is already held, or on older versions (granted at install), my-location is enabled directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    final String[] PERMISSIONS = {  
		        Manifest.permission.ACCESS_FINE_LOCATION,
		        Manifest.permission.ACCESS_COARSE_LOCATION,
		    };
					
		    // late check for location permission
		    if(checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
		    	// The answer arrives in onRequestPermissionsResult with the same code.
		    	requestPermissions( PERMISSIONS, 1 /* request code */);
		    }
		    else {
		    	map.setMyLocationEnabled(true);
		    }
		}
		else {
			map.setMyLocationEnabled(true);
		}	
		
		// on regular app, start centered on location
		if (!saWebViewActivity.isChurchApp()) {
			// In church-app mode, onPostExecute zooms to the church once the markers are loaded.
			zoomToCurrentLocation();
		}
	}

	
	
	 @Override
	    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
	        // Only code 1, sent from onCreate, is handled; any other code is ignored.
	        switch ( requestCode ) {
	            case 1: {
	                // Only the first result is checked, which is fine location because of the
	                // order in PERMISSIONS. The map null check covers the case where onCreate
	                // finished early.
	                if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                    if (map != null) {
	                    	map.setMyLocationEnabled(true);
	                    }
	                }
	                else {
	                	Ln.d("My location denied, ignoring");
	                }
	                return;
	            }
	        }
	    }
	
	/////////////////////////////////////////////////////////////////////
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Ln.d("MAP: onConfigurationChanged called");
	}
	
	/////////////////////////////////////////////////////////////////////
	
	@Override
	protected void onPause()
	{
		super.onPause();

		// make sure to unregister
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, so swallowing it makes a repeated unregister harmless.
			unregisterReceiver(this.service_receiver);
		}
		catch(IllegalArgumentException e) {
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Pairs with the unregister in onPause so audio broadcasts are handled only while the
		// activity is in the foreground.
		registerReceiver(this.service_receiver, new IntentFilter("com.calverel.android.sermons.service.STATE_CHANGE.goodnewsofjesus"));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// service_receiver is usually already off after onPause, so the exception is expected
			// here.
			unregisterReceiver(this.service_receiver);
		}
		catch(IllegalArgumentException e) {
		}

		try {
			unregisterReceiver(this.chromecast_receiver);
		}
		catch(IllegalArgumentException e) {
		}
		
	}

	///////////////////////////////////////////////////////////
	
	// disable now playing button
	private void disableNowPlayingButton() {
		// Before the menu exists this does nothing; onCreateOptionsMenu reads the service state
		// itself at that point.
		if (myActionBarMenu != null) {
			MenuItem nowplaying = myActionBarMenu.findItem(R.id.nowplayingmaps);
			nowplaying.setEnabled(false);
			nowplaying.setVisible(false);
		}
	}
	
	// enable now playing button
	private void enableNowPlayingButton() {
		if (myActionBarMenu != null) {
			MenuItem nowplaying = myActionBarMenu.findItem(R.id.nowplayingmaps);
			nowplaying.setEnabled(true);
			nowplaying.setVisible(true);
		}
	}
	
	// receiver used for audio broadcasts
	private final BroadcastReceiver service_receiver = new BroadcastReceiver() {	
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// if service stopped the audio ...
			if (intent.getStringExtra("StateChange").equals("STOP") ||
				intent.getStringExtra("StateChange").equals("PAUSE") ||
				intent.getStringExtra("StateChange").equals("ABORT")) 
			{
				Ln.d("[map] audio player stopped, disabling now playing button");
				disableNowPlayingButton();
			}
			else {
				Ln.d("[map] audio player started, enabling now playing button");
				enableNowPlayingButton();
			}
	    }
	};
	
	private final BroadcastReceiver chromecast_receiver = new BroadcastReceiver() {	
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Ln.d("[map] Chromecast receiver called. Event=" + intent.getStringExtra("event"));
			
			String event = intent.getStringExtra("event");
			if (event == null) {
				Ln.d("[map] State message has null event, can't continue");
				return;
			}
			
			// READY and RECYCLE show the casting item, STOP hides it, and every other event is
			// only logged.
			if (event.equals("READY") || event.equals("RECYCLE")) {
				Ln.d("[map] Got READY or RECYCLE event");
				if (myActionBarMenu != null) {
					Ln.d("[map] enabling now casting button");
					MenuItem casting = myActionBarMenu.findItem(R.id.nowcasting_map);
					casting.setEnabled(true);					
					casting.setVisible(true);
				}						
			}
			else if (event.equals("STOP")) {
				Ln.d("[map] Got STOP event");
				if (myActionBarMenu != null) {
					Ln.d("[map] disabling now casting button");
					MenuItem casting = myActionBarMenu.findItem(R.id.nowcasting_map);
					casting.setEnabled(false);					
					casting.setVisible(false);
				}
			}
			else {
				Ln.d("[map] Not handling event type " + event);
			}
		}
	};
	
	
	// called to announce new menu 
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mapmenu, menu);
		// Kept so the receivers can toggle items later. The initial state comes from polling the
		// services, because broadcasts received before this point were skipped by the null checks.
		myActionBarMenu = menu;
	
		// check initial state for audio and disable now playing button accordingly
		if (saCommon.isAudioServiceRunning(this)) {
			enableNowPlayingButton();
		}
		else {
			disableNowPlayingButton();
		}
		
		MenuItem casting = myActionBarMenu.findItem(R.id.nowcasting_map);
		if (saChromecastUtil.isChromecastServiceRunning(this)) {
			casting.setEnabled(true);			
			casting.setVisible(true);
		}
		else {
			casting.setEnabled(false);			
			casting.setVisible(false);
		}
		
		// church app? search icon becomes the church location icon
		if (saWebViewActivity.isChurchApp()) {
			Ln.d("MAP: churchapp overrides search icon");
			MenuItem searchItem = menu.findItem(R.id.menu_Search);
			// In church-app mode the same item id is kept, so onOptionsItemSelected sends it to
			// zoomToChurchAppLocation instead of the search dialog.
			searchItem.setIcon(R.drawable.sa2014_location_place);
			searchItem.setTitle(getResources().getText(R.string.actionbar_MenuChurchLocation));
		}
		return true;
	}

	// check menu option that was selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case R.id.nowplayingmaps:
			if (saCommon.isAudioServiceRunning(this)) {
				// Opens the player only while the service still runs; either way the click is
				// consumed.
				startActivity(new Intent(this, saServiceViewActivity.class));
			}
			return true;

		// up and back both functionally the same for us -- go back to previous activity
		case android.R.id.home:
		case R.id.back:
			finish();
			return true;
			
		case R.id.nowcasting_map:
			Intent chromecastintent = new Intent(this, saChromecastActivity.class);
			startActivity(chromecastintent);
			return true;

		case R.id.menu_MyLocation:
			// Same zoom as at start-up; does nothing when there is no cached fix.
			zoomToCurrentLocation();
			return true;

		case R.id.menu_Search:

			// on a regular app, we should have the option to search
			if (!saWebViewActivity.isChurchApp()) {
				Ln.d("MAP: search as usual on regular app");
				showSearchDialog();
			}
			// on church app, simply center on church marker
			else {
				zoomToChurchAppLocation();
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	
	// do simple search to locate a city
	private void showSearchDialog()
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Captured by the button listener, which reads the search text from it when Search is
		// pressed.
		View layout = inflater.inflate(R.layout.searchlayout, null);
		
		TextView title = (TextView) layout.findViewById(R.id.SearchTitle);
		title.setText(getResources().getText(R.string.string_cityzip));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout).setCancelable(true).setPositiveButton(getResources().getText(R.string.string_Search), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				EditText searchedittext = (EditText)layout.findViewById(R.id.EditTextSearch);
				InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(searchedittext.getWindowToken(), 0);
				// The keyboard is hidden before the search so it does not cover the progress
				// dialog.
				performSearch(searchedittext.getText().toString());
				dialog.cancel();
			}
		}).setNegativeButton(getResources().getText(R.string.string_Cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		// Add on hard key listener to alert to perform search
		final EditText text = (EditText)layout.findViewById(R.id.EditTextSearch);
		// The Enter key does the same as the Search button: it hides the keyboard, searches and
		// closes the dialog. Returning true consumes Enter, and other keys return false so the
		// EditText still handles them.
		text.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					switch (keyCode)
					{
						case KeyEvent.KEYCODE_ENTER:
								InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
							    imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
								performSearch(text.getText().toString());
								alert.cancel();
								return true;
						default:
					}
				}
				return false;
			}
		});
		alert.show();			
	}
	
	private void performSearch(final String search)
	{
		try
		{
			// A blank or all-space entry returns before any dialog is shown or query is made.
			if (search.trim().length() == 0) return;
			
			pd = new ProgressDialog(this);
			pd.setMessage(getResources().getText(R.string.string_Searching));
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			// The empty listener only hides the dialog; the queued search still runs and its
			// result dialog still appears.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface arg0)
				{
				}
			});
			pd.show();
	
			Runnable resultsRunnable = new Runnable()
			{
				public void run()
				{
					try
					{
						Ln.d("MAP: Before search of locations");
						// The blocking SOAP call runs on the pool thread, with its second argument
						// passed as a string.
						final ArrayList<saMapLocation> results = saSOAP.SearchMapLocations(search, "10000.00");
						Ln.d("MAP: After search of locations");
						final String [] items = new String[results.size()];
						for (int i = 0; i < results.size(); i++)
						{
							final saMapLocation location = results.get(i);
							// Labels are City and StateCode joined by a comma, e.g. "Austin" and
							// "TX" give "Austin, TX". items keeps the order of results, so a list
							// index maps straight back to a result.
							items[i] = location.City + ", " + location.StateCode;
						}
						pd.dismiss();
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								// An empty result shows a message dialog; otherwise a pick list is
								// shown, and picking a city moves the camera there.
								if (results.size() == 0)
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(saMapv2.this);
									builder.setMessage(getResources().getText(R.string.string_No_cities)).setCancelable(true).setNegativeButton(getResources().getText(R.string.string_Ok), new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int id)
										{
										}
									});
									AlertDialog alert = builder.create();
									alert.show();
								}
								else {
									AlertDialog.Builder builder = new AlertDialog.Builder(saMapv2.this);
									builder.setTitle(getResources().getText(R.string.string_cityselect));
									builder.setItems(items, new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int item)
										{
											// The index from the dialog is the same position in
											// results as in items.
											saMapLocation mylocation = results.get(item);
											
											map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mylocation.GetLatitude(), mylocation.GetLongitude()), 10.0F));
										}
									});
									AlertDialog alert = builder.create();
									alert.show();
								}
							}
						});	
						Ln.d("MAP: Done search");
					}
					catch (Exception e1)
					{
						// A failed search shows no result dialog; the user is told it went wrong.
						e1.printStackTrace();
						pd.dismiss();
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								Toast.makeText(saMapv2.this, R.string.string_generic_error, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
	
			};
			// Only the setup above runs on the calling thread; the outer catch covers failures
			// there, not failures in the query.
			ThreadPool.Enqueue(resultsRunnable);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/////////////////////////////////////////////////////////////////////
	
	private class LoadMarkers extends AsyncTask<Void, Integer, Long> {
		
		@Override
		protected Long doInBackground(Void... voids) {
			Ln.d("MAPv2: Before get of locations");
			// saSettings acts as the location cache: it is filled on first use and read back from
			// then on.
			saSettings set = new saSettings(saMapv2.this);
			if (!set.mapcacheIsReady()) {
				Ln.d("MAPv2: Populating cache");
				set.mapcachePopulate();
			}
			else {
				Ln.d("MAPv2: Using existing cache");
			}
			
			// Replaces the shared list from this background thread; onPostExecute reads it on the
			// UI thread.
			locations = set.mapcacheGetEntries();
			
			// if church app, lookup location for this church. will be used to recenter when requested
			// otherwise centers on current user location
			if (saWebViewActivity.isChurchApp()) {
				for (saMapLocation location:locations) {
					Ln.d("MAP: [" + location.SourceID + "]...");
					// No break, so if several entries share the church source id, the last one
					// becomes churchapp_location.
					if (location.SourceID.equals(saWebViewActivity.getChurchAppSource())) {
						Ln.d("MAP: Found it!");
						churchapp_location = location;
					}
				}
			}

			// The Long result carries no information; onPostExecute ignores it.
			return new Long(0);
		}

		@Override
		protected void onPostExecute(Long result) {
			
			// check empty case
			if (locations.size() == 0) {
				Toast.makeText(saMapv2.this, getResources().getText(R.string.string_map_nomarkers), Toast.LENGTH_LONG).show();
			}
			
			// for church application, only add marker for that location (none when the map does not know it)
			if (saWebViewActivity.isChurchApp() && churchapp_location != null) {
				LatLng pos = new LatLng(churchapp_location.GetLatitude(), churchapp_location.GetLongitude());
				Marker marker = map.addMarker(new MarkerOptions()
				.position(pos)
				.title(churchapp_location.SourceDesc.replace("\r\n", ""))
				.snippet(createSnippet(churchapp_location)));
					
				// mark location it represents for future use
				churchapp_location.v2markerid = marker.getId();
				
				// this is a church app, slide down to the church
				zoomToChurchAppLocation();
				
				// Showing the window makes the map call getInfoWindow at once, which may fetch the
				// church image.
				marker.showInfoWindow();
			}
			//
			// for regular application, mark all locations
			//
			else if (!saWebViewActivity.isChurchApp()) {
				for (saMapLocation location:locations) {
					LatLng pos = new LatLng(location.GetLatitude(), location.GetLongitude());
					Marker marker = map.addMarker(new MarkerOptions()
							.position(pos)
							.title(location.SourceDesc.replace("\r\n", ""))
							.snippet(createSnippet(location)));
					
					// mark location it represents for future use
					location.v2markerid = marker.getId();
				}
			}
			
			// Dismisses the current dialog, which may be a search dialog if a search began before
			// loading ended.
			if (pd != null) {
				pd.dismiss();
			}
		}
	}
}
