/*
 * Grid adapter for one gallery category. loadGalleryItems fetches the items over SOAP and notifies
 * the grid; until it succeeds, every accessor reports an empty gallery. getView builds each cell
 * from the item's thumbnail and ID, downloading and caching the thumbnail on the item the first
 * time it is needed.
 */
package com.calverel.android.sermons.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.sermons.saCommon;
import com.calverel.android.sermons.soap.saSOAP;
import com.calverel.android.sermons.utils.GalleryItem;

import java.util.ArrayList;

public class saGalleryAdapter extends BaseAdapter
{
	private Context ctx = null;
	private ArrayList<GalleryItem> gallery_items = null;
	private String cat = null;

	public saGalleryAdapter( Context context, String category )
	{
		ctx = context;
		cat = category;
	}

	/**
	 * Blocking network call. A null reply throws and leaves gallery_items null, so the adapter
	 * stays empty; saGalleryViewActivity catches this to report the failure.
	 */
	public void loadGalleryItems()
	{
		gallery_items = saSOAP.GetGallery( cat );

		if ( gallery_items == null )
		{
			throw new NullPointerException();
		}

		notifyDataSetChanged();
	}
	
	public int getCount()
	{
		if ( gallery_items == null )
		{
			return 0;
		}
		
		return gallery_items.size();
	}

	public Object getItem( int position )
	{
		if ( gallery_items == null )
		{
			return null;
		}
		
		return gallery_items.get( position );
	}

	/**
	 * The position doubles as the item id.
	 */
	public long getItemId( int position )
	{
		if ( gallery_items == null )
		{
			return 0;
		}
		
		return position;
	}

	public View getView( int position, View convertView, ViewGroup parent )
	{
		if ( gallery_items == null )
		{
			return null;
		}

		GalleryItem galleryItem = gallery_items.get( position );

		// convertView is ignored, so every call inflates a new cell view.
		View view =
				( (LayoutInflater) ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ).inflate( R.layout.churchapp_gallery_item, null );

		final ImageView imageView = (ImageView) view.findViewById( R.id.GalleryItemImage );

		Bitmap bitmap = galleryItem.getThumbnailPic();

		// On a cache miss, the thumbnail is downloaded here, scaled by 1.75, and stored on the
		// item so later calls and scrolls reuse it.
		if ( bitmap == null )
		{
			bitmap =
					saCommon.loadImageFromURLAndScale( galleryItem.getThumbnailSquareURL(),
							1.75 );

			galleryItem.setThumbnailPic( bitmap );
		}
		
		imageView.setImageBitmap( bitmap );

		final TextView textView = (TextView) view.findViewById( R.id.GalleryItemLabel );

		// The label shows the item's ID, not its description.
		textView.setText( galleryItem.getID() );

		return view;
	}
}
