/*
 * Answers GET requests for calendar event instances in a date window and returns them as JSON,
 * UJBC or UJML bytes. doRequest rejects other methods with 405, and doGet picks the output format
 * from the second path segment. getEvents validates the query parameters and turns the date or day
 * parameters into a millisecond range through dateToCalendar or dayToCalendar. It then queries the
 * calendar instances provider for that range and builds an MSResponseObject tree, paging the
 * cursor rows with offset and limit and echoing the status, a timestamp, the requested period and
 * the counts.
 */
package com.dalvavan.microserver.modules;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import com.dalvavan.microserver.ARPLog;
import com.dalvavan.microserver.HttpResponse;
import com.dalvavan.microserver.calendar.Event;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * This class handles the MicroServer module to acquire the calendar information
 * (the Extension module for MicroServer ).
 */
public class CalendarModule extends AbstractExtensionModuleImpl {
    private static final String LOGTAG = "MS:CalendarModule";
    /**
     * Signature handed to MSResponseObject when the response is encoded as UJBC or UJML.
     */
    private static final String ADS_SIGNATURE = "Events";

    /**
     * Values meant for the Status field: 0 after a completed query, 1 when the provider returns no
     * cursor and 2 when a parameter fails validation; getEvents writes the last two as literals.
     */
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_ERROR = 1;
    private static final int STATUS_PARAM_ERROR = 2;

    /* (non-Javadoc)
     * @see com.dalvavan.microserver.modules.AbstractExtensionModuleImpl#doRequest()
     */
    @Override
    public HttpResponse doRequest() {
        // Only GET reaches doGet; every other method gets an empty 405 response.
        ARPLog.d(LOGTAG, "Calendar module started.");
        HttpResponse response;
        if (isGetMethod()) {
            response = doGet();
        } else {
            ARPLog.d(LOGTAG, "Unsupport http method. (" + mRequestInfo.getMethod() + ")");
            response = createResponse(405 /* Method Not Allowed */, null, null);
        }
        return response;
    }

    /**
     * When the path has one segment or none, neither branch below runs and null is returned.
     */
    private HttpResponse doGet() {
        HttpResponse response = null;
        Uri uri = Uri.parse(mRequestInfo.getUri());
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() > 1) {
            String cmd = pathSegments.get(1);
            // The command must be "events." followed by at least one character, e.g.
            // "events.json"; anything else gets a 404.
            if (cmd.matches("events\\..+")) {
                // getEvents runs before the format is checked, so an unknown suffix still queries
                // the provider and then ends in a 500 because body stays null.
                MSResponseObject responseObj = getEvents();
                byte[] body = null;
                if(responseObj != null) {
                    // The format is the text after the last dot, so "events.a.json" also yields
                    // "json".
                    String format = cmd.substring(cmd.lastIndexOf('.') + 1);
                    if(format.equals("json")) {
                        // JSON format
                        body = responseObj.toJSONString().getBytes();
                    }
                    else if(format.equals("ujbc")) {
                        body = responseObj.toUJBC(ADS_SIGNATURE);
                    }
                    else if(format.equals("ujml")){
                        body = responseObj.toUJML(ADS_SIGNATURE).getBytes();
                    }
                }
                // With a valid format, a Status 1 or 2 result still produces a body, so it is sent
                // with status 200 and the failure shows only in the Status field.
                if(body != null) {
                    response = createResponse(200, null, body);
                }
                else {
                    response = createResponse(500, null, null);
                }
            }
            else {
                ARPLog.e(LOGTAG, "Unsupported command. (" + cmd + ")");
                response = createResponse(404 /* Not Found */, null, null);
            }
        }
        return response;
    }

    /**
     * Builds the response tree for the events command. It reads "date" as yyyyMMdd or a
     * comma-separated start,end pair with either side optional, "day" as a signed day offset from
     * today or a pair of offsets, and signed integer "offset" and "limit". Rows in the range are
     * walked from offset, at most limit of them (0 or absent means all). Each row becomes an
     * object with title, start and end date parts, all-day flag, location and description.
     */
    @SuppressLint("NewApi")
    private MSResponseObject getEvents() {
        MSResponseObject responseObj = new MSResponseObject();
        String dateQuery = mRequestInfo.getQuery("date");
        String dayQuery = mRequestInfo.getQuery("day");
        mRequestInfo.getQuery("calendar"); // TODO: Not support yet.
        String limitQuery = mRequestInfo.getQuery("limit");
        String offsetQuery = mRequestInfo.getQuery("offset");
        // Defaults cover the whole time line, so an omitted side of a range stays open: start at 0
        // and end at Long.MAX_VALUE.
        long startMillis = 0;
        long endMillis = Long.MAX_VALUE;
        // Rejected with Status 2 when date and day are both given, when either fails its pattern,
        // or when offset or limit is not a signed integer; the patterns check only digits, not the
        // range of a month or day.
        if((dateQuery != null && (dayQuery != null || !dateQuery.matches("\\d{8}|(\\d{8})?,(\\d{8})?")))
                || (dayQuery != null && !dayQuery.matches("[+-]?\\d+|([+-]?\\d+)?,([+-]?\\d+)?"))
                || (offsetQuery != null && !offsetQuery.matches("[+-]?\\d+"))
                || (limitQuery != null && !limitQuery.matches("[+-]?\\d+"))) {
            // Invalid parameter
            responseObj.put("Status", 2);
        } else {
            if(dateQuery != null) {
                // A split limit of 2 keeps an empty trailing side, so "X," gives ["X", ""] and
                // ",Y" gives ["", "Y"], and the empty side leaves its default.
                String[] dateArray = dateQuery.split(",", 2);
                if(dateArray[0].length() > 0) {
                    startMillis = dateToCalendar(dateArray[0], false).getTimeInMillis();
                }
                // A single date with no comma is both start and end, so it selects that whole day
                // from 00:00:00 to 23:59:59.
                if(dateArray.length == 1) {
                    endMillis = dateToCalendar(dateArray[0], true).getTimeInMillis();
                }
                else if(dateArray.length >= 2) {
                    if(dateArray[1].length() > 0) {
                        endMillis = dateToCalendar(dateArray[1], true).getTimeInMillis();
                    }
                }
            }
            else if(dayQuery != null) {
                // Day offsets work the same way: "-1,2" runs from yesterday 00:00:00 to two days
                // ahead at 23:59:59, and "3" alone covers just the day three days from now.
                String[] dayArray = dayQuery.split(",", 2);
                if(dayArray[0].length() > 0) {
                    Calendar cal = dayToCalendar(dayArray[0], false);
                    startMillis = cal.getTimeInMillis();
                }
                if(dayArray.length == 1) {
                    Calendar cal = dayToCalendar(dayArray[0], true);
                    endMillis = cal.getTimeInMillis();
                }
                else if(dayArray.length >= 2) {
                    if(dayArray[1].length() > 0) {
                        Calendar cal = dayToCalendar(dayArray[1], true);
                        endMillis = cal.getTimeInMillis();
                    }
                }
            }
            // Get Events
            Uri uri;
            // Picks the instances content URI by API level: the legacy authority below 8, the
            // com.android.calendar authority below 14, and CalendarContract from 14 on; the same
            // split selects the column names below.
            if (Build.VERSION.SDK_INT < 8 ) {
                uri = Uri.parse("content://calendar/instances/when");
            } else if (Build.VERSION.SDK_INT < 14) {
                uri = Uri.parse("content://com.android.calendar/instances/when");
            } else {
                uri = CalendarContract.Instances.CONTENT_URI;
            }
            Uri.Builder builder = uri.buildUpon();
            // The instances URI takes the range as two appended path segments, begin then end in
            // milliseconds.
            ContentUris.appendId(builder, startMillis);
            ContentUris.appendId(builder, endMillis);

            String column_allday;
            String column_begin;
            String column_end;
            if (Build.VERSION.SDK_INT < 14) {
                column_allday = "allDay";
                column_begin = "begin";
                column_end = "end";
            } else {
                column_allday = CalendarContract.Instances.ALL_DAY;
                column_begin = CalendarContract.Instances.BEGIN;
                column_end = CalendarContract.Instances.END;
            }
            // All-day rows are compared against the range shifted by the raw time-zone offset,
            // while timed rows pass the selection unconditionally and are bounded only by the
            // range in the URI.
            long rawOffset = TimeZone.getDefault().getRawOffset();
            // Adding the offset to Long.MAX_VALUE would wrap to a negative number, so a positive
            // offset that would overflow clamps the bound; e.g. an open end with offset 3600000
            // stays Long.MAX_VALUE.
            long endLocalMillis = (rawOffset > 0 && endMillis > Long.MAX_VALUE - rawOffset) ? Long.MAX_VALUE : endMillis + rawOffset;
            // An all-day row is kept only when it overlaps the shifted range: it begins at or
            // before the shifted end and ends after the shifted start.
            String selection = column_allday + " = 0" 
                    +" OR (" + column_allday + " = 1"
                    + " AND " + column_begin + " <= " + endLocalMillis
                    + " AND " + column_end + " > " + (startMillis + rawOffset) + ")";
            ContentResolver cr = mContext.getContentResolver();
            // Rows come sorted by begin time, so offset and limit page through them in
            // chronological order.
            Cursor c = cr.query(builder.build(), Event.EVENT_PROJECTION, selection, null, CalendarContract.Instances.BEGIN + " ASC");

            if(c == null) {
                // Error
                responseObj.put("Status", 1);
            }
            else {
                try {
                int total = c.getCount();
                // Absent offset and limit both default to 0, meaning start at the first row and
                // take every row.
                int offset = offsetQuery == null ? 0 : Integer.parseInt(offsetQuery);
                int limit = limitQuery == null ? 0 : Integer.parseInt(limitQuery);
                MSResponseArray eventArray = new MSResponseArray();
                if(c.moveToFirst()) {
                    // move is relative, so after moveToFirst an offset of 3 lands on the fourth
                    // row; if that position is outside the cursor, move returns false and Events
                    // stays empty.
                    if(c.move(offset)) {
                        // Move pointer
                        do {
                            // Event reads the current row; the loop stops after the last row or
                            // once limit objects are collected, e.g. limit 2 stops after the
                            // second add because size is no longer below 2.
                            Event event = new Event(c);
                            MSResponseObject eventObj = new MSResponseObject();
                            eventObj.put("Title", event.getTitle());
                            MSResponseObject startDateObj = new MSResponseObject();
                            Calendar startDate = event.getStartDate();
                            startDateObj.put("Year", startDate.get(Calendar.YEAR));
                            // Calendar months start at 0, hence the +1 so January is sent as 1.
                            startDateObj.put("Month", startDate.get(Calendar.MONTH) + 1);
                            startDateObj.put("Day", startDate.get(Calendar.DAY_OF_MONTH));
                            startDateObj.put("DayOfWeek", startDate.get(Calendar.DAY_OF_WEEK));
                            startDateObj.put("Hour", startDate.get(Calendar.HOUR_OF_DAY));
                            startDateObj.put("Minute", startDate.get(Calendar.MINUTE));
                            startDateObj.put("DaysFromToday", event.getDaysFromToday(startDate));
                            eventObj.put("StartDate", startDateObj);
                            MSResponseObject endDateObj = new MSResponseObject();
                            Calendar endDate = event.getEndDate();
                            endDateObj.put("Year", endDate.get(Calendar.YEAR));
                            endDateObj.put("Month", endDate.get(Calendar.MONTH) + 1);
                            endDateObj.put("Day", endDate.get(Calendar.DAY_OF_MONTH));
                            endDateObj.put("DayOfWeek", endDate.get(Calendar.DAY_OF_WEEK));
                            endDateObj.put("Hour", endDate.get(Calendar.HOUR_OF_DAY));
                            endDateObj.put("Minute", endDate.get(Calendar.MINUTE));
                            endDateObj.put("DaysFromToday", event.getDaysFromToday(endDate));
                            eventObj.put("EndDate", endDateObj);
                            eventObj.put("AllDay", event.isAllDay());
                            eventObj.put("Location", event.getLocation());
                            eventObj.put("Description", event.getDescription());
                            eventArray.add(eventObj);
                        } while(c.moveToNext() && (limit == 0 || eventArray.size() < limit));
                    }
                }

                responseObj.put("Status", STATUS_SUCCESS);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss (z)");
                String timestamp = sdf.format(new Date());
                responseObj.put("TimeStamp", timestamp);
                // The requested period is echoed back as dates in the default time zone, built
                // from the unshifted start and end.
                Calendar reqStartDate = Calendar.getInstance();
                reqStartDate.setTimeInMillis(startMillis);
                MSResponseObject reqStartDateObj = new MSResponseObject();
                reqStartDateObj.put("Year", reqStartDate.get(Calendar.YEAR));
                reqStartDateObj.put("Month", reqStartDate.get(Calendar.MONTH) + 1);
                reqStartDateObj.put("Day", reqStartDate.get(Calendar.DAY_OF_MONTH));
                reqStartDateObj.put("DayOfWeek", reqStartDate.get(Calendar.DAY_OF_WEEK));
                Calendar reqEndDate = Calendar.getInstance();
                reqEndDate.setTimeInMillis(endMillis);
                MSResponseObject reqEndDateObj = new MSResponseObject();
                reqEndDateObj.put("Year", reqEndDate.get(Calendar.YEAR));
                reqEndDateObj.put("Month", reqEndDate.get(Calendar.MONTH) + 1);
                reqEndDateObj.put("Day", reqEndDate.get(Calendar.DAY_OF_MONTH));
                reqEndDateObj.put("DayOfWeek", reqEndDate.get(Calendar.DAY_OF_WEEK));
                MSResponseObject acquisitionPeriodObj = new MSResponseObject();
                acquisitionPeriodObj.put("StartDate", reqStartDateObj);
                acquisitionPeriodObj.put("EndDate", reqEndDateObj);
                responseObj.put("AcquisitionPeriod", acquisitionPeriodObj);
                // Total is the cursor's full row count, while Count is how many rows remained
                // after offset and limit.
                responseObj.put("Total", total);
                responseObj.put("Count", eventArray.size());
                responseObj.put("Offset", offset);
                responseObj.put("Events", eventArray);
                } finally {
                    // Closing in finally releases the cursor even when building the response
                    // throws.
                    c.close();
                }
            }
        }
        return responseObj;
    }

    /**
     * Returns today's date in the default time zone moved by day days, at 00:00:00 or, with
     * isDayEnd, 23:59:59; null input gives null.
     */
    private Calendar dayToCalendar(String day, boolean isDayEnd) {
        Calendar cal = null;
        if(day != null) {
            cal = Calendar.getInstance();
            int tyear = cal.get(Calendar.YEAR);
            int tmonth = cal.get(Calendar.MONTH);
            int tday = cal.get(Calendar.DAY_OF_MONTH);
            int thour = isDayEnd ? 23 : 0;
            int tmin = isDayEnd ? 59 : 0;
            int tsec = isDayEnd ? 59 : 0;
            // clear drops the milliseconds and other fields left over from now, so the result sits
            // exactly on the second set below.
            cal.clear();
            cal.set(tyear, tmonth, tday, thour, tmin, tsec);
            // add rolls across month and year borders, so -1 on the first of a month gives the
            // last day of the previous month.
            cal.add(Calendar.DATE, Integer.parseInt(day));
        }
        return cal;
    }

    /**
     * Converts an 8-character yyyyMMdd string into that day at 00:00:00 or 23:59:59 in the default
     * time zone; any other length returns null.
     */
    private Calendar dateToCalendar(String date, boolean isDayEnd) {
        Calendar cal = null;
        if(date != null && date.length() == 8) {
            int year = Integer.parseInt(date.substring(0, 4));
            // Calendar months are zero-based, hence the -1; the default lenient calendar rolls an
            // out-of-range month such as 13 into the next year instead of failing.
            int month = Integer.parseInt(date.substring(4, 6)) - 1;
            int day = Integer.parseInt(date.substring(6, 8));
            int hour = isDayEnd ? 23 : 0;
            int min = isDayEnd ? 59 : 0;
            int sec = isDayEnd ? 59 : 0;
            cal = Calendar.getInstance();
            cal.clear();
            cal.set(year, month, day, hour, min, sec);
        }
        return cal;
    }
}
