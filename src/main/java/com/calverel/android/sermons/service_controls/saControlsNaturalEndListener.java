package com.calverel.android.sermons.service_controls;

/**
 * Told when the media has played to its end.
 */
public interface saControlsNaturalEndListener
{
	void onNaturalEnd();
}
