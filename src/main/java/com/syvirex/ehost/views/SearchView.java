/*
 * Drives the search screen: a query field, two radio tabs, a paged result list and a
 * landscape-only coverflow that both render rows through updateResult. Pressing Enter, switching
 * tabs or picking a refinement goes through doNewSearch, which hands the text to tab 1's root
 * SearchView; its doSearch builds a SearchData with this view as delegate. SearchData later calls
 * onSuccess or onError, which resize both adapters and refresh the article count and the Refine
 * button. Both adapters always hold one trailing cell beyond the loaded records, used for a
 * spinner, an end message or the More button.
 */
package com.syvirex.ehost.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syvirex.ehost.R;
import com.syvirex.ehost.app.ArticleData;
import com.syvirex.ehost.app.CustomCells;
import com.syvirex.ehost.app.DataStore;
import com.syvirex.ehost.app.SearchData;
import com.syvirex.ehost.app.Utils;
import com.syvirex.ehost.mfplatform.MFAPI;
import com.syvirex.ehost.ui.CoverFlow;
import com.syvirex.ehost.ui.RListAdapter;
import com.syvirex.ehost.ui.RSectionAdapter;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchView extends ScreenView
	implements SearchData.SearchDataDelegate, ClustersView.ClustersDelegate
{
	SearchData	mSearchData;
	/**
	 * Text of the last search actually issued; doSearch puts it back into the field when a blank
	 * query is submitted.
	 */
	String		mLastSearch = "";
	/**
	 * 0 when r1 is checked, 1 when r2 is; doSearch passes (mSelectedTab == 1) as the boolean
	 * argument to SearchData.
	 */
	int			mSelectedTab = 0;
	/**
	 * Mirrors the clear button's visibility so updateClear only calls setVisibility when the state
	 * actually changes.
	 */
	boolean		mbClearVisible = true;
	boolean		mbLandscape = false;

	/**
	 * Shared handler for the More button in the trailing cell; it asks SearchData for the next
	 * page and refreshes both adapters without resizing them, passing the trailing-cell index just
	 * as reloadData does.
	 */
	private ClickListener mMoreClicked = new ClickListener()
	{
		public void onClick()
		{
			mSearchData.more();
			mAdapter.update(mSearchData.getCount(), null);
			mCoverflowAdapter.notifyDataSetChanged();
		}
	};
	
	CoverflowClickListener mCoverflowClickListener = new CoverflowClickListener();
	/**
	 * Opens the tapped coverflow record; the last position is the trailing status cell, so with 5
	 * records and a count of 6 only positions 0–4 open an ArticleView.
	 */
	class CoverflowClickListener implements AdapterView.OnItemClickListener
	{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
        	if (position < (parent.getCount() - 1))
        	{
        		getTabView().slideIn(new ArticleView(getContext(), mSearchData, position, null, true));
        	}
        }
	}

	public SearchView(Context context)
	{
		super(context, true, R.layout.search);

		// Setup the edit text view
		EditText et = (EditText) findViewById(R.id.search);
		
		// Focus change listener, show or hide the search overlay
		et.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					// Gaining focus brings up the soft keyboard and the grey overlay; losing
					// focus, e.g. through the Back key or a finished search, hides the overlay
					// again.
					InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					EditText et = (EditText) findViewById(R.id.search);
					mgr.showSoftInput(et, 0);
					showSearch(true);
				}
				else
				{
					showSearch(false);
				}
			}
		});
		
		// Text changed listener
		et.addTextChangedListener(new TextWatcher()
		{
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
            	// Runs on every edit so the clear button appears as soon as the field has text and
            	// disappears when it is emptied.
            	updateClear();
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
		});
	
		// Key listener
		et.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean result = false;
				// Acts only on key-up, so a single Enter press starts exactly one search; blank
				// queries are not written to the history, but doNewSearch still runs so doSearch
				// can restore the previous text.
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
					event.getAction() == KeyEvent.ACTION_UP)
				{
					result = true;
					requestFocus();
					
					String search = getSearch();
					if (search.length() > 0)
					{
						logHistory(search);
					}
					doNewSearch();
				}
				return result;
			}
		});
		
		// Radio button listeners
		RadioButton r1 = (RadioButton) findViewById(R.id.r1);
		RadioButton r2 = (RadioButton) findViewById(R.id.r2);
		// r1 is checked before its listener is attached, so building the view does not fire a
		// search.
		r1.setChecked(true);
		r1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean bChecked)
			{
				if (bChecked)
				{
					mSelectedTab = 0;
					doNewSearch();
				}
			}
		});
		r2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean bChecked)
			{
				if (bChecked)
				{
					mSelectedTab = 1;
					doNewSearch();
				}
			}
		});
		
		// Clear button
		Button clear = (Button) findViewById(R.id.button_clear);
		// The field starts empty, so the clear button starts hidden and the flag must agree with
		// it.
		mbClearVisible = false;
		clear.setVisibility(View.INVISIBLE);
		clear.setOnClickListener(new ClickListener()
		{
			public void onClick()
			{
				// Clearing empties the field and focuses it, which through the focus listener also
				// shows the search overlay.
				focusSearch();
			}
		});
		
	    // List Section
		mAdapter = new RSectionAdapter<Integer>(null)
		{
	        public int getLayoutId()
	        {
	            return R.layout.search_result;
	        }
	        public int getLayoutRootId()
	        {
	            return R.id.search_result;
	        }
	        public void update(View v, int index, Integer info)
	        {
	        	ViewGroup g = (ViewGroup) v;
	            // Rows alternate backgrounds by index parity: even rows use list1 and odd rows use
	            // list2.
	            g.setBackgroundDrawable(getResources().getDrawable((index % 2) == 0 ? R.drawable.list1 : R.drawable.list2));
	            updateResult(g, index, true);
	        }
	        public void onItemClick(int index, Integer section)
	        {
	        	int count = mSearchData.getCount();
	        	// Index equal to the record count is the trailing status cell, which must not open
	        	// an article.
	        	if (count != index)
	        	{
	        		getTabView().slideIn(new ArticleView(getContext(), mSearchData, index, null, true));
	        	}
	        }
	        public boolean isEnabled(Integer section)
	        {
	        	return true;
	        }
	        public void onItemLongClick(int position, Integer data)
	        {
	        }
	    };
	    
	    // List view adapter
	    RListAdapter listAdapter = new RListAdapter(getContext());
        listAdapter.addSection(mAdapter);

        // Set the list adapter
        ListView lv = (ListView) findViewById(R.id.list);
        listAdapter.bindToList(lv);
		
		// Coverflow
		CoverFlow cf = (CoverFlow) findViewById(R.id.coverflow);
		cf.setOnItemClickListener(mCoverflowClickListener);
	    mCoverflowAdapter = new BaseAdapter()
	    {
			@Override
			public int getCount()
			{
				// Even with no SearchData the coverflow shows one cell, which updateResult turns
				// into "No Results Found.".
				int count = 1;	// for the end-of-article cell
				if (mSearchData != null)
				{
					count += mSearchData.getCount();
				}
				return count;
			}
	
			@Override
			public Object getItem(int position)
			{
				return null;
			}
	
			@Override
			public long getItemId(int position)
			{
				return position;
			}
	
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View v = convertView;
				if (v == null)
				{
					LayoutInflater inflater = LayoutInflater.from(parent.getContext());
					v = inflater.inflate(R.layout.coverflow_item, parent, false);
				}
		        
	    		ViewGroup g = (ViewGroup) v;
				updateResult(g, position, false);
				
				return v;
			}
	    };
	    cf.setAdapter(mCoverflowAdapter);

		// Init the data and views
		reloadData();
		updateNumArticles();
	}
	
	/**
	 * Searches always run on the root screen of tab 1: the query text is read from this view and
	 * passed to that screen's SearchView, which may be a different instance from this one. The
	 * cast requires that root screen to be a SearchView.
	 */
	void doNewSearch()
	{
		EditText et = (EditText) findViewById(R.id.search);
		String search = et.getText().toString();
		SearchView s = (SearchView) goTabAndPopToRootScreen(1);
		s.goSearch(search);
	}
	
	/**
	 * Cancels any request still in flight and drops the data so no further delegate callbacks
	 * update this screen.
	 */
	public void onDestroy()
	{
		if (mSearchData != null)
		{
			mSearchData.cancel();
			mSearchData = null;
		}
	}
	
	public void onOrientation(boolean bLandscape)
	{
		mbLandscape = bLandscape;
		View coverflowLayout = findViewById(R.id.coverflow_layout);
		if (bLandscape)
		{
			coverflowLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			coverflowLayout.setVisibility(View.GONE);
		}
	}

	public String getSearch()
	{
		EditText et = (EditText) findViewById(R.id.search);
		String search = et.getText().toString();
		// Surrounding whitespace is removed, so a query of only spaces counts as empty everywhere
		// it is checked.
		return search.trim();
	}

	public void focusSearch()
	{
		setText(R.id.search, "");
		updateClear();
		
		EditText et = (EditText) findViewById(R.id.search);
		et.requestFocus();
	}
	public void goSearch(String search)
	{
		setText(R.id.search, search);
		doSearch();
	}

    // Handle the BACK key
	public boolean dispatchKeyEventPreIme(KeyEvent event)
    {
        // The super result is returned unchanged; clearing focus on Back only hides the overlay
        // via the focus listener and does not consume the event.
        boolean result = super.dispatchKeyEventPreIme(event);

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
        	// Clear the focus from the search view 
            EditText et = (EditText) findViewById(R.id.search);
            if (et.hasFocus())
            {
            	et.clearFocus();
            }
        }
        
        return result;
    }
    
	void updateClear()
	{
		EditText et = (EditText) findViewById(R.id.search);
		String search = et.getText().toString();
		if (search.length() > 0 && !mbClearVisible)
		{
			final Button clear = (Button) findViewById(R.id.button_clear);
			mbClearVisible = true;
			clear.setVisibility(View.VISIBLE);
		}
		else if (search.length() == 0 && mbClearVisible)
		{
			final Button clear = (Button) findViewById(R.id.button_clear);
			mbClearVisible = false;
			clear.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Hidden views are set to GONE rather than INVISIBLE so they take no space inside the cell;
	 * the check avoids redundant visibility changes.
	 */
	void fixVisibility(View v, boolean bShow)
	{
		if (bShow)
		{
            if (v.getVisibility() != View.VISIBLE)
            {
            	v.setVisibility(View.VISIBLE);
            }
		}
		else
		{
            if (v.getVisibility() != View.GONE)
            {
            	v.setVisibility(View.GONE);
            }
		}
	}
		
	/**
	 * Fills one cell for either the list (bInList true) or the coverflow. The trailing cell, where
	 * index equals the record count, shows exactly one of the following: a spinner while the
	 * request is pending, "No Results Found." for zero records, "End of results." when no further
	 * page exists, or the More button otherwise. Any other index shows the record content.
	 */
	public void updateResult(ViewGroup g, int index, boolean bInList)
	{
		ProgressBar		progress = (ProgressBar) g.findViewById(R.id.activity);
		TextView 		message = (TextView) g.findViewById(R.id.message);
		Button			more = (Button) g.findViewById(R.id.more_button);
		ViewGroup		content = (ViewGroup) g.findViewById(R.id.content);
		
		boolean bShowProgress = false;
		boolean bShowMessage = false;
		boolean bShowMore = false;
		boolean bShowContent = false;
		int resultsCount = 0;
		
		if (mSearchData != null)
		{
			resultsCount = mSearchData.getCount();
		}

		if (index == resultsCount)
		{
			if (mSearchData != null && mSearchData.isPending())
			{
				bShowProgress = true;
			}
			else
			{
				if (resultsCount == 0)
				{
					bShowMessage = true;
					message.setText("No Results Found.");
				}
				else
				{
					// resultsCount is non-zero here, so mSearchData is known to be set.
					if (!mSearchData.hasMore())
					{
						bShowMessage = true;
						message.setText("End of results.");
					}
					else
					{
						bShowMore = true;
						more.setOnClickListener(mMoreClicked);
					}
				}
			}
		}
		else
		{
			// Prep for custom cell definition
			bShowContent = true;
			JSONObject record = mSearchData.record(index);
			ArticleData ad = new ArticleData(record);

			//Setup the cell
			CustomCells.populate(g, ad, index + 1, bInList);
		}
		
		fixVisibility(progress, bShowProgress);
		fixVisibility(message, bShowMessage);
		fixVisibility(more, bShowMore);
		fixVisibility(content, bShowContent);
	}

	/**
	 * Comparison ignores case, so "Cats" counts as already saved when "cats" is in the saved list.
	 */
	boolean isSaved()
	{
		boolean bSaved = false;
		DataStore ds = DataStore.getSavedSearches();
		
		int count = ds.getCount();
		for (int i = 0; i < count; i++)
		{
			String candidate = ds.get(i);
			String search = getSearch();
			if (search.compareToIgnoreCase(candidate) == 0)
			{
				bSaved = true;
				break;
			}
		}
		
		return bSaved;
	}
	/**
	 * The save button lives in the tab's header, not in this layout. It is shown only for a
	 * non-empty query while the field is unfocused, and is disabled with the label "Saved" once
	 * the query is in the saved list. Its listener is reattached on every call.
	 */
	void showSave()
	{
		String search = getSearch();
		EditText et = (EditText) findViewById(R.id.search);
		boolean bFocused = et.hasFocus();
		
		Button saveButton = (Button) getTabView().findViewById(R.id.right_button);
		if (saveButton != null)
		{
			saveButton.setOnClickListener(new ClickListener()
			{
				public void onClick()
				{
					onSaveButton();
				}
			});
			if (search.length() > 0 && !bFocused)
			{
				saveButton.setVisibility(View.VISIBLE);
				if (isSaved())
				{
					saveButton.setText("Saved");
					saveButton.setEnabled(false);
				}
				else
				{
					saveButton.setText("Save");
					saveButton.setEnabled(true);
				}
			}
			else
			{
				saveButton.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	void updateNumArticles()
	{
		long count = 0;
		if (mSearchData != null)
		{
			count = mSearchData.getTotal();
		}
		
		// While a request is pending the count is blanked rather than showing a stale or zero
		// total.
		if (mSearchData != null && mSearchData.isPending())
		{
			setText(R.id.numArticles, "");
		}
		else
		{
			// Grouping of three is applied, so a total of 1234567 prints as "1,234,567 articles"
			// in a locale that uses commas; with no SearchData the text reads "0 articles".
			NumberFormat formatter = new DecimalFormat("###,###,###");
			setText(R.id.numArticles, formatter.format(count) + " articles");
		}
	}
	
	void onSaveButton()
	{
		String search = getSearch();
		String message = "Do you want to save this search?";
		showCancelAlert(search, message, new AlertItemHandler()
		{
			public void onClick()
			{
				// Insert into the saved list
				String search = getSearch();
				// New saves go to the front of the list, and showSave then flips the button to the
				// disabled "Saved" state.
				DataStore.getSavedSearches().insertAt(0, search);
				showSave();
				MFAPI.MFSimpleEvent("savesearch");
			}
		}, null);
	}
	
	void showSearch(boolean bShow)
	{
		// Show the grey cover page
		View gray = findViewById(R.id.gray);
		gray.setVisibility(bShow?View.VISIBLE:View.INVISIBLE);
		
		// Update the save button
		showSave();
		
		// Toggle autocomplete data
		EditText et = (EditText) findViewById(R.id.search);
		// Only the no-suggestions bit is changed and the other input-type flags are kept: with
		// autocomplete on the bit is cleared, otherwise it is set.
		int type = et.getInputType();
		if (DataStore.getBool(DataStore.AUTOCOMPLETE))
		{
			type &= ~InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		}
		else
		{
			type |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		}
		et.setInputType(type);
	}
	
	/**
	 * Blocks the search with an alert only when databases exist and none is enabled; an empty
	 * database list passes the check.
	 */
	boolean checkSelectedDatabases()
	{
		boolean bResult = true;
		int selectedCount = 0;
		
		JSONArray databases = MFAPI.MFGetDatabases();
		int count = databases.length();
		for (int i = 0; i < count; i++)
		{
			JSONObject db = databases.optJSONObject(i);
			String sn = db.optString("sn");
			boolean bOn = DataStore.getDBBool(sn);
			if (bOn)
			{
				selectedCount++;
			}
		}
		
		if (count > 0 && selectedCount == 0)
		{
			bResult = false;
			String title = "No Database Selected";
			String message = "Go to the Settings and choose a database to search.";
			showOkAlert(title, message, null);
		}
		
		return bResult;
	}
	
	boolean didTTL()
	{
		boolean bResult = false;
		
		String search = getSearch();
		// The marker must start the query. Whatever follows its nine characters is read as
		// seconds, for example "-/:ttl:/-30" gives 30 s, stored as 30000 ms. The bare marker, or
		// any value below 1, is raised to 1 second. Returning true stops doSearch from issuing a
		// real search.
		int find = search.indexOf("-/:ttl:/-");
		if (find == 0)
		{
			bResult = true;
			// Valid special search field
			String ttlStr = null;
			if (search.length() > 9)
			{
				ttlStr = search.substring(9);
			}
			
			long ttl = 0;
			if (ttlStr != null)
			{
				ttl = Long.parseLong(ttlStr);
			}

			if (ttl < 1)
			{
				ttl = 1;
			}
			// LoginView reads the period in milliseconds
			DataStore.setLong(DataStore.TESTTOKENPERIOD, ttl * 1000);
			
			long auth = DataStore.getLong(DataStore.TOKENAUTHDATE);
			// The expiry shown is the stored auth time plus the new period, both in milliseconds.
			long expires = auth + ttl * 1000;
			String format = "yyyy-MM-dd HH:mm:ss";
			String authString = Utils.formatTime(format, auth);
			String expiresString = Utils.formatTime(format, expires);
			
			String confirmation = "Token Expiration Period:\n" + ttl + " second(s)." +
									"\n\nAuth date:\n" + authString +
									"\n\nExpire date:\n" + expiresString;
			String title = "Token Expiration Test";
			showOkAlert(title, confirmation, null);
		}
		
		return bResult;
	}
	
	void doSearch()
	{
		EditText et = (EditText) findViewById(R.id.search);
		
		// hide the keyboard
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			
		String search = getSearch();
		
		// A blank submission does not search; it puts back the previous query instead.
		if (search.length() == 0)
		{
			// Put the original search back
			et.setText(mLastSearch);
		}
		else if (checkSelectedDatabases() && !didTTL())
		{
			// Issue the search
			if (mSearchData != null)
			{
				// Any in-flight request is cancelled before it is replaced, so callbacks from the
				// old query cannot overwrite the new results.
				mSearchData.cancel();
			}
			mSearchData = new SearchData(this, search, (mSelectedTab == 1));
			mLastSearch = search;
			
			// Clear existing data
			reloadData();
			
			updateNumArticles();
		}

		// Hide the editor
		updateClear();
		showSearch(false);
	}

	/**
	 * History entries are stored newest first with a timestamp from Utils.getTime; any exception
	 * while building or storing the entry is ignored, so logging never interrupts a search.
	 */
	static void logHistory(String search)
	{
		try
		{
			// Add to the search history
			long now = Utils.getTime();
			JSONObject d = new JSONObject();
			d.put("date", now);
			d.put("search", search);
			DataStore.getSearchHistory().insertAt(0, d);
		}
		catch (Exception ex) {}
	}

	//
	// Handle Networking for Search
	//

	// Data handlers
	public void onError()
	{
		// Refreshes the views exactly as on success first, so the spinner is replaced before the
		// alert appears.
		onSuccess();
		
		String title, message;
		if (Utils.IsOffline())
		{
			title = "Offline Mode";
			message = "Search not available.";
		}
		else
		{
			title = "Search Failed";
			message = "Invalid Server Response";
		}
		showOkAlert(title, message, null);
	}
	public void onSuccess()
	{
		reloadData();
        updateNumArticles();
        updateRefineButton();
	}

	BaseAdapter	mCoverflowAdapter;
	RSectionAdapter<Integer>	mAdapter;

	/**
	 * Both views need one more cell than there are records. The list adapter only ever holds null
	 * entries, so growing appends nulls and shrinking removes from the front. For example, going
	 * from 11 cells to 21 records adds 11 entries, giving 22.
	 */
	void reloadData()
	{
		int want = 1;	//for the end-of-article cell
		if (mSearchData != null)
		{
			want += mSearchData.getCount();
		}
		
		//
		// Grow or shrink the list adapter as needed.
		//
		
		// Grow if needed
		while (want > mAdapter.getCount())
		{
			mAdapter.add(null, false);
		}
		
		// Shrink if needed
		while (want < mAdapter.getCount())
		{
			mAdapter.remove(0, false);
		}

        // Notify the list view
		mAdapter.update(want - 1, null);

		// Notify the coverflow
		mCoverflowAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Refine is hidden while a request is pending and when the results carry no clusters; it is
	 * shown only once clusters exist.
	 */
	void updateRefineButton()
	{
		Button refineButton = (Button) getTabView().findViewById(R.id.left_button);
		if (refineButton != null)
		{
			refineButton.setText("Refine");
			refineButton.setOnClickListener(new ClickListener()
			{
				public void onClick()
				{
					onRefine();
				}
			});

			if (mSearchData.isPending())
			{
				refineButton.setVisibility(View.INVISIBLE);
			}
			else
			{
				if (mSearchData.getClusterCount() == 0)
				{
					refineButton.setVisibility(View.INVISIBLE);
				}
				else
				{
					refineButton.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	void onRefine()
	{
		getMainView().addViewSlideUp(new ClustersView(getContext(), mSearchData, this));
	}
	
	public void onClusters(String queryModifier)
	{
		// An empty modifier means nothing was picked. Otherwise the current query is wrapped and
		// extended, so "cats" with modifier " AND x" becomes "(cats) AND x", which is logged and
		// searched as a new query.
		if (queryModifier.length() > 0)
		{
			String newQuery = "(" + getSearch() + ")" + queryModifier;
			setText(R.id.search, newQuery);
			logHistory(newQuery);
			doNewSearch();
		}
	}
}
