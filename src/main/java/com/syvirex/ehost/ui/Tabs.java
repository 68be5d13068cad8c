/*
 * Builds a tab bar of equal-width buttons and keeps each button and the TabView it switches in two
 * parallel lists, both appended at the same index by createTab. setActiveTab shows one view, hides
 * the rest and highlights the matching button. The views are added to the TabContent group found
 * through this bar's parent, so createTab needs the bar already attached to a parent that holds
 * that group.
 */
package com.syvirex.ehost.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.syvirex.ehost.R;
import com.syvirex.ehost.views.TabView;

import java.util.ArrayList;

// Tab bar: one button a tab, each showing its TabView in the TabContent area beside the bar
public class Tabs extends LinearLayout
{
	/**
	 * Entry i of mButtons and entry i of mViews belong to tab i; both lists grow only in
	 * createTab.
	 */
	ArrayList<Button> mButtons = new ArrayList<Button>();
	ArrayList<TabView> mViews = new ArrayList<TabView>();
	/**
	 * Stays -1 until the first setActiveTab, and while it does, getActiveTabView throws.
	 */
	int mActiveTab = -1;

	public Tabs(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void createTab(int icon, TabView view, String label)
	{
		// The next free index is captured as final so the listener selects this tab; the third tab
		// created gets index 2.
		final int index = mViews.size();
		Button b = new Button(getContext());
		b.setText(label);
		b.setTextColor(Color.WHITE);
		b.setBackgroundColor(Color.TRANSPARENT);
		b.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
		b.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				setActiveTab(index);
			}
		});
		// Width 0 with weight 1 splits the bar evenly among the buttons.
		addView(b, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		mButtons.add(b);

		// New views start hidden; only setActiveTab shows one.
		view.setVisibility(View.GONE);
		ViewGroup content = (ViewGroup) ((View) getParent()).findViewById(R.id.TabContent);
		content.addView(view);
		mViews.add(view);
	}

	// Shows only tab n's view, marks its button and lets the view refresh itself
	public void setActiveTab(int n)
	{
		mActiveTab = n;
		for (int i = 0; i < mViews.size(); i++)
		{
			mViews.get(i).setVisibility(i == n ? View.VISIBLE : View.GONE);
			mButtons.get(i).setSelected(i == n);
			mButtons.get(i).setBackgroundColor(i == n ? Color.parseColor("#1A4C8B") : Color.TRANSPARENT);
		}
		// Called after the loop, so the activated view is already visible when it refreshes; an n
		// outside 0..size-1 throws here, after the loop has hidden every view.
		mViews.get(n).onTabViewActivate();
	}

	public int getActiveTab()
	{
		return mActiveTab;
	}

	public TabView getActiveTabView()
	{
		// An IndexOutOfBoundsException is thrown while no tab is active.
		return mViews.get(mActiveTab);
	}
}
