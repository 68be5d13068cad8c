/*
 * Hosts at most one modal TabView wrapping a ScreenView, tracked in mModal, which can be shown
 * with or without a slide-up animation. Back presses pop inner tab screens first, and then dismiss
 * the modal unless it was added with addViewNoSlide. Dismissing it with a slide calls onDestroy on
 * the active screen and removes the view once the animation ends.
 */
package com.syvirex.ehost.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.syvirex.ehost.R;
import com.syvirex.ehost.ui.AnimationDone;

public class MainView extends RelativeLayout {

	public MainView(Context context) {
		super(context);
	}

	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addViewNoSlide(ScreenView v) {
		mModal = new TabView(getContext(), v);

		// With no back allowed, only its own code, not the back key, can close this modal's root
		// screen.
		mbNoBack = true;

		addView(mModal);
	}

	public void addViewSlideUp(ScreenView v) {
		mModal = new TabView(getContext(), v);

		mbNoBack = false;

		addView(mModal);

		Animation a = AnimationUtils.loadAnimation(getContext(),
				R.anim.slide_up);
		mModal.startAnimation(a);
	}

	/**
	 * Returns true whenever a modal exists, so the back press is consumed even when nothing is
	 * closed.
	 */
	public boolean handleBack() {
		boolean bResult = false;

		if (mModal != null) {
			bResult = true;

			if (mModal.getTabChildCount() > 1)
				mModal.slideOut();
			else if (!mbNoBack)
				removeViewSlideDown();
		}
		return bResult;
	}

	/**
	 * Unlike removeViewSlideDown, no onDestroy call is made.
	 */
	public void removeViewNoSlide() {
		removeView(mModal);

		mModal = null;
	}

	public boolean removeViewSlideDown() {
		if (mModal == null)
			return false;

		// Allow cleanup
		ScreenView sv = mModal.getActiveChild();
		sv.onDestroy();

		// Cache locally and close out member
		final View v = mModal;
		// Clearing mModal before the animation means handleBack returns false and a new modal may
		// be added while this one is still sliding down.
		mModal = null;

		Animation a = AnimationUtils.loadAnimation(getContext(),
				R.anim.slide_down);
		a.setAnimationListener(new AnimationDone(v) {
			@Override
			public void onDone() {
				ViewGroup parent = (ViewGroup) mView.getParent();
				parent.removeView(mView);
			}
		});
		v.startAnimation(a);

		return true;
	}

	TabView mModal = null;
	boolean mbNoBack = false;

}
