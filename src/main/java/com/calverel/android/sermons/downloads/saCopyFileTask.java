/*
 * Copies a file from the app's private files directory onto external storage on a background
 * thread, and reports status in an ongoing notification keyed by the sermon ID. doInBackground
 * reads its inputs from the first Hashtable argument, posts the notification, checks storage and
 * picks the target directory. It then copies in 1 KB chunks and records failures in error_found
 * and error_string rather than throwing. onProgressUpdate refreshes the notification's progress
 * bar. onPostExecute either leaves a dismissible error notification or cancels it and, if asked,
 * registers the copy with the media library. Fields set in doInBackground are read later by the
 * two UI-thread callbacks.
 */
package com.calverel.android.sermons.downloads;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.sermons.saCommon;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import roboguice.util.Ln;

public class saCopyFileTask extends AsyncTask<Hashtable, Integer, Long> {
	
	
    final static String ACTION = "NotifyServiceAction";

    /**
     * Set on every failure path; onPostExecute branches on this flag, not on the returned Long.
     */
    private boolean error_found = false;
    private String error_string = "None";
    
    Notification.Builder mBuilder = null;

	private NotificationManager notificationManager;
	private Notification myNotification;
	private String notificationTitle;
	
	/**
	 * Replaced per task by a number derived from the sermon ID; with the tag sid_disambig it
	 * identifies the notification, so later updates replace it instead of adding new ones.
	 */
	private int MY_NOTIFICATION_ID = 1;
	private Context context = null;
	private String sermonid = "None";
    private String sid_disambig = "None";
	String filename = null;
	String speaker = null;
	String title = null;
	String church = null;
	int filetype;
	String targetdir = null;
	boolean metadata = false;
    File target = null;

	@Override
	protected Long doInBackground(final Hashtable ... args) { 

		context = (Context) args[0].get("Context");
		sermonid = (String) args[0].get("SermonID");
		filename = (String) args[0].get("Filename");
		title = (String) args[0].get("Title");
		speaker = (String) args[0].get("Speaker");
		church = (String) args[0].get("Church");
		// "Filetype" must be a numeric string, or Integer.valueOf throws NumberFormatException.
		filetype = Integer.valueOf((String)args[0].get("Filetype")).intValue();
		targetdir = (String) args[0].get("TargetDir");
		metadata = false;
		// Only the exact value "yes" enables media-library registration; a missing key or any
		// other value leaves it false.
		if (args[0].get("Metadata") != null) {
			if (((String)args[0].get("Metadata")).equals("yes")) {
				metadata = true;
			}
		}
		
		MY_NOTIFICATION_ID = saCommon.makeNumFromSID(sermonid);
		sid_disambig = sermonid;
		
		notificationTitle = context.getResources().getText(R.string.copysd_TitlePrefix)+sermonid+context.getResources().getText(R.string.copysd_TitleSuffix);
		

	    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        myNotification = new Notification(R.drawable.sa2014notification, notificationTitle, System.currentTimeMillis());

    	String contentText = (String) context.getResources().getText(R.string.copysd_Starting);

	    Intent notificationIntent = new Intent();
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		mBuilder = new Notification.Builder(context)
		    .setSmallIcon(R.drawable.sa2014notification)
		    .setContentTitle(notificationTitle)
		    .setContentText(contentText)
		    .setAutoCancel(false)
		    .setOngoing(true)
		    .setContentIntent(contentIntent);

		// Builder.build() exists from Jelly Bean on, and older platforms use getNotification();
		// the same split is repeated in the other two callbacks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID, mBuilder.build());
		} else {
		    notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID, mBuilder.getNotification());
		}

		File phone = context.getApplicationContext().getFilesDir();
		File sdcard = Environment.getExternalStorageDirectory();
		
		String state = Environment.getExternalStorageState();
		// Checked before any file is touched; returns 1 and leaves the message for onPostExecute
		// to show.
		if (Environment.MEDIA_MOUNTED.equals(state) == false) {
			Ln.d("Environment.getExternalStorageState is not Environment.MEDIA_MOUNTED");
			
			error_found = true;
			error_string = (String) context.getResources().getText(R.string.copysd_ErrorMediaNotMounted);			
			return (new Long(1L));
			
		}

		// Only "public" switches directory: filetype 1 goes to Music, 2 to Movies and 3 to the
		// storage root; any other filetype or targetdir keeps the external root chosen above.
		if (targetdir.equals("public")) {
			
			if (filetype == 1) {
                sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);				
			} else if (filetype == 2){
                sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);				
			} else if (filetype == 3){
                sdcard = Environment.getExternalStorageDirectory();				
			}
			
			sdcard.mkdirs();			
		
		} 
		
		try {
		
			File src = new File(phone.getAbsolutePath()+"/"+filename);
			// The target name is the speaker, a space, then the source filename.
			target = new File(sdcard.getAbsolutePath()+"/"+speaker+" "+filename);

			long totalBytesRead = 0l;
			long totalChunksRead = 0l;
			// length() is read before the existence check below, which returns early for a missing
			// file.
			long fileLength = src.length();
			
			if (!src.exists()) {
				Ln.d("Source file does not exist ");
				Ln.d(src.getAbsolutePath());
								
				error_found = true;
				error_string = (String) context.getResources().getText(R.string.copysd_ErrorSourceNotFound);		
				return (new Long(1L));
			}
						
			// createNewFile does not empty an existing file, but the FileOutputStream opened below
			// overwrites its contents.
			target.createNewFile();

			Ln.d("Copying...");
			Ln.d(src.getAbsolutePath());
			Ln.d(target.getAbsolutePath());

			BufferedInputStream in = new BufferedInputStream(new FileInputStream(src.getAbsolutePath()));
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(target.getAbsolutePath()));

			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = in.read(buffer)) != -1) {

				totalBytesRead += bytesRead;
				totalChunksRead++;

				out.write(buffer, 0, bytesRead);

				// Percentage of the source copied so far, e.g. 307200 of 614400 bytes gives 50.
				final int progress = (int) (((float)totalBytesRead / (float)fileLength ) * 100);
				// Published only on every 300th chunk, roughly every 300 KB, so small files may
				// never publish, and the last percentage reached is not always shown.
				if (totalChunksRead % 300 == 0) {
					publishProgress(progress);
				}
			} 
			
			in.close();
			out.close();

			Ln.d("Finished copying");			
			
		} catch (IOException e) {
		    Ln.d("IOException: "+e.toString());
		    Ln.d("IO  message: "+e.getMessage());

		    error_found = true;
			// The message is the resource prefix followed by the exception's own text.
			error_string = context.getResources().getText(R.string.copysd_ErrorDuringCopy)+e.getMessage();		
			return (new Long(1L));
			
		}
			
		return (new Long(0L));

	}

	@Override
	protected void onProgressUpdate(final Integer ... args) {

		super.onProgressUpdate(args);

        // args[0] is the 0-100 percentage, matching the maximum of 100 passed to setProgress.
        final String progressText = (String) context.getResources().getText(R.string.copysd_ProgressTextPrefix)+args[0]+context.getResources().getText(R.string.copysd_ProgressTextSuffix);
        mBuilder.setContentText(progressText);
        mBuilder.setProgress(100, args[0], false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID, mBuilder.build());
		} else {
		    notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID, mBuilder.getNotification());
		}
		    
		Ln.d("Progress?");
		
	}

	@Override
	protected void onPostExecute(final Long result) {

		super.onPostExecute(result);

		Ln.d("Post-Execute fired");

	    String endText = (String) context.getResources().getText(R.string.copysd_FinishedText);			

	    if (error_found == true) {
	    	endText = error_string;			
	    }

	    mBuilder.setContentText(endText);
	    // A maximum of 0 with determinate mode removes the progress bar from the notification.
	    mBuilder.setProgress(0,0,false);
	    // Error notifications stop being ongoing so the user can swipe or tap them away.
	    if (error_found == true) {
		    mBuilder.setOngoing(false);
		    mBuilder.setAutoCancel(true);
	    }	    
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID, mBuilder.build());
		} else {
		    notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID, mBuilder.getNotification());
		}

	    // On success the notification is updated and then cancelled, and registration uses the
	    // target path set in doInBackground.
	    if (error_found == false) {
			Ln.d("Post-Execute: No error, removing notification...");
	    	notificationManager.cancel(sid_disambig, MY_NOTIFICATION_ID);
	    	if (metadata == true) {
				Ln.d("Post-Execute: ...adding to library: "+ target.getAbsolutePath());
				saCommon.addToMediaStore(context, target.getAbsolutePath(), filetype, metadata, sid_disambig, title, speaker, church);
				Ln.d("Post-Execute: done adding to library: "+ target.getAbsolutePath());
	    	} else {
				Ln.d("Post-Execute: Not adding to library");	    		
	    	}
	    }
		Ln.d("Post-Execute: ...finished.");
		
	}

}
