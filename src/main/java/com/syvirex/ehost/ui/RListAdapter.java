/*
 * Presents several RSectionAdapter sections as one ListView, with each section's rows following
 * the previous section's in the order the sections were added. getSection maps each list position
 * to its section and a section-local index, and clicks, enabled state and views are delegated
 * there. The total row count is cached in mCount and recomputed by update, which each section
 * triggers through the handler installed in addSection.
 */
package com.syvirex.ehost.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class RListAdapter extends ArrayAdapter<Object>
{
	
	public RListAdapter(Context context)
	{
		// Resource id 0 goes unused because getView always asks a section for its view.
		super(context,0);
	}
	
	
	// finds the section holding a list position and its index within that section
	private RSectionAdapter<?> getSection(int position,int[] realindex)
	{
		RSectionAdapter<?> result=null;
		
		// Example: with section counts 3 and 2, position 4 is past the first section's end of 3
		// but before the second's end of 5, so the second section is returned with local index 1.
		// A position at or past the total leaves null and -1.
		realindex[0]=-1;
		int start=0;
		
		int numSections=mSections.size();
		
		// count up sections until on in-range
		for(int i=0;i<numSections;i++)
		{
			int end=start+mSections.get(i).getCount();
			if (position<end)
			{
				realindex[0]=position-start;
				result=mSections.get(i);
				break;
			}
			start=end;
		}
		
		return(result);
	}
	
	public void bindToList(ListView lv)
	{
		lv.setAdapter(this);
		notifyDataSetChanged();
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> p,View view,int position,long id)
			{
				boolean usedClick=false;
				
				int[] realpos={-1};
				RSectionAdapter<?> section=getSection(position,realpos);
				section.onItemLongClick(realpos[0]);
				
				// Always reports the long click as not consumed.
				return(usedClick);
			}
		});
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> p,View view,int position,long id)
			{
				int[] realpos={-1};
				RSectionAdapter<?> section=getSection(position,realpos);
				section.onItemClick(realpos[0]);
			}
		});
	}
	
	
	
	
	
	// adds a section and refreshes the list whenever the section changes
	public void addSection(RSectionAdapter<?> section)
	{
		mSections.add(section);
		update();
		// This handler lets the section's add, remove, clear and update refresh this list, and
		// those calls need it to be set first.
		section.setSectionHandler(new RSectionAdapter.SectionHandler()
		{
			public void onChange()
			{
				update();
			}
		});
	}
	
	
	public void update()
	{
		mCount=0;
		
		int numSections=mSections.size();
		for(int i=0;i<numSections;i++)
		{
			// Counts include header rows and rows still sliding out, as each section's getCount
			// reports them.
			mCount+=mSections.get(i).getCount();
		}
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return(mCount);
	}
	
	
	@Override
	public int getViewTypeCount()
	{
		return(2);
	}
	
	
	
	public boolean isEnabled(int position)
	{
		boolean result=false;
		
		// Positions at or past mCount are the blank filler row, which is never enabled.
		if (position>=mCount)
		{
			result=false;		// can't do anything w/ the "blank" view
		}
		else
		{
			int[] realpos={-1};
			RSectionAdapter<?> section=getSection(position,realpos);
			result=section.isEnabled(realpos[0]);
		}
		
		return(result);
	}
	
	
	
	@Override
	public View getView(int position,View convert,ViewGroup parent)
	{
		View result;
		
		if (position>=mCount)
		{
			// Filler rows borrow the last section's layout, so at least one section must be
			// present.
			int count=mSections.size();
			RSectionAdapter<?> section=mSections.get(count-1);
			result=section.getBlankView(convert,parent);
		}
		else
		{
			int[] realpos={-1};
			RSectionAdapter<?> section=getSection(position,realpos);
			result=section.getView(realpos[0],convert,parent);
		}

		return(result);
	}
	
	
	
	ArrayList<RSectionAdapter<?>> mSections=new ArrayList<RSectionAdapter<?>>();
	int mCount=0;
	
	
}
