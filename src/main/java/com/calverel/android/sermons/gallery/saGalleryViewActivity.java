/*
 * Shows one gallery category as a grid and keeps a static, process-wide cache of loaded adapters
 * keyed by category, which saGalleryImageActivity also reads. On the first visit to a category, it
 * shows a cancelable progress dialog and posts a load 500 ms later. The load fills the adapter,
 * caches it, fetches every missing thumbnail and dismisses the dialog. Later visits reuse the
 * cached adapter at once. Tapping a cell opens the image viewer with the item's category and
 * position.
 */
package com.calverel.android.sermons.gallery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.sermons.saCommon;
import com.calverel.android.sermons.utils.GalleryItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import roboguice.util.Ln;

public class saGalleryViewActivity extends Activity
{
	/**
	 * Static, so adapters outlive this activity and are shared with the image viewer. The first
	 * adapter stored for a category stays.
	 */
	private static Map<String, saGalleryAdapter> adapters = new ConcurrentHashMap<String, saGalleryAdapter>();
	private Handler adapterHandler = new Handler();

	private String cat = null;
	
	/**
	 * Works as put-if-absent: a second adapter for an existing category is dropped, not swapped
	 * in.
	 */
	public static void addCat( String cat, saGalleryAdapter saga )
	{
		Ln.d( "saGalleryViewActivity addCat adding: " + cat );
		
		if( !adapters.containsKey( cat ) )
		{
			Ln.d( "saGalleryViewActivity addCat added" );
			
			adapters.put( cat, saga );
		}
		else
		{
			Ln.d( "saGalleryViewActivity addCat cat already exists" );
		}
	}

	/**
	 * Returns null when the category was never cached, for example after its load failed.
	 */
	public static saGalleryAdapter getCat( String cat )
	{
		Ln.d( "saGalleryViewActivity getCat needs: " + cat );
		
		if( !adapters.containsKey( cat ) )
		{
			Ln.d( "saGalleryViewActivity getCat cat not present" );
			
			return null;
		}

		Ln.d( "saGalleryViewActivity getCat returning cat" );
		
		return adapters.get( cat );
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.churchapp_gallery );
		
		saCommon.setupActionBar( getActionBar(), this, R.string.actionbar_TitleGallery, true, true );
		
		Ln.d( "saGalleryViewActivity onCreate begins..." );

		// getExtras must be non-null here, or this throws before the null check on cat.
		cat = getIntent().getExtras().getString( "cat" );

		if ( cat == null )
		{
			Ln.d( "saGalleryViewActivity onCreate no cat specified! Can't continue" );
			finish();
			return;
		}
		
		Ln.d( "saGalleryViewActivity onCreate cat = [" + cat + "]" );

		GridView gridview = (GridView) findViewById( R.id.ChurchAppGallery );
		saGalleryAdapter adapter = getCat( cat );
		
		if ( adapter == null )
		{
			Ln.d( "saGalleryViewActivity onCreate cat not in cache, creating..." );
			
			adapter = new saGalleryAdapter( this, cat );

			// Cancelling the dialog finishes the activity. onDestroy then drops the pending load
			// if it has not started yet.
			final ProgressDialog pd = new ProgressDialog( this );
			pd.setMessage( getResources().getText( R.string.string_Loading ) );
			pd.setIndeterminate( true );
			pd.setCancelable( true );
			pd.setOnCancelListener( new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface arg0 )
				{
					finish();
				}
			} );
			pd.show();
			
			final saGalleryAdapter loadingAdapter = adapter;
			
			// The Handler was built on the UI thread, so this runnable runs there too. Posting it
			// 500 ms later lets onCreate return and the dialog draw before the blocking load
			// starts.
			adapterHandler.postDelayed( new Runnable()    
			{    
				@Override  
				public void run() 
				{
					Ln.d( "saGalleryImageActivity background thread run starts..." );

					try
					{
						loadingAdapter.loadGalleryItems();
					}
					catch( Exception ex )
					{
						// This catches any exception from the load, including the
						// NullPointerException thrown for a null SOAP reply.
						Toast.makeText( getBaseContext(), R.string.gallery_SoapError, Toast.LENGTH_SHORT ).show();
						
						pd.dismiss();
						
						finish();
						
						return;
					}
					
					// Cached once its items are loaded, so the image viewer can find it by
					// category, and a failed or dropped load is tried again on the next visit.
					addCat( cat, loadingAdapter );
					
					Ln.d( "saGalleryImageActivity background thread loading thumbnails" );
					
					// Downloads every missing thumbnail, scaled as in getView, before the dialog
					// closes. Grid cells then find their bitmaps cached instead of fetching them
					// while drawing.
					for ( int i = 0; i < loadingAdapter.getCount(); i++ )
					{
						GalleryItem galleryItem = (GalleryItem) loadingAdapter.getItem( i );
						
						if ( galleryItem.getThumbnailPic() == null )
						{
							galleryItem.setThumbnailPic( saCommon.loadImageFromURLAndScale( galleryItem.getThumbnailSquareURL(), 1.75 ) );
						}
					}
					
					Ln.d( "saGalleryImageActivity background thread done with thumbnails" );

					if ( pd != null )
					{
						pd.dismiss();
					}
					
					Ln.d( "saGalleryImageActivity ...background thread run ends" );
				}    
			}, 500);
		}

		// The adapter is attached before its items load, so the grid starts empty and fills when
		// loadGalleryItems notifies it.
		gridview.setAdapter( adapter );
			
		final saGalleryAdapter clickAdapter = adapter;
		
		gridview.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			public void onItemClick( AdapterView<?> parent, View v, int position, long id )
			{
				Intent intent = new Intent( saGalleryViewActivity.this, saGalleryImageActivity.class );

				GalleryItem galleryItem = (GalleryItem) clickAdapter.getItem( position );

				// The viewer looks up its adapter by the item's own category and receives the
				// position as text. That lookup only succeeds once addCat has cached this adapter.
				intent.putExtra( "cat", galleryItem.getCategory() );

				intent.putExtra( "pos", Integer.toString( position ) );

				startActivity( intent );
			}
		} );
		
		Ln.d( "saGalleryViewActivity onCreate ends..." );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		Ln.d( "saGalleryViewActivity onDestroy begins..." );

		// If the activity is destroyed within the 500 ms delay, the load never runs and nothing is
		// cached.
		adapterHandler.removeCallbacksAndMessages( null );
		
		Ln.d( "saGalleryViewActivity onDestroy ends..." );
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch ( item.getItemId() ) 
		{
			case android.R.id.home:
			case R.id.back:
			{
				finish();
				
				return true;
			}
		}

		return super.onOptionsItemSelected( item );
	}
}
