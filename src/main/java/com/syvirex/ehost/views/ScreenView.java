/*
 * Base for screens held in tab stacks: the constructor inflates a screen layout, either directly
 * or inside the Body group of a title bar layout, and subclasses override the onCreate, onDestroy
 * and onOrientation hooks. Helpers walk up the view tree to the enclosing tab view, the main view
 * and the tab bar. Alert dialogs forward their button taps to AlertItemHandler callbacks, and
 * ClickListener drops rapid repeat clicks. createButton and createOption build grouped rows whose
 * clicks and checkbox changes reach onClickListItem and onCheckedOption with their section and
 * index.
 */
package com.syvirex.ehost.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvirex.ehost.R;
import com.syvirex.ehost.app.Utils;
import com.syvirex.ehost.ui.Tabs;

public class ScreenView extends RelativeLayout {

	/**
	 * The id must name a TextView inside this screen.
	 */
	String getText( int id )
	{
		TextView v = (TextView)findViewById( id );
		
		return v.getText().toString();
	}
	
	void setText( int id, String s )
	{
		TextView v = (TextView)findViewById( id );
		
		v.setText( s );
	}
    
    public TabView getTabView()
    {
    	// Takes the screen's grandparent as its TabView; returns null while the screen has no
    	// parent, as during its constructor.
    	return getParent() == null ? null : (TabView)getParent().getParent();
    }
    
    public MainView getMainView()
    {
    	// Searches the whole window from its root view for the view with id outer.
    	return (MainView)getRootView().findViewById( R.id.outer );
    }
        
    public ScreenView goTabAndPopToRootScreen( int n )
    {
    	// Switch to new tab and pop all but root screen
    	
        Tabs	tabs = (Tabs)getRootView().findViewById( R.id.Tabs );
        
        tabs.setActiveTab( n );
        
        TabView v = tabs.getActiveTabView();
        
        while ( v.slideOut() );
        
        // With only one screen left, child 0 is that tab's root screen.
        ScreenView s = (ScreenView)v.getTabChild( 0 );
        
        return s;
    }
    
    public void onOrientation( boolean bLandscape )
    {
    	// override to handle orientation changes for this screen
    }
    
    public void onCreate()
    {
    	// override to handle any events when this screen is pushed on the stack
    }
    
    public void onDestroy()
    {
    	// override to handle any events when this screen is popped off the stack
    }
    
    /**
     * Subclasses implement the no-argument onClick, and the View callback filters calls to it.
     * Each listener instance keeps its own last-click time, so repeat clicks are measured per
     * listener, not across the app.
     */
    public abstract static class ClickListener implements View.OnClickListener
    {
    	float mLastClickTime = 0;
    	
    	public ClickListener()
    	{
    	}
    	
    	public abstract void onClick();
    	
    	// Ignores clicks that come within a second of the last handled one
    	public void onClick( View v )
		{
    		float	now = Utils.time();
    		
    		// Only accepted clicks update the timestamp. Clicks at 10.0, 10.5 and 11.2 accept the
    		// first, skip the second (0.5 apart) and accept the third (1.2 apart).
    		if ( now - mLastClickTime > 1 )
    		{
    			mLastClickTime = now;
    			onClick();
    		}
    		else
    		{
    			Utils.Log( "Skipped a mutli-click." );
    		}
		}
    }
    
    /**
     * Callback run when a dialog button built by these helpers is tapped.
     */
    public static abstract class AlertItemHandler
    {
    	public abstract void onClick();
    }
    
    /**
     * Adapts an AlertItemHandler to the dialog listener; a null handler leaves the button with
     * nothing to run beyond the dialog's own dismissal.
     */
    private static class DialogClickHandler implements DialogInterface.OnClickListener
    {
    	AlertItemHandler	mHandler;
    	
    	public DialogClickHandler( AlertItemHandler handler )
    	{
    		mHandler = handler;
    	}

		@Override
		public void onClick( DialogInterface dialog, int which )
		{
			if ( mHandler != null )
				mHandler.onClick();
		}
    }
    
    /**
     * The dialog is not cancelable, so back presses and outside taps do not close it; only its
     * buttons do.
     */
    private void showAlert( String title, String message, AlertItemHandler okHandler, AlertItemHandler cancelHandler, Boolean bCancel )
    {
    	AlertDialog.Builder	builder = new AlertDialog.Builder( getContext() );
    	
    	builder.setCancelable( false );
    	
    	builder.setTitle( title );
    	builder.setMessage( message );
    	builder.setPositiveButton( "OK", new DialogClickHandler( okHandler ) );
    	
    	// A Cancel button appears only when bCancel is true, and then runs cancelHandler.
    	if ( bCancel )
    		builder.setNegativeButton( "Cancel", new DialogClickHandler( cancelHandler ) );
    	
    	builder.show();
    }
    
    public void showOkAlert( String title, String message, AlertItemHandler okHandler )
    {
    	showAlert( title, message, okHandler, null, false );
    }
    
    public void showCancelAlert( String title, String message, AlertItemHandler okHandler, AlertItemHandler cancelHandler )
    {
    	showAlert( title, message, okHandler, cancelHandler, true );
    }
    
    /**
     * button1 becomes the dialog's positive button and button2 its negative button, each with its
     * own handler.
     */
    public void showTwoButtonAlert( String title, String message, String button1, AlertItemHandler button1handler, String button2, AlertItemHandler button2handler )
    {
    	AlertDialog.Builder	builder = new AlertDialog.Builder( getContext() );
    	
    	builder.setCancelable( false );
    	
    	builder.setTitle( title );
    	builder.setMessage( message );
    	builder.setPositiveButton( button1, new DialogClickHandler( button1handler ) );
    	builder.setNegativeButton( button2, new DialogClickHandler( button2handler ) );
    	
    	builder.show();
    }
    
    /**
     * The id must name a view in this screen; the handler's own filter drops rapid repeat clicks.
     */
    public void setClickHandler( int id, ClickListener handler )
    {
    	View	b = findViewById( id );
    	
    	b.setOnClickListener( handler );
    }
	
	/**
	 * With bTitleBar the title bar layout is added to this view and the screen layout goes into
	 * its Body group; without it the screen layout is added directly. Inflating with attachToRoot
	 * false and then calling addView lets the parent supply layout params without attaching twice.
	 */
	public ScreenView( Context context, boolean bTitleBar, int layoutId )
	{
	    super( context );
	
	    ViewGroup bodyWrapper = this;
	    
	    if ( bTitleBar )
	    {
	    	RelativeLayout v = (RelativeLayout)LayoutInflater.from( context ).inflate( R.layout.titlebar, this, false );
	    	addView( v );
	    	bodyWrapper = (ViewGroup)v.findViewById( R.id.Body );
	    }
	    
	    ViewGroup body = (ViewGroup)LayoutInflater.from( context ).inflate( layoutId, this, false );
	    bodyWrapper.addView( body );
	}
	
	/**
	 * Subclasses override this to handle taps on buttons made by createButton.
	 */
	void onClickListItem( int section, int index )
	{
		
	}
	
	/**
	 * Subclasses override this to handle checkbox changes on options made by createOption.
	 */
	void onCheckedOption( int section, int index, boolean bChecked )
	{
		
	}
	
	/**
	 * Carries the section and index of one button so that a click reaches onClickListItem with
	 * them.
	 */
	class ButtonHandler implements View.OnClickListener
    {
    	int	mSection;
    	int	mIndex;
    	
    	ButtonHandler( int section, int index )
    	{
    		mSection = section;
    		mIndex = index;
    	}
    	
    	public void onClick( View view )
    	{
    		ScreenView.this.onClickListItem( mSection, mIndex );
    	}
    }
	
	class CheckBoxHandler implements CompoundButton.OnCheckedChangeListener
    {
    	int	mSection;
    	int	mIndex;
    	
    	CheckBoxHandler( int section, int index )
    	{
    		mSection = section;
    		mIndex = index;
    	}
    	
		public void onCheckedChanged( CompoundButton b, boolean bChecked )
		{
    		ScreenView.this.onCheckedOption( mSection, mIndex, bChecked );
		}
    }
	
	/**
	 * Picks the background layout by position within a group of count: count 1 gives only_button,
	 * index 0 top_button, the last index bottom_button and the rest middle_button. For count 3
	 * that is top, middle and bottom. The row goes into the section's buttons child.
	 */
	ViewGroup createButton( LinearLayout section, String text, int sectionNum, int index, int count, boolean bDisclosure )
	{
		Context context = this.getContext();
		
		int layoutType = R.layout.middle_button;
		
		if ( count == 1 )
    		layoutType = R.layout.only_button;
    	else if ( index == 0 )
    		layoutType = R.layout.top_button;
    	else if ( index == count - 1 )
    		layoutType = R.layout.bottom_button;
		
		LinearLayout buttons = (LinearLayout)section.findViewById( R.id.buttons );
		
		ViewGroup buttonGroup = (ViewGroup)LayoutInflater.from( context ).inflate( layoutType, buttons, false );
		
		Button button = (Button)buttonGroup.findViewById( R.id.button );
		
		button.setOnClickListener( new ButtonHandler( sectionNum, index ) );
		
		button.setText( text );
		
		buttons.addView( buttonGroup );
		
		return buttonGroup;
	}
	
	/**
	 * Picks the layout by position as createButton does, but adds the row directly to section
	 * instead of to a buttons child. Without a checkbox the checkbox is removed from the layout
	 * with GONE.
	 */
	RelativeLayout createOption( LinearLayout section, String text, int sectionNum, int index, int count, boolean bCheckbox, boolean bOn )
	{
		int layoutType = R.layout.middle_option;
		
		if ( count == 1 )
    		layoutType = R.layout.only_option;
    	else if ( index == 0 )
    		layoutType = R.layout.top_option;
    	else if ( index == count - 1 )
    		layoutType = R.layout.bottom_option;
		
		RelativeLayout option = (RelativeLayout)LayoutInflater.from( this.getContext() ).inflate( layoutType, section, false );
		
		TextView t = (TextView)option.findViewById( R.id.label );
        
		t.setText( text );
		
		CheckBox checkBox = (CheckBox)option.findViewById( R.id.checkbox );
		
		if ( !bCheckbox )
		{
			checkBox.setVisibility( View.GONE );
		}
		else
		{
			// The starting state is set before the listener is attached, so it does not fire
			// onCheckedOption.
			checkBox.setChecked( bOn );
			checkBox.setOnCheckedChangeListener( new CheckBoxHandler( sectionNum, index ) );
		}
		
		section.addView( option );
		
		return option;
	}
}
