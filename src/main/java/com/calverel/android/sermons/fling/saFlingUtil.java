/*
 * Tells whether saFlingDiscoverService is running by comparing the full class name of each service
 * the system reports as running with that class's name.
 */
package com.calverel.android.sermons.fling;

import android.app.ActivityManager;
import android.content.Context;

import com.calverel.android.sermons.fling_goodnewsofjesus.saFlingDiscoverService;

/**
 * Fire TV helpers.
 */
public class saFlingUtil
{
	public static boolean isFlingDiscoverServiceRunning( Context context )
	{
		ActivityManager manager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
		// Integer.MAX_VALUE asks for the whole list, so no running service is cut off.
		for ( ActivityManager.RunningServiceInfo service : manager.getRunningServices( Integer.MAX_VALUE ) )
		{
			if ( saFlingDiscoverService.class.getName().equals( service.service.getClassName() ) )
			{
				return true;
			}
		}
		return false;
	}
}
