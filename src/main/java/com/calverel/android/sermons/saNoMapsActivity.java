/*
 * Shows a fixed layout; if inflating it throws, the error is logged, a short toast appears and the
 * activity closes.
 */
package com.calverel.android.sermons;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.calverel.android.goodnewsofjesus.R;

import roboguice.util.Ln;

public class saNoMapsActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
       	{
			//inflate basic layout
			setContentView(R.layout.nomapslayout);
       	}
       	catch (Exception ex)
       	{
       		Ln.d(ex, "Could not inflate layout");
       		Toast.makeText(this, R.string.string_inflate_error, Toast.LENGTH_SHORT).show();
       		finish();
       	}
	}

}
