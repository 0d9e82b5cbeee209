/*
 * Adapter for a search list that mixes header rows and result rows from one cursor. A row whose
 * url column is null is a header: it uses the header layout, shows its title uppercased and is
 * disabled. Other rows use the result layout and are clickable. View type and enabled state are
 * found by scanning the cursor for the row whose _id equals the list position, so _id values must
 * equal positions.
 */
package com.calverel.android.sermons;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calverel.android.goodnewsofjesus.R;

import roboguice.util.Ln;

public class saSearchViewCursorAdapter extends CursorAdapter
{

	private Context myContext = null;
	private Cursor cursor = null;

	/**
	 * View type values returned by getItemViewType; they must stay within 0 to
	 * getViewTypeCount()-1.
	 */
	private final static int CONTENT = 1;
	private final static int HEADER = 0;
    private LayoutInflater inflater = null;


	public saSearchViewCursorAdapter (Context context, Cursor c)
	{
		super(context, c);

		myContext = context;
		cursor = c;

        inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getItemViewType(int position) {

		int rowType;

		// Linear scan from the first row on every call, which leaves the shared cursor moved; if
		// no _id matches, the row is typed as a header.
		if (cursor != null) {
			cursor.moveToFirst();
			do {
				if (cursor.getInt(cursor.getColumnIndex("_id")) == position) {
					if (cursor.getString(cursor.getColumnIndex("url")) == null) {
						rowType = HEADER;
					} else {
						rowType = CONTENT;
					}
					return rowType;
				}
			} while (cursor.moveToNext());
		}
		return (HEADER);
	}

	@Override
	public int getViewTypeCount() {
		return (2);
	}


	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each row.
		return (false);
	}

	@Override
	public boolean isEnabled(int position) {
		Ln.d("isEnabled called for position ["+position+"]");

		if (cursor != null) {
			cursor.moveToFirst();
			do {
				if (cursor.getInt(cursor.getColumnIndex("_id")) == position) {
					final String title = cursor.getString(cursor.getColumnIndex("title"));
					final String urlTxt = cursor.getString(cursor.getColumnIndex("url"));
					if (urlTxt == null) {
						Ln.d("header row: "+title+"["+urlTxt+"]");
						return (false);
					} else {
						return (true);
					}
				}
			} while (cursor.moveToNext());
		}
		// A position with no matching _id counts as enabled here, although getItemViewType treats
		// it as a header.
		return (true);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		RelativeLayout rl = (RelativeLayout)view;

		final String title = cursor.getString(cursor.getColumnIndex("title"));
		final String urlTxt = cursor.getString(cursor.getColumnIndex("url"));

		TextView tv = (TextView)rl.findViewById(R.id.searchViewTitle);
		if (urlTxt == null) {
			// Header titles are shown uppercased.
			tv.setText(title.toUpperCase());
		} else {
			tv.setText(title);
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View v;

		final String urlTxt = cursor.getString(cursor.getColumnIndex("url"));
		final String title = cursor.getString(cursor.getColumnIndex("title"));

		// Uses the same null-url rule as getItemViewType, so recycled views match their type.
		if (urlTxt == null) {
			Ln.d("inflating header: "+title+"["+urlTxt+"]");
	        v = inflater.inflate(R.layout.search_header, null);
		} else {
			Ln.d("inflating detail: "+title+"["+urlTxt+"]");
	        v = inflater.inflate(R.layout.search_cursor, null);
		}

		return v;
	}

}
