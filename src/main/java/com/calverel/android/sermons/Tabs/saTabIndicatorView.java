/*
 * Draws one custom tab of a TabHost by hand, with an icon above a centred label. The background,
 * label colour and icon state switch when the host's current tab index equals this view's index.
 * Measuring gives each tab a fifth of the display width and a fixed 56dp height. Every size is
 * converted from dp using the display density, which is read again on each measure and draw.
 */
package com.calverel.android.sermons.Tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabHost;

import com.calverel.android.goodnewsofjesus.R;

public class saTabIndicatorView extends View
{

	/**
	 * Divisor of the display width in onMeasure; if the host holds a different number of tabs, the
	 * strip will not span exactly the screen width.
	 */
	private final int NumTabs = 5;

	private Context context = null;
	private String text = "";
	private Drawable drawable = null;
	private Drawable tabBack = null;
	private TabHost tabHost = null;
	/**
	 * Index compared with tabHost.getCurrentTab() in onDraw to decide whether to use the selected
	 * styling.
	 */
	private int tab = 0;

	public saTabIndicatorView(final int t, final Context c, final TabHost th, final String s, final Drawable imageID) {
		super(c);

		tab = t;

		context = c;
		tabHost = th;
		text = s;
		drawable = imageID;

        tabBack = context.getResources().getDrawable(R.drawable.tab_background_gradient);
		
	}

	@Override
	protected void onMeasure (final int widthMeasureSpec, final int heightMeasureSpec) {

		DisplayMetrics dm =  new DisplayMetrics();
		final WindowManager wm =  (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		Display d = wm.getDefaultDisplay();

		d.getMetrics(dm);
		// 56dp converted to pixels, e.g. 112px at density 2.0.
		final int heightPx = (int) (56 * dm.density);

		// The default measurement is replaced straight away by the setMeasuredDimension call
		// below, which onMeasure must end with.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(d.getWidth() / NumTabs, heightPx);

	}

	@Override
	protected void onDraw(final Canvas canvas) {

		boolean selected = false;
		
		final WindowManager wm =  (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		Display d = wm.getDefaultDisplay();

		DisplayMetrics dm =  new DisplayMetrics();
		d.getMetrics(dm);
		final int tabTextSize = (int) (11 * dm.density);
		final int tabTextPadFromBottom = (int) (8 * dm.density);
		// The icon's intrinsic size is multiplied by density again, so the icon is drawn density
		// times its intrinsic pixel size.
		final int tabIconHeight = (int) (drawable.getIntrinsicHeight() * dm.density);
		final int iconWidth = (int) (drawable.getIntrinsicWidth() * dm.density);

		Rect rect = new Rect();
		getDrawingRect(rect);
		
		if (tabHost.getCurrentTab() == tab) {
			selected = true;
		}

		if (selected) {
			canvas.drawColor(selected ? Color.GRAY : 0xFF202020);
		} else {
			// Unselected tabs stretch the gradient drawable over the whole view instead of
			// painting a flat colour.
			tabBack.setColorFilter(null);
			tabBack.setDither(false);
			tabBack.setBounds(0, 0, rect.right, rect.bottom);

			tabBack.draw(canvas);
		}

		Paint mPaint = new Paint();
		mPaint.setTextSize(tabTextSize);
		mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setColor(selected ? Color.WHITE : 0xFFCDCDCD);
        mPaint.setAntiAlias(true);
		final float textWidth = mPaint.measureText(text);
		// Centres the label horizontally, e.g. a 96px-wide tab with 40px of text starts the text
		// at x=28.
		final int textPos = ((rect.width() - (int)textWidth)/2);
		canvas.drawText(text, textPos, rect.height() - tabTextPadFromBottom, mPaint);	
		
		// The icon's bottom sits at the text's top (height minus bottom pad minus text size),
		// moved down one dp by subtracting the negative term; e.g. height 112 at density 2 gives
		// 112-16-22+2 minus icon height.
		final int imageTop = rect.height() - tabTextPadFromBottom - tabTextSize - (int)(-1 * dm.density) - tabIconHeight;
		final int iconLeft = (rect.width() - iconWidth)/2;

		// Setting the state set lets a state-list drawable show its selected image.
		if (selected) {
			drawable.setState(SELECTED_STATE_SET);	
		} else {
			drawable.setState(EMPTY_STATE_SET);		
		}

		drawable.setBounds(iconLeft, imageTop, iconLeft + iconWidth, imageTop + tabIconHeight);
    	drawable.draw(canvas);		
		
		// Draw a divider line
        mPaint.setAntiAlias(false);
        mPaint.setColor(Color.GRAY);
        // A 2dp gray strip along the bottom edge of the tab.
        canvas.drawRect(rect.left, rect.bottom - (int)(2 * dm.density), rect.right, rect.bottom, mPaint);

	}

}
