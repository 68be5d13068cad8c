/*
 * Shows one of four DataStore lists in a two-tab screen, searches or articles, taken from the
 * history stores in history mode and from the saved stores otherwise. The mode and the selected
 * tab together pick the store through getDataStore. setAdapter rebuilds the whole list from that
 * store's count, one row per index, and reallocates a matching mbDelete array. In edit mode taps
 * toggle delete marks, and the tray's buttons clear, select or remove marked entries; otherwise a
 * tap reruns a search or opens an article. The view listens to its stores and rebuilds on any
 * change, except during a batch delete.
 */
package com.syvirex.ehost.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syvirex.ehost.R;
import com.syvirex.ehost.app.ArticleData;
import com.syvirex.ehost.app.CustomCells;
import com.syvirex.ehost.app.DataStore;
import com.syvirex.ehost.app.Utils;
import com.syvirex.ehost.ui.RListAdapter;
import com.syvirex.ehost.ui.RSectionAdapter;

import org.json.JSONObject;

public class SavedListView extends ScreenView implements
		DataStore.DataStoreDelegate {
	
	/**
	 * True when rows come from the search and item history stores rather than the saved stores. It
	 * also hides the Email button and gives search rows a date.
	 */
	boolean	mbHistoryMode;
	boolean	mbEditMode;
	/**
	 * 0 for the searches tab and 1 for the articles tab; the adapter and getDataStore read it
	 * through getSelectedTab.
	 */
	int		mSelectedTab;
	RSectionAdapter	mAdapter;
	RListAdapter	mListAdapter;
	/**
	 * Delete marks indexed like the rows of the current store. Every setAdapter call replaces it
	 * with an all-false array whose length is getCount at that moment.
	 */
	boolean[]	mbDelete;
	/**
	 * Set while a batch delete runs, so dataStoreUpdate does not rebuild the list and replace
	 * mbDelete after each single remove.
	 */
	boolean		mbSkipUpdates;
	
	public SavedListView( Context context, boolean bHistoryMode, boolean bArticles )
	{
		// Passing true wraps the saved_list layout in the title bar layout.
		super( context, true, R.layout.saved_list );
		
		mbHistoryMode = bHistoryMode;
		mbEditMode = false;
		
		String	tab1 = "Saved Searches";
		String	tab2 = "Saved Articles";
		
		mbSkipUpdates = false;
		
		if ( mbHistoryMode )
		{
			tab1 = "Recent Searches";
			tab2 = "Recent Articles";
		}
		
		RadioButton	r1 = (RadioButton)findViewById( R.id.r1 );
		RadioButton	r2 = (RadioButton)findViewById( R.id.r2 );
		
		r1.setText( tab1 );
		r2.setText( tab2 );
		
		r1.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
			{
				// Unchecking also calls this listener, so only the button being checked changes
				// the tab.
				if ( isChecked )
				{
					mSelectedTab = 0;
					updateSendButton();
					setAdapter();
				}
			}
		} );

		r2.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
			{
				if ( isChecked )
				{
					mSelectedTab = 1;
					updateSendButton();
					setAdapter();
				}
			}
		} );
		
		// Checking a button fires its listener only if it was not already checked; setAdapter at
		// the end of the constructor builds the list in either case.
		if ( bArticles )
		{
			mSelectedTab = 1;
			r2.setChecked( true );
		}
		else
		{
			mSelectedTab = 0;
			r1.setChecked( true );
		}
		
		DataStore	dataStore = getDataStore();
		
		// Both stores of the current mode are registered, so a change to either tab's list reaches
		// dataStoreUpdate; setMode swaps these registrations when the mode changes.
		if ( mbHistoryMode )
		{
			DataStore.getSearchHistory().registerDelegate( this );
			DataStore.getItemHistory().registerDelegate( this );
		}
		else
		{
			DataStore.getSavedItems().registerDelegate( this );
			DataStore.getSavedSearches().registerDelegate( this );
		}

		dataStore.registerDelegate( this );
		
        Button	clear = (Button)this.findViewById( R.id.button_clear );
        
        clear.setOnClickListener( new ClickListener()
        {
        	@Override
        	public void onClick()
        	{
        		DataStore	d = getDataStore();
        		
        		// mbDelete was sized to this same count by the last setAdapter, so the indices
        		// stay in range.
        		for ( int i = 0; i < d.getCount(); i++ )
        		{
        			mbDelete[i] = false;
        		}
        		
        		mListAdapter.update();
        	}
        } );
        
        Button	selectAll = (Button)this.findViewById( R.id.button_select_all );
        
        selectAll.setOnClickListener( new ClickListener()
        {
        	@Override
        	public void onClick()
        	{
        		DataStore	d = getDataStore();
        		
        		for ( int i = 0; i < d.getCount(); i++ )
        		{
        			mbDelete[i] = true;
        		}
        		
        		mListAdapter.update();
        	}
        } );
        
        Button	doDelete = (Button)this.findViewById( R.id.button_do_delete );
        
        doDelete.setOnClickListener( new ClickListener()
        {
        	@Override
        	public void onClick()
        	{
        		// Without this flag each remove would trigger dataStoreUpdate, which rebuilds the
        		// list and replaces mbDelete partway through the loop.
        		mbSkipUpdates = true;
        		DataStore d = getDataStore();
        		int count = d.getCount();
        		
        		// Walks from the end so that removing index i does not shift entries still to be
        		// checked. With marks at 1 and 3 in a list of 5, index 3 goes first and then index
        		// 1, and both are the intended entries.
        		for ( int i = count-1; i >= 0; i-- )
        		{
        			if ( mbDelete[i] )
        			{
        				d.remove( i );
        			}
        		}
        		
        		mbSkipUpdates = false;
        		// One rebuild after all removals, which also resets every mark to false.
        		setAdapter();
        	}
        } );
        
        // Builds the list even when neither radio listener fired.
        setAdapter();
	}
	
	/**
	 * Setting a radio button that is already checked fires no listener. So the state is applied
	 * and the list rebuilt directly, before the buttons are synced. A change of history mode also
	 * renames the tabs and listens to the new mode's stores in place of the old ones.
	 */
	public void setMode( boolean bHistoryMode, boolean bArticles )
	{
		if ( bHistoryMode != mbHistoryMode )
		{
			( (RadioButton)findViewById( R.id.r1 ) ).setText( bHistoryMode ? "Recent Searches" : "Saved Searches" );
			( (RadioButton)findViewById( R.id.r2 ) ).setText( bHistoryMode ? "Recent Articles" : "Saved Articles" );
			
			DataStore.getSearchHistory().unregisterDelegate( this );
			DataStore.getItemHistory().unregisterDelegate( this );
			DataStore.getSavedItems().unregisterDelegate( this );
			DataStore.getSavedSearches().unregisterDelegate( this );
			
			( bHistoryMode ? DataStore.getSearchHistory() : DataStore.getSavedSearches() ).registerDelegate( this );
			( bHistoryMode ? DataStore.getItemHistory() : DataStore.getSavedItems() ).registerDelegate( this );
		}
		
		mbHistoryMode = bHistoryMode;
		mSelectedTab = bArticles ? 1 : 0;
		
		updateSendButton();
		setAdapter();
		
		RadioButton	r1 = (RadioButton)findViewById( R.id.r1 );
		RadioButton	r2 = (RadioButton)findViewById( R.id.r2 );
		
		if ( bArticles )
		{
			r2.setChecked( true );
		}
		else
		{
			r1.setChecked( true );
		}
	}
	
	/**
	 * Shows the Email button in the tab bar's left slot only for the saved-articles list outside
	 * edit mode, and hides it in every other case. Returns early while the screen has no tab view,
	 * as during the constructor.
	 */
	void updateSendButton()
	{
		if ( getTabView() == null )
			return;
		
		Button	sendButton = (Button)getTabView().findViewById( R.id.left_button );
		
		if ( sendButton == null )
			return;
		
		if ( mbEditMode || mbHistoryMode || mSelectedTab != 1 )
		{
			sendButton.setVisibility( View.GONE );
		}
		else
		{
			sendButton.setVisibility( View.VISIBLE );
			sendButton.setText( "Email" );
			// The listener is installed again each time the button is shown.
			sendButton.setOnClickListener( new ClickListener()
			{
				@Override
				public void onClick()
				{
					// Show Email view
					boolean bCanSendMail = ArticleView.canSendEmail( getContext() );
					
					if ( !bCanSendMail )
					{
						String message = "Device not configured to send e-mail.";
						String title = "";
						
						showOkAlert( title, message, null );
					}
					else
					{
						getMainView().addViewSlideUp( new EmailArticlesView( getContext() ) );
					}
				}
			} );
		}
	}
	
	/**
	 * In saved mode the screen starts outside edit mode, which also installs the Edit button;
	 * history mode gets no Edit button here.
	 */
	@Override
    public void onCreate()
    {
        if ( !mbHistoryMode )
        {
        	onEditDone();
        }
        
        updateSendButton();
    }
	
	/**
	 * Leaves edit mode by hiding the delete tray, redrawing rows without marks and turning the tab
	 * bar's right button into Edit, which calls onEdit. It dereferences getTabView, so the screen
	 * must already be attached to a tab view.
	 */
	public void onEditDone()
	{
		View editTray = findViewById( R.id.edit_tray );
		editTray.setVisibility( View.GONE );
		mbEditMode = false;
		updateSendButton();
		setAdapter();
		
		Button	editButton = (Button)getTabView().findViewById( R.id.right_button );
		editButton.setVisibility( View.VISIBLE );
		editButton.setText( "Edit" );
		editButton.setOnClickListener( new ClickListener()
		{
			@Override
			public void onClick()
			{
				onEdit();
			}
		} );
	}
	
	public void onEdit()
	{
		View editTray = findViewById( R.id.edit_tray );
		editTray.setVisibility( View.VISIBLE );
		mbEditMode = true;
		updateSendButton();
		// Rebuilding also replaces mbDelete, so each edit session starts with no marks.
		setAdapter();
		
		Button	editButton = (Button)getTabView().findViewById( R.id.right_button );
		editButton.setVisibility( View.VISIBLE );
		editButton.setText( "Done" );
		editButton.setOnClickListener( new ClickListener()
		{
			@Override
			public void onClick()
			{
				onEditDone();
			}
		} );
	}
	
	/**
	 * Replaces both adapters and the ListView binding on every call instead of updating rows in
	 * place. Each row entry holds null, and update finds its content by index in the current
	 * store.
	 */
	public void setAdapter()
	{
		mAdapter = new RSectionAdapter<Integer>( null )
		{
			@Override
			public int getLayoutId()
			{
				// Articles use the search result row layout; searches use the history item layout.
				boolean	bArticles = getSelectedTab() == 1;
				return bArticles ? R.layout.search_result : R.layout.history_item;
			}
			
			@Override
			public int getLayoutRootId()
			{
				boolean	bArticles = getSelectedTab() == 1;
				return bArticles ? R.id.search_result : R.id.history_item;
			}
			
			@Override
			public void update( View v, int index, Integer data )
			{
				ViewGroup	g = (ViewGroup)v;
				
				// Rows alternate backgrounds by index: 0 gets list1, 1 gets list2, 2 gets list1
				// again.
				g.setBackgroundDrawable( getResources().getDrawable( index % 2 == 0 ? R.drawable.list1 : R.drawable.list2 ) );
				
				if ( getSelectedTab() == 1 )
				{
					// Article rows are built from the store's JSON object and numbered index+1, so
					// the first row shows 1.
					ArticleData ad = new ArticleData( getDataStore().getObj( index ) );
					CustomCells.populate( g, ad, index+1, true );
					
					// hide activity indicator, message and more button
					ProgressBar progress = (ProgressBar)g.findViewById( R.id.activity );
					TextView message = (TextView)g.findViewById( R.id.message );
					Button more = (Button)g.findViewById( R.id.more_button );
					
					progress.setVisibility( View.INVISIBLE );
					message.setVisibility( View.INVISIBLE );
					more.setVisibility( View.INVISIBLE );
				}
				else
				{
					TextView t1 = (TextView)g.findViewById( R.id.item );
					
					if ( mbHistoryMode )
					{
						// History search entries are JSON objects with a "search" text and a
						// "date" value.
						JSONObject d = getDataStore().getObj( index );
						String l = d.optString( "search" );
						long date;
						
						// optLong already yields 0 for a missing or non-numeric date; the catch
						// gives the same 0.
						try { date = d.optLong( "date" ); } catch ( Exception e ) { date = 0; }
						
						t1.setText( l );
						TextView t2 = (TextView)g.findViewById( R.id.date );
						t2.setText( Utils.formatTime( "MM-dd-yyyy", date ) );
					}
					else
					{
						String	l;
						
						// Saved search entries are plain strings, unlike the JSON history entries.
						l = getDataStore().get( index );
						t1.setText( l );
					}
				}
				
				// Delete marks are drawn only in edit mode; outside it the mark views are left as
				// the layout has them.
				if ( mbEditMode )
				{
					View	delete_off = g.findViewById( R.id.delete_off );
					View	delete_on = g.findViewById( R.id.delete_on );
					
					if ( mbDelete[ index ] )
					{
						delete_off.setVisibility( View.INVISIBLE );
						delete_on.setVisibility( View.VISIBLE );
					}
					else
					{
						delete_off.setVisibility( View.VISIBLE );
						delete_on.setVisibility( View.INVISIBLE );
					}
				}
			}
			
			public boolean	isEnabled( Integer data )
			{
				return true;
			}
			
			// In edit mode a tap toggles that row's mark and redraws only that row. Otherwise a
			// search switches to the tab at index 1, which must hold a SearchView as its root
			// screen, and an article slides an ArticleView over this tab.
			public void onItemClick( int index, Integer data )
			{
				if ( mbEditMode )
				{
					mbDelete[ index ] = !mbDelete[ index ];
					mAdapter.update( index, null );
				}
				else if ( mbHistoryMode )
				{
					if ( getSelectedTab() == 0 )
					{
						// History searches read the "search" field of a JSON entry, while saved
						// searches below are plain strings.
						String	search = DataStore.getSearchHistory().getObj( index ).optString( "search" );
						
						// goto search screen
						SearchView	s = (SearchView)goTabAndPopToRootScreen( 1 );
						
						s.goSearch( search );
					}
					else
					{
						// goto article view
						ArticleData	ad = new ArticleData( getDataStore().getObj( index ) );
						getTabView().slideIn( new ArticleView( getContext(), null, 0, ad, false ) );
					}
				}
				else
				{
					if ( getSelectedTab() == 0 )
					{
						// execute search
						String	search = DataStore.getSavedSearches().get( index );
						
						// goto search screen
						SearchView	s = (SearchView)goTabAndPopToRootScreen( 1 );
						
						s.goSearch( search );
					}
					else
					{
						// goto article view
						ArticleData	ad = new ArticleData( getDataStore().getObj( index ) );
						getTabView().slideIn( new ArticleView( getContext(), null, 0, ad, false ) );
					}
				}
			}
			
			public void onItemLongClick( int index, Integer data )
			{
			}
		};
		// A new list adapter is bound each time, so earlier row views are discarded.
		mListAdapter = new RListAdapter( getContext() );
		mListAdapter.addSection( mAdapter );
        ListView lv = (ListView)findViewById(R.id.list);
        mListAdapter.bindToList( lv );

        DataStore	d = getDataStore();
        
        // One null entry per store item; the row index alone links a row to its store entry.
        for ( int i = 0; i < d.getCount(); i++ )
        {
		    mAdapter.add( null, false );
        }

        mbDelete = new boolean[ d.getCount() ];
	}
	
	/**
	 * DataStoreDelegate callback from a registered store; rebuilds the whole list unless a batch
	 * delete is running.
	 */
	public void dataStoreUpdate()
    {
        if ( !mbSkipUpdates )
          setAdapter();
    }
    
    int	getSelectedTab()
    {
    	return mSelectedTab;
    }
    
    /**
     * Maps mode and tab to a store: in history mode tab 0 is search history and tab 1 is item
     * history; in saved mode tab 0 is saved searches and tab 1 is saved items.
     */
    DataStore getDataStore()
    {
    	if ( mbHistoryMode )
    	{
    		return getSelectedTab() == 0 ? DataStore.getSearchHistory() : DataStore.getItemHistory();
    	}
    	else
    	{
    		return getSelectedTab() == 0 ? DataStore.getSavedSearches() : DataStore.getSavedItems();
    	}
    }
}
