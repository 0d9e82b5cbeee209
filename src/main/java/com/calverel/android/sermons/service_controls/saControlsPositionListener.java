package com.calverel.android.sermons.service_controls;

/**
 * Told the play position (ms) while a service polls it.
 */
public interface saControlsPositionListener
{
	void onPositionUpdated(long position);
}
