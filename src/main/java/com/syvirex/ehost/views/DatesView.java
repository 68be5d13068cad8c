/*
 * Lets the user set or clear two stored dates: index 0 for "from" and index 1 for "to". Each date
 * is kept in DataStore as an on flag plus a millisecond timestamp. The set buttons open a date
 * picker that starts on the stored date, or on today. The remove buttons clear the flag. After
 * either change, updateDates redraws the date cells, and the OK button slides this screen away.
 */
package com.syvirex.ehost.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;

import com.syvirex.ehost.R;
import com.syvirex.ehost.app.CustomCells;
import com.syvirex.ehost.app.DataStore;

import java.util.Date;

public class DatesView extends ScreenView
{
	class RemoveClickListener implements View.OnClickListener {
		int mIndex;
		
		public RemoveClickListener(int index) {
			mIndex=index;
		}
		
		public void onClick(View v) {
			// Only the on flag is cleared; the stored timestamp stays, and it is not used as a
			// starting date while the flag is off.
			DataStore.setBool(DataStore.DATE_ON(mIndex), false);
			updateDates();
		}
	
	}

	class DateClickListener implements View.OnClickListener {
		int mIndex;
		
		public DateClickListener(int index) {
			mIndex=index;
		}
		
		public void onClick(View v) {
			Date date=new Date();
			// The picker starts on today unless this date is on, in which case it starts on the
			// saved timestamp.
			if (DataStore.getBool(DataStore.DATE_ON(mIndex)))
				date=new Date(DataStore.getLong(DataStore.DATE(mIndex)));
			// Date.getYear counts from 1900, so 1900 is added back to give the dialog a full year;
			// getMonth is zero-based, as the dialog's month argument is.
			int year=date.getYear()+1900;
			int month=date.getMonth();
			int day=date.getDate();
			
	    	DatePickerDialog d = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
	    	    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	    	    	// The Date constructor takes the year minus 1900 and a zero-based month, so
	    	    	// the picker's values are shifted to match; the result is local midnight of
	    	    	// the chosen day.
	    	    	Date date = new Date(year-1900, monthOfYear, dayOfMonth);
	    			DataStore.setBool(DataStore.DATE_ON(mIndex), true);    			
	    			DataStore.setLong(DataStore.DATE(mIndex), date.getTime());
	    			updateDates();
	    	    }
	    	}, year, month, day);
	    	
	    	d.show();
		}	
	}
	
	public DatesView(Context context) {
		super(context, true, R.layout.dates);
		
		findViewById(R.id.button_set_from).setOnClickListener(new DateClickListener(0));
		findViewById(R.id.button_set_to).setOnClickListener(new DateClickListener(1));
		
		findViewById(R.id.button_remove_from).setOnClickListener(new RemoveClickListener(0));
		findViewById(R.id.button_remove_to).setOnClickListener(new RemoveClickListener(1));
		
		updateDates();

		// The OK button is in the root view's layout rather than in this screen's own layout, so
		// it is looked up from getRootView.
		Button okButton=(Button)getRootView().findViewById(R.id.right_button);
    	okButton.setText("OK");    	
        okButton.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(new ClickListener(){
        	public void onClick(){ 
        		getMainView().removeViewSlideDown();
        	}
        });	
	}
	
	public void updateDates() {
		ViewGroup g=(ViewGroup)findViewById(R.id.dates_view);
		CustomCells.updateDates(g);
	}
}
