/*
 * Pins down the query text that settings add to a search, the request that ends paging, and the
 * size limits of the stored lists. setDate switches a date row on and stores its day, which the
 * search then writes as a DT clause.
 */
package com.syvirex.ehost.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.syvirex.ehost.R;
import com.syvirex.ehost.views.SearchView;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

// The rules that searches rest on: SearchData's filters and paging end, DataStore's caps
public class SearchDataTest extends Harness
{
	@SuppressWarnings("deprecation")
	static void setDate(int row, int year, int month, int day)
	{
		DataStore.setBool(DataStore.DATE_ON(row), true);
		// Date counts years from 1900 and months from 0, so setDate(0, 2010, 1, 1) stores
		// Date(110, 0, 1).
		DataStore.setLong(DataStore.DATE(row), new Date(year - 1900, month - 1, day).getTime());
	}

	@Test
	public void settingsJoinTheQueryInFixedOrder()
	{
		guest();
		DataStore.setBool(DataStore.FULL_TEXT, true);
		DataStore.setBool(DataStore.PEER_REVIEWED, true);
		setDate(0, 2010, 1, 1);
		setDate(1, 2012, 12, 31);
		DataStore.setString(DataStore.PUBLICATION_NAME, "Journal of Renewable Energy");
		SearchView s = search("solar");
		// Each setting that is on adds one AND clause, and dates appear as yyyyMMdd.
		assertEquals("solar AND FT Y AND RV Y AND DT >= 20100101 AND DT <= 20121231 AND SO Journal of Renewable Energy",
			requests("eh_searchReq").get(0).optString("query"));
		assertEquals("1 articles", text(s, R.id.numArticles));
	}

	@Test
	public void fullLastPageTakesOneEmptyRequestToEnd()
	{
		guest();
		setDate(0, 2008, 1, 1);
		SearchView s = search("study");
		assertEquals("10 articles", text(s, R.id.numArticles));
		final ListView lv = (ListView) s.findViewById(R.id.list);
		// Ten hits fill exactly one page, so the More row shows although nothing is left; its
		// request from record 11 returns no records, and that row turns into the end message
		// without adding rows.
		assertEquals(View.VISIBLE, row(s, 10).findViewById(R.id.more_button).getVisibility());
		click(row(s, 10).findViewById(R.id.more_button));
		waitFor(() -> text(row(s, 10), R.id.message).length() > 0);
		assertEquals("11", requests("eh_searchReq").get(1).optString("startrec"));
		assertEquals(11, lv.getAdapter().getCount());
		assertEquals("End of results.", text(row(s, 10), R.id.message));
	}

	@Test
	public void historiesKeepNewestUpToTheirCapAndSavedListsAll() throws Exception
	{
		for (int i = 0; i <= 100; i++)
		{
			DataStore.getSearchHistory().insertAt(0, new JSONObject().put("search", "q" + i));
			DataStore.getItemHistory().insertAt(0, new JSONObject().put("n", i));
			DataStore.getSavedSearches().insertAt(0, "s" + i);
		}
		// After 101 inserts the search history keeps the newest 100, q100 down to q1, and drops
		// q0; the item history keeps 50, n 100 down to 51; saved searches keep all 101.
		assertEquals(100, DataStore.getSearchHistory().getCount());
		assertEquals("q100", DataStore.getSearchHistory().getObj(0).optString("search"));
		assertEquals("q1", DataStore.getSearchHistory().getObj(99).optString("search"));
		assertEquals(50, DataStore.getItemHistory().getCount());
		assertEquals(51, DataStore.getItemHistory().getObj(49).optInt("n"));
		assertEquals(101, DataStore.getSavedSearches().getCount());
		assertTrue(DataStore.getSavedSearches().get(100).equals("s0"));
	}
}
