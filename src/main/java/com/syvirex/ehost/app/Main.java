/*
 * Hosts the app as one activity. On creation it reads a launch URI that can reset stored
 * authentication or carry a token, starts the platform with itself as bootstrap delegate, and
 * shows a bootstrap screen. onBootstrap acts only on its first call: it marks the app offline on
 * failure, then startUI builds the login screen and five tabs. Menu, search key, back key and
 * orientation changes are routed to the tab bar and its active tab.
 */
package com.syvirex.ehost.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.syvirex.ehost.R;
import com.syvirex.ehost.mfplatform.MFAPI;
import com.syvirex.ehost.ui.Tabs;
import com.syvirex.ehost.views.BootstrapView;
import com.syvirex.ehost.views.HomeView;
import com.syvirex.ehost.views.LoginView;
import com.syvirex.ehost.views.MainView;
import com.syvirex.ehost.views.SavedListView;
import com.syvirex.ehost.views.ScreenView;
import com.syvirex.ehost.views.SearchView;
import com.syvirex.ehost.views.SettingsView;
import com.syvirex.ehost.views.TabView;

import org.json.JSONObject;

public class Main extends Activity implements MFAPI.MFBootstrapDelegate {

	/**
	 * Token taken from the launch URI, or null; passed to the login screen in startUI.
	 */
	String mToken;
	/**
	 * Guards onBootstrap so the UI is built once, even if both the platform and the bootstrap
	 * screen's click report in.
	 */
	boolean mbDidBootstrap = false;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Tabs tabs = (Tabs)findViewById(R.id.Tabs);
		if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) { // hide the tab bar unless in portrait
			tabs.setVisibility(View.GONE);
		}
		else {
			tabs.setVisibility(View.VISIBLE);
		}
		// The flag passed is true for any orientation other than portrait.
		tabs.getActiveTabView().onOrientation(newConfig.orientation != Configuration.ORIENTATION_PORTRAIT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.general, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		Tabs tabs = (Tabs)findViewById(R.id.Tabs);
		switch (item.getItemId()) {
			case R.id.help:
				// Tab indexes follow creation order in startUI: 0 Home, 1 Search, 2 Settings; help
				// switches to Home at its root screen.
				HomeView home = (HomeView)tabs.getActiveTabView().getActiveChild().goTabAndPopToRootScreen(0);
				home.goHelp();
				ret = true;
				break;
			case R.id.settings:
				tabs.setActiveTab(2);
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Any failure while reading the URI, such as a launch with no data, leaves token null.
		String token = null;
		try {
			Uri data = this.getIntent().getData();
			String urlstr = data.toString();
			// The reset URI clears the token-auth flag and user data, and is then not treated as a
			// token URI.
			if (urlstr != null && urlstr.compareToIgnoreCase("ebscoeh://reset") == 0) {
				DataStore.setBool(DataStore.HASTOKENAUTH, false);
				JSONObject userData = new JSONObject();
				MFAPI.MFSetUserData(userData);
				urlstr = null;
			}
			if (urlstr != null) {
				int tlen = "ebscoeh://go/".length();
				if (urlstr.length() > tlen) {
					token = urlstr.substring(tlen);
				}
			}
		} catch (Exception e) { }
		if (token != null) {
			Utils.Log("TOKEN: <redacted>");
		}
		mToken = token;
		
		MFAPI.MFStartup(40, this);
		setContentView(R.layout.main);
		MainView outerView = (MainView)findViewById(R.id.outer);
		Context ctx = outerView.getContext();
		// Clicking the bootstrap screen reports a failed bootstrap after a 1 ms post, which ends
		// in offline mode unless onBootstrap already ran.
		ScreenView scr = new BootstrapView(ctx, new ScreenView.ClickListener() {
			@Override
			public void onClick() {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						Main.this.onBootstrap(false);
					}
				}, 1);
			}
		});
		outerView.addViewNoSlide(scr);
	}
	
	@Override
	public void onBootstrap(boolean bSuccess) 
	{
		Utils.Log("onBootstrap: " + bSuccess);
		if (!mbDidBootstrap) {
			mbDidBootstrap = true;
			
			// In offline mode the UI waits for the dialog's OK before starting.
			Utils.SetOffline(!bSuccess);
			if (Utils.IsOffline()) {
				// Show OFFLINE SCREEN
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setCancelable(false);
				alert.setTitle("Offline Mode");
				alert.setMessage("Unable to contact server.\nOnly saved articles will be available.");
				alert.setPositiveButton("OK", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Main.this.startUI();
					}
				});
				alert.show();
			}
			else {
				startUI();
			}
		}
	}
	
	/**
	 * Replaces the bootstrap screen; the login screen is added over the tabs only when online. The
	 * creation order of the tabs fixes the indexes used by the menu, search key and back handling.
	 */
	public void startUI()
	{
		MainView outerView = (MainView)findViewById(R.id.outer);
		outerView.removeViewNoSlide();
		Context mainctx = outerView.getContext();
		
		if (!Utils.IsOffline()) {
			LoginView login = new LoginView(mainctx, mToken);
			outerView.addViewNoSlide(login);
		}
		
		Tabs tabs = (Tabs)findViewById(R.id.Tabs);
		
		tabs.createTab(R.drawable.tab_53_house,    new TabView(mainctx, new HomeView(mainctx)), "Home");
		tabs.createTab(R.drawable.tab_06_magnify,  new TabView(mainctx, new SearchView(mainctx)), "Search");
		tabs.createTab(R.drawable.tab_20_gear2,    new TabView(mainctx, new SettingsView(mainctx)), "Settings");
		tabs.createTab(R.drawable.tab_11_clock,    new TabView(mainctx, new SavedListView(mainctx, true, false)), "Recent");
		tabs.createTab(R.drawable.tab_58_bookmark, new TabView(mainctx, new SavedListView(mainctx, false, false)), "Saved");
		tabs.setActiveTab(0);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_SEARCH) { // android search button
			// Jump to the search tab
			Tabs tabs = (Tabs)findViewById(R.id.Tabs);
			tabs.getActiveTabView().getActiveChild().goTabAndPopToRootScreen(1);
			ret = true;
		}
		// The superclass handles the key only when it was not the search key.
		ret = ret || super.onKeyUp(keyCode, event);
		return ret;
	}
	
	/**
	 * Back is offered first to the outer view, then to the active tab's slide stack, then returns
	 * to Home; only on Home with nothing to close does it finish with BACK_TO_QUIT.
	 */
	@Override
	public void onBackPressed()
	{
		MainView outerView = (MainView)findViewById(R.id.outer);
		if (!outerView.handleBack()) {
			Tabs tabs = (Tabs)findViewById(R.id.Tabs);
			TabView tabView = tabs.getActiveTabView();
			if (!tabView.slideOut()) {
				if (tabs.getActiveTab() != 0) {
					tabs.setActiveTab(0);
				}
				else {
					// REALLY, CLOSE.
					setResult(Launch.BACK_TO_QUIT);
					finish();
				}
			}
		}
	}
}
