package dalvavan.player;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helper to manage the Http protocol caching constants that require additional
 *  operations.
 */
public class HttpCacheControlHelper {
	public static final String CACHE_CONTROL = "Cache-Control";
	public static final String IF_MODIFIED_SINCE = "If-Modified-Since";
	public static final String DATE = "Date";
	public static final String EXPIRES = "Expires";
	public static final String IF_NONE_MATCH = "If-None-Match"; // Etag
	public static final String ETAG = "ETag";
	public static final String NO_CACHE = "no-cache";
	public static final String NO_STORE = "no-store";
	public static final String MAX_AGE = "max-age";
	public static final String S_MAXAGE = "s-maxage";

	// 304 response code as ASCII bytes
	public static final byte[] HTTP_RESPONSE_CODE_304 = {(byte) 0x33, (byte) 0x30, (byte) 0x34};

	public static final String HTTPS_PROTOCOL = "HTTPS";

	/*
	 * UIJ Header Information Section Delimiters
	 */
	public static final byte TAG_END_BYTE = (byte) 0x7d;
	public static final String ETAG_SECTION = "{!ETAG ";
	public static final byte[] ETAG_BYTES = ETAG_SECTION.getBytes();

	public static final String TTL_SECTION = "{!TTL ";
	public static final byte[] TTL_BYTES = TTL_SECTION.getBytes();

	public static final String NO_CACHE_SECTION = "{!NOCACHE ";
	public static final byte[] NO_CACHE_BYTES = NO_CACHE_SECTION.getBytes();

	private static final String [] formats = {
				"E, dd MMM yyyy HH:mm:ss zzz",
				"EEEE, dd-MMM-yy HH:mm:ss z",
				"E MMM dd HH:mm:ss yyyy",
				"E MMM  d HH:mm:ss yyyy"
				};

	/*
	 * This member stores the time formatter that is used to format times as strings.
	 * May be null if creation is not supported by the platform (i.e. no SimpleDateFormat)
	 */
	private static SimpleDateFormat formatter = null;


	/**
	 * Examines the time for expiry to see if the date requested is after the
	 * time to expire the entry in cache. 
	 * This can be used in a cache query response with a If-Modified-Since header or
	 * it can be used to determine if the time has expired in which case a
	 * request to a server will be needed.
	 * 
	 * @param expires - expire time from a Cache object.
	 * @return true if the cache object is expired or is not a valid date.
	 */
	public final static boolean isExpired(String expires)
	{
		// A null or unparseable expiry counts as expired, so the caller goes back to the server.
		Date theDate = HttpCacheControlHelper.parseHttpDate(expires);
		Date now = Calendar.getInstance().getTime();
		
		return (theDate == null || now.after(theDate));
	}

	/**
	 * This method formats a date to the linear form used by the HTTP
	 * caching headers.
	 * 
	 * @param time - date/time to format.
	 * @return - string holding the time formatted for HTTP.
	 */
	public final static String formatHttpDate(Date time)
	{
		String result = "";

        // The formatter is created lazily and shared by both methods. If the platform returns no
        // SimpleDateFormat, it stays null and this returns the empty string.
        if (HttpCacheControlHelper.formatter == null) {
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US);
            if (df instanceof SimpleDateFormat) {
                HttpCacheControlHelper.formatter = (SimpleDateFormat) df;
                // Formatting in GMT makes the output carry the literal "GMT" that the trimming
                // below looks for.
                HttpCacheControlHelper.formatter.setTimeZone(TimeZone.getTimeZone ("GMT"));
            }
        }

        if ( (HttpCacheControlHelper.formatter != null) && (time != null) ) {
			// The shared formatter's pattern is also switched by parseHttpDate, so it must be
			// reapplied before every format.
			HttpCacheControlHelper.formatter.applyPattern(HttpCacheControlHelper.formats[0]);
			result = HttpCacheControlHelper.formatter.format(time);

            //Remove the information after the "GMT" abbreviation
			if ( result != null ) {
				// Keeps the text up to and including "GMT" and drops any suffix after it. The
				// check against the length leaves a string that already ends in "GMT" untouched.
				int gmtIndex = result.indexOf("GMT");
				if (gmtIndex > -1 && gmtIndex + 3 < result.length())
					result = result.substring(0, gmtIndex + 3);
			}
		}

        return result;
    }


	/**
	 * Common utility to parse an HTTP date in any of the supported formats.
	 * 
	 * @param time string to parse.
	 * @return equivalent Date if successfully parsed.
	 */
	public final static java.util.Date parseHttpDate(String time)
	{
        Date result = null;

        if (HttpCacheControlHelper.formatter == null) {
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US);
            if (df instanceof SimpleDateFormat) {
                HttpCacheControlHelper.formatter = (SimpleDateFormat) df;
                HttpCacheControlHelper.formatter.setTimeZone(TimeZone.getTimeZone ("GMT"));
            }
        }

        // Tries each pattern in array order and stops at the first that parses. Returns null for
        // null input or when no pattern matches.
        if ( (HttpCacheControlHelper.formatter != null) && (time != null) ) {
        	int index = 0;
			do
			{
				HttpCacheControlHelper.formatter.applyPattern(HttpCacheControlHelper.formats[index++]);

				try
				{
					result = HttpCacheControlHelper.formatter.parse(time);
				}
				catch (ParseException e) 
				{
					//do nothing - just keep trying the formats.
				}
			}
			while ( (result == null) && (index < HttpCacheControlHelper.formats.length) );
		}
        // Dates stored before they were written in US English carry the default locale's names.
        if ( (result == null) && (time != null) ) {
            SimpleDateFormat stored = new SimpleDateFormat(HttpCacheControlHelper.formats[0]);
            stored.setTimeZone(TimeZone.getTimeZone ("GMT"));
            try {
                result = stored.parse(time);
            } catch (ParseException e) {
                //not a stored date either
            }
        }
        return result;
	}

    /**
	 * This method takes the number of seconds from a value such as 'max-age=60' (the part
	 * after '=', or the whole string if there is none) and adds that time in seconds to 'when'.
	 * 
	 * @param maxAge					The attribute string to retrieve the delta seconds from
	 * @param when						The time to add max-age to
	 * @return the resulting time created from adding 'max-age' to 'when'
	 */
    public final static java.util.Calendar getDatePlusDeltaSeconds(String maxAge, Calendar when) {
    	Calendar newDate = when;

    	if ( (newDate != null) && (maxAge != null) ) {
    		String delta = maxAge;

    		// Only the text after the first '=' is used, so "max-age=60" and "60" both give "60".
    		if (maxAge.indexOf('=') > -1) {
    			delta = maxAge.substring(maxAge.indexOf('=')+1).trim();
    		}

    		int seconds = 0;
    		try {
    			// Non-numeric text leaves seconds at 0.
    			seconds = Integer.parseInt(delta);
    		} catch (NumberFormatException nfe) {
				//do nothing - just don't change the 'expiration' date
    		}

    		// With zero or unparseable seconds, the same Calendar passed in is returned rather
    		// than a copy. Otherwise a new instance is returned.
    		if (seconds != 0) {
	    		// The long multiply keeps large values from overflowing int, so 60 gives 60000 ms.
	    		// Negative seconds move the time backwards.
	    		long newTime = when.getTime().getTime() + (seconds * 1000L);
	    		newDate = Calendar.getInstance();
	    		newDate.setTime(new Date(newTime));
    		}
    	}

    	return newDate;
    }


    /**
     * Process the 'data' passed in based on the tagStart for an UIJ header level attribute
     *		(such as '{!ETAG') and get to the closing '}'.  Once found, put the attribute value 
     *		into 'value' then strip the tag information from data and return the stripped data.
     *		
     *		You should use the value StringBuffer to determine if this attribute was found in the data.
     *
     * @param data			image data
     * @param tagStart		sequence of tag beginning characters to search for (e.g. {!ETAG)
     * @param value			StringBuffer to hold the attribute value... non-zero size if found.
     *
     * @returns				A new array (can be zero length) or 'data' if the tag was not located
     */
    public final static byte[] removeCacheControl( byte[] data, byte[] tagStart, StringBuffer value) {
		byte[] newData = data;

		// The buffer is cleared first so that a non-zero length afterwards means the tag was found
		// in this call.
		if ( value.length() > 0 ) {
			value.delete(0, value.length());
		}

    	// search for the tagStart at the beginning of data
    	int index = 0;
		// The tag is matched only at offset 0. A tag that appears later in the data is not found.
		while ( (index < tagStart.length) && (index < data.length) && (data[index] == tagStart[index]) ) {
			++index;
		}

		// if we find the complete tagStart, copy the following data
		// (up to the closing brace) into value
		if (index == tagStart.length) {

			int start = index;

			// from where we left off, keep searching the data looking for a closing brace!
			while ( (index < data.length) && (data[index] != TAG_END_BYTE) ) {
				++index;
			}

			value.append(new String(data, start, index - start));
			// Steps past the closing byte so that it is stripped along with the tag.
			++index;

			if ( index < data.length ) {
				newData = new byte[data.length - index];
				System.arraycopy(data, index, newData, 0, newData.length);
			} else {
				newData = new byte[0];
			}
		}

		return newData;
    }

    /**
     * Builds tagStart + value + closing byte + data, the layout removeCacheControl strips. For
     * example, "{!TTL " (6 bytes) with value "60" gives secLen 9: the data starts at offset 9 and
     * the closing byte sits at 8.
     */
    public final static byte[] prependCacheControl(byte[] data, byte[] tagStart, byte[] value) {
    	int secLen = tagStart.length + 1 + value.length;
		byte[] temp = new byte[data.length + secLen];
		System.arraycopy(data, 0, temp, secLen, data.length);
		System.arraycopy(tagStart, 0, temp, 0, tagStart.length);
		System.arraycopy(value, 0, temp, tagStart.length, value.length);
		temp[secLen - 1] = TAG_END_BYTE;

		return temp;
    }
}
