/*
 * Checks that the help and legal screens load their pages from the PlatformStub, reached from the
 * login screen's Help button, the home screen's b5 button and the options menu, and that a missing
 * page shows the service's error text in place of a URL.
 */
package com.syvirex.ehost.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvirex.ehost.R;
import com.syvirex.ehost.views.HelpView;

import org.junit.Test;

// Help and legal
public class HelpTest extends Harness
{
	static String page(String name)
	{
		// Pages are served beside the API: the stub URL with /api swapped for /pages/ plus the
		// name.
		return gStub.getURL().replace("/api", "/pages/" + name);
	}

	@Test
	public void loginHelpLoadsHelpPageAndTitleReloads()
	{
		start(null);
		waitFor(() -> outer().findViewById(R.id.HelpButton) != null);
		click(outer().findViewById(R.id.HelpButton));
		final WebView wv = (WebView) outer().findViewById(R.id.WebView);
		waitFor(() -> page("help").equals(shadowOf(wv).getLastLoadedUrl()));
		// The page URL comes from a getServiceReq that names the service.
		assertEquals("help", requests("getServiceReq").get(0).optString("service"));
		assertEquals("1.0", ((TextView) outer().findViewById(R.id.version)).getText().toString());
		// Blanking the WebView and then touching the mode view must load the help page again.
		wv.loadUrl("about:blank");
		long now = SystemClock.uptimeMillis();
		outer().findViewById(R.id.mode).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(page("help"), shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void homeLegalLoadsLegalPage()
	{
		guest();
		click(main.findViewById(R.id.b5));
		final WebView wv = (WebView) screen().findViewById(R.id.WebView);
		assertTrue(screen() instanceof HelpView);
		waitFor(() -> page("legal").equals(shadowOf(wv).getLastLoadedUrl()));
	}

	@Test
	public void missingPageShowsFailureText() throws Exception
	{
		// gStub is shared by all tests, so the page removed here is put back in finally.
		Object help = gStub.getData().optJSONObject("pages").remove("help");
		try
		{
			guest();
			shadowOf(main).clickMenuItem(R.id.help);
			final WebView wv = (WebView) screen().findViewById(R.id.WebView);
			// The failure text arrives through loadData, not as a loaded URL.
			waitFor(() -> shadowOf(wv).getLastLoadData().data.contains("Unknown service: help"));
		}
		finally
		{
			gStub.getData().optJSONObject("pages").put("help", help);
		}
	}
}
