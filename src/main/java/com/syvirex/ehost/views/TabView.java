package com.syvirex.ehost.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.syvirex.ehost.R;
import com.syvirex.ehost.app.DataStore;

// Holds a stack of screen views in a flipper; slideIn/slideOut move through the stack
public class TabView extends RelativeLayout implements DataStore.DataStoreDelegate
{
	boolean mbReSearchWhenVisible = false;

	public TabView(Context c, ScreenView sc)
	{
		super(c);
		// Exact class match: only a SearchView registers for data store updates, and subclasses
		// would not.
		if (sc.getClass() == SearchView.class)
		{
			DataStore.setSearchDelegate(this);
		}

		ViewFlipper flipper = (ViewFlipper) LayoutInflater.from(c).inflate(R.layout.tab, this, false);
		addView(flipper);
		flipper.addView(sc);
		sc.onCreate();
	}

	@Override
	public void dataStoreUpdate()
	{
		// Only marks the tab; the search runs later in onTabViewActivate, when the tab is shown.
		mbReSearchWhenVisible = true;
	}

	// Helper to retrieve back to main view
	public MainView getMainView()
	{
		return (MainView) this.getRootView();
	}

	public void onTabViewActivate()
	{
		if (mbReSearchWhenVisible)
		{
			// Clear the flag first so one update triggers at most one search.
			mbReSearchWhenVisible = false;
			// Forward update through to search view
			SearchView sc = null;
			// Find the most recently added search view
			ViewFlipper flipper = (ViewFlipper) findViewById(R.id.Flipper);
			// Scan from the top of the stack so the newest SearchView is refreshed, not an older
			// one further back.
			for (int i = flipper.getChildCount() - 1; i >= 0; i--)
			{
				View vc = flipper.getChildAt(i);
				if (vc.getClass() == SearchView.class)
				{
					sc = (SearchView) vc;
					break;
				}
			}
			if (sc != null)
			{
				sc.doNewSearch();
			}
		}
		
		// Refresh the databases table of the current screen view if it is the settings view
		ScreenView v = getActiveChild();
		if (v.getClass() == SettingsView.class)
		{
			SettingsView sv = (SettingsView) v;
			sv.populateDatabases();
		}
	}

	public ScreenView getActiveChild()
	{
		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.Flipper);
		// The last child is the top of the stack, because slideIn appends new screens.
		return (ScreenView) flipper.getChildAt(flipper.getChildCount() - 1);
	}

	public int getTabChildCount()
	{
		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.Flipper);
		int count = flipper.getChildCount();
		return count;
	}

	public View getTabChild(int i)
	{
		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.Flipper);
		return flipper.getChildAt(i);
	}

	// When sliding to the right we are moving to the next screen meaning that it should slide from the right side, hence, "slide_in_right" and "slide_out_left"
	public void slideIn(ScreenView v)
	{
		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.Flipper);
		Animation outAnim = AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_out_left);
		flipper.setOutAnimation(outAnim);
		flipper.setInAnimation(AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_in_right));

		flipper.addView(v);
		v.onCreate();
		flipper.showNext();
	}

	// When sliding to the left we are going back to the previous screen meaning that it should slide from the left side, hence, "slide_in_left" and "slide_out_right"
	public boolean slideOut()
	{
		boolean bSlid = false;
		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.Flipper);
		// The first screen is never removed, so a tab always keeps one view; returns false when
		// there is nothing to go back to.
		if (flipper != null && flipper.getChildCount() > 1)
		{
			// Capture the displayed screen before showPrevious changes the displayed index; it is
			// removed and destroyed only after the flipper has moved back.
			ScreenView current = (ScreenView) flipper.getChildAt(flipper.getDisplayedChild());

			Animation out = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.slide_out_right);
			flipper.setOutAnimation(out);
			flipper.setInAnimation(AnimationUtils.loadAnimation(this.getContext(), android.R.anim.slide_in_left));
			flipper.showPrevious();

			flipper.removeView(current);
			current.onDestroy();
			bSlid = true;
		}
		return bSlid;
	}

	public void onOrientation(boolean bLandscape)
	{
		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.Flipper);
		int count = flipper.getChildCount();
		for (int i = 0; i < count; i++)
		{
			ScreenView v = (ScreenView) flipper.getChildAt(i);
			v.onOrientation(bLandscape);
		}
	}
}
