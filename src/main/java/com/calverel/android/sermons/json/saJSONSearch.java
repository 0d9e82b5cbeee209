/*
 * Turns the suggestions feed for a user query into one flat list of saJSONSearchRow objects. Each
 * JSON group adds a heading row whose url is null, followed by one row per item with its title and
 * url, so a null url marks a section header. Any fetch or parse error returns null instead of a
 * partial list.
 */
package com.calverel.android.sermons.json;

import android.content.Context;
import android.net.Uri;

import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.sermons.saCommon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.util.Ln;

public class saJSONSearch {
	
	/**
	 * For [{heading:"Sermons", items:[A,B]}] the result is three rows: Sermons with a null url,
	 * then A, then B. An empty array gives an empty list.
	 */
	public static ArrayList<saJSONSearchRow> getSuggestions(Context ctx, String User_Query) {
		Ln.d("getSuggestions called");
		ArrayList<saJSONSearchRow> suggestions = new ArrayList<saJSONSearchRow>();
		String url = (String) ctx.getResources().getText(R.string.suggestions_url);
		String request = url + Uri.encode(User_Query);
		Ln.d("search URL is ["+request+"]");
		try {
			String json_string = saCommon.readURLIntoString( request );
			Ln.d("request=["+request+"]");
			Ln.d("json=["+json_string+"]");
			JSONArray jarray = new JSONArray( json_string );
			for( int x = 0; x < jarray.length(); x++ ) {
				// The logged upper bound is the last index, so three records are logged as 0, 1
				// and 2 "of 2".
				Ln.d("processing record "+x+" of "+(jarray.length()-1));
				JSONObject oneJson = jarray.getJSONObject(x);
				String heading = oneJson.getString( "heading" );
				Ln.d("  ["+heading+"]");
				saJSONSearchRow headingRow = new saJSONSearchRow();
				headingRow.title=heading;
				headingRow.url=null;
				suggestions.add(headingRow);
				JSONArray jsons = oneJson.getJSONArray("items");
				for( int y = 0; y < jsons.length(); y++ ) {
					JSONObject jsonItem = jsons.getJSONObject(y);
					String itemUrl = jsonItem.getString("url");
					String itemTitle = jsonItem.getString("title");
					Ln.d("   => "+itemTitle+" = ["+itemUrl+"]");
					saJSONSearchRow itemRow = new saJSONSearchRow();
					itemRow.title=itemTitle;
					itemRow.url=itemUrl;
					suggestions.add(itemRow);
				}
			}
		} catch (Exception e) {
			Ln.d(e,"getSuggestions failed");
			return null;
		}
		Ln.d("getSuggestions ended");
		return suggestions;
	}
}
