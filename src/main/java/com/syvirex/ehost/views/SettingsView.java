/*
 * Builds the settings screen from stored values and writes each change straight back to DataStore.
 * Database rows and option rows are created by createOption with a section number, 0 for databases
 * and 1 for options; checkbox changes arrive in onCheckedOption and are routed by that section.
 * Database rows get view ids 100 + index so updateDatabases can find them again after the All or
 * None buttons change every flag. The view registers itself as the DataStore settings delegate so
 * date changes refresh the dates button.
 */
package com.syvirex.ehost.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.syvirex.ehost.R;
import com.syvirex.ehost.app.CustomCells;
import com.syvirex.ehost.app.DataStore;
import com.syvirex.ehost.mfplatform.MFAPI;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsView extends ScreenView implements DataStore.DataStoreDelegate
{
	/**
	 * Set while updateDatabases ticks checkboxes in code, so the resulting check callbacks do not
	 * write back to DataStore.
	 */
	boolean	mbIgnoreChecks = false;
	
	public SettingsView(Context context)
	{
		super(context, true, R.layout.settings);

		populateDatabases();

		LinearLayout options = (LinearLayout) findViewById(R.id.options);
		createOption(options, "Full Text", 1, 0, 4, true, DataStore.getBool(DataStore.FULL_TEXT));
		createOption(options, "Peer Reviewed", 1, 1, 4, true, DataStore.getBool(DataStore.PEER_REVIEWED));
		createOption(options, "Autocomplete", 1, 2, 4, true, DataStore.getBool(DataStore.AUTOCOMPLETE));
		// The fourth, non-checkable option row only hosts the publication-name field inflated into
		// it.
		RelativeLayout o = createOption(options, "", 1, 3, 4, false, false);
		LayoutInflater.from(context).inflate(R.layout.field, o, true);

		LinearLayout dates = (LinearLayout) findViewById(R.id.dates);
		LayoutInflater.from(context).inflate(R.layout.date_option_button, dates, true);
		Button datesButton = (Button) findViewById(R.id.dates_button);
		datesButton.setOnClickListener(new ButtonHandler(0, 0));
		updateDates();
		
		Button none = (Button) findViewById(R.id.none_button);
		none.setOnClickListener(new ClickListener()
		{
			public void onClick()
			{
				DataStore.setAllDBBool(false);
				updateDatabases();
			}
		});
		Button all = (Button) findViewById(R.id.all_button);
		all.setOnClickListener(new ClickListener()
		{
			public void onClick()
			{
				DataStore.setAllDBBool(true);
				updateDatabases();
			}
		});
		
		String publicationName = DataStore.getString(DataStore.PUBLICATION_NAME);
		EditText pn = (EditText) findViewById(R.id.field);
		pn.setText(publicationName);
		
		pn.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			// The publication name is saved on any focus change, whether the field gains or loses
			// focus.
			public void onFocusChange(View view, boolean hasFocus)
			{
				EditText pn = (EditText) findViewById(R.id.field);
				DataStore.setString(DataStore.PUBLICATION_NAME, pn.getText().toString());
			}
		});
		
		RadioGroup perPageGroup = (RadioGroup) findViewById(R.id.resultsPerPage);
		int perPage = DataStore.getInt(DataStore.RESULTS_PER_PAGE);
		// Any stored value other than 20 or 30 selects r1, matching the listener's default of 10
		// per page.
		if (perPage == 20)
		{
			perPageGroup.check(R.id.r2);
		}
		else if (perPage == 30)
		{
			perPageGroup.check(R.id.r3);
		}
		else
		{
			perPageGroup.check(R.id.r1);
		}
		perPageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
			{
				int perPage = 10;
				switch(checkedId)
				{
				case R.id.r2:
					perPage = 20;
					break;
				case R.id.r3:
					perPage = 30;
					break;
				}
				DataStore.setInt(DataStore.RESULTS_PER_PAGE, perPage);
			}
		});

		DataStore.setSettingsDelegate(this);
	}
	
	public void dataStoreUpdate()
	{
		updateDates();
	}

    JSONArray mLastDbs = null;
    
	void populateDatabases()
	{
		// Populate the database subviews
		JSONArray dbs = MFAPI.MFGetDatabases();
		// The list is rebuilt only when MFGetDatabases returns a different array object; the check
		// compares references, not contents.
		if (dbs != mLastDbs)
		{
			mLastDbs = dbs;
			int count = dbs.length();
			LinearLayout databasePod = (LinearLayout) findViewById(R.id.database_pod);
			if (count == 0)
			{
				databasePod.setVisibility(View.GONE);
			}
			else
			{
				databasePod.setVisibility(View.VISIBLE);
				LinearLayout databases = (LinearLayout) findViewById(R.id.databases);
				databases.removeAllViews();
				for (int i = 0; i < count; i++)
				{
					JSONObject dbInfo = dbs.optJSONObject(i);
					String ln = dbInfo.optString("ln");
					String sn = dbInfo.optString("sn");
					boolean bChecked = DataStore.getDBBool(sn);
					RelativeLayout db = createOption(databases, ln, 0, i, count, true, bChecked);
					// Offsets row ids to 100 + i, so database index 2 gets id 102, which
					// updateDatabases relies on.
					db.setId(100 + i);
				}
			}
		}
	}
	
	void updateDates()
	{
		RelativeLayout r = (RelativeLayout) findViewById(R.id.date_option_button);
		CustomCells.updateDates(r);
	}
	
	void updateDatabases()
	{
		// The flag brackets the loop so setChecked calls here are not stored as user choices.
		mbIgnoreChecks = true;
		LinearLayout databases = (LinearLayout) findViewById(R.id.databases);
		JSONArray dbs = MFAPI.MFGetDatabases();

		int count = dbs.length();
		for (int i = 0; i < count; i++)
		{
			JSONObject dbInfo = dbs.optJSONObject(i);
			String sn = dbInfo.optString("sn");
			boolean bChecked = DataStore.getDBBool(sn);
        	
			RelativeLayout db = (RelativeLayout) databases.findViewById(100 + i);
			CheckBox checkBox = (CheckBox) db.findViewById(R.id.checkbox);
			checkBox.setChecked(bChecked);
		}
		mbIgnoreChecks = false;
	}
	
	/**
	 * Every list click opens the dates editor, whatever the section and index.
	 */
	void onClickListItem(int section, int index)
	{
		getMainView().addViewSlideUp(new DatesView(getContext()));
	}

	void onCheckedOption(int section, int index, boolean bChecked)
	{
		if (!mbIgnoreChecks)
		{
			if (section == 0)
			{
				// Enable/disable databases
				JSONArray dbs = MFAPI.MFGetDatabases();
				JSONObject db = dbs.optJSONObject(index);
				String sn = db.optString("sn");
				DataStore.setDBBool(sn, bChecked);
			}
			else if (section == 1)
			{
				// Option rows 0–2 (Full Text, Peer Reviewed, Autocomplete) map to their setting
				// through DataStore.OPTION(index).
				DataStore.setBool(DataStore.OPTION(index), bChecked);
			}
		}
	}
}
