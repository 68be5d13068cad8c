/*
 * Follows a start from Launch through the bootstrap to the login screen, and the two ways it falls
 * back to offline mode: a failed bootstrap and a slow one that is cancelled. Offline mode opens on
 * Home with five tabs, shows no login screen and refuses searches.
 */
package com.syvirex.ehost.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.syvirex.ehost.R;
import com.syvirex.ehost.views.HomeView;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;

// Start and bootstrap, offline mode
public class StartTest extends Harness
{
	@Test
	public void launchStartsMainWhichBootstrapsToLogin()
	{
		start(null);
		assertEquals(Main.class.getName(), main.getIntent().getComponent().getClassName());
		// The bootstrap screen, then the login screen once the master answers
		assertNotNull(outer().findViewById(R.id.CancelButton));
		waitFor(() -> outer().findViewById(R.id.GuestButton) != null);
		assertTrue(outer().findViewById(R.id.GuestButton).isShown());
		assertFalse(Utils.IsOffline());
	}

	@Test
	public void failedBootstrapGoesOfflineToHome() throws Exception
	{
		goOffline();
		start(null);
		ok("Offline Mode");
		assertTrue(Utils.IsOffline());
		assertEquals(5, tabs().getChildCount());
		assertEquals(0, tabs().getActiveTab());
		assertTrue(screen() instanceof HomeView);
		assertNull(outer().findViewById(R.id.GuestButton));
		search("solar");
		// While offline, a search shows an alert in place of a request.
		assertEquals("Search not available.", shadowOf(waitForAlert("Offline Mode")).getMessage().toString());
	}

	@Test
	public void bootstrapCancelShownAfterThreeSecondsGoesOffline() throws Exception
	{
		// A master that takes the connection and never answers
		try (ServerSocket silent = new ServerSocket(0))
		{
			// The master is pointed at a socket that listens but never answers, so the bootstrap
			// keeps waiting.
			System.setProperty("mfplatform.master", "http://127.0.0.1:" + silent.getLocalPort() + "/api");
			start(null);
			View panel = outer().findViewById(R.id.bootstrap);
			// The panel with Cancel stays hidden until three seconds pass on the main looper.
			assertFalse(panel.isShown());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertTrue(panel.isShown());
			click(outer().findViewById(R.id.CancelButton));
			ok("Offline Mode");
			assertTrue(screen() instanceof HomeView);
		}
	}
}
