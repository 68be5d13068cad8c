/*
 * Fills article row views from an ArticleData and shows the date-filter fields from the values
 * kept in DataStore.
 */
package com.syvirex.ehost.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvirex.ehost.R;

public class CustomCells {

	/**
	 * Shows the number only if the layout has that view. Outside a list the title is indented with
	 * spaces. Authors are joined with "," and no space. The article icon is hidden for citations,
	 * and the PDF icon shows only when a "P" format exists.
	 */
	public static void populate(ViewGroup group, ArticleData ad, int number, boolean bInList) {
		TextView numberText = ((TextView) group.findViewById(R.id.articleNumber));
		if (numberText!=null) {
			numberText.setText(number+".");
		}
		TextView titleText = ((TextView) group.findViewById(R.id.title));
        titleText.setMaxLines(3);
        if (bInList) {
			titleText.setText(ad.getTitle());
        } else {
			titleText.setText("       "+ad.getTitle());
        }

		TextView authorsText = ((TextView) group.findViewById(R.id.authors));
		if (authorsText!=null) {
			authorsText.setText("Author: "+ArticleData.getCommaList(ad.getAuthors(),","));
		}
		TextView publicationText = ((TextView) group.findViewById(R.id.publication));
        publicationText.setText("Publication: "+ad.getPublication());
		TextView dateText = ((TextView) group.findViewById(R.id.date));
        dateText.setText("Date: "+ad.getDate());

        ImageView articleIcon = ((ImageView) group.findViewById(R.id.icon_article));
        ImageView pdfIcon = ((ImageView) group.findViewById(R.id.icon_pdf));
        
        if (ad.isCitation()) {
        	articleIcon.setVisibility(View.GONE);
        } else {
        	articleIcon.setVisibility(View.VISIBLE);
        }
        
        if (ad.hasPDF()) {
        	pdfIcon.setVisibility(View.VISIBLE);
        } else {
        	pdfIcon.setVisibility(View.GONE);
        }
        
        // alternate citation icon
        if (!bInList) {
        	// The citation icon is looked up and set only outside a list, where it appears exactly
        	// when the article icon is hidden.
        	ImageView citationIcon = ((ImageView) group.findViewById(R.id.icon_citation));
	        if (ad.isCitation()) {
	        	citationIcon.setVisibility(View.VISIBLE);
	        } else {
	        	citationIcon.setVisibility(View.GONE);
	        }
        }
	}

	/**
	 * While the filter flag is on, this shows the remove button and the stored date as MM-dd-yyyy.
	 * While it is off, the text is cleared and the button is made INVISIBLE, which keeps its
	 * layout space. The button is optional in the layout.
	 */
	public static void updateDate(ViewGroup group, TextView text, String dateKey, String onKey, int removeButtonId) {
		Button removeButton = (Button) group.findViewById(removeButtonId);
		boolean bOn = DataStore.getBool(onKey);
		if (bOn) {
			if (removeButton!=null) {
				removeButton.setVisibility(View.VISIBLE);
			}
			long date = DataStore.getLong(dateKey);
			text.setText(Utils.formatTime("MM-dd-yyyy", date));
		} else {
			if (removeButton!=null) {
				removeButton.setVisibility(View.INVISIBLE);
			}
			text.setText("");
		}
	}
	
	/**
	 * View t3 shows the from-date and t4 the to-date, each with its own flag and remove button.
	 */
	public static void updateDates(ViewGroup group) {
		TextView from = ((TextView) group.findViewById(R.id.t3));
		updateDate(group, from, DataStore.DATE_FROM, DataStore.DATE_FROM_ON, R.id.button_remove_from);
		
		TextView to = ((TextView) group.findViewById(R.id.t4));
		updateDate(group, to, DataStore.DATE_TO, DataStore.DATE_TO_ON, R.id.button_remove_to);
	}
}
