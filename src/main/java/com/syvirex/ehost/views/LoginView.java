/*
 * Shows the sign-in screen and decides at construction how to authenticate: with a supplied token,
 * by re-checking a stored token through a getInfo request, or by showing the token message and
 * waiting for the user. The guest button queues a guest authentication request only after its
 * reminder alert is dismissed. Every request reports back through onSuccess or onError, and the
 * flags mbGetInfo and mbTokenAuth tell onSuccess which kind of request finished. On success the
 * stored user data and auth state are updated, the home view's library name is refreshed, and the
 * screen is slid away through MainView.
 */
package com.syvirex.ehost.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.syvirex.ehost.R;
import com.syvirex.ehost.app.DataStore;
import com.syvirex.ehost.app.SearchData;
import com.syvirex.ehost.app.Utils;
import com.syvirex.ehost.mfplatform.MFAPI;
import com.syvirex.ehost.mfplatform.MFRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginView extends ScreenView implements MFRequest.MFRequestDelegate {

  public LoginView(Context context, String token) {
    super(context, false, R.layout.login);
    
    setClickHandler(R.id.GuestButton, mGuestHandler);
    setClickHandler(R.id.HelpButton, mHelpHandler);

    mbDidSlide = false;

    // The key instructions stay hidden until showTokenMessage, which runs only when there is no
    // usable token or authentication fails.
    ViewGroup g = (ViewGroup) findViewById(R.id.labels);
    g.setVisibility(INVISIBLE);

    View pb = findViewById(R.id.activity);
    pb.setVisibility(INVISIBLE);

    if (token != null) {
      // Authenticate with this token

      showActivity(true);

      // A web token login replaces the whole user data on success, and mbTokenAuth makes onSuccess
      // record HASTOKENAUTH as true.
      MFRequest r = MFAPI.MFWebAuthenticateRequest(this, token);
      mbGetInfo = false;
      mbTokenAuth = true;

      MFAPI.MFQueueRequest(r);
    } else {
      // Do we have a token?
      String profilePassword = null;

      JSONObject userData = MFAPI.MFGetUserData();
      if (userData != null) {
        // optString returns an empty string when the key is absent, so profilePassword is null
        // only when there is no user data at all.
        profilePassword = userData.optString("profilePassword");
      }

      boolean bHasToken = DataStore.getBool(DataStore.HASTOKENAUTH);

      // isTokenExpired has side effects, so the short-circuit matters: its expiry alert, reset and
      // first auth-date stamp happen only when a token was stored.
      if (bHasToken && !isTokenExpired()) {
        // Force a getInfo call to ensure auth is OK
        showActivity(true);

        // mbGetInfo makes onSuccess merge only the returned dbinfo and leave the auth date
        // untouched, so a re-check does not extend the expiry period.
        MFRequest r = new MFRequest(this, "eh_getInfoReq", "rh_infoRes");
        r.addToBody("profileId", SearchData.getFullId());
        if (profilePassword != null)
          r.addToBody("profilePassword", profilePassword);

        mbGetInfo = true;

        MFAPI.MFQueueRequest(r);
      } else
        // No token or it has expired
        showTokenMessage();
    }
  }

  void showTokenMessage() {
    ViewGroup g = (ViewGroup) findViewById(R.id.labels);
    g.setVisibility(VISIBLE);
  }

  /**
   * Returns true once the time since TOKENAUTHDATE reaches the valid period; on expiry it clears
   * the test override, the token flag and the user data, then alerts the user.
   */
  boolean isTokenExpired() {
    boolean bExpired = false;

    long kSecond = 1000;
    long kMinute = kSecond * 60;
    long kHour = kMinute * 60;
    long kDay = kHour * 24;

    // Three quarters of a year: 86,400,000 ms a day times 365 times 3, divided by 4, gives
    // 23,652,000,000 ms, about 273.75 days.
    long tokenValidPeriod = (kDay * 365 * 3) / 4; // 9 month period
    
    // Check for override period
    long testTokenPeriod = DataStore.getLong(DataStore.TESTTOKENPERIOD);
    if (testTokenPeriod > 0)
      tokenValidPeriod = testTokenPeriod;

    long now = Utils.getTime();
    long authDate = DataStore.getLong(DataStore.TOKENAUTHDATE);

    // Zero means no date was ever saved, so the period starts now and the first check always
    // reports not expired.
    if (authDate == 0) {
      // No auth date recorded yet, so start the period now
      authDate = now;
      DataStore.setLong(DataStore.TOKENAUTHDATE, now);
    }

    long elapsed = now - authDate;
    // The boundary counts as expired, so an elapsed time exactly equal to the period fails.
    if (elapsed >= tokenValidPeriod) {
      bExpired = true;

      DataStore.setLong(DataStore.TESTTOKENPERIOD, 0);  // Zap the test hook
      DataStore.setBool(DataStore.HASTOKENAUTH, false); // Reset flag and userData
      MFAPI.MFSetUserData(new JSONObject());

      String title = "Authentication Expired";
      String message = "Please obtain a new authorization key from your library.";
      showOkAlert(title, message, null);
    }

    return bExpired;
  }

  /**
   * The buttons and the progress indicator are swapped, so only one of them is ever visible.
   */
  void showActivity(boolean bShow) {
    ViewGroup g = (ViewGroup) findViewById(R.id.buttons);
    g.setVisibility(bShow ? INVISIBLE : VISIBLE);

    View pb = findViewById(R.id.activity);
    pb.setVisibility(bShow ? VISIBLE : INVISIBLE);
  }

  boolean mbGetInfo = false;
  boolean mbTokenAuth = false;
  boolean mbDidSlide = false;

  // ===== Button handling ===========
  public ClickListener mHelpHandler = new ClickListener() {
    @Override
    public void onClick() {
      TabView v = getTabView();
      HelpView hv = new HelpView(getContext(), false);
      v.slideIn(hv);
    }
  };

  public ClickListener mGuestHandler = new ClickListener() {
    @Override
    public void onClick() {
      String title = "Reminder";
      String message = "Guests enjoy access to the GreenFILE database only. To search more databases, obtain an authorization key from your library.";
      // The request is built and queued only in the alert's handler; mbTokenAuth false makes
      // onSuccess store HASTOKENAUTH as false.
      showOkAlert(title, message, new AlertItemHandler() {
        @Override
        public void onClick() {
          MFRequest r = MFAPI.MFGuestAuthenticateRequest(LoginView.this);
          mbGetInfo = false;
          mbTokenAuth = false;

          MFAPI.MFQueueRequest(r);
          showActivity(true);
        }
      });
    }
  };

  // ===== Platform Delegate ============================
  @Override
  public void onError(String errorMsg) {
    // Restores the key instructions and the buttons so the user can retry or continue as a guest.
    showTokenMessage();

    String title = "Authentication Failed";
    String message = errorMsg;
    showOkAlert(title, message, null);
    showActivity(false);
  }

  @Override
  public void onSuccess(JSONObject body) {
    if (mbGetInfo) {
      JSONObject newDbInfo = body.optJSONObject("dbinfo");
      if (newDbInfo != null) {
        JSONArray newDatabases = newDbInfo.optJSONArray("databases");
        // The stored dbinfo is replaced only when the reply holds a non-empty databases array;
        // otherwise the old entry is kept.
        if (newDatabases != null && newDatabases.length() > 0) {
          // Graft the newly returned dbinfo into the userData structure
          JSONObject userData = MFAPI.MFGetUserData();
          // A failed put is ignored and the user data is saved back unchanged.
          try {
            userData.put("dbinfo", newDbInfo);
          } catch (Exception e) {
          }

          // Save it out again
          MFAPI.MFSetUserData(userData);
        }
      }
    } else {
      // Save out the userdata
      MFAPI.MFSetUserData(body);
      DataStore.setBool(DataStore.HASTOKENAUTH, mbTokenAuth);

      long now = Utils.getTime();
      // A fresh login restarts the expiry period that isTokenExpired measures.
      DataStore.setLong(DataStore.TOKENAUTHDATE, now);
    }

    // Update the main library name
    View home = getRootView().findViewById(R.id.home);
    if (home != null) {
      // Relies on the home view sitting exactly three parents below its HomeView, so changing that
      // layout nesting breaks this cast.
      HomeView homeView = ((HomeView) (home.getParent().getParent().getParent()));
      homeView.updateLibraryName();
    }

    // Slide down that no longer needed login screen
    findViewById(R.id.activity).setVisibility(ViewGroup.INVISIBLE);
    // Hides the spinner first, then slides out the modal holding this screen.
    getMainView().removeViewSlideDown();
  }

}
