package com.calverel.android.sermons.downloads.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calverel.android.sermons.downloads.saDownloadGrouping;

import roboguice.util.Ln;

/**
 * The downloads database: one row per downloaded file, keyed by sermon id and type (see
 * saDbCommon), so one sermon can be stored once as audio, once as video and once as PDF.
 */
public class saSermonDatabaseAdapter {

	private static final String DATABASE_NAME = "downloads.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "sermons";

	private static final String[] COLUMNS = {
		"sermonid", "title", "speaker", "church", "imagefile", "mediafile", "filesize" };

	/**
	 * Rows come out in the order of the chosen grouping (saDownloadGrouping: speaker, church,
	 * speaker reverse, church reverse, none), because the download list starts a new group
	 * header whenever the caption changes from one row to the next.
	 */
	private static final String[] GROUPING_ORDER = {
		"speaker, _id", "church, _id", "speaker DESC, _id", "church DESC, _id", "_id" };

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "sermonid TEXT NOT NULL, title TEXT, speaker TEXT, church TEXT, imagefile TEXT, "
					+ "mediafile TEXT, filesize INTEGER, type INTEGER NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Ln.d("Downloads database upgrade from " + oldVersion + " to " + newVersion + ", rows are dropped");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}

	private final Context context;
	private DatabaseHelper helper;
	private SQLiteDatabase db;

	public saSermonDatabaseAdapter(Context context) {
		this.context = context;
	}

	public saSermonDatabaseAdapter open() throws SQLException {
		helper = new DatabaseHelper(context);
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		if (helper != null) {
			helper.close();
		}
	}

	public long createSermon(String sermonid, String title, String speaker, String church,
			String imageFile, String mediaFile, int filesize) {
		ContentValues values = new ContentValues();
		values.put("sermonid", sermonid);
		values.put("title", title);
		values.put("speaker", speaker);
		values.put("church", church);
		values.put("imagefile", imageFile);
		values.put("mediafile", mediaFile);
		values.put("filesize", filesize);
		values.put("type", saDbCommon.getTypeForExt(mediaFile));
		return db.insert(TABLE, null, values);
	}

	public boolean deleteSermon(String sermonid, int type) {
		return db.delete(TABLE, "sermonid=? AND type=?",
				new String[] { sermonid, Integer.toString(type) }) > 0;
	}

	public boolean isSermonInDB(String sermonid, int type) {
		return DatabaseUtils.queryNumEntries(db, TABLE, "sermonid=? AND type=?",
				new String[] { sermonid, Integer.toString(type) }) > 0;
	}

	public long countSermons() {
		return DatabaseUtils.queryNumEntries(db, TABLE);
	}

	public int countSermonsWithType(int type) {
		return (int) DatabaseUtils.queryNumEntries(db, TABLE, "type=?",
				new String[] { Integer.toString(type) });
	}

	/**
	 * Columns in this order: sermonid, title, speaker, church, imagefile, mediafile, filesize.
	 */
	public Cursor fetchSermonsWithType(int type) {
		String order = GROUPING_ORDER[saDownloadGrouping.getChosenGrouping(context)];
		return db.query(TABLE, COLUMNS, "type=?", new String[] { Integer.toString(type) },
				null, null, order);
	}
}
