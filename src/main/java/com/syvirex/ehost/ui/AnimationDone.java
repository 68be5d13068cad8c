/*
 * Adapts Animation.AnimationListener so subclasses implement only onDone, called at animation end.
 * The view is kept for their use, and start and repeat are ignored.
 */
package com.syvirex.ehost.ui;

import android.view.View;
import android.view.animation.Animation;

public abstract class AnimationDone implements Animation.AnimationListener
{
	protected View mView;

	public AnimationDone(View v)
	{
		mView=v;
	}

	public void onAnimationEnd(Animation animation)
	{
		onDone();
	}

	public void onAnimationRepeat(Animation animation)
	{
	}

	public void onAnimationStart(Animation animation)
	{
	}

	public abstract void onDone();
}
