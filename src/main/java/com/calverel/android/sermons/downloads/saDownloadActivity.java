/*
 * Lists the user's downloaded sermons under three action-bar tabs for audio, video and PDF, each
 * tab setting currentTypeFilter and rebuilding the list. reloadDownloadsList reads the current
 * type's rows from the sermon database into the downloads list that DownloadAdapter shares. It
 * inserts a header row each time the grouping caption (speaker or church) changes. The adapter
 * draws headers, in-progress rows with a progress bar, and finished rows. Broadcast receivers
 * refresh the list, the tab counts and the now-playing and now-casting buttons. A tap plays a row
 * according to its file extension, and a long press offers cancel, play, delete, copy and hex
 * dump; the selected tab is kept in preferences across restarts.
 */
package com.calverel.android.sermons.downloads;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calverel.android.goodnewsofjesus.R;
import com.calverel.android.goodnewsofjesus.saChromecastActivity;
import com.calverel.android.sermons.HexDump;
import com.calverel.android.sermons.PDFTools;
import com.calverel.android.sermons.downloads.data.saDbCommon;
import com.calverel.android.sermons.downloads.data.saSermonDatabaseAdapter;
import com.calverel.android.sermons.saCommon;
import com.calverel.android.sermons.saWebViewActivity;
import com.calverel.android.sermons.service.saService;
import com.calverel.android.sermons.service.saServiceViewActivity;
import com.calverel.android.sermons.service_chromecast.saChromecastUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import roboguice.util.Ln;

public class saDownloadActivity extends ListActivity 
{
	private DownloadObserver downloadObserver;

	/**
	 * Backing list handed to DownloadAdapter, so the adapter's clear() empties this list, and rows
	 * added here appear after notifyDataSetChanged. Positions in it are list-view positions,
	 * header rows included.
	 */
	private List<DownloadRowInfo> downloads;
	private DownloadAdapter m_adapter;
	/**
	 * Created and opened in onCreate and closed in onDestroy; every list rebuild and count reads
	 * from it.
	 */
	private saSermonDatabaseAdapter sermondb;

	private ListView			saListView;
	private LayoutInflater 		mInflater;
	private ListActivity 		superThis = this;
	/**
	 * Taken from the "ViewIndex" intent extra; a negative value is clamped to 0.
	 */
	private int 				viewIndex = 0;
	private boolean				fromDatabase = false;
	private saDownloadAsyncTask task = null;
	/**
	 * Holds the progress bar most recently inflated by getView for a downloading row; each one is
	 * also handed to its own updater thread.
	 */
	private ProgressBar			currentProgressBar = null;
	private ProgressBar 		waitingProgressBars = null;
	private int 				count = 0;
	
	// 1 = audio, 2 = video, 3 = PDF
	private int currentTypeFilter = 1;

	/**
	 * Rebuilds the list when a GROUP_CHOSEN broadcast arrives, so a new grouping choice takes
	 * effect. It is registered in onCreate and unregistered only in onDestroy, so it also runs
	 * while the activity is paused.
	 */
	private final BroadcastReceiver group_chosen_receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
    		reloadDownloadsList();
        }
    };

	/**
	 * Shows the now-casting menu item on READY or RECYCLE and hides it on STOP; other events are
	 * only logged. It stays registered from onCreate to onDestroy.
	 */
	private final BroadcastReceiver chromecast_receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        	Ln.d("[download] Chromecast receiver called. Event=" + intent.getStringExtra("event")); 
        	
            final String event = intent.getStringExtra("event");
            // A broadcast without an "event" extra is ignored, since the string comparisons below
            // would otherwise fail.
            if (event == null)
            {
            	Ln.d("[download] State message has null event, can't continue");
            	return;
            }
            if (event.equals("READY") || event.equals("RECYCLE"))
        	{
            	Ln.d("[download] Got READY or RECYCLE event");
            	// The menu exists only after onCreateOptionsMenu, so an event arriving earlier
            	// changes nothing; onCreateOptionsMenu then sets the initial state itself.
            	if (myActionBarMenu != null)
            	{
            		Ln.d("[download] enabling now casting button");
                	final MenuItem item = myActionBarMenu.findItem(R.id.nowcasting_download);
                    item.setEnabled(true);
                    item.setVisible(true);
            	}
        	} 
            else if (event.equals("STOP"))
        	{
    	    	Ln.d("[download] Got STOP event");
    	    	if (myActionBarMenu != null)
            	{
            		Ln.d("[download] disabling now casting button");
                	final MenuItem item = myActionBarMenu.findItem(R.id.nowcasting_download);
                    item.setEnabled(false);
                    item.setVisible(false);
            	}
        	}
        	else
        		Ln.d("[download] Not handling event type " + event);
                    
        }
    };
	
	/**
	 * Registered in onResume and unregistered in onPause, so download progress and finish events
	 * update the tab counts, the list and the background only while the activity is in front.
	 */
	private final BroadcastReceiver download_receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        	Ln.d("*** download_receiver called!");
        	Ln.d("*** download_receiver     Event=" + intent.getStringExtra("event"));
        	Ln.d("*** download_receiver       SID=" + intent.getStringExtra("sid"));
    		
    		updateDlCountInTabs();
    		
    		reloadDownloadsList();
    		
    		refreshBackgroundChoice();
        }
    };
	
	/**
	 * Tabs are created in do_abtabs. Each basetext field keeps the label without a count, so
	 * updateDlCountInTabs can append " (n)" afresh each time instead of adding one count after
	 * another.
	 */
	private Tab abTabDlAudio = null;
	private Tab abTabDlVideo = null;
	private Tab abTabDlPDF= null;
	private String abTabDlAudio_basetext = null;
	private String abTabDlVideo_basetext = null;
	private String abTabDlPDF_basetext = null;

	/**
	 * A StateChange of STOP, PAUSE or ABORT hides the now-playing button, and any other value
	 * shows it. The receiver is registered in onCreate and again in onResume, and unregistered in
	 * onPause and onDestroy.
	 */
	private final BroadcastReceiver service_receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        	if (intent.getStringExtra("StateChange").equals("STOP") || 
        			intent.getStringExtra("StateChange").equals("PAUSE") ||
        			intent.getStringExtra("StateChange").equals("ABORT"))
        	{
        		disableNowPlayingButton();
        	}
        	else
        	{
        		enableNowPlayingButton();
        	}
        }
    };
    

	/**
	 * Chooses between the empty-list picture and the count text plus wifi tip, based on how many
	 * sermons of currentTypeFilter the database holds. Called from onCreate, onResume, the
	 * download receiver and the end of reloadDownloadsList.
	 */
	public void refreshBackgroundChoice()
	{
		Ln.d("saDownloadActivity - refreshBackgroundChoice() called");
		
		// if there are no downloads of the current type, show the empty-list image,
		// otherwise show the list text
		
		final View downloadItems; 
		// A lookup failure shows a toast and returns without touching any view.
		try
		{
			downloadItems =  findViewById(R.id.downloadLayout);
		}
		catch (Exception e)
		{
			Toast.makeText(this, R.string.download_layouterror, Toast.LENGTH_SHORT).show();
			Ln.d(e, "findViewById(R.id.downloadLayout) failed");
			return;
		}

		Ln.d("saDownloadActivity - refreshBackgroundChoice()  current type = " + currentTypeFilter);
		Ln.d("saDownloadActivity - refreshBackgroundChoice() count of type = " + sermondb.countSermonsWithType(currentTypeFilter));
		
		// A count of zero, for example an empty PDF tab, shows only the picture and hides both
		// texts.
		if (sermondb == null || sermondb.countSermonsWithType(currentTypeFilter) == 0)
		{
			
			Ln.d("refreshBackgroundChoice() using no sermon background");
			
			downloadItems.findViewById(R.id.downloadNoDLPic).setVisibility(View.VISIBLE);
			downloadItems.findViewById(R.id.downloadText).setVisibility(View.GONE);
			downloadItems.findViewById(R.id.wifiTip2).setVisibility(View.GONE);
		}
		else
		{
			Ln.d("refreshBackgroundChoice() using downloaded sermons background");

			// During onCreate this runs before the adapter exists, so the refresh is skipped then.
			if (m_adapter != null)
			{
				m_adapter.notifyDataSetChanged();
				this.saListView.invalidateViews();
			}

			downloadItems.findViewById(R.id.downloadNoDLPic).setVisibility(View.GONE);
			downloadItems.findViewById(R.id.downloadText).setVisibility(View.VISIBLE);
			downloadItems.findViewById(R.id.wifiTip2).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Ln.d("downloads - onCreate() called");
	
		super.onCreate(savedInstanceState);

		// Activity-level inflater; DownloadAdapter creates its own.
		mInflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		// Service, cast and grouping receivers are registered here. download_receiver is
		// registered only in onResume, so it is live just while the activity is in front.
		registerReceiver(
				this.service_receiver, 
				new IntentFilter("com.calverel.android.sermons.service.STATE_CHANGE.goodnewsofjesus"));
		
		registerReceiver(
				this.chromecast_receiver, 
				new IntentFilter("com.calverel.android.sermons.service_chromecast.STATE_CHANGE"));

		registerReceiver(
				this.group_chosen_receiver,
				new IntentFilter("com.calverel.android.sermons.downloads.GROUP_CHOSEN"));
		
		// A missing extra gives 0, and any negative value becomes 0.
		viewIndex = this.getIntent().getIntExtra("ViewIndex", 0);
		if (viewIndex < 0)
			viewIndex = 0;

		try
		{
			setContentView(R.layout.downloadlayout);
		}
		catch (Exception e)
		{
			Ln.d(e,"Could not inflate layout");
			Toast.makeText(this, R.string.string_inflate_error, Toast.LENGTH_SHORT).show();
			this.finish();
		}
		
		// Tab navigation mode is set before do_abtabs adds the tabs. do_abtabs must run before
		// updateDlCountInTabs, which sets text on the tab fields it creates.
		ActionBar actionBar = getActionBar();
		saCommon.setupActionBar(actionBar, this, R.string.actionbar_TitleDownloads, true, true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		do_ab_force_rows(actionBar);
		
		do_abtabs(actionBar);
		
		this.updateDlCountInTabs();
		
		saListView = getListView();

		saListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Clicks pass the raw list position to playSermon. Header rows report isEnabled false, so
		// the list does not click them.
		saListView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View v,
					int position, long id)
			{
				playSermon(position);
			}

		});

		// A long press opens the menu built in onCreateContextMenu for the pressed row.
		registerForContextMenu(getListView());
		
		// Uses the application context so the adapter does not depend on this activity instance.
		if (this.sermondb == null)
			this.sermondb = new saSermonDatabaseAdapter(getApplicationContext());
		
		try
		{
			// A locked database shows an error toast and finishes the activity.
			sermondb.open();
		}
		catch (SQLiteDatabaseLockedException e)
		{
			Ln.d(e,"Can not lock database? how did this happen?");
			Toast.makeText(this, R.string.download_layouterror, Toast.LENGTH_SHORT).show();
			this.finish();
		}

		// One-time first-run path. clearDownloadSetting stops it from running again, and the first
		// tab with downloads is picked in the order audio, video, PDF. For example, 0 audio and 3
		// video selects tab 1, and no downloads at all selects tab 0.
		boolean defaulttab = saWebViewActivity.ignoreDownloadSetting();
		if (defaulttab == true)
		{
			Ln.d("downloads - using default tab for first run");
					
			saWebViewActivity.clearDownloadSetting();
			
			int newlastTabSelected;
			int audioCount;

			// All three counts are guarded against the old database schema: it opens the audio tab.
			try
			{
				audioCount = sermondb.countSermonsWithType(1);

				// pick the first tab that has downloads
				if (audioCount != 0)
				{
					newlastTabSelected = 0;
				}
				else
				{
					if (sermondb.countSermonsWithType(2) > 0)
					{
						newlastTabSelected = 1;
					}
					else
					{
						if (sermondb.countSermonsWithType(3) > 0)
						{
							newlastTabSelected = 2;
						}
						else
						{
							newlastTabSelected = 0;
						}
					}
				}
			}
			catch (SQLiteException e)
			{
				Toast.makeText(this, "Please uninstall and reinstall the app. You have an old downloads database which needs to be upgraded." , Toast.LENGTH_SHORT).show();
				newlastTabSelected = 0;
			}
						
			// set tab to be selected initially 
			actionBar.setSelectedNavigationItem(newlastTabSelected);
		}
		else
		{
			Ln.d("downloads - using last saved tab");
			
			// restore saved tab position
			int savedTabPos = this.getPreferences(MODE_PRIVATE).getInt(getResources().getString(R.string.download_last_tab), 0);
			
			Ln.d("restoring tab " + savedTabPos);
			
			// Saved positions 1 and 2 map straight to the video and PDF tabs. Any other value,
			// including 0 or one out of range, selects the audio tab. Selecting a tab runs its
			// listener, which sets currentTypeFilter.
			switch (savedTabPos)
			{
			case 1:
				actionBar.setSelectedNavigationItem(1);
				break;
			case 2:
				actionBar.setSelectedNavigationItem(2);
				break;
			default:
				actionBar.setSelectedNavigationItem(0);
				break;
			}	
		}

		// On first creation the list starts empty. m_adapter is still null here, so
		// reloadDownloadsList only refreshes the tab counts. The rows are first filled by the
		// reload in onResume.
		if (downloads == null)
		{
			Ln.d("downloads - no downloads, creating list");
			downloads = new ArrayList<DownloadRowInfo>();
			fromDatabase = true;
        	reloadDownloadsList();    		
		}
		
		Ln.d("downloads - count=" + count);
		
		downloadObserver = new DownloadObserver();
		
		{
			Ln.d("downloads - before refreshBackgroundChoice()");
			// Any failure while choosing the background is logged so that onCreate still goes on
			// to attach the adapter.
			try
			{
				refreshBackgroundChoice();
			}
			catch (Exception e)
			{
				Ln.d(e, "refreshBackgroundChoice failed with NPE");
			}
			Ln.d("downloads - after refreshBackgroundChoice()");
		}
		
		// The adapter wraps the same downloads list object, so reloadDownloadsList can add rows to
		// downloads directly. The layout id passed here is only the base resource, because getView
		// inflates its own layouts.
		if (m_adapter == null)
		{
			Ln.d("downloads - adapter is null, creating adapter");
			m_adapter = new DownloadAdapter(getApplicationContext(), R.layout.download_progress_bar, downloads);
		}
		
		setListAdapter(m_adapter);
		m_adapter.notifyDataSetChanged();
		this.saListView.invalidateViews();
		
		Ln.d("downloads - end of onCreate()");
	}

	/**
	 * When this activity handles a configuration change itself, the tab-row setting is applied
	 * again to the action bar.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		ActionBar actionBar = getActionBar();
		do_ab_force_rows(actionBar);
	}

	/**
	 * Uses reflection to call setHasEmbeddedTabs(false) on the action bar's concrete class, so the
	 * tabs sit in their own row. getDeclaredMethod looks only at that class, not its superclasses.
	 * The call is skipped on Android 10 and later. A missing method or any reflective failure is
	 * ignored, and the tabs keep their default layout.
	 */
	private void do_ab_force_rows(ActionBar ab)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			Ln.d("Not extending tabs on Android 10 and higher.");
			return;
		}
			
		Method setHasEmbeddedTabs = null;
		
		try
		{
			setHasEmbeddedTabs = ab.getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
		} 
		catch (NoSuchMethodException e)
		{
			// Method not available, ignore
		}
		if (setHasEmbeddedTabs == null)
			return;
		// Lets invoke succeed even when the method is not public.
		setHasEmbeddedTabs.setAccessible(true);
		try
		{
			// false = tabs in a separate row below the action bar
			setHasEmbeddedTabs.invoke(ab, false);
		}
		catch (IllegalArgumentException e)
		{
			// ignore
		} 
		catch (IllegalAccessException e)
		{
			// ignore
		} 
		catch (InvocationTargetException e)
		{
			// ignore
		}

	}
	
	/**
	 * Counts come from saDownloadAsyncTask for each type's letter, not from the database. A count
	 * of 5 on audio makes the label "<audio label> (5)", and 0 restores the bare label. The tab
	 * fields must already exist, so do_abtabs has to run first.
	 */
	private void updateDlCountInTabs()
	{
		int abTabCount = saDownloadAsyncTask.getCountForLetter(saDbCommon.getLetterForType(1));
		if (abTabCount > 0)
			this.abTabDlAudio.setText(this.abTabDlAudio_basetext + " (" + abTabCount + ")");
		else
			this.abTabDlAudio.setText(this.abTabDlAudio_basetext);
		
		abTabCount = saDownloadAsyncTask.getCountForLetter(saDbCommon.getLetterForType(2));
		if (abTabCount > 0)
			this.abTabDlVideo.setText(this.abTabDlVideo_basetext + " (" + abTabCount + ")");
		else
			this.abTabDlVideo.setText(this.abTabDlVideo_basetext);
	
		abTabCount = saDownloadAsyncTask.getCountForLetter(saDbCommon.getLetterForType(3));
		if (abTabCount > 0)
			this.abTabDlPDF.setText(this.abTabDlPDF_basetext + " (" + abTabCount + ")");
		else
			this.abTabDlPDF.setText(this.abTabDlPDF_basetext);
	}
	
	 
	/**
	 * Tabs are created and added in the order audio, video, PDF. Positions 0, 1 and 2 therefore
	 * equal the type filter minus one, which saveTabPos and the restore in onCreate rely on.
	 * Selecting or reselecting a tab sets the filter and rebuilds the list; unselecting does
	 * nothing.
	 */
	private void do_abtabs(ActionBar ab)
	{
		abTabDlAudio = ab.newTab();
		abTabDlVideo = ab.newTab();
		abTabDlPDF = ab.newTab();
		
		abTabDlAudio_basetext = (String) this.getApplicationContext().getResources().getText(R.string.abTabDlAudio);
		abTabDlAudio.setText(abTabDlAudio_basetext);

		abTabDlAudio.setTabListener(new TabListener()
		{
			public void onTabReselected(Tab arg0, FragmentTransaction arg1)
			{
				currentTypeFilter = 1;
				reloadDownloadsList();
			}

			public void onTabSelected(Tab arg0, FragmentTransaction arg1)
			{
				currentTypeFilter = 1;
				reloadDownloadsList();
			}
			
			public void onTabUnselected(Tab arg0, FragmentTransaction arg1)
			{
			}

		});
		
		abTabDlVideo_basetext = (String) this.getApplicationContext().getResources().getText(R.string.abTabDlVideo);
		abTabDlVideo.setText(abTabDlVideo_basetext);
		
		abTabDlVideo.setTabListener(new TabListener()
		{
			public void onTabReselected(Tab arg0, FragmentTransaction arg1)
			{
				currentTypeFilter = 2;
				reloadDownloadsList();
			}

			public void onTabSelected(Tab arg0, FragmentTransaction arg1)
			{
				currentTypeFilter = 2;
				reloadDownloadsList();
			}

			public void onTabUnselected(Tab arg0, FragmentTransaction arg1)
			{
			}
		});

		abTabDlPDF_basetext = (String) this.getApplicationContext().getResources().getText(R.string.abTabDlPDF);
		abTabDlPDF.setText(abTabDlPDF_basetext);

		abTabDlPDF.setTabListener(new TabListener()
		{
			public void onTabReselected(Tab arg0, FragmentTransaction arg1)
			{
				currentTypeFilter = 3;
				reloadDownloadsList();
			}

			public void onTabSelected(Tab arg0, FragmentTransaction arg1)
			{
				currentTypeFilter = 3;
				reloadDownloadsList();
			}

			public void onTabUnselected(Tab arg0, FragmentTransaction arg1)
			{
			}
		});
		
		// The order of addTab fixes the tab positions that are saved and restored.
		ab.addTab(abTabDlAudio);
		ab.addTab(abTabDlVideo);
		ab.addTab(abTabDlPDF);
	}

	
	/**
	 * Now playing opens the player only while the audio service runs, and otherwise the tap is
	 * still consumed. Home finishes the activity. Choose grouping opens the chooser, whose stored
	 * choice reloadDownloadsList reads.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.nowplayingdl:
			if (saCommon.isAudioServiceRunning(this) == true)
			{
				final Intent playerIntent = new Intent(this, saServiceViewActivity.class);
				startActivity(playerIntent);
			}
			return true;
		case R.id.nowcasting_download:
			final Intent castIntent = new Intent(this, saChromecastActivity.class);
			startActivity(castIntent);
			return true;
		case android.R.id.home:
			this.finish();
			return true;
		case R.id.choose_grouping:
			saDownloadGrouping.chooseGrouping(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Does nothing until the menu has been created.
	 */
	private void disableNowPlayingButton()
	{
		if(this.myActionBarMenu != null)
		{
			MenuItem item = this.myActionBarMenu.findItem(R.id.nowplayingdl);
			item.setEnabled(false);
			item.setVisible(false);
		}
	}
	
	
	private void enableNowPlayingButton()
	{
		if(this.myActionBarMenu != null)
		{
			MenuItem item = this.myActionBarMenu.findItem(R.id.nowplayingdl);
			item.setEnabled(true);
			item.setVisible(true);
		}
		
	} 
	
	/**
	 * Kept so the receivers can show and hide menu items after inflation; it is null until
	 * onCreateOptionsMenu runs.
	 */
	private Menu myActionBarMenu = null;
	
	
	/**
	 * Sets the initial state of the now-playing and now-casting items from the current service
	 * status. Later changes arrive through the receivers.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.action_bar_downloads, menu);
        
        myActionBarMenu = menu;
		
		// we need to have a handle on this so we can turn it on and off
		if (saCommon.isAudioServiceRunning(this) == true)
		{
			enableNowPlayingButton();
		}
		else
		{
			disableNowPlayingButton();
		}
		
        // if the Chromecast service is running, show the Now Casting button
        MenuItem myPlayItem = this.myActionBarMenu.findItem(R.id.nowcasting_download);
        if (saChromecastUtil.isChromecastServiceRunning(this) == true)
        {
        	myPlayItem.setEnabled(true);
			myPlayItem.setVisible(true);
        }
        else
        {
        	myPlayItem.setEnabled(false);
        	myPlayItem.setVisible(false);
        }
		
		return true;
    }

	/**
	 * combinedSID is the sermon id plus the current type's letter, the key saDownloadAsyncTask
	 * uses. A downloading row gets only Cancel. Otherwise the menu holds Play, Delete, a copy
	 * entry, a second copy entry for audio only, and Debug. Every item has id 0, so
	 * onContextItemSelected tells them apart by title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) 
	{
		if (v.getId() == this.getListView().getId())
		{
	        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
	        
			menu.setHeaderTitle(downloads.get(info.position).getSermonName());

			final String letter = saDbCommon.getLetterForType(this.currentTypeFilter);
			
			String combinedSID = downloads.get(info.position).getSermonid() + letter;

			// are we downloading?
			if (saDownloadAsyncTask.isSIDDownloading(combinedSID) == true)
			{
				// just allow canceling
				menu.add(0, 0, 0, getResources().getText(R.string.download_MenuCancel));
			}
			else 
			{

				menu.add(0, 0, 0, getResources().getText(R.string.download_MenuPlay));
				menu.add(0, 0, 0, getResources().getText(R.string.download_MenuDelete));
	
				// only finished downloads can be copied to SD card
				if (saDownloadAsyncTask.isSIDDownloading(combinedSID) == false)
				{
					final String addPlaylistStr = (String) getResources().getText(R.string.download_MenuCopyToSD);
					menu.add(0, 0, 0, addPlaylistStr + " " + getResources().getText(R.string.download_MenuCopyToSD_PS));
					
					if (currentTypeFilter == 1)
					{	
						menu.add(0, 0, 0, addPlaylistStr + " " + getResources().getText(R.string.download_MenuCopyToSD_MP));						
					}
					
					menu.add(0, 0, 0, getResources().getText(R.string.download_MenuDebug));
				}		
			}
		}
	}

	/**
	 * Home finishes the activity. Every other item is matched by its title, which must equal the
	 * string resource used in onCreateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		if (item.getItemId() == android.R.id.home) 
	    {
	        // This ID represents the Home or Up button.
			this.finish();
	        return true;
	    }
		
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

		// The row is the long-pressed one, found by info.position. Header rows are skipped.
		// With no match, lastPos stays 0 and currRow stays null.
		int lastPos = 0;

		DownloadRowInfo currRow = null;

		// Rows are compared by reference, so for a non-header row lastPos ends up equal to
		// info.position.
		for (DownloadRowInfo row : downloads)
		{
			// skip the group header rows
			if (row.getHeader() == true)
			{
				continue;
			}
			
			// the long-pressed row
			if (row == downloads.get(info.position))
			{
				lastPos = downloads.indexOf(row);
				currRow = row;
			}
		}
		
		// Debug shows the hex dump of the row's file. The titles differ, so none of the branches
		// below also matches.
		if (item.getTitle().equals(getResources().getText(R.string.download_MenuDebug)))
		{
			doHexDump(downloads.get(lastPos).getFile());
		}
		
		if (item.getTitle().equals(getResources().getText(R.string.download_MenuPlay)))
		{
			playSermon (lastPos);
		}
		else if (item.getTitle().equals(getResources().getText(R.string.download_MenuDelete)) || item.getTitle().equals(getResources().getText(R.string.download_MenuCancel)))
		{
			// Cancel first stops the download under the combined key, then removes the row exactly
			// as Delete does. The database row is deleted before reloadDownloadsList rebuilds from
			// the database, otherwise the row would come back.
			if (item.getTitle().equals(getResources().getText(R.string.download_MenuCancel)))
			{
				final String letter = saDbCommon.getLetterForType(this.currentTypeFilter);
				saDownloadAsyncTask.cancelDownload(downloads.get(lastPos).getSermonid() + letter);
			}
			downloads.remove(lastPos);
			try
			{
				// If no row matched, currRow is null, and the resulting exception is caught and
				// logged.
				sermondb.deleteSermon(currRow.getSermonid(), this.currentTypeFilter);
			}
			catch (Exception e)
			{
				Ln.d(e, "NPE");
			}
			saListView.invalidate();
			
			reloadDownloadsList();
			
			try
			{
				// Both names resolve inside the app's private files directory; any failure is
				// logged.
				getBaseContext().getFileStreamPath(currRow.getImageFile()).delete();
	    		getBaseContext().getFileStreamPath(currRow.getFile()).delete();
			}
			catch (Exception e)
			{
				Ln.d(e, "Got NPE or something similar trying to use rowInfo");
			}
			
			Ln.d("saDownloadActivity - delete saving tab...");
			// The tab is saved so that the restarted activity reopens on the same type.
			this.saveTabPos();
			Ln.d("saDownloadActivity - ... done");

			this.reboot();
		}
		else if (((String) item.getTitle()).startsWith((String) getResources().getText(R.string.download_MenuCopyToSD)))
		{
			// Without an SD card, a dialog explains this and nothing is copied.
			if (saCommon.isSDCardAvailable() == false)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getText(R.string.download_SDNotAvailable))
						.setCancelable(true)
						.setNegativeButton(getResources().getText(R.string.string_Ok),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										// do nothing
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
				return false;
			}
			try
			{
				// The keys are read by saCopyFileTask. Filetype carries the type number as a
				// string, for example "2" for video, and TargetDir is always "public".
				Hashtable htab = new Hashtable();
				htab.put("Context", this.getBaseContext());
				htab.put("Filename", currRow.getFile());
				htab.put("SermonID", currRow.getSermonid());
				htab.put("Speaker", currRow.getSpeaker());
				htab.put("Title", currRow.getTitle());
				htab.put("Church", currRow.getChurch());
				htab.put("Filetype", Integer.toString(currentTypeFilter));
				
				// only add metadata to the library for the MP menu entry
				String addMetadata = "no";
				if (((String)item.getTitle()).contains(getResources().getText(R.string.download_MenuCopyToSD_MP)))
				{
					Ln.d("saDownloadActivity - yes, add metadata to library" + item.getTitle());
					addMetadata = "yes";
				}
				else
				{
					Ln.d("saDownloadActivity - NO - do not add metadata to library: " + item.getTitle());
				}
				htab.put("Metadata", addMetadata);
				
				htab.put("TargetDir", "public");
				// The copy runs as an async task. Only failures while building or starting it
				// reach the catch below and its toast.
				new saCopyFileTask().execute(htab);
			}
			catch (Exception e)
			{
				Ln.d(e, "CopyToSD failed");
				Toast.makeText(saDownloadActivity.this, R.string.download_copytosd_failed, Toast.LENGTH_SHORT).show();
			}
		}
		return false;
	}
	
	/**
	 * Restarts this activity with no animation. With CLEAR_TOP and the default launch mode, the
	 * running instance is finished and a new one is created, which rebuilds everything and reopens
	 * the saved tab.
	 */
	private void reboot()
	{
		Intent intent = new Intent(this, saDownloadActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		saveTabPos();
		startActivity(intent);
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Linear scan by raw sermon id that returns true at the first match; an empty list gives
	 * false.
	 */
	private Boolean downloadsHasSermon(String sid) {
		for(int i = 0; i < this.downloads.size(); i++) {
			if (this.downloads.get(i).getSermonid().equals(sid))
				return true;
		}
		return false;
	}
	
	/**
	 * Paired with onResume. The cast and grouping receivers stay registered until onDestroy.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		this.unregisterReceiver(this.download_receiver);
		this.unregisterReceiver(this.service_receiver);
	}

	/**
	 * Receivers are registered again, then tab counts, background and list are refreshed in that
	 * order. An old database schema makes refreshBackgroundChoice throw, which is logged here.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		registerReceiver(
				this.download_receiver, 
				new IntentFilter("com.calverel.android.sermons.downloads.ASYNC_EVENT"));
		
		registerReceiver(
				this.service_receiver, 
				new IntentFilter("com.calverel.android.sermons.service.STATE_CHANGE.goodnewsofjesus"));

		Ln.d("saDownloadActivity - onResume() called");
		findViewById(R.id.downloadLayout);
				
		this.updateDlCountInTabs();
		
		try
		{
			this.refreshBackgroundChoice();
		}
		catch (SQLiteException e)
		{
			Ln.d(e, "refreshBackgroundChoice: old downloads database");
		}
		
		Ln.d("saDownloadActivity - onResume() reloading list");

		reloadDownloadsList(); 
	}
	
	/**
	 * Stores the selected tab position, 0 to 2, in this activity's private preferences under a key
	 * taken from a string resource; commit writes it before returning.
	 */
	private void saveTabPos()
	{
		SharedPreferences.Editor editor = this.getPreferences(Activity.MODE_PRIVATE).edit();
			
		int pos = getActionBar().getSelectedTab().getPosition();
		editor.putInt(getResources().getString(R.string.download_last_tab), pos);
		editor.commit();
		
		Ln.d("saDownloadActivity - saveTabPos() saved tab pos as = " + pos);
	}
	
	/**
	 * Saves the tab, then unregisters all four receivers, each in its own try block. Unregistering
	 * one that is not registered, such as download_receiver after onPause, throws
	 * IllegalArgumentException.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Ln.d("saDownloadActivity - onDestroy() saving tab...");
		saveTabPos();
		Ln.d("saDownloadActivity - ... done");
		
		// do not leak receivers; they may already be unregistered
		try
		{
			unregisterReceiver(this.download_receiver);
		}
		catch (IllegalArgumentException e)
		{
			// it's ok, ignore this error
		}
		try
		{
			unregisterReceiver(this.group_chosen_receiver);
		}
		catch (IllegalArgumentException e)
		{
			// it's ok, ignore this error
		}
		try
		{
			unregisterReceiver(this.service_receiver);
		}
		catch (IllegalArgumentException e)
		{
			// it's ok, ignore this error
		}
		try
		{
			unregisterReceiver(this.chromecast_receiver);
		}
		catch (IllegalArgumentException e)
		{
			// it's ok, ignore this error
		}
		
		// Closes the database opened in onCreate.
		if (sermondb != null)
			sermondb.close();
	}
	

	class DownloadObserver implements Observer
	{
		public DownloadObserver()
		{
			super();
		}
		
		@Override
		public void update(Observable observable, Object data)
		{
			
		}
	};
	
	/**
	 * setChanged must come first, because Observable.notifyObservers does nothing unless the
	 * changed flag is set.
	 */
	class DownloadObservable extends Observable 
	{
        public void finishedDownloading() 
        {
        	this.setChanged();
            this.notifyObservers();
        }
	}
	
	/**
	 * Resolves the name inside the app's files directory and shows a toast if the file is missing.
	 * It dumps at most the first 1024 bytes, so a 300-byte file dumps 300 and a 5000-byte file
	 * dumps 1024. Lines hold 16 bytes, or 8 on phone screens, which makes 64 or 128 lines for 1024
	 * bytes.
	 */
	private void doHexDump(final String filePath)
	{
		String hexString = "";
		final File theFile = getBaseContext().getFileStreamPath(filePath);
		if (theFile.exists() == false)
		{
			Ln.d("File not found: " + filePath);
			Toast.makeText(saDownloadActivity.this, getResources().getString(R.string.download_file_not_found) + " " + filePath, Toast.LENGTH_SHORT).show();
			return;
		}

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.hexdump);
		dialog.setTitle(getResources().getString(R.string.download_hexdump_title));
		
		{
			try
			{
				Ln.d("Hex dump:");
				
				int sz = (int)theFile.length();
				int upto = 1024;
				
				// dump at most the first 1024 bytes
				if (sz > upto)
					sz = upto;
				
				int bytesperline = 16;
				
				// fewer bytes per line on phone screens
				if (saWebViewActivity.isPhoneScreen() == true)
					bytesperline = 8; 
				
				hexString = HexDump.stringDumpHex(theFile.getAbsolutePath(), 0, sz, bytesperline);
			}
			catch (Exception e)
			{
				Ln.d(e, "can't do hex dump - general error");
				hexString = getResources().getString(R.string.download_hexdump_general_error);
			}
			catch (OutOfMemoryError e)
			{
				Ln.d(e, "can't do hex dump - not enough memory");
				hexString = getResources().getString(R.string.download_hexdump_oome_error);
			}
		}
		
		// The shown text and the emailed text both start with the file's absolute path.
		final String hexStr = theFile.getAbsolutePath() + "\n\n" + hexString;
		
		final TextView txt = (TextView)dialog.findViewById(R.id.hex);
		txt.setText(hexStr);
		txt.setMovementMethod(new ScrollingMovementMethod());
		
		final Button emailBtn = (Button)dialog.findViewById(R.id.email);
		emailBtn.setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						// Sends the dump text through a chooser limited by the message/rfc822
						// type, then closes the dialog.
						final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("message/rfc822");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] {getResources().getString(R.string.download_hexdump_email_developer)});
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.download_hexdump_email_subject));
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, hexStr);              
						startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.download_hexdump_chooser)));
						dialog.dismiss();
					}
				});
		
		final Button closeBtn = (Button)dialog.findViewById(R.id.close);
		closeBtn.setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						dialog.dismiss();
					}
				});
		
		dialog.show();		
	}
	
	/**
	 * Plays the row at a list position. MP4 files go to an external video player, PDF files go to
	 * a PDF viewer, and anything else goes to saService with the player screen opened.
	 */
	private void playSermon(final int position)
	{
		final DownloadRowInfo info = downloads.get(position);
		if (info == null)
		{
			Ln.d("Info is null, that should not be possible.");
			return;
		}
		Ln.d("Download play: " + info.getFile());
		// Rows built by reloadDownloadsList are all marked finished, so this returns only for rows
		// whose finished flag is false.
		if (!info.getFinished())
		{
			Ln.d("File is still downloading.");
			return;
		}

		final File theFile = getBaseContext().getFileStreamPath(info.getFile());
		if (theFile.exists())
		{
			Ln.d("File exists: " + theFile.getAbsolutePath());
			Ln.d("File size: " + theFile.length());
			
			// video files go to an external player
			if (theFile.getAbsolutePath().endsWith(".mp4"))
			{
				// only allow one player at a time
		  		final Intent shutdownCast = new Intent("com.calverel.android.sermons.service_chromecast.REBROADCAST");
				shutdownCast.putExtra("rebroadcast", "shutdown");
				sendBroadcast(shutdownCast);    
	    		
				stopService(new Intent(this, saService.class));
			
		        Ln.d ("starting to play download: " + theFile.getAbsolutePath());

		        this.disableNowPlayingButton();
		        
				// The external player cannot read the app's private file directly. It receives a
				// content URI from the FileProvider whose authority is the package name plus
				// ".files", together with a read grant.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				// the player reads the app's private file through the app's file provider
				intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".files", theFile), "video/*");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(intent);			
			}
			else if (theFile.getAbsolutePath().endsWith(".pdf"))
			{
				try
				{
					PDFTools.openPDF(this, theFile);
				} 
				catch (ActivityNotFoundException e) 
				{
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(this.getApplicationContext().getResources().getText(R.string.string_NoPDFTitle));
					builder.setMessage(this.getApplicationContext().getResources().getText(R.string.string_NoPDFText));
					final AlertDialog alert = builder.create();
					alert.setButton(this.getResources().getText(R.string.string_Ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// do nothing
						}
					});
					alert.show();					
				}
			}
			else
			{
				// only allow one player at a time
		  		final Intent shutdownCast = new Intent("com.calverel.android.sermons.service_chromecast.REBROADCAST");
				shutdownCast.putExtra("rebroadcast", "shutdown");
				sendBroadcast(shutdownCast);    
				// The running service is stopped first, then started again with this file's path,
				// sermon id and the "download" flag.
				stopService(new Intent(this, saService.class));
				
				final Intent i = new Intent(this, saService.class);
				i.putExtra("Url", theFile.getAbsolutePath());
				i.putExtra("SID", info.getSermonid());
				i.putExtra("download", "yes");
				startService(i);
	            			
				startActivity(new Intent(this, saServiceViewActivity.class));
				
			}

		}
		else
		{
			Ln.d("File not found: " + info.getFile());
			Toast.makeText(saDownloadActivity.this, getResources().getString(R.string.download_file_not_found) + " " + info.getFile(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Two view types: headers (0) and sermon rows (1). Headers are disabled, so only sermon rows
	 * respond to clicks.
	 */
	private class DownloadAdapter extends ArrayAdapter<DownloadRowInfo>
	{
        private List<DownloadRowInfo> items;
        private Context context;
        /**
         * Obtained from the enclosing activity's getSystemService when the adapter is constructed.
         */
        private LayoutInflater mInflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        public DownloadAdapter(Context context, int textViewResourceId,
        		List<DownloadRowInfo> objects)
        {
            super(context, textViewResourceId, objects);
            this.items = objects;
            this.context = context; 
        }
        
        
    	/**
    	 * The returned type must stay below getViewTypeCount, which is 2.
    	 */
    	@Override
    	public int getItemViewType(int position)
    	{
            if (this.items.get(position).getHeader() == true)
            	return 0; // header
            else
            	return 1; // default / regular
    	}
    	
    	
    	/**
    	 * Returning false for headers keeps clicks, and so playSermon, off header positions.
    	 */
    	@Override
    	public boolean isEnabled(int position)
    	{
    		return (!this.items.get(position).getHeader());
    	}
    	
    	@Override
    	public boolean areAllItemsEnabled ()
    	{
    		return false; // header rows are not
    	}
    	
    	@Override
        public int getViewTypeCount()
    	{
            return 2; // header and regular row
    	}
    	
    	/**
    	 * convertView is not reused when inflation succeeds: headers, downloading rows and
    	 * finished rows each inflate a fresh layout.
    	 */
    	@Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
			Ln.d("downloads getView() - called");

			DownloadRowInfo item = this.items.get(position);
			
			if (item.getHeader() == true)
			{				
				final String head_txt = item.getHeaderText().toUpperCase();
				
				Ln.d("downloads getView() *** header = " + head_txt );
				
				View v = mInflater.inflate(R.layout.download_header, null);
				final TextView hdr = (TextView)v.findViewById(R.id.download_header);
				hdr.setText(head_txt);
				return v;				
			}
			
			Ln.d("downloads getView() ***"); 
			Ln.d("downloads getView() -  sermon=" + item.getSermonName());
			Ln.d("downloads getView() - speaker=" + item.getSpeaker());
			Ln.d("downloads getView() -  church=" + item.getChurch());
			
            View v = convertView;
        	Ln.d("downloads getView() - position is " + position);
			Ln.d("downloads getView() ***"); 

			if (item.getFinished())
			{
				Ln.d("downloads getView() - DOWNLOAD FINISHED");
			}
			else
			{
				Ln.d("downloads getView() - DOWNLOAD IN PROGRESS");
			}
			
			Ln.d("downloads getView() - Talking to the task");
			
			Ln.d("downloads getView() - in-progress downloads: " + saDownloadAsyncTask.getDownloadInProgressCount());
			
			// Built with the same letter rule as onCreateContextMenu, so both look up the same
			// download.
			String combinedSID = item.getSermonid() + saDbCommon.getLetterForType(currentTypeFilter);
			
			if (saDownloadAsyncTask.isSIDDownloading(combinedSID) == true)
				Ln.d("downloads getView() - sermonid " + item.getSermonid() + " is downloading: " + combinedSID); 
			else
				Ln.d("downloads getView() - sermonid " + item.getSermonid() + " not downloading: " + combinedSID);

			Ln.d("downloads getView() - Finished talking to task");
			
			// is this sermon downloading? then show a progress bar
			if (saDownloadAsyncTask.isSIDDownloading(combinedSID) == true)
			{
				v = mInflater.inflate(R.layout.download_progress_bar, null);

				currentProgressBar = (ProgressBar)v.findViewById(R.id.progressBar1);
				currentProgressBar.setProgress(saDownloadAsyncTask.getProgressForSID(combinedSID));
				// keep the progress bar updated from a separate thread
				new Thread(new saDownloadProgressRunnable(currentProgressBar, combinedSID)).start();
			}
			else
			{
				try
				{
					v = mInflater.inflate(R.layout.download_progress_bar_finished, null);
				}
				catch (OutOfMemoryError e)
				{
					Ln.d(e, "Out of memory");
					try
					{
						Toast.makeText(saDownloadActivity.this, R.string.string_oome, Toast.LENGTH_SHORT).show();
					}
					catch (OutOfMemoryError e2)
					{
						// give up
					}
					saDownloadActivity.this.finish();
				}
				
		        TextView churchStr = (TextView)v.findViewById(R.id.church);
		        churchStr.setText(item.getChurch());

				ImageView righticon = (ImageView)v.findViewById(R.id.righteffect);
		        // The right-hand icon follows the type filter: 3 shows text, 2 shows video, and
		        // anything else shows audio.
		        switch (currentTypeFilter)
		        {
		        	case 3:
		        		righticon.setImageDrawable(getResources().getDrawable(R.drawable.sa2014download_list_text));
		        		break;
		        	case 2:
		        		righticon.setImageDrawable(getResources().getDrawable(R.drawable.sa2014download_list_video));
		        		break;
		        	default:
		        		righticon.setImageDrawable(getResources().getDrawable(R.drawable.sa2014download_list_audio));
		        		break;
		        }
			}
			
	        TextView sermonTitle = (TextView)v.findViewById(R.id.sermonTitle);
	        sermonTitle.setText(item.getSermonName());

	        final TextView speakerStr = (TextView)v.findViewById(R.id.speakerName);
	        speakerStr.setText(item.getSpeaker());
	        
	        ImageView speakerImage = (ImageView)v.findViewById(R.id.speakerIcon);

			// A null bitmap leaves the image the layout already holds.
			final Bitmap speakerBmp = saCommon.getSpeakerImage(item.getImageFile(), item.getSermonid(),saDownloadActivity.this.getBaseContext(), true);
			if (speakerBmp != null)
				speakerImage.setImageBitmap(speakerBmp);

			v.invalidate();
			
			Ln.d("downloads getView() - ended");
            
        	return v;
        }

	}

	/**
	 * Tab counts are always refreshed. The list is rebuilt only when both downloads and m_adapter
	 * exist, which is not yet the case during onCreate.
	 */
	private void reloadDownloadsList()
	{
		this.updateDlCountInTabs();
		
		if (downloads != null)
		if (m_adapter != null)
		{
			// clear out our existing list of downloads
			m_adapter.clear();
			
			// look through the database, only insert the download rows that match our tab mode
			Cursor c;
			try
			{
				// m_adapter.clear() has already emptied the shared list, so an unreadable database
				// leaves the list empty.
				c = this.sermondb.fetchSermonsWithType(currentTypeFilter);
			}
			catch (SQLiteException e)
			{
				// an old downloads database: the list stays empty
				Ln.d(e, "reloadDownloadsList: old downloads database");
				return;
			}
			
			// Control break: a header is inserted whenever the caption differs from the previous
			// one, so rows with equal captions must be adjacent in the cursor to share a header.
			// For speakers A, A, B the result is header A, row, row, header B, row.
			String lastHeaderCaption = "";
			String currentCaption = "";
			DownloadRowInfo lastHeaderRowInfo = null;
			
			int sermonsInTheCurrentGroup = 0;
			
			while(c.moveToNext())
			{
				
				final String speaker = c.getString(c.getColumnIndex("speaker")); 
				final String church = c.getString(c.getColumnIndex("church"));
				
				// Groupings 0 and 2 use the speaker and 1 and 3 use the church. Any other value
				// keeps the previous caption, which starts as "", so no header is ever inserted.
				switch (saDownloadGrouping.getChosenGrouping(this))
				{
				case 0:
				case 2:
					currentCaption = speaker;
					break;
				case 1:
				case 3:
					currentCaption = church;
					break;
				default:
					break;
				}
				
				if (!( lastHeaderCaption.equals(currentCaption)))
				{
					Ln.d("reloadDownloadsList control break, new group: " + currentCaption);
					// insert a header row for the new group
					DownloadRowInfo headerRow = new DownloadRowInfo();
					headerRow.setHeader();
					headerRow.setHeaderText(currentCaption);
					downloads.add(headerRow);
					
					// When a new group starts, the previous header's speaker field gets that
					// group's count appended, for example " (2)" for group A above.
					if (lastHeaderRowInfo != null)
					{
						lastHeaderRowInfo.setSpeaker(lastHeaderRowInfo.getSpeaker() + " (" + sermonsInTheCurrentGroup + ")");
					}
					
					lastHeaderRowInfo = headerRow;
					
					lastHeaderCaption = currentCaption;
					sermonsInTheCurrentGroup = 0;
				}
				// Counts the sermon rows in the open group, reset to 0 at each header.
				sermonsInTheCurrentGroup = sermonsInTheCurrentGroup + 1;

				DownloadRowInfo downloadRowInfo = new DownloadRowInfo();
	
				downloadRowInfo.setSermonid(c.getString(c.getColumnIndex("sermonid")));
				downloadRowInfo.setTitle(c.getString(c.getColumnIndex("title")));
				downloadRowInfo.setSpeaker(c.getString(c.getColumnIndex("speaker")));
				downloadRowInfo.setChurch(c.getString(c.getColumnIndex("church")));
				downloadRowInfo.setImageFile(c.getString(c.getColumnIndex("imagefile")));
				downloadRowInfo.setFile(c.getString(c.getColumnIndex("mediafile")));
				downloadRowInfo.setFinalFileSize(c.getInt(c.getColumnIndex("filesize")));
				// Every row read from the database counts as finished.
				downloadRowInfo.setFinished(true);	
				Ln.d("reloadDownloadsList loading: " + downloadRowInfo.getSermonid());
				Ln.d("reloadDownloadsList          " + downloadRowInfo.getTitle());
				Ln.d("reloadDownloadsList          " + downloadRowInfo.getSpeaker());

				downloads.add(downloadRowInfo);
			}
			
			// close the last header
			if (lastHeaderRowInfo != null)
			{
				Ln.d("reloadDownloadsList - last header = " + lastHeaderRowInfo.getSpeaker() + " (" + sermonsInTheCurrentGroup + ")");
				// The loop never closes the last group, so its count, for example " (1)" for group
				// B, is appended here.
				lastHeaderRowInfo.setSpeaker(lastHeaderRowInfo.getSpeaker() + " (" + sermonsInTheCurrentGroup + ")");
			}
			
			c.close();

			if (m_adapter != null)
			{
				Ln.d("reloadDownloadsList - m_adapter refreshed");
	  		
				m_adapter.notifyDataSetChanged();
				this.saListView.invalidateViews();
			
			}
			else
			{
				Ln.d("reloadDownloadsList - m_adapter is null? huh?");
			}
			
			// Also refreshes the adapter and chooses the background for the newly filled list.
			this.refreshBackgroundChoice();
			
			// Shows the database count for the current type. For example, 4 audio sermons give
			// "<audio count label> (4)".
			final TextView txt = (TextView)findViewById(R.id.downloadText);

			if (currentTypeFilter == 1)
					txt.setText(getResources().getText(R.string.abTabDlAudioCount) + " (" + this.sermondb.countSermonsWithType(1) + ")");
			else if (currentTypeFilter == 2)
				txt.setText(getResources().getText(R.string.abTabDlVideoCount) + " (" + this.sermondb.countSermonsWithType(2) + ")");
			else if (currentTypeFilter == 3)
				txt.setText(getResources().getText(R.string.abTabDlPDFCount) + " (" + this.sermondb.countSermonsWithType(3) + ")");
			
			
		}
	}

}
