/*
 * Fetches JSON from URLs held in string resources via saCommon.readURLIntoString and maps it onto
 * lists of saMapLocation, or onto saJSONSermonInfo and saJSONSourceInfo objects. Each static
 * method builds its request URL, reads the whole response, parses it with org.json and returns
 * null on any exception, so callers must test for null rather than catch. Sermon and source info
 * are kept in two static maps shared by all callers and threads, while map locations are fetched
 * anew on every call.
 */
package com.calverel.android.sermons.json;

import android.content.Context;
import android.net.Uri;

import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.sermons.saCommon;
import com.calverel.android.sermons.soap.saMapLocation;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.util.Ln;

public class saJSON {
	
	/**
	 * Successful sermon lookups, keyed by the raw sid rather than the encoded one. Nothing in this
	 * class removes entries, so data stays for the life of the process, and a ConcurrentHashMap
	 * lets several threads share it.
	 */
	private static Map<String,saJSONSermonInfo> cacheSermonInfo = new ConcurrentHashMap<String,saJSONSermonInfo>();
	/**
	 * Same kind of cache for source info, keyed by the raw source string.
	 */
	private static Map<String,saJSONSourceInfo> cacheSourceInfo = new ConcurrentHashMap<String,saJSONSourceInfo>();

	/**
	 * Any missing key in any element throws out of the loop, and the whole call then returns null,
	 * so one bad entry among ten discards all ten. An empty array yields an empty list, not null.
	 */
	public static ArrayList<saMapLocation> getAllMapLocations(Context ctx) {
		Ln.d("getAllMapLocations starts");
		ArrayList<saMapLocation> masterLocation = new ArrayList<saMapLocation>();
		String request = (String) ctx.getResources().getText(R.string.jsonurl_alllocations);
		Ln.d("URL is ["+request+"]");
		try {
			String json_string = saCommon.readURLIntoString( request );
			// A null body returns null before parsing, the same result the caller gets from a
			// failed parse.
			if ( json_string == null ) {
				Ln.d("Got no JSON at all in json_string");
				return null;
			}
			Ln.d("request=["+request+"]");
			Ln.d("json=["+json_string+"]");
			JSONArray jarray = new JSONArray( json_string );
			// The root object is an array
			for( int x = 0; x < jarray.length(); x++ ) {
				JSONObject oneJson = jarray.getJSONObject(x);
				saMapLocation oneLocation = new saMapLocation();
				oneLocation.SourceID = oneJson.getString( "sourceid" );
				oneLocation.SourceGeoLat = oneJson.getString( "sourcegeolat" );
				oneLocation.SourceGeoLong = oneJson.getString( "sourcegeolong" );
				oneLocation.SourceDesc = oneJson.getString( "sourcedesc" );
				oneLocation.SourceLocation = oneJson.getString( "sourcelocation" );
				oneLocation.Image = oneJson.getString( "image" );
				oneLocation.State = oneJson.getString( "state" );
				oneLocation.Zip = oneJson.getString( "zip" );
				oneLocation.Country = oneJson.getString( "country" );
				// This feed carries no county, city or state code, so they are null here, unlike
				// getLocationforSource, which sets empty strings.
				oneLocation.County = null;
				oneLocation.City = null;
				oneLocation.StateCode = null;
				masterLocation.add( oneLocation );
			}
		} catch ( Exception e ) {
			Ln.d(e,"getAllMapLocations failed");
			return null;
		}
		Ln.d("getAllMapLocations ended");
		return masterLocation;
	}

	/**
	 * Returns a list holding exactly one location, or null on any failure. It is built from a
	 * single JSON object whose keys differ from those of the all-locations feed.
	 */
	public static ArrayList<saMapLocation> getLocationforSource(Context ctx, String sourceid) {
		ArrayList<saMapLocation> masterLocation = new ArrayList<saMapLocation>();
		CharSequence url = ctx.getResources().getText(R.string.jsonurl_location);
		String request = url + sourceid;
		try {
			String json_string = saCommon.readURLIntoString( request );
			Ln.d("request=["+request+"]");
			Ln.d("json=["+json_string+"]");
			JSONObject oneJson = new JSONObject( json_string );
			saMapLocation oneLocation = new saMapLocation();
			oneLocation.SourceID = oneJson.getString( "id" );
			oneLocation.SourceGeoLat = oneJson.getString( "geolat" );
			oneLocation.SourceGeoLong = oneJson.getString( "geolong" );
			// SourceLocation is in the format "location|minister"
			String loc = oneJson.getString( "location" );
			String min = oneJson.getString( "minister" );
			// For location "Hall" and minister "Pastor" this yields "Hall|Pastor".
			oneLocation.SourceLocation = loc + "|" + min;
			oneLocation.SourceDesc = oneJson.getString( "name" );
			oneLocation.Image = oneJson.getString( "image" );
			oneLocation.State = "";
			oneLocation.StateCode = "";
			oneLocation.Zip = "";
			oneLocation.City = "";
			oneLocation.County = "";
			oneLocation.Country = "";
			masterLocation.add( oneLocation );
		} catch (Exception e) {
			// Unlike the other methods, this prints the stack trace instead of logging through Ln,
			// but the result is still null.
			e.printStackTrace();
			return null;
		}
		return masterLocation;
	}
	
	/**
	 * A cache hit returns the stored object with no network call. On a miss it fetches the data
	 * and fills every field, and it caches the result only when all keys were present. A failed
	 * lookup therefore returns null and is retried on the next call.
	 */
	public static saJSONSermonInfo getSermonInfo( Context ctx, String sid ) {
		Ln.d("getSermonInfo called");
		if ( cacheSermonInfo.containsKey(sid)) {
			Ln.d("Cache hit for sid=["+sid+"]");
			return cacheSermonInfo.get(sid);
		}
		Ln.d("Cache miss for sid=["+sid+"]");
		// The sid is URI-encoded before it is appended, so for example "a b" is sent as "a%20b".
		String req = ctx.getResources().getText(R.string.jsonurl_sermoninfo) + Uri.encode(sid);
		Ln.d("URL is ["+req+"]");
		saJSONSermonInfo res = new saJSONSermonInfo();
		try {
			String json_string = saCommon.readURLIntoString( req );
			Ln.d("request=["+req+"]");
			Ln.d("json=["+json_string+"]");
			JSONObject oneJson = new JSONObject( json_string );
			res.putSermonID(oneJson.getString("sermonid"));
			res.putTitle(oneJson.getString("title"));
			res.putShortTitle(oneJson.getString("shorttitle"));
			res.putSubTitle(oneJson.getString("subtitle"));
			res.putSpeaker(oneJson.getString("speaker"));
			res.putEventType(oneJson.getString("eventtype"));
			res.putBibleText(oneJson.getString("bibletext"));
			res.putDate(oneJson.getString("date"));
			res.putCreateDate(oneJson.getString("createdate"));
			res.putDownloadCount(oneJson.getString("downloadcount"));
			res.putSourceDesc(oneJson.getString("sourcedesc"));
			res.putShortSourceDesc(oneJson.getString("shortsourcedesc"));
			res.putAlbumArtURL(oneJson.getString("albumArtURL"));
			res.putSourceLocation(oneJson.getString("sourcelocation"));
			res.putSpeakerArtURL(oneJson.getString("speakerArtURL"));
			res.putSpeakerThumbURL(oneJson.getString("speakerThumbURL"));
			res.dump();
		} catch (Exception e) {
			Ln.d(e,"getSermonInfo failed");
			return null;
		}
		Ln.d("Adding to cache");
		// The put comes after the try block, so a partly filled res from a failed parse is never
		// stored.
		cacheSermonInfo.put(sid,res);
		Ln.d("getSermonInfo ended");
		return res;
	}
	
	/**
	 * Follows the same steps as getSermonInfo against the source-info URL: check the cache, encode
	 * the key, fill every field, and cache only on success.
	 */
	public static saJSONSourceInfo getSourceInfo(Context ctx, String source) {
		Ln.d("getSourceInfo called");
		if ( cacheSourceInfo.containsKey(source)) {
			Ln.d("Cache hit for source=["+source+"]");
			return cacheSourceInfo.get(source);
		}
		Ln.d("Cache miss for source=["+source+"]");
		String req = ctx.getResources().getText(R.string.jsonurl_sourceinfo) + Uri.encode(source);
		Ln.d("URL is ["+req+"]");
		saJSONSourceInfo res = new saJSONSourceInfo();
		try {
			String json_string = saCommon.readURLIntoString( req );
			Ln.d("request=["+req+"]");
			Ln.d("json=["+json_string+"]");
			JSONObject oneJson = new JSONObject( json_string );
			res.putSourceId(oneJson.getString("id"));
			res.putName(oneJson.getString("name"));
			res.putShortName(oneJson.getString("shortname"));
			res.putLocation(oneJson.getString("location"));
			res.putMinister(oneJson.getString("minister"));
			res.putAlbumArtURL(oneJson.getString("albumArtURL"));
			res.putImage(oneJson.getString("image"));
			res.putGeolat(oneJson.getString("geolat"));
			res.putGeolong(oneJson.getString("geolong"));
			res.dump();
		} catch (Exception e) {
			Ln.d(e,"getSourceInfo failed");
			return null;
		}
		Ln.d("Adding to cache");
		cacheSourceInfo.put(source,res);
		Ln.d("getSourceInfo ended");
		return res;
	}
}
