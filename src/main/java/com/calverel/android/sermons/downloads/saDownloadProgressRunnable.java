package com.calverel.android.sermons.downloads;

import android.widget.ProgressBar;

import roboguice.util.Ln;

/**
 * Runs on its own thread and copies a download's percent into its progress bar every half second,
 * until the download (sermon id plus type letter) is no longer in progress.
 */
public class saDownloadProgressRunnable implements Runnable {

	private static final int INTERVAL_MS = 500;

	private final ProgressBar bar;
	private final String combinedSID;

	public saDownloadProgressRunnable(ProgressBar bar, String combinedSID) {
		this.bar = bar;
		this.combinedSID = combinedSID;
	}

	@Override
	public void run() {
		// ProgressBar.setProgress may be called off the UI thread: it posts the redraw itself.
		while (saDownloadAsyncTask.isSIDDownloading(combinedSID)) {
			bar.setProgress(saDownloadAsyncTask.getProgressForSID(combinedSID));
			try {
				Thread.sleep(INTERVAL_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
		Ln.d("Progress updates ended for " + combinedSID);
	}
}
