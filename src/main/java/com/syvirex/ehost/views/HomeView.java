/*
 * Builds the home screen. It has a search field that jumps to the search tab, shortcut buttons
 * into saved-list tabs and the help and legal pages, up to five recent searches, and a library
 * credit line. The recent list is rebuilt from DataStore's search history in dataStoreUpdate,
 * which the constructor also calls once to fill it at first. Each recent button keeps its position
 * in mRecent, and tapping one runs that search in the search tab.
 */
package com.syvirex.ehost.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syvirex.ehost.R;
import com.syvirex.ehost.app.DataStore;
import com.syvirex.ehost.mfplatform.MFAPI;

import org.json.JSONArray;

public class HomeView extends ScreenView implements DataStore.DataStoreDelegate
{
	class RecentClickListener extends ClickListener
	{
		/**
		 * A position in mRecent, not in the search history, because duplicates are skipped when
		 * the list is built.
		 */
		int mIndex;
		
		RecentClickListener(int index) {
			mIndex=index;
		}
		
		public void onClick()
		{
			// Tab 1's root screen is cast to SearchView, so it must be one.
			SearchView s=(SearchView)goTabAndPopToRootScreen(1);
			s.goSearch(mRecent.optString(mIndex));
		}
	}
	
	public void goHelp(){
		getTabView().slideIn(new HelpView(getContext(), false));
	}
	
	/**
	 * Distinct recent search strings in display order; dataStoreUpdate rebuilds it and
	 * RecentClickListener reads it.
	 */
	JSONArray mRecent;
	
	public HomeView(Context context) {
		super(context, true, R.layout.home);
		
		EditText e=(EditText)findViewById(R.id.search);
		e.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean b) {
		    	if (b) {
		    		// Gaining focus switches to the search tab and focuses its field instead of
		    		// taking typing here.
		    		SearchView s=(SearchView)goTabAndPopToRootScreen(1);
		    		s.focusSearch();
		    	}
		    }
		});
		
		findViewById(R.id.b1).setOnClickListener(new ClickListener() {
			public void onClick() {
				SavedListView s=(SavedListView)goTabAndPopToRootScreen(3);
				s.setMode(true, false);
			}
		});		
		
		findViewById(R.id.b2).setOnClickListener(new ClickListener() {
			public void onClick() {
				// b2 and b3 both go to tab 4 and differ only in the flags passed to setMode.
				SavedListView s=(SavedListView)goTabAndPopToRootScreen(4);
				s.setMode(false, false); 
			}
		});
		
		findViewById(R.id.b3).setOnClickListener(new ClickListener() {
			public void onClick() {
				SavedListView s=(SavedListView)goTabAndPopToRootScreen(4);
				s.setMode(false, true);
			}
		});		
		
		findViewById(R.id.b4).setOnClickListener(new ClickListener() {
			public void onClick() {
				getTabView().slideIn(new HelpView(getContext(), false));
			}
		});		
		
		findViewById(R.id.b5).setOnClickListener(new ClickListener() {
			public void onClick() {
				getTabView().slideIn(new HelpView(getContext(), true));
			}
		});		
		
		DataStore.getSearchHistory().registerDelegate(this);
		dataStoreUpdate();
		
		updateLibraryName();
	}
	
	public void updateLibraryName(){
		String library = MFAPI.MFGetUserData().optString("library");
		if(library == null || library.length() == 0){
			library = "SYVIREX Publishing";
		}
		this.setText(R.id.library_name, "courtesy of " + library);
	}
	
	public void dataStoreUpdate(){
		LinearLayout l=(LinearLayout)findViewById(R.id.links);
		// Old rows are removed first so that repeated updates do not stack duplicate buttons.
		l.removeAllViews();
    	mRecent=new JSONArray();
    	DataStore searchHistory=DataStore.getSearchHistory();
    	int count=searchHistory.getCount();
    	// list up to five distinct recent searches, ignoring case
    	for (int i=0; i<count; i++) {
    		String candidate=searchHistory.getObj(i).optString("search");
    		boolean bFound=false;
    	    for (int j=0; j<mRecent.length(); j++) {
    	    	String s=mRecent.optString(j);
    	    	// For example, if the history holds "Cats", "cats" and "Dogs", only "Cats" and
    	    	// "Dogs" get buttons.
    	    	if (s.compareToIgnoreCase(candidate)==0) {
    	    		bFound=true;
    	    		break;
    	    	}
    	    }    		
    	    if (!bFound) {
    	    	mRecent.put(candidate);
    	    	RelativeLayout r=(RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.recent_link, l, false);
    	    	Button b=(Button)r.findViewById(R.id.recent);
    	    	b.setText(candidate);
    	    	// The index is taken after put, so it points at the candidate just added.
    	    	RecentClickListener c=new RecentClickListener(mRecent.length()-1);
    	    	b.setOnClickListener(c);
    	    	l.addView(r);
    	    	
    	    	// The loop stops after the fifth distinct entry, so older history beyond that is
    	    	// not scanned.
    	    	if (mRecent.length()==5)
    	    		break;
    	    }    	    
    	}
	}
}
