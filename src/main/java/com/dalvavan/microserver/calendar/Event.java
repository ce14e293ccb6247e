/*
 * Wraps one row of the calendar provider's instances table and turns its times into dates and day
 * offsets from today. EVENT_PROJECTION names the columns a query should request, and the
 * constructor reads the same columns by name from the cursor, so the two must stay in step.
 * getStartDate and getEndDate build calendars from the stored millis, and the day-offset methods
 * pass those to getDaysFromToday.
 */
package com.dalvavan.microserver.calendar;

import android.database.Cursor;
import android.os.Build;
import android.provider.CalendarContract.Instances;

import java.util.Calendar;
import java.util.TimeZone;

public class Event {
	/**
	 * Built once at class load; use it as the projection of the Instances query whose cursor is
	 * then handed to the constructor.
	 */
	public static final String[] EVENT_PROJECTION = projectionStrings();
	
	private static String[] projectionStrings() {
		String[] result = null;
		if (Build.VERSION.SDK_INT < 14) {
			result = new String[] {Instances._ID,
					Instances.EVENT_ID, Instances.BEGIN, Instances.END,
					Instances.TITLE, Instances.EVENT_TIMEZONE,
					Instances.ALL_DAY, Instances.EVENT_LOCATION,
					Instances.DESCRIPTION};
		}
		else {
			result = new String[] {Instances._ID,
					Instances.EVENT_ID, Instances.BEGIN, Instances.END,
					Instances.TITLE, Instances.EVENT_TIMEZONE,
					Instances.ALL_DAY, Instances.EVENT_LOCATION,
					Instances.DESCRIPTION};
		}

		return result;
	}

	private String mId;
	private String mEventId;
	private String mTitle;
	private long mStartMillis;
	private long mEndMillis;
	private String mTimeZone;
	private int mAllDay;
	private String mLocation;
	private String mDescription;
	
	/**
	 * Reads the cursor's current row, so the caller must have moved it onto a row first; columns
	 * are found by name, so their order in the projection does not matter.
	 */
	public Event(Cursor cursor) {
		if (Build.VERSION.SDK_INT < 14) {
			mId = cursor.getString(cursor.getColumnIndex(Instances._ID));
			mEventId = cursor.getString(cursor.getColumnIndex(Instances.EVENT_ID));
			mTitle = cursor.getString(cursor.getColumnIndex(Instances.TITLE));
			mStartMillis = cursor.getLong(cursor.getColumnIndex(Instances.BEGIN));
			mEndMillis = cursor.getLong(cursor.getColumnIndex(Instances.END));
			mTimeZone = cursor.getString(cursor.getColumnIndex(Instances.EVENT_TIMEZONE));
			mAllDay = cursor.getInt(cursor.getColumnIndex(Instances.ALL_DAY));
			mLocation = cursor.getString(cursor.getColumnIndex(Instances.EVENT_LOCATION));
			mDescription = cursor.getString(cursor.getColumnIndex(Instances.DESCRIPTION));
		}
		else {
			mId = cursor.getString(cursor.getColumnIndex(Instances._ID));
			mEventId = cursor.getString(cursor.getColumnIndex(Instances.EVENT_ID));
			mTitle = cursor.getString(cursor.getColumnIndex(Instances.TITLE));
			mStartMillis = cursor.getLong(cursor.getColumnIndex(Instances.BEGIN));
			mEndMillis = cursor.getLong(cursor.getColumnIndex(Instances.END));
			mTimeZone = cursor.getString(cursor.getColumnIndex(Instances.EVENT_TIMEZONE));
			mAllDay = cursor.getInt(cursor.getColumnIndex(Instances.ALL_DAY));
			mLocation = cursor.getString(cursor.getColumnIndex(Instances.EVENT_LOCATION));
			mDescription = cursor.getString(cursor.getColumnIndex(Instances.DESCRIPTION));			}
	}
	
	public String getId() {
		return mId;
	}

	public String getEventId() {
		return mEventId;
	}

	public String getTitle() {
		return mTitle;
	}

	public long getStartMillis() {
		return mStartMillis;
	}

	public long getEndMillis() {
		return mEndMillis;
	}
	
	public boolean isAllDay() {
		return 1 == mAllDay;
	}
	
	public String getLocation() {
		return mLocation;
	}

	public String getDescription() {
		return mDescription;
	}

	/**
	 * The millis are first placed in the event's own zone; timed events are then moved to the
	 * device zone so the fields give local time, while all-day events keep the event zone so their
	 * date fields give the stored day, not one shifted by the local offset.
	 */
	public Calendar getStartDate() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(mTimeZone));
		cal.setTimeInMillis(mStartMillis);
		if (!isAllDay()) {
			cal.setTimeZone(TimeZone.getDefault());
		}
		
		return cal;
	}
	public Calendar getEndDate() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(mTimeZone));
		cal.setTimeInMillis(mEndMillis);
		if (!isAllDay()) {
			cal.setTimeZone(TimeZone.getDefault());
		}

		return cal;
	}

	public long getStartDaysFromToday() {
		return getDaysFromToday(getStartDate());
	}

	public long getEndDaysFromToday() {
		return getDaysFromToday(getEndDate());
	}

	/**
	 * Both sides are rebuilt at 00:00:00 in the default zone from year, month and day only, so
	 * time of day is dropped; cal's fields are read in cal's own zone. Example: across a
	 * spring-forward night, tomorrow's midnight is 23 hours away, 23/24 = 0.958, which rounds to
	 * 1; past days give negative counts.
	 */
	public long getDaysFromToday(Calendar cal) {
		Calendar today = Calendar.getInstance();
		int year = today.get(Calendar.YEAR);
		int month = today.get(Calendar.MONTH);
		int date = today.get(Calendar.DAY_OF_MONTH);
		// clear() also zeroes milliseconds, which set(...) alone would leave at the current value.
		today.clear();
		today.set(year, month, date, 0, 0, 0);
		
		Calendar targetDay = Calendar.getInstance();
		targetDay.clear();
		targetDay.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		
		long diff = targetDay.getTimeInMillis() - today.getTimeInMillis();
		// return value as days, rounded so that daylight saving shifts do not lose a day.
		return Math.round(diff / (double) (1000 * 60 * 60 * 24));
	}
}
