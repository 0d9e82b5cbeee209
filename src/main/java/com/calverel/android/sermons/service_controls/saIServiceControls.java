package com.calverel.android.sermons.service_controls;

/**
 * Player controls shared by saService and saChromecastService, so screens can drive either one.
 * Positions and durations are in milliseconds.
 */
public interface saIServiceControls
{
	void volumeUp();

	void volumeDown();

	long getCurrentPosition();

	long getDuration();

	void performSeek(long position);

	void performPause();

	void performPlay();

	void performStop();

	void performRewind();

	void performFastForward();

	void performPlayPause();

	boolean isPlaying();

	void addPositionListener(saControlsPositionListener observer);

	void removePositionListener(saControlsPositionListener observer);

	void addNaturalEndListener(saControlsNaturalEndListener observer);

	void removeNaturalEndListener(saControlsNaturalEndListener observer);
}
