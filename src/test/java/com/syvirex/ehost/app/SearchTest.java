/*
 * Runs searches from the search screen against the server data, then checks the request fields,
 * the list rows and any alerts. refine opens the Refine screen from a results page, ticks cluster
 * terms by their labels and confirms, and the tests then read the narrowed query from the recorded
 * requests. Other tests cover empty and failing searches, the token test period command, saving a
 * search and the landscape cover view.
 */
package com.syvirex.ehost.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.syvirex.ehost.R;
import com.syvirex.ehost.mfplatform.MFAPI;
import com.syvirex.ehost.ui.CoverFlow;
import com.syvirex.ehost.views.ArticleView;
import com.syvirex.ehost.views.ClustersView;
import com.syvirex.ehost.views.SearchView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

// Search, token test period, save search, refine, landscape
public class SearchTest extends Harness
{
	@Test
	public void searchShowsNumberedResultsAndPagesWithMore()
	{
		guest();
		SearchView s = search("study");
		assertEquals("study", DataStore.getSearchHistory().getObj(0).optString("search"));
		JSONObject req = requests("eh_searchReq").get(0);
		// A guest's first search asks the guest database by relevance, ten records from record 1.
		assertEquals("env", req.optString("db"));
		assertEquals("relevance", req.optString("sort"));
		assertEquals("1", req.optString("startrec"));
		assertEquals("10", req.optString("numrec"));
		assertEquals("12 articles", text(s, R.id.numArticles));
		// 12 hits at 10 a page give 10 article rows plus a More row; More then asks from record
		// 11, and the 2 remaining rows plus an end message make 13.
		assertEquals(11, rows(s));
		assertEquals("1.", text(row(s, 0), R.id.articleNumber));
		assertEquals("Publication: Ecology Today", text(row(s, 1), R.id.publication));
		View more = row(s, 10).findViewById(R.id.more_button);
		assertTrue(more.getVisibility() == View.VISIBLE);
		click(more);
		waitFor(() -> rows(s) == 13);
		assertEquals("11", requests("eh_searchReq").get(1).optString("startrec"));
		assertEquals("12.", text(row(s, 11), R.id.articleNumber));
		assertEquals("End of results.", text(row(s, 12), R.id.message));
	}

	@Test
	public void noMatchSaysNoResultsAndDateSortsNewestFirst()
	{
		guest();
		SearchView s = search("zebra");
		assertEquals("0 articles", text(s, R.id.numArticles));
		assertEquals("No Results Found.", text(row(s, 0), R.id.message));
		search("solar");
		click(s.findViewById(R.id.r2));
		// The wait needs the third request, after the zebra and solar searches, and the article
		// count filled in again.
		waitFor(() -> requests("eh_searchReq").size() == 3 && text(s, R.id.numArticles).length() > 0);
		assertEquals("date", requests("eh_searchReq").get(2).optString("sort"));
		assertEquals("Date: 2013-01-05", text(row(s, 0), R.id.date));
		assertEquals("Date: 2006-05-22", text(row(s, 2), R.id.date));
	}

	@Test
	public void emptyQueryPutsLastSearchBack()
	{
		guest();
		SearchView s = search("solar");
		// A blank query sends no request, adds no history and puts the last query back in the
		// field.
		search("  ");
		assertEquals("solar", ((EditText) s.findViewById(R.id.search)).getText().toString());
		assertEquals(1, requests("eh_searchReq").size());
		assertEquals(1, DataStore.getSearchHistory().getCount());
	}

	@Test
	public void noDatabaseOnOrBadAnswerAlerts()
	{
		guest();
		// With its only database switched off, the search stops before any request.
		DataStore.setDBBool("env", false);
		search("solar");
		ok("No Database Selected");
		assertTrue(requests("eh_searchReq").isEmpty());
		DataStore.setDBBool("env", true);
		// The unclosed parenthesis makes the search fail, and the alert shows a general message,
		// not the server's error text.
		search("(solar");
		assertEquals("Invalid Server Response", shadowOf(waitForAlert("Search Failed")).getMessage().toString());
	}

	@Test
	public void userDataListingNoDatabasesSearchesNone() throws Exception
	{
		guest();
		// When the user data's dbinfo holds no database list, the search sends an empty db field.
		MFAPI.MFSetUserData(new JSONObject().put("dbinfo", new JSONObject()));
		search("solar");
		assertEquals("", requests("eh_searchReq").get(0).optString("db"));
	}

	@Test
	public void ttlSearchStoresTestPeriodWithoutSearching()
	{
		guest();
		// The command gives the test period in seconds: 30 is stored as 30000 ms, and no search is
		// sent.
		search("-/:ttl:/-30");
		waitForAlert("Token Expiration Test");
		assertEquals(30000, DataStore.getLong(DataStore.TESTTOKENPERIOD));
		assertTrue(requests("eh_searchReq").isEmpty());
	}

	@Test
	public void saveSearchPutsItFirstAndPostsEvent()
	{
		guest();
		DataStore.getSavedSearches().insertAt(0, "wind");
		SearchView s = search("solar");
		Button save = (Button) s.getTabView().findViewById(R.id.right_button);
		assertTrue(save.isShown());
		assertEquals("Save", save.getText().toString());
		click(save);
		ok("solar");
		// The saved search goes in front of the earlier one, and the button then reads Saved and
		// is disabled.
		assertEquals("solar", DataStore.getSavedSearches().get(0));
		assertEquals("wind", DataStore.getSavedSearches().get(1));
		assertEquals("Saved", save.getText().toString());
		assertFalse(save.isEnabled());
		// The savesearch event may arrive later, so the test waits for it.
		waitFor(() -> events("savesearch") == 1);
	}

	// Ticks the named terms in the Refine screen and presses OK
	ClustersView refine(SearchView s, String... terms)
	{
		Button refineButton = (Button) s.getTabView().findViewById(R.id.left_button);
		assertTrue(refineButton.isShown());
		click(refineButton);
		View pod = outer().findViewById(R.id.clusters_pod);
		// The ClustersView is the fifth parent above the clusters pod.
		ClustersView cv = (ClustersView) pod.getParent().getParent().getParent().getParent().getParent();
		List<String> wanted = Arrays.asList(terms);
		for (int i = 0; i < ((ViewGroup) pod).getChildCount(); i++)
		{
			ViewGroup section = (ViewGroup) ((ViewGroup) pod).getChildAt(i);
			// Row 0 of each section is skipped, and later rows are ticked when their label text is
			// one of the wanted terms.
			for (int j = 1; j < section.getChildCount(); j++)
				if (wanted.contains(text(section.getChildAt(j), R.id.label)))
					((CheckBox) section.getChildAt(j).findViewById(R.id.checkbox)).setChecked(true);
		}
		click(cv.findViewById(R.id.right_button));
		return cv;
	}

	@Test
	public void refineNarrowsSearchWithTickedClusterTerms()
	{
		guest();
		SearchView s = search("solar");
		refine(s, "Schools", "Cooking");
		waitFor(() -> requests("eh_searchReq").size() == 2 && text(s, R.id.numArticles).length() > 0);
		// Terms from one cluster are joined by OR inside one bracket, and the original query goes
		// in front in its own bracket.
		String query = "(solar) AND (SU \"Schools\" OR SU \"Cooking\")";
		assertEquals(query, requests("eh_searchReq").get(1).optString("query"));
		assertEquals(query, ((EditText) s.findViewById(R.id.search)).getText().toString());
		assertEquals("2 articles", text(s, R.id.numArticles));
	}

	@Test
	public void refineJoinsClustersWithAndAndSkipsEmptyOnes()
	{
		guest();
		SearchView s = search("solar");
		refine(s, "Rural development", "Chen, Wei");
		waitFor(() -> requests("eh_searchReq").size() == 2);
		// Terms from different clusters each get their own bracket, joined by AND; clusters with
		// nothing ticked add no clause.
		assertEquals("(solar) AND (SU \"Rural development\") AND (AU \"Chen, Wei\")", requests("eh_searchReq").get(1).optString("query"));
		waitFor(() -> text(s, R.id.numArticles).length() > 0);
		// Confirming with nothing ticked sends no new search, so the count stays at 2.
		refine(s);
		assertEquals(2, requests("eh_searchReq").size());
	}

	@Test
	public void landscapeShowsCoverflowWhoseCoverOpensArticle()
	{
		guest();
		SearchView s = search("study");
		RuntimeEnvironment.setQualifiers("+land");
		// In landscape the tabs are hidden and the cover flow shows, with 11 entries, one for each
		// of the 11 list rows.
		mainController.configurationChange();
		assertEquals(View.GONE, tabs().getVisibility());
		assertTrue(s.findViewById(R.id.coverflow_layout).isShown());
		CoverFlow cf = (CoverFlow) s.findViewById(R.id.coverflow);
		assertEquals(11, cf.getAdapter().getCount());
		View cover = cf.getAdapter().getView(1, null, cf);
		String title = ((TextView) cover.findViewById(R.id.title)).getText().toString().trim();
		// Clicking a cover opens the article it shows, which the test checks by its title.
		cf.performItemClick(cover, 1, 1);
		assertTrue(screen() instanceof ArticleView);
		assertEquals(title, text(screen(), R.id.title).trim());
	}
}
