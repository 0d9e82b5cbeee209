/*
 * Shows either a QR code or one gallery photo full screen, chosen by the launching intent. With a
 * "qr" extra it encodes the sermon id as a QR bitmap. Otherwise it shows the photo at "pos" from
 * the cached adapter for "cat" and pages with Prev and Next. setContentView in onCreate triggers
 * onContentChanged, which binds mImage before onCreate draws into it. The options menu arrives
 * after onCreate, so doPrevNext does nothing until myActionBarMenu is set and is then rerun from
 * onCreateOptionsMenu.
 */
package com.calverel.android.sermons.gallery;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.jwetherell.quick_response_code.qrcode.QRCodeEncoder;
import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.sermons.saCommon;
import com.calverel.android.sermons.utils.GalleryItem;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import roboguice.util.Ln;

//1st time we do - onCreate
//  then: onContentChanged
//  then: onCreateOptionsMenu
//
//every time we come back - onCreate
//  then: onContentChanged
//  then: onCreateOptionsMenu
//

public class saGalleryImageActivity extends Activity
{
	private ImageViewTouch mImage = null;
	private String url = null;
	private String cat = null;
	
	/**
	 * Zero-based index of the item on screen.
	 */
	private int pos = 0;
	/**
	 * Item count from the adapter. In QR mode it stays -1, so do_next's bound check never passes.
	 */
	private int max = -1;

	saGalleryAdapter galleryAdapter = null;
	private boolean qr_mode = false;
	private Menu myActionBarMenu = null;

	/**
	 * Takes the item's cached photo when present, otherwise downloads it from the URL. A
	 * downloaded bitmap is shown but not stored back on the item. The method also updates the
	 * caption and the Prev and Next enabled states.
	 */
	private void loadNewImage(int index)
	{
		final GalleryItem galleryItem = (GalleryItem) galleryAdapter.getItem( index );
		url = galleryItem.getPhotoURL();

		// An item without a photo URL closes the screen.
		if ( url == null )
		{
			Ln.d( "saGalleryImageActivity loadNewImage no cat specified! Can't continue!" );
			finish();
			return;
		}
		
		Ln.d( "saGalleryImageActivity loadNewImage url = [" + url + "]" );

		final Bitmap bitmap;
		
		Bitmap cachedPhoto = galleryItem.getPhotoPic();

		if ( cachedPhoto == null )
		{
			bitmap = saCommon.loadImageFromURL( url );
		}
		else
		{
			bitmap = cachedPhoto;
		}
		
		mImage.setImageBitmap( bitmap );
		
		// For example, index 0 in a 12-item gallery shows "1 of 12". A non-empty description is
		// appended after a bar, and getDescription must not return null.
		String text = ( index + 1 ) + " of " + max;
		
		if( !galleryItem.getDescription().equals( "" ) )
		{
			text = text + "   |   " + galleryItem.getDescription();
		}

		TextView textView = (TextView) findViewById( R.id.ChurchAppGalleryText );
		textView.setText( text );
		
		doPrevNext();
	}

	private void doPrevNext()
	{
		if(myActionBarMenu != null)
		{
			MenuItem prevMenuItem = myActionBarMenu.findItem( R.id.menu_Prev );
			MenuItem nextMenuItem = myActionBarMenu.findItem( R.id.menu_Next );
			
			// For example, with max 5, pos 0 disables Prev and pos 4 disables Next. With a single
			// item, both are disabled.
			if ( pos == 0 )
			{
				prevMenuItem.setEnabled( false );
			}
			else
			{
				prevMenuItem.setEnabled( true );
			}
			
			if ( pos == max - 1 )
			{
				nextMenuItem.setEnabled( false );
			}
			else
			{
				nextMenuItem.setEnabled( true );
			}
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.churchapp_gallery_image );
		
		Ln.d( "saGalleryImageActivity onCreate begins..." );

		Bundle extras = getIntent().getExtras();
		
		// The extras must exist, or this throws. The mere presence of "qr", whatever its value,
		// selects QR mode.
		String qr_str = extras.getString( "qr" );
		
		if( qr_str != null )
		{
			qr_mode = true;
			
			// Without a sid, the literal placeholder is what gets encoded.
			String url_to_encode = "ERROR";
			
			String sid = extras.getString( "sid" );
			
			if ( sid != null )
			{
				url_to_encode = getString( R.string.qr_SIDPrefix ) + sid;
			}
					
		    WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE); 
			
			Display display = manager.getDefaultDisplay(); 
			
			int width = display.getWidth(); 
			int height = display.getHeight(); 
			// Integer math on the shorter side. For example, a 720x1280 display gives 720 * 7 / 8
			// = 630, so the code is 630 px square.
			int smallerDimension = width < height ? width : height; 
			smallerDimension = smallerDimension * 7 / 8; 
			
		    QRCodeEncoder qrCodeEncoder = new QRCodeEncoder( url_to_encode, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), smallerDimension );
		    
		    try
		    {
		    	Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
		    	mImage.setImageBitmap( bitmap );
		    }
		    catch ( WriterException we )
		    {
		    	// If encoding fails, the screen stays open with an empty image.
		    	Ln.d( we, "Can't create bitmap" );
		    }
		}
		else
		{
			cat = extras.getString( "cat" );
			
			String pos_str = extras.getString( "pos" );
			// "pos" is passed as a decimal string, as saGalleryViewActivity sends it.
			// Integer.valueOf throws on null or non-numeric text.
			pos = Integer.valueOf( pos_str );
			
			// The adapter comes from the static cache that saGalleryViewActivity fills, so this
			// screen relies on that one having loaded the category. After a restart of the process
			// it is gone: the screen closes onto the grid, which loads it again.
			galleryAdapter = saGalleryViewActivity.getCat( cat );
			if ( galleryAdapter == null )
			{
				finish();
				return;
			}
			
			max = galleryAdapter.getCount();
			
			loadNewImage( pos );
		}
		
		// The title follows the mode, and this runs in both branches that do not finish early.
		saCommon.setupActionBar( getActionBar(), this, qr_mode ? R.string.actionbar_TitleGalleryQR : R.string.actionbar_TitleGallery, true, true );
		
		Ln.d( "saGalleryImageActivity onCreate ends..." );
	}
	
	/**
	 * The caption's visibility is the toggle state, and the action bar is shown or hidden to match
	 * it.
	 */
	private void fullScreenToggle()
	{
		ActionBar actionbar = getActionBar();
		TextView textView = (TextView) findViewById( R.id.ChurchAppGalleryText );
		
		if ( textView.getVisibility() == View.VISIBLE )
		{
			actionbar.hide();
			textView.setVisibility( View.GONE );
		}
		else
		{
			actionbar.show();
			textView.setVisibility( View.VISIBLE );
		}
	}

	@Override
	public void onContentChanged()
	{
		super.onContentChanged();
		
		mImage = (ImageViewTouch) findViewById( R.id.ChurchAppGalleryImage );
		mImage.setDisplayType( ImageViewTouchBase.DisplayType.FIT_TO_SCREEN );
		mImage.setSingleTapListener( new ImageViewTouch.OnImageViewTouchSingleTapListener() 
		{
			@Override
			public void onSingleTapConfirmed() 
			{
				Ln.d( " - TAP! -" );
				
				fullScreenToggle();
			}
		} );
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.gallery_image, menu );
		
		myActionBarMenu = menu;
		
		// In QR mode, paging makes no sense, so Prev and Next are hidden rather than just
		// disabled.
		if ( qr_mode )
		{
			MenuItem prevMenuItem = myActionBarMenu.findItem( R.id.menu_Prev );
			prevMenuItem.setVisible( false );
			MenuItem nextMenuItem = myActionBarMenu.findItem( R.id.menu_Next );
			nextMenuItem.setVisible( false );
		}
		
		doPrevNext();

		return true;
	}
	
	private void do_prev()
	{
		// Keeps pos at or above 0 before reloading.
		if ( pos > 0 )
		{
			pos--;
			loadNewImage( pos );
		}
	}
	
	private void do_next()
	{
		// Keeps pos within max - 1, so the adapter is never indexed past its end.
		if ( pos < max - 1 )
		{
			pos++;
			loadNewImage( pos );
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch ( item.getItemId() ) 
		{
			// Both the home button and the back item simply close the viewer.
			case android.R.id.home:
			case R.id.back:
			{
				finish();
				
				return true;
			}
			case R.id.menu_Next:
			{
				do_next();
				
				return true;
			}
			case R.id.menu_Prev:
			{
				do_prev();
				
				return true;
			}
		}

		return super.onOptionsItemSelected( item );
	}
}
