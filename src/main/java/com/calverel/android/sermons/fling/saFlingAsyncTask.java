/*
 * Sends one media item to a remote player in the background. The task reads its inputs from the
 * first Hashtable passed to execute, builds a small JSON metadata string and chooses a link, then
 * hands both to the RemoteMediaPlayer. It then posts a confirmation toast through the Activity's
 * UI thread. A webcast takes its link from the table and its title and poster from the source
 * info; any other media type takes both from the sermon info for sid. When no sermon info is
 * found, the task returns before sending anything.
 */
package com.calverel.android.sermons.fling;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.sermons.nodes.saNode;
import com.calverel.android.sermons.nodes.saNodeSermonInfo;
import com.calverel.android.sermons.nodes.saNodeSourceInfo;
import com.calverel.android.sermons.nodes.saNodeUtils;

import java.util.Hashtable;

import org.json.JSONObject;

import roboguice.util.Ln;

public class saFlingAsyncTask extends AsyncTask<Hashtable, Integer, Long>
{
	@Override
	protected Long doInBackground( Hashtable... params )
	{
		String link = null;
		String metadata = null;
		
		// Only params[0] is read, and the keys are exact, case-sensitive strings. A missing key
		// yields null, and rp is dereferenced in the log below, so "remotemediaplayer" must be
		// present.
		final Context context = (Context) params[0].get( "Context" );
		final String sid = (String) params[0].get( "sid" );
		final String firetv = (String) params[0].get( "firetv" );
		final String mediatype = (String) params[0].get( "mediatype" );
		final RemoteMediaPlayer rp = (RemoteMediaPlayer) params[0].get( "remotemediaplayer" );
		final String webcast_link = (String) params[0].get( "webcast_link" );
		final String source = (String) params[0].get( "source" );
		
		Ln.d( "FLING - *******************" );
		Ln.d( "FLING -          sid =" + sid );
		Ln.d( "FLING -   media_type =" + mediatype );
		Ln.d( "FLING -  firetv_name =" + firetv );
		Ln.d( "FLING -       handle =" + rp.getName() );
		Ln.d( "FLING - webcast_link =" + webcast_link );
		Ln.d( "FLING -       source =" + source );
		Ln.d( "FLING - *******************" );
		
		// mediatype must be non-null. Any value other than "webcast" is treated as a sermon type
		// and is also copied into the metadata "type" field.
		if( mediatype.equals( "webcast" ) )
		{
			saNode<saNodeSourceInfo> snsi = saNodeUtils.getSourceInfo( source );
			
			if( snsi == null )
			{
				// Without source info, the metadata holds only the video type and the default
				// title from resources, with no poster.
				metadata = "{\"type\" : \"video\"," + "\"title\" : \"" + context.getResources().getText( R.string.safling_default_title )
						+ "\"}";
			}
			else
			{
				// Each entry overwrites metadata, so with several entries the last one wins. An
				// empty list leaves metadata null. The title is escaped with JSONObject.quote, but
				// the album art is inserted as it stands.
				for( saNodeSourceInfo sNodeSourceInfo : snsi.getContentList() )
				{
					metadata = "{\"type\" : \"video\"," + "\"title\" : " + JSONObject.quote( sNodeSourceInfo.getTitle() ) + "," + "\"poster\" : \""
							+ sNodeSourceInfo.getAlbumArt() + "\"}";
				}
			}
			
			link = webcast_link;
		}
		else
		{
			saNode<saNodeSermonInfo> sni = saNodeUtils.getSermonInfo( sid );
			
			if( sni == null )
			{
				return new Long( 0 );
			}
			else
			{
				// The same last-entry-wins rule applies to both metadata and link. For example,
				// "video" takes the HLS video link, while "audio" or any other type takes the
				// audio link.
				for( saNodeSermonInfo sNodeSermonInfo : sni.getContentList() )
				{
					sNodeSermonInfo.dump();
					
					metadata = "{\"type\" : \"" + mediatype + "\"," + "\"title\" : " + JSONObject.quote( sNodeSermonInfo.getID3Title() ) + ",\"poster\" : \""
							+ sNodeSermonInfo.getAlbumArt() + "\"}";
					
					Ln.d( "JSON metadata:\n***\n" + metadata + "\n***\n" );
					
					if( mediatype.equals( "video" ) )
					{
						link = sNodeSermonInfo.getVideoLinkHLS();
					}
					else
					{
						link = sNodeSermonInfo.getAudioLink();
					}
				}
			}
		}
		
		// link and metadata can still be null here if the sermon's content list was empty.
		rp.setMediaSource( link, metadata, true, false );
		
		((Activity) context).runOnUiThread( new Runnable()
		{
			public void run()
			{
				// Toasts are created on the UI thread, so this is posted through runOnUiThread.
				// That requires the "Context" entry to be an Activity, or the cast above fails.
				Toast.makeText( context, context.getResources().getText( R.string.safling_sent ), Toast.LENGTH_SHORT ).show();
			}
		} );
		
		return new Long( 0 );
	}
	
	@Override
	protected void onProgressUpdate( Integer... progress )
	{
		super.onProgressUpdate( progress );
	}
	
	@Override
	protected void onPostExecute( Long result )
	{
		super.onPostExecute( result );
	}
}
