package components.uie_Selector;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.dalvavan.player.component.Services;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Holds the date on Android's 0-based month convention and converts to 1-based only at setDate,
 * getMonth and the change event.
 */
public class uie_DateSelectorDelegate
{
	private Activity activity;
	private DatePickerDialog datePicker;
	private int rangeStart;
	private int rangeEnd;
	
	
	private int day;
	private int month;
	private int year;
	
	private Services services;
	
	
	Activity getActivity() {
		return activity;
	}
	
	void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Seeds the date with today in UTC. setActivity must be called first.
	 */
	void initializeDateSelector(Services services) {
		Activity activity = getActivity();
		this.services = services;
		
		if (activity == null) {
			throw new IllegalStateException("PlayerApp was not properly " +
					"initialized.");
		}
		
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		year = cal.get(Calendar.YEAR);
		
		// Usual convention: 0-based, e.g. January -> 0
		month = cal.get(Calendar.MONTH);
		
		day = cal.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Sets the displayed date.
	 * @param day an int in the range 1..31
	 * @param month an int in the range 1..12
	 * @param year an int in the range 1900..2100
	 */
	void setDate(int day, int month, int year) {
		// One out-of-range value rejects the whole triple and leaves the previous date in place.
		if (day >= 1 && day <= 31 && month >= 1 && month <= 12
				&& year >= 1900 && year <= 2100) {
			this.day = day;
			
			// Usual convention: 0-based, e.g. January -> 0
			this.month = month - 1;
			
			this.year = year;
			
			if (datePicker != null) {
				// This only takes effect on a dialog that show() has already created.
				datePicker.updateDate(this.year, this.month, this.day);
			}
		}
	}
	
	int getDay() {
		return day;
	}
	
	int getMonth() {
		// Usual convention: 0-based, e.g. January -> 0
		return month + 1;
	}
	
	int getYear() {
		return year;
	}
	
	void setRange(int start, int end) {
		rangeStart = start;
		rangeEnd= end;
	}
	
	void show(int absoluteX, int absoluteY) {
		
		// A pick overwrites all three fields. March arrives as 2 and is fired as 3, with the order
		// day, month, year.
		final DatePickerDialog.OnDateSetListener onDateSetListener =
				new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view,
					int changeYear, int changeMonth, int changeDay) {
				year = changeYear;
				month = changeMonth;
				day = changeDay;
				
				// The event reports the month 1-based
				services.fireEvent(0,
						uie_DateSelector.Event.ON_CHANGE.eventIndex(),
						new Object[] { day, month+1, year });
			}
		};
		
		// All views must run on UI thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// A new dialog is built on every show, seeded with the current fields.
				datePicker =
						new DatePickerDialog(activity, onDateSetListener,
								year, month, day);
				
				datePicker.setTitle("Select a date");
				datePicker.show();
			}
		});
	}
	
	void hide() {
		
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// datePicker is assigned only in show(); before that there is nothing to dismiss.
				if (datePicker != null) {
					datePicker.dismiss();
				}
			}
		});
	}
	
	int getRangeStart() {
		return rangeStart;
	}
	
	int getRangeEnd() {
		return rangeEnd;
	}
	
}
