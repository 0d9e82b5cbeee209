/*
 * Stores per-sermon integers and a copy of the site's map locations in one SQLite file, which the
 * SQLiteOpenHelper built in the constructor opens lazily. Play counts and last positions share one
 * two-column shape, so both go through getValue and putValue, keyed by sermon id. mapcachePopulate
 * fills the map cache from saJSON, and mapcacheGetEntries reads it back in insertion order.
 * MAP_COLUMNS drives the schema, the inserts and the reads.
 */
package com.calverel.android.sermons.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.calverel.android.sermons.json.saJSON;
import com.calverel.android.sermons.soap.saMapLocation;

import java.util.ArrayList;

import roboguice.util.Ln;

/**
 * Settings kept in a SQLite database: play counts and last play positions per sermon id, and a
 * cache of all map locations. Call destroyHelper when done.
 */
public class saSettings
{
	private static final String		DB_NAME			= "sasettings.db";
	/**
	 * Raising this runs onUpgrade, which drops every table, so all stored play counts, positions
	 * and cached locations are lost.
	 */
	private static final int		DB_VERSION		= 1;
	private static final String		T_PLAYCOUNT		= "playcount";
	private static final String		T_LASTPOS		= "lastpos";
	private static final String		T_MAPCACHE		= "mapcache";
	// the saMapLocation fields saJSON.getAllMapLocations fills, in the order of mapValues
	private static final String[]	MAP_COLUMNS		= { "sourceid", "sourcegeolat", "sourcegeolong",
					"sourcedesc", "sourcelocation", "image", "state", "statecode", "zip", "country", "county",
					"city" };

	private final Context			context;
	private final SQLiteOpenHelper	helper;

	public saSettings(Context context)
	{
		this.context = context;
		// The file is not opened here; SQLiteOpenHelper opens it on the first getReadableDatabase
		// or getWritableDatabase, and calls onCreate when the file is new.
		helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE " + T_PLAYCOUNT + " (sid TEXT PRIMARY KEY, value INTEGER)");
				db.execSQL("CREATE TABLE " + T_LASTPOS + " (sid TEXT PRIMARY KEY, value INTEGER)");
				// Every map field is stored as TEXT: the join gives "sourceid TEXT, sourcegeolat
				// TEXT, ... city", and the appended suffix adds the last TEXT.
				db.execSQL("CREATE TABLE " + T_MAPCACHE + " (" + TextUtils.join(" TEXT, ", MAP_COLUMNS) + " TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
				db.execSQL("DROP TABLE IF EXISTS " + T_PLAYCOUNT);
				db.execSQL("DROP TABLE IF EXISTS " + T_LASTPOS);
				db.execSQL("DROP TABLE IF EXISTS " + T_MAPCACHE);
				onCreate(db);
			}
		};
	}

	public void destroyHelper()
	{
		helper.close();
	}

	/** PLAY COUNTS AND POSITIONS */

	public void incrementPlayCount(String sid)
	{
		// A sermon with no row reads as 0, so its first increment stores 1.
		putValue(T_PLAYCOUNT, sid, getValue(T_PLAYCOUNT, sid) + 1);
	}

	public int getPlayCount(String sid)
	{
		return getValue(T_PLAYCOUNT, sid);
	}

	public void setLastPos(String sid, int ms)
	{
		Ln.d("saSettings: last position of [" + sid + "] = " + ms);
		putValue(T_LASTPOS, sid, ms);
	}

	// 0 when no position is stored
	public int getLastPos(String sid)
	{
		return getValue(T_LASTPOS, sid);
	}

	private int getValue(String table, String sid)
	{
		Cursor c = helper.getReadableDatabase().query(table, new String[] { "value" }, "sid = ?",
						new String[] { sid }, null, null, null);
		try
		{
			// sid is the primary key, so at most one row matches; a missing row gives 0, the same
			// as a stored 0.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally
		{
			c.close();
		}
	}

	private void putValue(String table, String sid, int value)
	{
		ContentValues cv = new ContentValues();
		cv.put("sid", sid);
		cv.put("value", value);
		// CONFLICT_REPLACE turns a second write for the same sid into a replacement:
		// setLastPos("x", 500) then setLastPos("x", 900) leaves one row holding 900.
		helper.getWritableDatabase().insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** MAP LOCATION CACHE */

	public void mapcacheClear()
	{
		helper.getWritableDatabase().delete(T_MAPCACHE, null, null);
	}

	public boolean mapcacheIsReady()
	{
		// True once any row exists; an empty fetch in mapcachePopulate clears the table and leaves
		// this false.
		return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), T_MAPCACHE) > 0;
	}

	// Replaces the cache with all locations from the site. A failed fetch leaves it as it was.
	public void mapcachePopulate()
	{
		ArrayList<saMapLocation> locations = saJSON.getAllMapLocations(context);
		if (locations == null)
		{
			Ln.d("saSettings: no map locations, cache not populated");
			return;
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		// The delete and the inserts share one transaction; if anything in the try throws,
		// endTransaction without setTransactionSuccessful rolls back and the old rows stay.
		db.beginTransaction();
		try
		{
			db.delete(T_MAPCACHE, null, null);
			for (saMapLocation l : locations)
			{
				String[] values = mapValues(l);
				ContentValues cv = new ContentValues();
				// Column i takes mapValues(l)[i], so both arrays must list the fields in the same
				// order.
				for (int i = 0; i < MAP_COLUMNS.length; i++)
				{
					cv.put(MAP_COLUMNS[i], values[i]);
				}
				db.insert(T_MAPCACHE, null, cv);
			}
			db.setTransactionSuccessful();
		} finally
		{
			db.endTransaction();
		}
		Ln.d("saSettings: cached " + locations.size() + " map locations");
	}

	public ArrayList<saMapLocation> mapcacheGetEntries()
	{
		ArrayList<saMapLocation> entries = new ArrayList<saMapLocation>();
		// Ordering by rowid returns the locations in the order mapcachePopulate inserted them.
		Cursor c = helper.getReadableDatabase().query(T_MAPCACHE, MAP_COLUMNS, null, null, null, null, "rowid");
		try
		{
			while (c.moveToNext())
			{
				saMapLocation l = new saMapLocation();
				l.SourceID = c.getString(0);
				l.SourceGeoLat = c.getString(1);
				l.SourceGeoLong = c.getString(2);
				l.SourceDesc = c.getString(3);
				l.SourceLocation = c.getString(4);
				l.Image = c.getString(5);
				l.State = c.getString(6);
				l.StateCode = c.getString(7);
				l.Zip = c.getString(8);
				l.Country = c.getString(9);
				l.County = c.getString(10);
				l.City = c.getString(11);
				entries.add(l);
			}
		} finally
		{
			c.close();
		}
		return entries;
	}

	private static String[] mapValues(saMapLocation l)
	{
		return new String[] { l.SourceID, l.SourceGeoLat, l.SourceGeoLong, l.SourceDesc, l.SourceLocation,
						l.Image, l.State, l.StateCode, l.Zip, l.Country, l.County, l.City };
	}
}
