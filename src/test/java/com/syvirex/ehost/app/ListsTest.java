/*
 * Covers the home screen's recent searches and buttons, the saved and recent list tabs (rerun,
 * open, edit and delete of marked rows), and e-mail of several saved articles at once. The stores
 * are filled directly through DataStore after a guest login, so each screen is checked against
 * known contents; searches and mail still go through the PlatformStub and the shadow package
 * manager.
 */
package com.syvirex.ehost.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import com.syvirex.ehost.R;
import com.syvirex.ehost.views.ArticleView;
import com.syvirex.ehost.views.EmailArticlesView;
import com.syvirex.ehost.views.SavedListView;
import com.syvirex.ehost.views.SearchView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

// Home, saved lists, recent lists, e-mail of several articles
public class ListsTest extends Harness
{
	static JSONObject record(int i)
	{
		// The stub's records are shared with the other test classes; record 0 is the first search
		// result.
		return gStub.getData().optJSONArray("records").optJSONObject(i);
	}

	static void logSearch(String search, long date) throws Exception
	{
		// Inserted at index 0, so the latest call is newest.
		DataStore.getSearchHistory().insertAt(0, new JSONObject().put("search", search).put("date", date));
	}

	@Test
	public void homeShowsFiveDistinctRecentSearchesAndItsButtonsLead() throws Exception
	{
		guest();
		for (String q : new String[] { "zebra", "wind", "tree", "cats", "Solar", "solar", "study" })
			logSearch(q, 0);
		ViewGroup links = (ViewGroup) main.findViewById(R.id.links);
		// Home lists five distinct searches; "Solar" counts with the newer "solar", giving study,
		// solar, cats, tree, wind, so zebra falls off.
		assertEquals(5, links.getChildCount());
		assertEquals("study", text(links.getChildAt(0), R.id.recent));
		assertEquals("solar", text(links.getChildAt(1), R.id.recent));
		assertEquals("wind", text(links.getChildAt(4), R.id.recent));
		// A tap on a recent search reruns it on the Search tab, index 1.
		click(links.getChildAt(1).findViewById(R.id.recent));
		assertEquals(1, tabs().getActiveTab());
		waitFor(() -> requests("eh_searchReq").size() == 1);
		assertEquals("solar", requests("eh_searchReq").get(0).optString("query"));

		// For each button: its id, the tab it must open and the radio button that must be checked
		// there.
		int[][] buttons = { { R.id.b1, 3, R.id.r1 }, { R.id.b2, 4, R.id.r1 }, { R.id.b3, 4, R.id.r2 } };
		for (int[] b : buttons)
		{
			click(tabs().getChildAt(0));
			click(main.findViewById(b[0]));
			assertEquals(b[1], tabs().getActiveTab());
			assertTrue(((RadioButton) screen().findViewById(b[2])).isChecked());
		}
		click(tabs().getChildAt(0));
		// Focusing the home search field moves to the Search tab.
		main.findViewById(R.id.search).requestFocus();
		assertEquals(1, tabs().getActiveTab());
	}

	@Test
	public void savedListsRerunOpenAndDeleteMarkedRows() throws Exception
	{
		guest();
		for (String q : new String[] { "e", "d", "c", "b", "solar" })
			DataStore.getSavedSearches().insertAt(0, q);
		DataStore.getSavedItems().insertAt(0, record(3));
		click(tabs().getChildAt(4));
		SavedListView saved = (SavedListView) screen();
		assertEquals("solar", text(row(saved, 0), R.id.item));
		tapRow(saved, 0);
		assertTrue(screen() instanceof SearchView);
		waitFor(() -> requests("eh_searchReq").size() == 1);
		assertEquals("solar", requests("eh_searchReq").get(0).optString("query"));

		click(tabs().getChildAt(4));
		Button edit = (Button) saved.getTabView().findViewById(R.id.right_button);
		assertEquals("Edit", edit.getText().toString());
		click(edit);
		assertTrue(saved.findViewById(R.id.edit_tray).isShown());
		assertEquals("Done", edit.getText().toString());
		// Select all marks every row; clear unmarks them all again.
		click(saved.findViewById(R.id.button_select_all));
		assertEquals(View.VISIBLE, row(saved, 4).findViewById(R.id.delete_on).getVisibility());
		click(saved.findViewById(R.id.button_clear));
		assertEquals(View.VISIBLE, row(saved, 4).findViewById(R.id.delete_off).getVisibility());
		// In edit mode a row tap marks the row instead of opening it: here b and d.
		tapRow(saved, 1);
		tapRow(saved, 3);
		assertEquals(View.VISIBLE, row(saved, 3).findViewById(R.id.delete_on).getVisibility());
		click(saved.findViewById(R.id.button_do_delete));
		// Deleting the two marked rows leaves solar, c, e, both in the store and in the list.
		assertEquals(3, DataStore.getSavedSearches().getCount());
		assertEquals("solar", DataStore.getSavedSearches().get(0));
		assertEquals("c", DataStore.getSavedSearches().get(1));
		assertEquals("e", DataStore.getSavedSearches().get(2));
		assertEquals(3, rows(saved));
		click(edit);
		// Leaving edit mode hides the tray again.
		assertFalse(saved.findViewById(R.id.edit_tray).isShown());

		click(saved.findViewById(R.id.r2));
		assertEquals("Solar Panels on Public Schools", text(row(saved, 0), R.id.title));
		tapRow(saved, 0);
		assertTrue(screen() instanceof ArticleView);
		assertEquals("Solar Panels on Public Schools", text(screen(), R.id.title).trim());
	}

	@Test
	public void recentListsShowDatedSearchesAndArticles() throws Exception
	{
		guest();
		// The old Date constructor counts years from 1900 and months from 0; the row shows that
		// date as month-day-year.
		logSearch("wind", new java.util.Date(111, 2, 15).getTime());
		DataStore.getItemHistory().insertAt(0, record(1));
		click(tabs().getChildAt(3));
		SavedListView recent = (SavedListView) screen();
		assertEquals("Recent Searches", ((RadioButton) recent.findViewById(R.id.r1)).getText().toString());
		assertEquals("wind", text(row(recent, 0), R.id.item));
		assertEquals("03-15-2011", text(row(recent, 0), R.id.date));
		tapRow(recent, 0);
		waitFor(() -> requests("eh_searchReq").size() == 1);
		assertEquals("wind", requests("eh_searchReq").get(0).optString("query"));

		click(tabs().getChildAt(3));
		click(recent.findViewById(R.id.r2));
		// In recent mode the articles list shows no left button.
		assertFalse(recent.getTabView().findViewById(R.id.left_button).isShown());
		tapRow(recent, 0);
		assertEquals("Wind Farms and Bird Migration", text(screen(), R.id.title).trim());

		// A switch to the saved mode renames the tabs and follows the saved stores
		recent.setMode(false, false);
		assertEquals("Saved Searches", ((RadioButton) recent.findViewById(R.id.r1)).getText().toString());
		DataStore.getSavedSearches().insertAt(0, "tide");
		assertEquals(1, rows(recent));
	}

	@Test
	public void emailOfSavedArticlesSendsTickedOnesInOneIntent()
	{
		guest();
		DataStore.getSavedItems().insertAt(0, record(1));
		// Record 0 ends up first in the saved list.
		DataStore.getSavedItems().insertAt(0, record(0));
		click(tabs().getChildAt(4));
		SavedListView saved = (SavedListView) screen();
		click(saved.findViewById(R.id.r2));
		Button email = (Button) saved.getTabView().findViewById(R.id.left_button);
		assertEquals("Email", email.getText().toString());
		click(email);
		// With no mail app yet, the first tap only gives an alert.
		ok("");
		ArticleTest.install("mail", Intent.ACTION_SEND, "plain/text", null);
		click(email);
		EmailArticlesView e = (EmailArticlesView) overlay();
		click(e.findViewById(R.id.button_do_send));
		// Send with nothing ticked is refused.
		assertEquals("No articles selected.", shadowOf(waitForAlert("")).getMessage().toString());
		press(alert(), DialogInterface.BUTTON_POSITIVE);

		// The tick stays with its article when the list recycles the row for another
		View ticked = row(e, 1);
		((CheckBox) ticked.findViewById(R.id.checkbox)).setChecked(true);
		ListView list = (ListView) e.findViewById(R.id.list);
		// Row 1 (Wind Farms) is ticked, then its view is reused for row 0; the tick must stay with
		// Wind Farms, so only it is sent.
		list.getAdapter().getView(0, ticked, list);
		click(e.findViewById(R.id.button_do_send));
		Intent one = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(one.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(": Wind Farms and Bird Migration"));

		// Select all ticks every article, and one SEND_MULTIPLE carries both bodies, joined by the
		// separator line.
		click(e.findViewById(R.id.button_select_all));
		assertTrue(((CheckBox) row(e, 0).findViewById(R.id.checkbox)).isChecked());
		click(e.findViewById(R.id.button_do_send));
		Intent both = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, both.getAction());
		assertTrue(both.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(": Multiple Articles"));
		String body = both.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body.startsWith("Title\nSolar Energy Adoption in Rural Towns"));
		assertTrue(body.contains("------------------------------------------------\nTitle\nWind Farms"));
		// Each send posts one e-mail event, so there are two by now.
		waitFor(() -> events("email") == 2);

		click(e.findViewById(R.id.button_clear));
		assertFalse(((CheckBox) row(e, 0).findViewById(R.id.checkbox)).isChecked());
		// The left button closes the e-mail overlay.
		click(e.getTabView().findViewById(R.id.left_button));
		waitFor(() -> overlay() == null);
	}
}
