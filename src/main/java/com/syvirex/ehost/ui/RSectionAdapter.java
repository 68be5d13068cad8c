/*
 * Holds one section of rows for RListAdapter: an optional header row, shown when the section has a
 * name, followed by items of type T that subclasses bind through update and the click and enabled
 * callbacks. Three index spaces are in play: the list index, which includes the header; the item
 * index into mItems; and the data index, which skips items whose removal is animating. Animated
 * removal keeps an item in mItems, marked in mDeletedItems, until its slide-out ends and
 * animationComplete drops it. Every mutator calls the section handler's onChange, so
 * RListAdapter.addSection must run before any add, remove, clear or update.
 */
package com.syvirex.ehost.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.syvirex.ehost.R;

import java.util.ArrayList;
import java.util.HashSet;

public abstract class RSectionAdapter<T>
{
	//
	// CLASSES
	//
	
	public class Item<E>
	{
		/**
		 * As an inner class, the item draws its id from the section's counter, so ids are unique
		 * within a section and start at 1.
		 */
		Item(E data,boolean bAnimateIn)
		{
			mData=data;
			mNextItemID++;
			mId=mNextItemID;
			// An item created with animation waits in ANIMATE_IN_START until getView first shows
			// it and starts the slide-in.
			mAnimationState=bAnimateIn ? ANIMATE_IN_START : ANIMATE_IN_STOP;
			mAnimation=null;
		}
		
		E mData;
		int mId;
		int mAnimationState;
		Animation mAnimation;
	}
	
	
	class ItemAnimationListener implements Animation.AnimationListener
	{
		/**
		 * Reports the end of an item's animation back to the owning section's animationComplete.
		 */
		ItemAnimationListener(RSectionAdapter<T>.Item<T> item)
		{
			mItem=item;
		}
		
		RSectionAdapter<T>.Item<T> mItem;
		
		public void onAnimationStart(Animation animation) { }
		public void onAnimationRepeat(Animation animation) { }

		public void onAnimationEnd(Animation animation)
		{
			RSectionAdapter.this.animationComplete(mItem);
		}
	}
	
	
	public static abstract class SectionHandler
	{
		public abstract void onChange();
	}
	
	
	
	//
	// ANIMATION STATES
	//
	
	static final int ANIMATE_IN_START=0x1;
	/**
	 * Each direction moves from START to GOING when getView builds its animation, then from GOING
	 * to STOP in animationComplete.
	 */
	static final int ANIMATE_IN_GOING=0x2;
	static final int ANIMATE_IN_STOP=0x3;
	static final int ANIMATE_OUT_START=0x4;
	static final int ANIMATE_OUT_GOING=0x5;
	static final int ANIMATE_OUT_STOP=0x6;
	
	
	
	//
	// INTERFACE
	//
	public abstract void onItemClick(int index,T data);
	public abstract void onItemLongClick(int index,T data);
	public abstract boolean isEnabled(T data);
	public abstract int getLayoutId();
	public abstract int getLayoutRootId();
	
	// clients must override this...
	public abstract void update(View view,int index,T data);
	
	
	
	//
	// METHODS
	//
	// ctor
	public RSectionAdapter()
	{
	}
	
	
	public RSectionAdapter(String name)
	{
		mSectionName=name;
	}
	
	
	public void onItemClick(int position)
	{
		position=listToItemIndex(position);				// skip the section header row, if any
		if (position!=-1)
		{
			// Rows still sliding out map to -1, so clicks on them are ignored. The handler gets
			// the data index, while the data comes from the item index.
			int index=itemToDataIndex(position);
			if (index!=-1)
			{
				onItemClick(index,mItems.get(position).mData);
			}
		}
	}
	
	
	public void onItemLongClick(int position)
	{
		position=listToItemIndex(position);
		if (position!=-1)
		{
			int index=itemToDataIndex(position);
			if (index!=-1)
			{
				onItemLongClick(index,mItems.get(position).mData);
			}
		}
	}
	
	
	// maps a list position to an item index, skipping the section header
	private int listToItemIndex(int listindex)
	{
		int itemindex=listindex;
		
		if (mSectionName!=null)
		{
			itemindex--;
		}
		
		return(itemindex);
	}
	
	
	/**
	 * Converts a data index into an index in mItems by skipping items pending deletion. Example:
	 * with three items and the middle one deleted, data index 1 gives 1-1=0 at i=1, then 2-1=1
	 * matches at i=2, so the result is 2. An index with no match returns the item count, which add
	 * uses to append.
	 */
	private int dataToItemIndex(int listindex)
	{
		int deletedcount=0;
		int count=mItems.size();
		int i;
		for(i=0;i<count;i++)
		{
			RSectionAdapter<T>.Item<T> item=mItems.get(i);
			if (mDeletedItems.contains(item.mId))
			{
				deletedcount++;
			}
			
			if ((i-deletedcount)==listindex)
			{
				break;
			}
		}
		
		return(i);
	}
	
	
	/**
	 * Returns -1 for an item pending deletion; otherwise it returns the item's index less the
	 * deleted items before it. With the middle of three items deleted, item 2 gives 1.
	 */
	private int itemToDataIndex(int listindex)
	{
		RSectionAdapter<T>.Item<T> item=mItems.get(listindex);
		int result=-1;
		if (!mDeletedItems.contains(item.mId))
		{
			result=listindex;
			for(int i=0;i<listindex;i++)
			{
				item=mItems.get(i);
				if (mDeletedItems.contains(item.mId))
				{
					result--;
				}
			}
		}
		
		return(result);
	}
	
	
	public void setSectionHandler(SectionHandler handler)
	{
		mSectionHandler=handler;
	}
	
	/**
	 * Includes items still sliding out, so their rows remain until the animation ends, plus one
	 * for the header when the section is named.
	 */
	public int getCount()
	{
		int count=mItems.size();
		if (mSectionName!=null)
		{
			count++;
		}
		
		return(count);
	}
	
	
	public boolean isEnabled(int listindex)
	{
		boolean result=false;

		int itemindex=listToItemIndex(listindex);
		if (itemindex!=-1)
		{
			int dataindex=itemToDataIndex(itemindex);
			if (dataindex!=-1)
			{
				result=isEnabled(mItems.get(itemindex).mData);
			}
		}
		
		return(result);
	}
	
	
	private View getUsableView(View prev,ViewGroup parent,int layoutid,int rootid)
	{
		View view=null;
		
		// A recycled view is reused only if its root id matches the wanted layout, so header and
		// item views are never mixed. Otherwise a new view is inflated without attaching it to
		// parent.
		if ((prev!=null) && (prev.getId()==rootid))
		{
			view=prev;
		}
		
		if (view==null)
		{
			LayoutInflater inflater=LayoutInflater.from(parent.getContext());
			view=inflater.inflate(layoutid,parent,false);
		}
		
		return(view);
	}
	
	
	private void animationComplete(RSectionAdapter<T>.Item<T> item)
	{
		// Ending a slide-in just settles the state. Ending a slide-out removes the item and its
		// deleted mark, then refreshes the list so the row count drops. Clearing mAnimation
		// afterwards keeps later rebinds from reattaching it.
		switch (item.mAnimationState)
		{
			case ANIMATE_IN_GOING:
				item.mAnimationState=ANIMATE_IN_STOP;
				break;
				
			case ANIMATE_OUT_GOING:
				item.mAnimationState=ANIMATE_OUT_STOP;
				mDeletedItems.remove(item.mId);
				mItems.remove(item);
				mSectionHandler.onChange();
				break;
		}
		
		item.mAnimation=null;
	}
	
	
	public View getBlankView(View convert,ViewGroup parent)
	{
		// Always inflates a fresh item layout and hides it, so filler rows take an item's size but
		// show nothing.
		View result=getUsableView(null,parent,getLayoutId(),getLayoutRootId());
		result.setVisibility(View.INVISIBLE);
		
		return(result);
	}
	
	
	public View getView(int listindex,View convert,ViewGroup parent)
	{
		View result;
		
		int itemindex=listToItemIndex(listindex);
		if (itemindex!=-1)
		{
			result=getUsableView(convert,parent,getLayoutId(),getLayoutRootId());
			result.setVisibility(View.VISIBLE);

			RSectionAdapter<T>.Item<T> item=mItems.get(itemindex);
			// This is -1 for an item sliding out, and that value is passed to update.
			int dataindex=itemToDataIndex(itemindex);
			
			update(result,dataindex,item.mData);
			
			Animation anim=null;
			if (item.mAnimationState==ANIMATE_IN_START)
			{
				item.mAnimationState=ANIMATE_IN_GOING;
				// Slides in from one parent width to the right into place; the slide-out below
				// goes the opposite way.
				anim=new TranslateAnimation(Animation.RELATIVE_TO_PARENT,1.0f,Animation.RELATIVE_TO_PARENT,0.0f,Animation.RELATIVE_TO_PARENT,0.0f,Animation.RELATIVE_TO_PARENT,0.0f);
			}

			if (item.mAnimationState==ANIMATE_OUT_START)
			{
				item.mAnimationState=ANIMATE_OUT_GOING;
				anim=new TranslateAnimation(Animation.RELATIVE_TO_PARENT,0.0f,Animation.RELATIVE_TO_PARENT,1.0f,Animation.RELATIVE_TO_PARENT,0.0f,Animation.RELATIVE_TO_PARENT,0.0f);
			}
			
			if (anim!=null)
			{
				if (mbFirst)
				{
					anim.setStartOffset(250);
					mbFirst=false;
				}
				
				anim.setDuration(400);
				anim.setInterpolator(new AccelerateInterpolator());
				anim.setAnimationListener(new ItemAnimationListener(item));
			}
			
			if (anim!=null)
			{
				item.mAnimation=anim;
			}
			
			// mAnimation stays set until the animation ends, so a rebind meanwhile attaches the
			// same animation. Afterwards it is null and the view gets none.
			result.setAnimation(item.mAnimation);
		}
		else
		{
			// The header row uses the shared section layout and shows the section name.
			result=getUsableView(convert,parent,R.layout.section,R.id.section);
			TextView textview=(TextView)result.findViewById(R.id.name);
			textview.setText(mSectionName);
		}
		
		return(result);
	}
	
	
	public void add(T data,boolean bAnimateFlag)
	{
		mItems.add(new Item<T>(data,bAnimateFlag));
		mSectionHandler.onChange();
	}
	
	
	public void add(int listindex,T data,boolean bAnimateFlag)
	{
		// Inserts before the item now at this data index, past any deleted items before it. A data
		// index equal to the number of live items appends.
		int itemindex=dataToItemIndex(listindex);
		mItems.add(itemindex,new Item<T>(data,bAnimateFlag));
		mSectionHandler.onChange();
	}
	
	
	public void remove(int listindex,boolean bAnimateFlag)
	{
		int itemindex=dataToItemIndex(listindex);
		// Animated removal only marks the item and sets ANIMATE_OUT_START. The row stays until the
		// next getView starts the slide-out and animationComplete removes the item.
		if (bAnimateFlag)
		{
			RSectionAdapter<T>.Item<T> item=mItems.get(itemindex);
			mDeletedItems.add(item.mId);
			item.mAnimationState=ANIMATE_OUT_START;
		}
		else
		{
			mItems.remove(itemindex);

		}
		
		mSectionHandler.onChange();
	}
	
	
	public void clear()
	{
		mItems.clear();
		mSectionHandler.onChange();
	}
	
	
	public void update(int listindex,T data)
	{
		// Takes a data index and replaces only the item's data, keeping its id and animation
		// state.
		listindex=dataToItemIndex(listindex);
		RSectionAdapter<T>.Item<T> i=mItems.get(listindex);
		i.mData=data;
		mSectionHandler.onChange();
	}


	//
	// MEMBERS
	//
	private int mNextItemID=0;
	private String mSectionName=null;
	private ArrayList<RSectionAdapter<T>.Item<T>> mItems=new ArrayList<RSectionAdapter<T>.Item<T>>();
	/**
	 * Ids of items whose slide-out is pending or running; they stay in mItems until
	 * animationComplete.
	 */
	private HashSet<Integer> mDeletedItems=new HashSet<Integer>();
	/**
	 * Set by RListAdapter.addSection; the mutators call it without a null check.
	 */
	private SectionHandler mSectionHandler=null;
	private boolean mbFirst=false;


}
