/*
 * Changes each kind of setting on the Settings screen, then checks that DataStore stores it and
 * that it reaches the next search. settingsWithThreeDatabases logs in as guest, gives the user all
 * three databases from the server data and opens the Settings tab. box finds a database row's
 * checkbox, and pick answers the open date dialog.
 */
package com.syvirex.ehost.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.syvirex.ehost.R;
import com.syvirex.ehost.mfplatform.MFAPI;
import com.syvirex.ehost.views.DatesView;
import com.syvirex.ehost.views.SettingsView;

import org.json.JSONObject;
import org.junit.Test;

// Settings, and the database rows they rest on
public class SettingsTest extends Harness
{
	// A login whose user data names three databases
	SettingsView settingsWithThreeDatabases() throws Exception
	{
		guest();
		// The user data is copied through its text, so only the copy gets the new dbinfo before it
		// is set back.
		JSONObject user = new JSONObject(MFAPI.MFGetUserData().toString());
		user.put("dbinfo", new JSONObject().put("databases", gStub.getData().optJSONArray("databases")));
		MFAPI.MFSetUserData(user);
		click(tabs().getChildAt(2));
		return (SettingsView) screen();
	}

	static CheckBox box(ViewGroup rows, int i)
	{
		return (CheckBox) rows.getChildAt(i).findViewById(R.id.checkbox);
	}

	static void pick(int year, int month, int day)
	{
		DatePickerDialog d = (DatePickerDialog) alert();
		// The dialog counts months from 0, so pick(2010, 0, 1) shows 01-01-2010 and pick(2012, 11,
		// 31) shows 12-31-2012.
		d.updateDate(year, month, day);
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void settingsPersistShapeTheQueryAndRerunTheSearch() throws Exception
	{
		SettingsView st = settingsWithThreeDatabases();
		search("solar");
		click(tabs().getChildAt(2));
		ViewGroup dbs = (ViewGroup) st.findViewById(R.id.databases);
		assertEquals("Health Source", text(dbs.getChildAt(1), R.id.label));
		// Unticking row 1 switches hlt off, so the search run again below asks env,bus.
		click(box(dbs, 1));
		assertFalse(DataStore.getDBBool("hlt"));
		click(box((ViewGroup) st.findViewById(R.id.options), 0));
		assertTrue(DataStore.getBool(DataStore.FULL_TEXT));
		EditText pn = (EditText) st.findViewById(R.id.field);
		// The publication name is stored when the field loses focus, so the test gives it focus
		// first and takes focus away after typing.
		pn.requestFocus();
		pn.setText("Ecology Today");
		pn.clearFocus();
		assertEquals("Ecology Today", DataStore.getString(DataStore.PUBLICATION_NAME));
		click(st.findViewById(R.id.r2));
		assertEquals(20, DataStore.getInt(DataStore.RESULTS_PER_PAGE));

		click(st.findViewById(R.id.dates_button));
		DatesView dates = (DatesView) overlay();
		click(dates.findViewById(R.id.button_set_from));
		pick(2010, 0, 1);
		assertEquals("01-01-2010", text(dates, R.id.t3));
		click(dates.findViewById(R.id.button_set_to));
		pick(2012, 11, 31);
		assertEquals("12-31-2012", text(dates, R.id.t4));
		// Removing the to date clears its text and its flag, so the query gets a DT >= clause and
		// no DT <= clause.
		click(dates.findViewById(R.id.button_remove_to));
		assertEquals("", text(dates, R.id.t4));
		assertFalse(DataStore.getBool(DataStore.DATE_TO_ON));
		click(dates.getTabView().findViewById(R.id.right_button));
		waitFor(() -> overlay() == null);
		assertEquals("01-01-2010", text(st, R.id.t3));

		// Returning to the Search tab runs the last query again with the new settings, as a second
		// request.
		click(tabs().getChildAt(1));
		waitFor(() -> requests("eh_searchReq").size() == 2);
		JSONObject rerun = requests("eh_searchReq").get(1);
		assertEquals("env,bus", rerun.optString("db"));
		assertEquals("20", rerun.optString("numrec"));
		assertEquals("solar AND FT Y AND DT >= 20100101 AND SO Ecology Today", rerun.optString("query"));
	}

	@Test
	public void databaseRowsFollowAllNoneAndSwitchTheirOwnDatabase() throws Exception
	{
		SettingsView st = settingsWithThreeDatabases();
		ViewGroup dbs = (ViewGroup) st.findViewById(R.id.databases);
		assertEquals(3, dbs.getChildCount());
		// None and All set every row, and the database list joins the databases that are on in row
		// order with commas, or is empty when none are on.
		click(st.findViewById(R.id.none_button));
		for (int i = 0; i < 3; i++)
			assertFalse(box(dbs, i).isChecked());
		assertEquals("", SearchData.getDatabaseList());
		click(box(dbs, 2));
		assertEquals("bus", SearchData.getDatabaseList());
		click(st.findViewById(R.id.all_button));
		for (int i = 0; i < 3; i++)
			assertTrue(box(dbs, i).isChecked());
		assertEquals("env,hlt,bus", SearchData.getDatabaseList());
	}
}
