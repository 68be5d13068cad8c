package com.syvirex.ehost.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvirex.ehost.R;
import com.syvirex.ehost.mfplatform.MFAPI;
import com.syvirex.ehost.ui.Tabs;
import com.syvirex.ehost.views.MainView;
import com.syvirex.ehost.views.ScreenView;
import com.syvirex.ehost.views.SearchView;
import com.syvirex.ehost.views.TabView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import platform.PlatformStub;

// Starts the app from Launch against the platform stand-in, from a known state
@RunWith(RobolectricTestRunner.class)
public abstract class Harness
{
	protected static PlatformStub gStub;
	protected ActivityController<Launch> launch;
	protected ActivityController<Main> mainController;
	protected Main main;

	@Before
	public void resetState() throws Exception
	{
		if (gStub == null)
			gStub = new PlatformStub();
		gStub.getRequests().clear();
		System.setProperty("mfplatform.master", gStub.getURL());
		// The app's static state outlives a test
		DataStore.gData = new HashMap<String, DataStore>();
		DataStore.gSettings = null;
		DataStore.gSettingsDelegate = null;
		DataStore.gSearchDelegate = null;
		Utils.SetOffline(false);
		Utils.gFirstTime = null;
		MFAPI.MFSetUserData(null);
	}

	@After
	public void clearSetting()
	{
		System.clearProperty("mfplatform.master");
	}

	// Points the master URL at a closed localhost port
	protected static void goOffline() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			System.setProperty("mfplatform.master", "http://127.0.0.1:" + s.getLocalPort() + "/api");
		}
	}

	// A link in the scheme that the manifest routes to Launch
	protected static String link(String path) throws Exception
	{
		ComponentName launcher = new ComponentName(RuntimeEnvironment.getApplication(), Launch.class);
		IntentFilter view = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getIntentFiltersForActivity(launcher).get(1);
		return view.getDataScheme(0) + "://" + path;
	}

	// Launch as the launcher or a link starts it, then the Main it starts
	protected Main start(String link)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (link != null)
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		launch = Robolectric.buildActivity(Launch.class, intent).setup();
		Intent started = shadowOf(launch.get()).getNextStartedActivityForResult().intent;
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		mainController = Robolectric.buildActivity(Main.class, started).setup();
		main = mainController.get();
		return main;
	}

	// Runs the main looper until the condition holds, while the app's requests go on in the background
	protected static void waitFor(BooleanSupplier condition)
	{
		long end = System.nanoTime() + Duration.ofSeconds(15).toNanos();
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.nanoTime() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	// A tap, a second after the last one on the app's clock so that its double-tap guard lets it through
	protected static void click(View v)
	{
		Utils.time();
		Utils.gFirstTime -= 1100;
		// A compound button has no click listener of its own
		assertTrue(v.performClick() || v instanceof CompoundButton);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The requests of this type that the stand-in got
	protected static List<JSONObject> requests(String type)
	{
		List<JSONObject> found = new ArrayList<JSONObject>();
		synchronized (gStub.getRequests())
		{
			for (JSONObject r : gStub.getRequests())
				if (type.equals(r.optString("_t")))
					found.add(r);
		}
		return found;
	}

	// The events of this type that the stand-in got
	protected static int events(String type)
	{
		int n = 0;
		for (JSONObject r : requests("postEventReq"))
			if (type.equals(r.optJSONObject("event").optString("type")))
				n++;
		return n;
	}

	protected static AlertDialog alert()
	{
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	// Waits for an alert with this title that is showing
	protected static AlertDialog waitForAlert(final String title)
	{
		waitFor(() -> alert() != null && alert().isShowing() && title.equals(shadowOf(alert()).getTitle().toString()));
		return alert();
	}

	protected static void press(AlertDialog dialog, int which)
	{
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void ok(String title)
	{
		press(waitForAlert(title), DialogInterface.BUTTON_POSITIVE);
	}

	protected MainView outer()
	{
		return (MainView) main.findViewById(R.id.outer);
	}

	protected Tabs tabs()
	{
		return (Tabs) main.findViewById(R.id.Tabs);
	}

	// The screen shown over the tabs, if any
	protected ScreenView overlay()
	{
		View top = outer().getChildAt(outer().getChildCount() - 1);
		return top instanceof TabView ? ((TabView) top).getActiveChild() : null;
	}

	// The top screen of the active tab
	protected ScreenView screen()
	{
		return tabs().getActiveTabView().getActiveChild();
	}

	// Types the text into the Search tab's field and presses Enter; waits for the answer
	protected SearchView search(String text)
	{
		click(tabs().getChildAt(1));
		SearchView s = (SearchView) screen();
		EditText et = (EditText) s.findViewById(R.id.search);
		et.requestFocus();
		et.setText(text);
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		final TextView count = (TextView) s.findViewById(R.id.numArticles);
		waitFor(() -> count.getText().length() > 0);
		return s;
	}

	// Row i of a screen's list, as the list shows it
	protected static View row(View screen, int i)
	{
		ListView lv = (ListView) screen.findViewById(R.id.list);
		return lv.getAdapter().getView(i, null, lv);
	}

	protected static int rows(View screen)
	{
		return ((ListView) screen.findViewById(R.id.list)).getAdapter().getCount();
	}

	// A tap on row i of a screen's list
	protected static void tapRow(View screen, int i)
	{
		((ListView) screen.findViewById(R.id.list)).performItemClick(row(screen, i), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(View v, int id)
	{
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	// The guest login from the start: login screen, Guest, OK on the reminder
	protected Main guest()
	{
		start(null);
		waitFor(() -> outer().findViewById(R.id.GuestButton) != null && outer().findViewById(R.id.GuestButton).isShown());
		click(outer().findViewById(R.id.GuestButton));
		ok("Reminder");
		waitFor(() -> outer().findViewById(R.id.GuestButton) == null);
		return main;
	}
}
