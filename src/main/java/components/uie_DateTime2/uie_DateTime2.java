/*
 * Holds one Calendar and exposes it through numbered call functions. They reset it to now in the
 * default or GMT zone, get or set seconds since the epoch, set or read single fields, change or
 * query the zone, and format or parse text with letter templates. Every function reads or updates
 * that one calendar, so a read reflects whichever set, parse or zone change came before it. Across
 * the interface months run 1 to 12 and weekdays 0 for Sunday, while the calendar keeps its own
 * numbering. formatTime and setFormatedTime both read templates as runs of one repeated letter.
 */
package components.uie_DateTime2;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import dalvavan.player.HttpCacheControlHelper;


public class uie_DateTime2 extends Component {
	private final static String InterfaceName = "uie_IDateTime2";
	private final static int InterfaceId = 0;
	/**
	 * Function 1 uses this GMT zone. Default_TimeZone is captured once when the class loads, so
	 * later changes to the platform default are not seen.
	 */
	private static final TimeZone UTC_TimeZone = TimeZone.getTimeZone("GMT");
	private static final TimeZone Default_TimeZone = TimeZone.getDefault();
	/**
	 * Indexed by weekday 0 for Sunday, matching DAY_OF_WEEK minus 1; the month arrays are indexed
	 * by the calendar's month, 0 for January.
	 */
	private static final String[] DayAbbreviations = { "Sun", "Mon", "Tue",
			"Wed", "Thu", "Fri", "Sat" };
	private static final String[] DayNames = { "Sunday", "Monday", "Tuesday",
			"Wednesday", "Thursday", "Friday", "Saturday" };
	private static final String[] MonthAbbreviations = { "Jan", "Feb", "Mar",
			"Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
	private static final String[] MonthNames = { "January", "February",
			"March", "April", "May", "June", "July", "August", "September",
			"October", "November", "December" };
	/**
	 * The single state read and written by every function; it starts at the current time.
	 */
	private final Calendar mCalendar = Calendar.getInstance();

	public uie_DateTime2(Object uieplayerImplementationDetails) {
		super(uieplayerImplementationDetails);
		setCurrentTime();
	}

	public void release() {
	}

	public int getInterfaceId(String ifxName) {
		return (InterfaceName.compareTo(ifxName) == 0) ? InterfaceId
				: -1;
	}

	public void call(int ifxId, int functionIndex, CallContext callContext) {
		switch (functionIndex) {
		case 0:
			// Setting the zone first makes the current instant read back as local or as GMT
			// fields.
			mCalendar.setTimeZone(Default_TimeZone);
			setCurrentTime();
			break;
		case 1:
			mCalendar.setTimeZone(UTC_TimeZone);
			setCurrentTime();
			break;
		case 2: {
			// Milliseconds since the epoch are divided by 1000 and narrowed to int, dropping the
			// fraction of a second.
			int sec = (int) (mCalendar.getTime().getTime() / 1000);
			callContext.setReturnValue(new Integer(sec));
		}
			break;
		case 3: {
			Object[] parameters = new Object[] { TYPE_INTEGER, };
			if (callContext.getParameters(parameters)) {
				Integer sec = (Integer) parameters[0];
				// Multiplying as a long avoids int overflow: 2,000,000,000 seconds is
				// 2,000,000,000,000 milliseconds, far beyond int.
				long msec = sec.longValue() * 1000;
				setTimeInMillis(msec);
			}
		}
			break;
		case 4: {
			Object[] parameters = new Object[] { TYPE_INTEGER, TYPE_INTEGER,
					TYPE_INTEGER, TYPE_INTEGER, TYPE_INTEGER, TYPE_INTEGER, };
			if (callContext.getParameters(parameters)) {
				// Parameters are year, month 1 to 12, day, hour 0 to 23, minute and second. The
				// month is shifted to the calendar's 0-based number, and no value is range-checked
				// here.
				mCalendar.set(Calendar.YEAR, ((Integer) parameters[0])
						.intValue());
				mCalendar.set(Calendar.MONTH, ((Integer) parameters[1])
						.intValue() - 1);
				mCalendar.set(Calendar.DAY_OF_MONTH, ((Integer) parameters[2])
						.intValue());
				mCalendar.set(Calendar.HOUR_OF_DAY, ((Integer) parameters[3])
						.intValue());
				mCalendar
						.set(Calendar.MINUTE, ((Integer) parameters[4])
								.intValue());
				mCalendar
						.set(Calendar.SECOND, ((Integer) parameters[5])
								.intValue());
			}
		}
			break;
		case 5:
			callContext.setReturnValue(new Integer(mCalendar
					.get(Calendar.YEAR)));
			break;
		case 6:
			callContext.setReturnValue(new Integer(1 + mCalendar
					.get(Calendar.MONTH)));
			break;
		case 7:
			callContext.setReturnValue(new Integer(mCalendar
					.get(Calendar.DAY_OF_MONTH)));
			break;
		case 8:
			callContext.setReturnValue(new Integer(mCalendar
					.get(Calendar.HOUR_OF_DAY)));
			break;
		case 9:
			callContext.setReturnValue(new Integer(mCalendar
					.get(Calendar.MINUTE)));
			break;
		case 10:
			callContext.setReturnValue(new Integer(mCalendar
					.get(Calendar.SECOND)));
			break;
		case 11:
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this returns 0 to 6.
			callContext.setReturnValue(new Integer(mCalendar
					.get(Calendar.DAY_OF_WEEK) - 1));
			break;
		case 12: {
			TimeZone tz = mCalendar.getTimeZone();
			callContext.setReturnValue(tz.getID());
		}
			break;
		case 13: {
			Object[] parameters = new Object[] { TYPE_STRING, };
			if (callContext.getParameters(parameters)) {
				// Settles any fields set through function 4 into an instant under the old zone, so
				// the zone change keeps that instant and only shows it in the new zone.
				updateCalendar();
				// An unknown ID gives the GMT zone.
				TimeZone tz = TimeZone.getTimeZone((String) parameters[0]);
				mCalendar.setTimeZone(tz);
			}
		}
			break;
		case 14: {
			TimeZone tz = mCalendar.getTimeZone();
			boolean ret = tz.inDaylightTime(mCalendar.getTime());
			callContext.setReturnValue(new Boolean(ret));
		}
			break;
		case 15: {
			Object[] parameters = new Object[] { TYPE_STRING, };
			if (callContext.getParameters(parameters)) {
				callContext.setReturnValue(formatTime((String) parameters[0]));
			}
		}
			break;
		case 16: {
			Object[] parameters = new Object[] { TYPE_STRING, };
			if (callContext.getParameters(parameters)) {
				Date time = HttpCacheControlHelper
						.parseHttpDate((String) parameters[0]);
				// A string that does not parse returns 0.
				int seconds = 0;
				if (time != null)
					seconds = (int) (time.getTime() / 1000);
				callContext.setReturnValue(new Integer(seconds));
			}
		}
			break;
		case 17: {
			int era = mCalendar.get(Calendar.ERA);
			int year = mCalendar.get(Calendar.YEAR);
			int month = mCalendar.get(Calendar.MONTH);
			int day = mCalendar.get(Calendar.DATE);
			int weekday = mCalendar.get(Calendar.DAY_OF_WEEK);
			// Milliseconds since local midnight let getOffset account for daylight saving at this
			// wall-clock time. For example, 01:02:03.004 gives ((1*60+2)*60+3)*1000+4 = 3723004,
			// and an offset of 3600000 ms returns 3600.
			int millisSinceMidnight = mCalendar.get(Calendar.HOUR_OF_DAY);
			millisSinceMidnight = ((millisSinceMidnight * 60 + mCalendar
					.get(Calendar.MINUTE))
					* 60 + mCalendar.get(Calendar.SECOND))
					* 1000 + mCalendar.get(Calendar.MILLISECOND);
			int offsetMillis = mCalendar.getTimeZone().getOffset(era, year, month, day,
					weekday, millisSinceMidnight);
			callContext.setReturnValue(new Integer(offsetMillis / 1000));
		}
			break;
		case 18: {
			Object[] parameters = new Object[] { TYPE_STRING, TYPE_STRING, };
			if (callContext.getParameters(parameters)) {
				String format = (String) parameters[0];
				String date = (String) parameters[1];
				try{
					// A non-numeric field stops parsing with the calendar untouched, because
					// setFormatedTime changes the calendar only after its loop.
					setFormatedTime(format,date);
				}catch(NumberFormatException e)
				{ 
					
				}
			}
		}
			break;
		default:
			callContext.signalUJMLException();
			break;
		}
	}

	/**
	 * Moves the instant to now and keeps the current zone.
	 */
	void setCurrentTime() {
		mCalendar.setTime(new Date());
	}

	private void setTimeInMillis(long time)
	{
		mCalendar.setTime(new Date(time));
	}

	/**
	 * Reads date against template. Each run of one letter consumes that many date characters, and
	 * other characters skip one date character each. Fields absent from the template keep their
	 * current values. For example, "hh:mm" with "07:30" sets hour 7 and minute 30. Parsing stops
	 * when either string runs out; a field cut short by the end of date reads what is left.
	 */
	private void setFormatedTime(String template,String date)
	{
		int year = mCalendar.get(Calendar.YEAR);
		int month = mCalendar.get(Calendar.MONTH);
		int dayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
		int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
		int minute = mCalendar.get(Calendar.MINUTE);
		int second = mCalendar.get(Calendar.SECOND);
		String timeZone = mCalendar.getTimeZone().getID();
		StringBuffer buffer = new StringBuffer(template);
		int bufferLength = buffer.length();
		boolean smallHourSet = false;
		int dIndex = 0;
		// Each pass reads one run of equal template letters. tc counts the template characters the
		// run covers and dc the date characters it consumes; both start at the run length and are
		// adjusted for names and markers.
		for(int i = 0;i < template.length() && dIndex < date.length(); )
		{
			int s,e,dc,tc;
			char c = buffer.charAt(i);
			s = i;
			for(e=i+1 ; e<bufferLength && buffer.charAt(e) == c; ++e)
				{}
			tc = e - s;
			dc = tc;
			s = dIndex;
			e = Math.min(s+dc, date.length());
			switch(c)
			{
			case 'D':
				// Three or more D's cover a weekday name, which is consumed but not used. Four D's
				// consume a full name's own length, so "DDDD" reads "Wednesday".
				if(tc<=2)dayOfMonth = Integer.parseInt(date.substring(s,e));
				for(int j=0;tc==4 && j<7;++j)
					if(date.regionMatches(true, s, DayNames[j], 0, DayNames[j].length()))
						dc = DayNames[j].length();
				break;
			case 'H':
				hour = Integer.parseInt(date.substring(s,e));
				break;
			case 'h':
				hour = Integer.parseInt(date.substring(s,e));
				smallHourSet = true;
				break;
			case 'm':
				minute = Integer.parseInt(date.substring(s,e));
				break;
			case 's':
				second = Integer.parseInt(date.substring(s,e));
				break;
			case 'M':
				if(tc < 3)
				{
					// One or two M's read digits, three read abbreviations and four read full
					// names. An unmatched name keeps the old month and consumes only the run
					// length.
					month = Integer.parseInt(date.substring(s,e)) - 1;
				}else if(tc <= 4){
					String[] temp = MonthNames;
					if(tc == 3)
						temp = MonthAbbreviations;
					// A full name consumes its own length, so "MMMM" reads "May" and "September".
					for(int j=0;j<12;++j)
					{
						if(date.regionMatches(true, s, temp[j], 0, temp[j].length()))
						{
							month = j;
							dc = temp[j].length();
							break;
						}
					}
				}
				break;
			case 'Y':
				if(( 2 == tc))
				{
					// Two Y's keep the current century, so with year 1987 the text "24" gives
					// 1924. Runs of other lengths consume digits without setting the year.
					year = (year/100)*100;
					year += Integer.parseInt(date.substring(s,e));

				}else if((4 == tc)){
					year = Integer.parseInt(date.substring(s,e));
				}
				break;
			case 'a':
			case 'A':
			case 'p':
			case 'P':
				// Only a letter followed by M or m counts as a marker. Folding that M into the run
				// stops it being read as a month, and the pair consumes two date characters. A
				// lone a, A, p or P is skipped like any other character.
				if(i+1 < bufferLength && (buffer.charAt(i+1)=='M' || buffer.charAt(i+1)=='m'))
				{
					// a 12-hour value read with 'h' takes the date's marker: 12 AM is hour 0 and
					// 1 PM is hour 13
					if(smallHourSet)
					{
						hour = hour % 12 + (Character.toUpperCase(date.charAt(s)) == 'P' ? 12 : 0);
						smallHourSet = false;
					}
					dc++;
					tc++;
				}
				break;
			case 'T':
				if(i+2 < bufferLength && buffer.charAt(i+1)=='Z'&&buffer.charAt(i+2)=='D')
				{
					tc=3;
				}else{
					// A T not followed by ZD is skipped like any other character.
					break;
				}
				// "TZD" is parsed like 'Z'
			case 'Z':
				int k=0;
				// optional "GMT" prefix, then an offset like +9:00 or +09:00
				timeZone = date.substring(dIndex,date.length());
				if(timeZone.contains("GMT"))k+=3;
				if(k + 2 < timeZone.length() && timeZone.charAt(k+2)==':')k+=5;
				if(k + 3 < timeZone.length() && timeZone.charAt(k+3)==':')k+=6;
				timeZone = date.substring(dIndex,Math.min(dIndex+k,date.length()));
				if(!timeZone.contains("GMT"))
				{
					timeZone = "GMT" + timeZone;
				}
				// The zone text consumes k date characters, replacing the run length.
				dc = k;
				break;
			default:
				break;
			}
			i+=tc;
			dIndex+=dc;
		}
		// Without a Z or TZD token the calendar keeps its own zone ID.
		TimeZone tz = TimeZone.getTimeZone(timeZone);
		mCalendar.setTimeZone(tz);
		// All fields are applied together in the parsed zone; MILLISECOND keeps its previous
		// value.
		mCalendar.set(year, month,dayOfMonth,hour,minute,second);
	}

	/**
	 * Replaces each run of a format letter with the field it names: with month 3, "MMM" becomes
	 * Mar and "M" becomes 3. Runs of unsupported length and all other characters are copied
	 * unchanged, and a run of Z of any length becomes one zone string.
	 */
	private String formatTime(String template) {
		final int year = mCalendar.get(Calendar.YEAR);
		final int month = 1 + mCalendar.get(Calendar.MONTH);
		final int dayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
		final int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
		final int minute = mCalendar.get(Calendar.MINUTE);
		final int second = mCalendar.get(Calendar.SECOND);
		final int dayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;
		final String timeZone = getTimeZoneGMTString(mCalendar.getTimeZone());

		final StringBuffer buffer = new StringBuffer(template);
		int bufferLength = buffer.length();

		int i = 0;
		while (i < bufferLength) {
			int s,e,count,h;
			final char c = buffer.charAt(i);
			s = i;
			for(e=i+1; e < bufferLength && buffer.charAt(e)==c; ++e)
				{}
			count = e-s;
			String replacement = null;
			switch (c) {
			case 'Y':
				if (2 == count)
				{
					replacement = getStringWithLeadingZeroes(year % 100, 2);
					break;
				} else if ((4 == count))
				{
					replacement = getStringWithLeadingZeroes(year, 4);
					break;
				}
				break;
			case 'M':
				if (1 == count) {
					replacement = String.valueOf(month);
					break;
				} else if (2 == count) {
					replacement = getStringWithLeadingZeroes(month, 2);
					break;
				} else if (3 == count) {
					replacement = MonthAbbreviations[month - 1];
					break;
				} else if (4 == count) {
					replacement = MonthNames[month - 1];
					break;
				}
				break;
			case 'D':
				if (1 == count) {
					replacement = String.valueOf(dayOfMonth);
					break;
				} else if (2 == count) {
					replacement = getStringWithLeadingZeroes(dayOfMonth, 2);
					break;
				} else if (3 == count) {
					replacement = DayAbbreviations[dayOfWeek];
					break;
				} else if (4 == count) {
					replacement = DayNames[dayOfWeek];
					break;
				}
				break;
			case 'H':
				if (1 == count) {
					replacement = String.valueOf(hour);
					break;
				} else if (2 == count) {
					replacement = getStringWithLeadingZeroes(hour, 2);
					break;
				}
				break;
			case 'h':
				// Maps hour 0 to 12 and hour 13 to 1.
				h = hour % 12;
				if( 0 == h )
					h = 12;
				if (1 == count) {
					replacement = String.valueOf(h);
					break;
				} else if (2 == count) {
					replacement = getStringWithLeadingZeroes(h, 2);
					break;
				}
				break;
			case 'm':
				if (1 == count) {
					replacement = String.valueOf(minute);
					break;
				} else if (2 == count) {
					replacement = getStringWithLeadingZeroes(minute, 2);
					break;
				}
				break;
			case 's':
				if (1 == count) {
					replacement = String.valueOf(second);
					break;
				} else if (2 == count) {
					replacement = getStringWithLeadingZeroes(second, 2);
					break;
				}
				break;
			case 'A':
			case 'P':
				// The run covers only the first letter, so e is moved past the M to replace both.
				// Below hour 12 the marker reads AM.
				if (i + 1 < bufferLength && buffer.charAt(i + 1) == 'M') {
					if (hour >= 12)
						replacement = "PM";
					else
						replacement = "AM";
					e = i + 2;
				}
				break;
			case 'a':
			case 'p':
				if (i + 1 < bufferLength && buffer.charAt(i + 1) == 'm') {
					if (hour >= 12)
						replacement = "pm";
					else
						replacement = "am";
					e = i + 2;
				}
				break;
			case 'T':
				if (i + 2 < bufferLength && buffer.charAt(i + 1) == 'Z' && buffer.charAt(i + 2) == 'D') {
					replacement = timeZone;
					// TZD gives the offset without its GMT prefix, for example +09:00.
					if (replacement.substring(0, 3).equalsIgnoreCase("GMT"))
						replacement = replacement.substring(3, replacement.length());
					e = i + 3;
				}
				break;
			case 'Z':
				replacement = timeZone;
				break;
			default:
				break;
			}
			if (replacement == null) {
				i = e;
				continue;
			}
			// Scanning resumes after the inserted text, so letters inside an inserted name such as
			// March are not replaced again.
			buffer.delete(s, e);
			buffer.insert(s, replacement);
			i = s + replacement.length();
			bufferLength = buffer.length();
		}

		return buffer.toString();
	}

	/**
	 * Writes exactly width digits from the right, so 7 with width 2 gives "07" and 123 gives "23".
	 */
	private String getStringWithLeadingZeroes(int value, int width) {
		final char[] buffer = new char[width];
		int v = value;
		for (int i = width - 1; i >= 0; i--) {
			buffer[i] = (char) ('0' + (v % 10));
			v /= 10;
		}
		return new String(buffer);
	}

	/**
	 * An ID that contains GMT is returned unchanged. Any other zone becomes its offset at the
	 * calendar's current instant: -12600000 ms gives hour -3 and minute -30, written as GMT-03:30.
	 */
	private String getTimeZoneGMTString(TimeZone tz) {
		String ret = "";
		if (tz.getID().contains("GMT"))
			ret = tz.getID();
		else {
			ret += "GMT";
			int offset = tz.getOffset(mCalendar.getTimeInMillis());
			int convertToMin = 60 * 1000;
			int convertToHour = convertToMin * 60;
			int hour = offset / convertToHour;
			int min = (offset % convertToHour) / convertToMin;
			if (min < 0)
				min *= (-1);
			if (hour >= 0)
				ret += "+";
			else {
				hour *= (-1);
				ret += "-";
			}
			ret += getStringWithLeadingZeroes(hour, 2) + ":"
					+ getStringWithLeadingZeroes(min, 2);
		}
		return ret;
	}

	/**
	 * The results of these get calls are unused; each call makes the calendar compute its instant
	 * and fields.
	 */
	private void updateCalendar() {
		mCalendar.get(Calendar.YEAR);
		mCalendar.get(Calendar.MONTH);
		mCalendar.get(Calendar.DATE);
		mCalendar.get(Calendar.HOUR_OF_DAY);
		mCalendar.get(Calendar.MINUTE);
		mCalendar.get(Calendar.SECOND);
	}
}
