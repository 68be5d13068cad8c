package com.syvirex.ehost.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

// The row of result covers that the search screen shows in landscape
public class CoverFlow extends Gallery
{
	public CoverFlow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
