/*
 * Shows the saved articles as a checkable list and emails the checked ones in a single send
 * intent. mbOn holds one selection flag per saved item, indexed like DataStore's saved items and
 * the adapter rows. Clear, Select All and the row checkboxes write these flags, and doSend reads
 * them. The view registers as a DataStore delegate when it is built and unregisters in onDestroy.
 * When the saved list grows, dataStoreUpdate resizes mbOn and adds adapter rows. A send builds a
 * subject line, a body joined from each selected article's text, and attachments for any cached
 * PDF or HTML copies.
 */
package com.syvirex.ehost.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvirex.ehost.R;
import com.syvirex.ehost.app.ArticleData;
import com.syvirex.ehost.app.CustomCells;
import com.syvirex.ehost.app.DataStore;
import com.syvirex.ehost.mfplatform.MFAPI;
import com.syvirex.ehost.ui.RListAdapter;
import com.syvirex.ehost.ui.RSectionAdapter;

import java.io.File;
import java.util.ArrayList;

public class EmailArticlesView extends ScreenView implements DataStore.DataStoreDelegate
{
	/**
	 * Sized to the saved item count when the view is built or refreshed in dataStoreUpdate; each
	 * index is a saved item's position.
	 */
	boolean[] mbOn;
	RSectionAdapter mAdapter;
	RListAdapter mListAdapter;
	
	public EmailArticlesView(Context context) {
		super(context, true, R.layout.email_articles);
		int count=DataStore.getSavedItems().getCount();
		mbOn=new boolean[count];
		
        Button clear=(Button)findViewById(R.id.button_clear);
        clear.setOnClickListener(new ClickListener() {
        	public void onClick() {
        		int count=DataStore.getSavedItems().getCount();
        		for (int i=0; i<count; i++)
        			mbOn[i]=false;
        		// update redraws the rows so their checkboxes show the new flags.
        		mListAdapter.update();
        	}
        });

        Button selectAll=(Button)findViewById(R.id.button_select_all);
        selectAll.setOnClickListener(new ClickListener() {
        	public void onClick() {
        		int count=DataStore.getSavedItems().getCount();
        		for (int i=0; i<count; i++)
        			mbOn[i]=true;
        		mListAdapter.update();
        	}
        });

        Button doSend=(Button)findViewById(R.id.button_do_send);
        doSend.setOnClickListener(new ClickListener() {
        	public void onClick() {
        		doSend();
        	}
        });
        
		setAdapter();
		// Registered only after setAdapter, because dataStoreUpdate reads mAdapter.
		DataStore.getSavedItems().registerDelegate(this);
	}

	public void onCreate() {
		Button cancelButton=(Button)getTabView().findViewById(R.id.left_button);
        if (cancelButton!=null) {
        	cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText("Cancel");
            cancelButton.setOnClickListener(new ClickListener() {
            	public void onClick() {
            	    getMainView().removeViewSlideDown();
                }
            });
        }
	}
	
	public void onDestroy() {
		DataStore.getSavedItems().unregisterDelegate(this);
	}
	
	public void dataStoreUpdate() {
		// The adapter's row count still gives the size from before the change, because rows are
		// only added further down.
		int oldCount=mAdapter.getCount();
		int count=DataStore.getSavedItems().getCount();
		boolean[] oldOn=mbOn;
		mbOn=new boolean[count];
		// keep the existing selections aligned with the end of the list
		for (int i=(count-oldCount); i<count; i++)
			mbOn[i]=oldOn[i-(count-oldCount)];
		
		// Rows carry no data of their own, since update reads each row's article from DataStore by
		// index, so null placeholders are added until the row count matches.
		while (mAdapter.getCount()<count)
			mAdapter.add(null,  false);
	}
	
	/**
	 * index is the saved item position; section is not used here.
	 */
	void onCheckedOption(int section, int index, boolean bChecked){
		mbOn[index]=bChecked;
	}
	
	public void setAdapter() {
		mAdapter = new RSectionAdapter<Integer>(null) {
			public int getLayoutId() {
				return R.layout.search_result;
			}
			public int getLayoutRootId() {
				return R.id.search_result;
			}
			public boolean isEnabled(Integer data) {
				return true;
			}
			public void onItemClick(int index, Integer data) {
			}
			public void onItemLongClick(int index, Integer data) {			
			}
			public void update(View v, int index, Integer data){
				ViewGroup g=(ViewGroup)v;
				// Even and odd rows alternate between two background drawables.
				g.setBackgroundDrawable(getResources().getDrawable(index%2==0?R.drawable.list1:R.drawable.list2));				
				
				// Each bind wraps the saved item's JSON in a new ArticleData and fills the cell,
				// numbering rows from 1.
				ArticleData ad=new ArticleData(DataStore.getSavedItems().getObj(index));
    	        CustomCells.populate(g, ad, index+1, true);
				
    	        ProgressBar progress=(ProgressBar)g.findViewById(R.id.activity);
    	        TextView message=(TextView)g.findViewById(R.id.message);
    	        Button more=(Button)g.findViewById(R.id.more_button);
    	        
    	        // The search result layout is reused, so its progress, message and more controls
    	        // are hidden, and the disclosure is swapped for a checkbox column.
    	        progress.setVisibility(View.INVISIBLE);
    	        message.setVisibility(View.INVISIBLE);
    	        more.setVisibility(View.INVISIBLE);
    	        
    	        g.findViewById(R.id.disclosure).setVisibility(View.GONE);    	        
    	        View checkboxCol=g.findViewById(R.id.checkboxCol);
    	        checkboxCol.setVisibility(View.VISIBLE);

    	        CheckBox checkbox=(CheckBox)g.findViewById(R.id.checkbox);
    	        // Rows are recycled, so each bind installs a listener for the row's current index
    	        // before setting the check; the old listener would write it to its own item.
    	        checkbox.setOnCheckedChangeListener(new CheckBoxHandler(0, index));
    	        checkbox.setChecked(mbOn[index]);
			}
		};

		mListAdapter=new RListAdapter(getContext());
		mListAdapter.addSection(mAdapter);
		
		ListView lv=(ListView)findViewById(R.id.list);
		mListAdapter.bindToList(lv);
		
		int count=DataStore.getSavedItems().getCount();
		for (int i=0; i<count; i++)
			mAdapter.add(null, false);
	}

	void doSend() {
		int count=DataStore.getSavedItems().getCount();
		int selectedCount=0;
		// first ends up as the lowest selected index; it is read only when selectedCount is above
		// zero, so -1 never reaches getObj.
		int first=-1;
		int i;
		for (i=0; i<count; i++) {
			boolean bOn=mbOn[i];
			if (bOn) {
				if (first==-1)
					first=i;
				selectedCount++;
			}
		}
		
		if (selectedCount==0)
			showOkAlert("", "No articles selected.", null);
		else {
			MFAPI.MFSimpleEvent("email");
			ArticleData ad;
		
			String title=(new ArticleData(DataStore.getSavedItems().getObj(first))).getTitle();
			// With several articles the subject uses a general title; with one it uses that
			// article's title, or nothing if the title is null.
			if (selectedCount>1)
				title="Multiple Articles";			
			
			ArrayList<Uri> uris=new ArrayList<Uri>();
			String subject="EBSCOhost: "+(title==null?"":title);
			String body;
			StringBuffer bt=new StringBuffer();
			int index=0;
			for (i=0; i<count; i++)
				if (mbOn[i]) {
					ad=new ArticleData(DataStore.getSavedItems().getObj(i));
					// index counts only selected articles, so with three items checked the bodies
					// get 0, 1 and 2, each with a total of 3.
					body=ArticleView.createArticleBodyText(ad, index, selectedCount);
					index++;
					bt.append(body);
								
					String filename;			
				
					// Each article can add up to two attachments: its cached PDF and, if it has
					// HTML, its local HTML file.
					if (ad.isPDFCached())	{
						filename=ad.getPDFLocalFilename();
						uris.add(Uri.fromFile(new File(filename)));
					}
					if (ad.getHTML()!=null) {
						filename=ad.getHTMLLocalFilename();
						uris.add(Uri.fromFile(new File(filename)));				
					}
				}		

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, bt.toString());
			// EXTRA_STREAM is set only when at least one file was gathered.
			if (uris.size()>0)
				emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);

			getContext().startActivity(emailIntent);
		}
	}
}
