/*
 * Checks how tabs, the options menu, the search key and Back move between screens, and that what
 * DataStore writes outlives a restart. The restart test writes settings and lists, calls
 * resetState, starts again and reads the values back through DataStore and the screens. The
 * version test writes the files directly and checks which of them are loaded.
 */
package com.syvirex.ehost.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.RadioButton;

import com.syvirex.ehost.R;
import com.syvirex.ehost.views.DatesView;
import com.syvirex.ehost.views.HelpView;
import com.syvirex.ehost.views.HomeView;
import com.syvirex.ehost.views.SavedListView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

// Navigation, persistence
public class NavigationTest extends Harness
{
	@Test
	public void tabsMenuSearchKeyAndBackDownToQuit()
	{
		guest();
		String[] labels = { "Home", "Search", "Settings", "Recent", "Saved" };
		for (int i = 0; i < 5; i++)
			assertEquals(labels[i], ((Button) tabs().getChildAt(i)).getText().toString());
		// Menu items and the search key jump to fixed tabs: Settings to tab 2, search to tab 1,
		// and Help to tab 0 with the help screen on it.
		shadowOf(main).clickMenuItem(R.id.settings);
		assertEquals(2, tabs().getActiveTab());
		main.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
		assertEquals(1, tabs().getActiveTab());
		shadowOf(main).clickMenuItem(R.id.help);
		assertEquals(0, tabs().getActiveTab());
		assertTrue(screen() instanceof HelpView);

		click(tabs().getChildAt(2));
		click(screen().findViewById(R.id.dates_button));
		assertTrue(overlay() instanceof DatesView);
		// Back unwinds one level per press: first it closes the Dates overlay and stays on
		// Settings, then it returns to Home, then it swaps help for the home screen, and only the
		// fourth press finishes Main.
		main.onBackPressed();
		waitFor(() -> overlay() == null);
		assertEquals(2, tabs().getActiveTab());
		main.onBackPressed();
		assertEquals(0, tabs().getActiveTab());
		main.onBackPressed();
		assertTrue(screen() instanceof HomeView);
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertEquals(Launch.BACK_TO_QUIT, shadowOf(main).getResultCode());
		// Launch receives Main's BACK_TO_QUIT result and finishes as well, so the whole app
		// closes.
		shadowOf(launch.get()).receiveResult(main.getIntent(), shadowOf(main).getResultCode(), null);
		assertTrue(launch.get().isFinishing());
	}

	@Test
	public void settingsAndListsSurviveRestart() throws Exception
	{
		guest();
		DataStore.setInt(DataStore.RESULTS_PER_PAGE, 30);
		DataStore.setBool(DataStore.PEER_REVIEWED, true);
		DataStore.getSavedSearches().insertAt(0, "solar");
		DataStore.getSavedItems().insertAt(0, ListsTest.record(2));
		DataStore.getSearchHistory().insertAt(0, new JSONObject().put("search", "wind").put("date", 0));
		DataStore.getItemHistory().insertAt(0, ListsTest.record(4));
		// The inserted saved item must already be written to its file, before any restart.
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "saveditems. 12").exists());

		resetState();
		start(null);
		waitFor(() -> outer().findViewById(R.id.GuestButton) != null);
		assertEquals(30, DataStore.getInt(DataStore.RESULTS_PER_PAGE));
		assertTrue(DataStore.getBool(DataStore.PEER_REVIEWED));
		assertEquals("solar", DataStore.getSavedSearches().get(0));
		assertEquals("wind", DataStore.getSearchHistory().getObj(0).optString("search"));
		assertEquals("Urban Heat Islands and Tree Cover", new ArticleData(DataStore.getItemHistory().getObj(0)).getTitle());
		click(tabs().getChildAt(2));
		// The stored value of 30 results per page shows as the third radio button.
		assertTrue(((RadioButton) screen().findViewById(R.id.r3)).isChecked());
		click(tabs().getChildAt(4));
		SavedListView saved = (SavedListView) screen();
		click(saved.findViewById(R.id.r2));
		assertEquals("Recycling Rates Across European Cities", text(row(saved, 0), R.id.title));
	}

	@Test
	public void storedDataOfAnotherVersionIsDropped() throws Exception
	{
		// Items saved under v 11 are dropped, so the list starts empty, while searches saved under
		// v 12 are kept; the settings saved under v 11 are dropped too, so FULL_TEXT reads false.
		Utils.saveJSONObject("saveditems", new JSONObject("{v:11,a:[{x:1}]}"));
		Utils.saveJSONObject("savedsearched", new JSONObject("{v:12,a:['kept']}"));
		Utils.saveJSONObject("settings", new JSONObject("{v:11,fulltext:true}"));
		// Clearing the in-memory settings makes the next read depend on the file written above.
		DataStore.gSettings = null;
		assertEquals(0, DataStore.getSavedItems().getCount());
		assertEquals("kept", DataStore.getSavedSearches().get(0));
		assertFalse(DataStore.getBool(DataStore.FULL_TEXT));
	}
}
