/*
 * Drives each login path through the Harness helpers, then checks the requests the server got, the
 * stored login state and the screen that follows. recordKey seeds user data, the key flag and the
 * key's authorisation time before start, so the launch finds a key from an earlier login. The
 * server answers every key request with a refusal, so each key test ends in a refusal, an expiry
 * or a reset.
 */
package com.syvirex.ehost.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.syvirex.ehost.R;
import com.syvirex.ehost.mfplatform.MFAPI;

import org.json.JSONObject;
import org.junit.Test;

// Guest login, key login, stored key recheck and expiry, reset link
public class LoginTest extends Harness
{
	/**
	 * Thirty days in milliseconds, 2,592,000,000; the 30L makes the product long, because in int
	 * it would pass 2,147,483,647 and wrap.
	 */
	static final long MONTH = 30L * 24 * 3600 * 1000;

	// A key recorded by an earlier key login, authorised this long ago
	static void recordKey(long age) throws Exception
	{
		MFAPI.MFSetUserData(new JSONObject().put("customerId", "c").put("profilePassword", "pw"));
		DataStore.setBool(DataStore.HASTOKENAUTH, true);
		// Setting the time back by age gives the start's age check exactly this gap.
		DataStore.setLong(DataStore.TOKENAUTHDATE, Utils.getTime() - age);
	}

	@Test
	public void guestLoginStoresUserDataAndShowsLibraryOnHome()
	{
		guest();
		assertEquals(1, requests("eh_authAsGuestReq").size());
		// The library must reach both MFAPI's in-memory user data and DataStore's USERDATA entry.
		assertEquals("Riverside Public Library", MFAPI.MFGetUserData().optString("library"));
		assertEquals("Riverside Public Library", DataStore.getDictionary(DataStore.USERDATA).optString("library"));
		assertFalse(DataStore.getBool(DataStore.HASTOKENAUTH));
		assertEquals(1, MFAPI.MFGetDatabases().length());
		assertEquals("courtesy of Riverside Public Library", ((TextView) main.findViewById(R.id.library_name)).getText().toString());
		assertNull(outer().findViewById(R.id.GuestButton));
	}

	@Test
	public void goLinkSendsKeyWhichIsRefused() throws Exception
	{
		start(link("go/KEY-1234"));
		waitForAlert("Authentication Failed");
		// The alert repeats the server's own refusal text, read from gStub's data.
		assertEquals(gStub.getData().optString("keyRefusal"), shadowOf(alert()).getMessage().toString());
		assertEquals("KEY-1234", requests("eh_authByTokenReq").get(0).optString("token"));
		assertTrue(outer().findViewById(R.id.buttons).isShown());
		assertFalse(outer().findViewById(R.id.activity).isShown());
		assertTrue(outer().findViewById(R.id.labels).isShown());
	}

	@Test
	public void storedKeyIsRecheckedAndRefused() throws Exception
	{
		recordKey(MONTH);
		start(null);
		waitForAlert("Authentication Failed");
		JSONObject recheck = requests("eh_getInfoReq").get(0);
		// The recheck sends the customerId "c" followed by ".." as profileId, together with the
		// stored password.
		assertEquals("c..", recheck.optString("profileId"));
		assertEquals("pw", recheck.optString("profilePassword"));
		assertTrue(outer().findViewById(R.id.buttons).isShown());
	}

	@Test
	public void storedKeyExpiresAfterNineMonths() throws Exception
	{
		// About 273.75 days: 86,400,000 ms a day times 365 is 31,536,000,000, times 3 and divided
		// by 4 is 23,652,000,000; multiplying before dividing keeps the result exact.
		recordKey(24L * 3600 * 1000 * 365 * 3 / 4);
		start(null);
		waitForAlert("Authentication Expired");
		assertFalse(DataStore.getBool(DataStore.HASTOKENAUTH));
		assertEquals(0, MFAPI.MFGetUserData().length());
		assertEquals(0, DataStore.getDictionary(DataStore.USERDATA).length());
		assertTrue(requests("eh_getInfoReq").isEmpty());
	}

	@Test
	public void storedKeyExpiresAfterTestPeriod() throws Exception
	{
		recordKey(5000);
		// A 4000 ms test period is shorter than the key's 5000 ms age, so the key expires long
		// before nine months; the period is then reset to 0.
		DataStore.setLong(DataStore.TESTTOKENPERIOD, 4000);
		start(null);
		waitForAlert("Authentication Expired");
		assertEquals(0, DataStore.getLong(DataStore.TESTTOKENPERIOD));
		assertFalse(DataStore.getBool(DataStore.HASTOKENAUTH));
	}

	@Test
	public void resetLinkDropsKeyAndUserData() throws Exception
	{
		recordKey(MONTH);
		// The reset link drops the key and the user data before any request is made.
		start(link("reset"));
		waitFor(() -> outer().findViewById(R.id.GuestButton) != null);
		assertFalse(DataStore.getBool(DataStore.HASTOKENAUTH));
		assertEquals(0, MFAPI.MFGetUserData().length());
		assertTrue(outer().findViewById(R.id.labels).isShown());
		assertTrue(requests("eh_getInfoReq").isEmpty());
		assertTrue(requests("eh_authByTokenReq").isEmpty());
	}
}
