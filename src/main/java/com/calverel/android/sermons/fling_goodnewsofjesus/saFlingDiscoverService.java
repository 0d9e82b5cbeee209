/*
 * Keeps the current set of fling-capable remote media players and lets clients look them up by
 * name. A start command with an intent (re)starts a DiscoveryController, whose listener callbacks
 * add and drop players in mDeviceList. Clients bind, fetch the service through LocalBinder, then
 * call getFlingNames to list players or getRemoteMediaPlayerByName to pick one. The list is shared
 * between the discovery callbacks and those client calls.
 */
package com.calverel.android.sermons.fling_goodnewsofjesus;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import roboguice.util.Ln;

public class saFlingDiscoverService extends Service
{
	/**
	 * Hands back the service object itself, so callers use it directly rather than through IPC.
	 * This only works for clients in the same process.
	 */
	public class LocalBinder extends Binder
	{
		public saFlingDiscoverService getService() 
		{
			Ln.d( "getService() called" );
			
			return saFlingDiscoverService.this;
		}
	}
	
	/**
	 * Kept in insertion order; a rediscovered player moves to the end.
	 */
	private List<RemoteMediaPlayer> mDeviceList = new LinkedList<RemoteMediaPlayer>();
	
	/**
	 * Builds a new list of names in the same order as mDeviceList. Later changes to the device
	 * list do not affect a list already returned.
	 */
	public List<String> getFlingNames()
	{
		Ln.d( "getFlingNames()" );
		
		ArrayList<String> device_names = new ArrayList<String>();
		
		for ( RemoteMediaPlayer mp : mDeviceList )
		{
			device_names.add( mp.getName() );
			
			Ln.d( "adding - " + mp.getName() );
		}
		
		return device_names;
	}
	
	/**
	 * Linear scan by exact name. The first match wins if two players share a name, and null is
	 * returned when none matches. firetvname must be non-null because equals is called on it.
	 */
	public RemoteMediaPlayer getRemoteMediaPlayerByName( String firetvname )
	{
		Ln.d( "Looking for: [" + firetvname + "]..." );
		
		Iterator<RemoteMediaPlayer> i = mDeviceList.iterator();
		
		while( i.hasNext()) 
		{
			RemoteMediaPlayer rp_temp = i.next();
			
			if ( firetvname.equals( rp_temp.getName() ) )
			{
				Ln.d( "Found [" + firetvname + "] in list" );
				
				return rp_temp;
			}
		}
		
		return null;
	}

	
	private DiscoveryController.IDiscoveryListener mDiscovery = new DiscoveryController.IDiscoveryListener() 
	{
		@Override
		public void playerDiscovered( RemoteMediaPlayer player ) 
		{
			Ln.d( "FLING - player discovered called " + player.getName() );

			// contains and remove rely on the player's equals. A rediscovered player replaces its
			// old entry, so the list never holds it twice and keeps the newest object.
			if ( mDeviceList.contains( player ) )
			{
				mDeviceList.remove( player );
				
				Ln.d( "FLING - removed stale entry" );
			}
			else
			{
				Ln.d( "FLING - not in list" );
			}
			
			Ln.d( "FLING - adding to list" );
			
			mDeviceList.add(player);
		}

		@Override
		public void playerLost( RemoteMediaPlayer player ) 
		{
			Ln.d( "FLING - player removed called " + player.getName() );
			
			// A loss reported for a player not in the list is ignored.
			if ( mDeviceList.contains( player ) )
			{
				mDeviceList.remove( player );
				
				Ln.d( "FLING - player removed!" );
			}
		}

		@Override
		public void discoveryFailure() 
		{
			// Only logged; the list keeps whatever players it already had.
			Ln.d( "FLING - discovery failure" );
		}
	};

	
	private final IBinder mBinder = new LocalBinder();
	
	
	private DiscoveryController mController;

	@Override
	public void onCreate()
	{
		Ln.d( "saFlingDiscoverService onCreate called" );
	}

	/**
	* Called when a client calls {@link saFlingDiscoverService#startService(Intent)}.
	* @param intent The intent passed to startService()
	* @param startId A unique id for the startService request
	*/
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) 
	{
		Ln.d( "saFlingDiscoverService onStartCommand called" );
		
		// A sticky service restarted by the system receives a null intent. In that case the
		// current discovery state is left untouched.
		if ( intent == null ) 
		{
			Ln.d( "saFlingDiscoverService got null start intent" );
			
			return START_STICKY;
		}
		
		// Each start command with an intent stops the controller before it and starts a new one.
		if ( mController != null )
		{
			mController.stop();
		}
		mController = new DiscoveryController( this );
		
		mController.start( mDiscovery );
		
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		Ln.d( "saFlingDiscoverService onDestroy called" );
		
		// mController is null if no start command with an intent ever ran.
		if ( mController != null )
		{
			mController.stop();
		}
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		Ln.d( "onBind() called" );
		
		return mBinder;
	}
}
