/*
 * Builds a screen with one button per custom link of an article, reading each link's text, icon
 * and target from the "props" object of each entry in the article's custom-links JSON array. Links
 * with an icon get an extra image group, whose bitmap is downloaded on a background thread and
 * handed back to the UI thread through the group's post. Tapping a row opens that link's address
 * in another app through a view intent.
 */
package com.syvirex.ehost.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvirex.ehost.R;
import com.syvirex.ehost.app.ArticleData;

import java.io.InputStream;
import java.net.URL;

public class CustomLinksView extends ScreenView
{
	ArticleData mArticleData;
	
	// Downloads a link icon off the UI thread and shows it in the given group
	class LoadImage implements Runnable {
		String mUrl;
		ViewGroup mGroup;
		LoadImage(String u, ViewGroup group) {
			mUrl=u;
			mGroup=group;
		}
		public void run() {
			try {
				final Bitmap bitmap = BitmapFactory.decodeStream((InputStream)new URL(mUrl).getContent());
				// The bitmap is applied inside post because views may only be changed on the UI
				// thread; the spinner with id activity is hidden once the image is ready.
				mGroup.post(new Runnable() {
					public void run() { 
						mGroup.findViewById(R.id.activity).setVisibility(View.INVISIBLE);
						ImageView img = (ImageView)mGroup.findViewById(R.id.loader_image);
						img.setImageBitmap(bitmap);  
					}
				});
			}
			catch (Exception e) {}
		}
	}
	
	public CustomLinksView(Context context, ArticleData ad) {
		super(context, true, R.layout.custom_links);
		
		mArticleData=ad;
		LinearLayout buttons=(LinearLayout)findViewById(R.id.buttons);
		ViewGroup buttonGroup;
		ViewGroup imgGroup;
		
		int count=mArticleData.getCustomLinks().length();
		for (int i=0; i<count; i++) {
			String linkText=getLinkText(i);
			String linkIcon=getLinkIcon(i);
			
			imgGroup=null;
			// getLinkIcon turns a missing or empty icon into null, so such links get no image
			// group and start no download thread.
			if (linkIcon!=null) {
				imgGroup=(ViewGroup)LayoutInflater.from(context).inflate(R.layout.custom_link_image, this, false);
				(new Thread(new LoadImage(linkIcon, imgGroup))).start();
			}
			
			buttonGroup = createButton(buttons, linkText, 0, i, count, false);
			if (imgGroup!=null) {
				buttonGroup.addView(imgGroup);
				Button b=(Button)buttonGroup.findViewById(R.id.button);
				if (linkText!=null)
					b.setPadding(b.getPaddingLeft(), b.getPaddingTop()+b.getPaddingRight(), b.getPaddingRight(), b.getPaddingBottom());
			}
		}
	}
	
	String getLinkText(int i) {
		String s=mArticleData.getCustomLinks().optJSONObject(i).optJSONObject("props").optString("linkText");
		// optString gives an empty string for a missing key, so the length check maps both a
		// missing and an empty linkText to null.
		if (s!=null)
			if (s.length()==0)
				s=null;
		return s;
	}

	String getLinkIcon(int i) {
		String s=mArticleData.getCustomLinks().optJSONObject(i).optJSONObject("props").optString("linkIcon");
		if (s!=null)
			if (s.length()==0)
				s=null;
		return s;
	}

	String getLinkURL(int i) {
		String s=mArticleData.getCustomLinks().optJSONObject(i).optJSONObject("props").optString("URL");
		return s;
	}
	
	void onClickListItem(int section, int row){
		String url=getLinkURL(row);
		
		// Angle brackets are percent-encoded before parsing, so '<' becomes %3C and '>' becomes
		// %3E in the URI given to the intent.
		url=url.replaceAll("<", "%3C");
		url=url.replaceAll(">", "%3E");

		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			getContext().startActivity(i);		
		}		
		catch (Exception e) {
			showOkAlert("Error", "Unable to open. Invalid URL.", null);
		}
	}	
}
