package com.calverel.android.sermons.downloads;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.calverel.android.sermons.downloads.data.saDbCommon;
import com.calverel.android.sermons.downloads.data.saSermonDatabaseAdapter;

import java.util.ArrayList;

import roboguice.util.Ln;

/**
 * Brings the downloads database in line with the files on disk: a row whose media file is no
 * longer in the app's files directory is deleted. Rows of downloads still in progress are kept,
 * since their file only arrives when the download ends.
 */
public class saDownloadCleanup {

	public static void doCleanup(Context c) {
		saSermonDatabaseAdapter db = new saSermonDatabaseAdapter(c);
		db.open();
		try {
			for (int type = 1; type <= 3; type++) {
				ArrayList<String> gone = new ArrayList<String>();
				Cursor cur = db.fetchSermonsWithType(type);
				while (cur.moveToNext()) {
					String sid = cur.getString(cur.getColumnIndex("sermonid"));
					String mediafile = cur.getString(cur.getColumnIndex("mediafile"));
					if (saDownloadAsyncTask.isSIDDownloading(sid + saDbCommon.getLetterForType(type))) {
						continue;
					}
					if (mediafile == null || !c.getFileStreamPath(mediafile).exists()) {
						gone.add(sid);
					}
				}
				cur.close();
				for (String sid : gone) {
					Ln.d("Download cleanup: no file for " + sid + " (type " + type + "), removing row");
					db.deleteSermon(sid, type);
				}
			}
		} catch (SQLiteException e) {
			// an old downloads database: the downloads screen and task tell the user
			Ln.d(e, "Download cleanup: old downloads database");
		} finally {
			db.close();
		}
	}
}
