/*
 * Runs small applications that call the string, date-time and properties components and compares
 * their pipe-separated answers with the expected text. Each test creates one component in slot 0
 * and queues gets, whose answers are appended in call order, and calls, whose answers are not;
 * expect then runs the application and checks the whole text. The date tests set a zone, a date or
 * a parse first, because the gets that follow read the component's stored fields.
 */
package components;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import testutil.ComponentApp;
import testutil.Ujbc;

/**
 * uie_Strings, uie_DateTime2 and com_dalvavan_Properties called by a running application.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextComponentsTest {

    @Test
    public void stringsAnswerAnApplication() {
        ComponentApp a = new ComponentApp(1);
        a.create(0, "uie_Strings", "uie_IStrings");
        // indexOf from 3 in "abcabc" finds the second c at 5. The next get, from -1, answers 3,
        // the start of the last ab.
        a.get(Ujbc.INT, 0, 0, "abcabc", "c", 3);
        a.get(Ujbc.INT, 0, 1, "abcab", "ab", -1);
        // Comparing "a" with "b" gives -1, since a sorts first.
        a.get(Ujbc.INT, 0, 2, "a", "b");
        a.get(Ujbc.STR, 0, 3, "aBc");
        a.get(Ujbc.STR, 0, 4, "aBc");
        a.get(Ujbc.STR, 0, 5, "aB1");
        // Trimming "  x " leaves only x.
        a.get(Ujbc.STR, 0, 6, "  x ");
        a.get(Ujbc.BOOL, 0, 7, "file.txt", "fi");
        a.get(Ujbc.BOOL, 0, 8, "file.txt", ".txt");
        // URL decoding turns %20 into a space.
        a.get(Ujbc.STR, 0, 9, "a%20b");
        // The pattern must match the whole text: "abc123x" ends in an x, so the second check is
        // false.
        a.get(Ujbc.BOOL, 0, 10, "abc123", "[a-z]+\\d+");
        a.get(Ujbc.BOOL, 0, 10, "abc123x", "[a-z]+\\d+");
        // Function 11 replaces only the first match (a#b22c), and function 12 replaces every match
        // (a#b#c).
        a.get(Ujbc.STR, 0, 11, "a1b22c", "\\d+", "#");
        a.get(Ujbc.STR, 0, 12, "a1b22c", "\\d+", "#");
        // From offset 4 in "ab12cd34" the first run of digits starts at 6. A pattern that is not
        // found gives -1.
        a.get(Ujbc.INT, 0, 13, "ab12cd34", "\\d+", 4);
        a.get(Ujbc.INT, 0, 13, "ab12cd", "x", 0);
        a.expect("|5|3|-1|ABC|abc|Ab1|x|true|true|a b|true|false|a#b22c|a#b#c|6|-1");
    }

    /** indexOfPattern from an offset past the text finds nothing, and the application goes on. */
    @Test
    public void indexOfPatternPastTheTextFindsNothing() {
        ComponentApp a = new ComponentApp(1);
        a.create(0, "uie_Strings", "uie_IStrings");
        // Offset 9 lies past the end of the four-letter text; the answer is -1 and the application
        // carries on.
        a.get(Ujbc.INT, 0, 13, "ab12", "\\d", 9);
        a.expect("|-1");
    }

    /** lastIndexOfPattern gives where the last match starts. */
    @Test
    public void lastIndexOfPatternFindsTheLastMatch() {
        ComponentApp a = new ComponentApp(1);
        a.create(0, "uie_Strings", "uie_IStrings");
        // Of the digit runs starting at 2 and at 6, the last one starts at 6.
        a.get(Ujbc.INT, 0, 14, "ab12cd34ef", "\\d+", 0);
        a.expect("|6");
    }

    @Test
    public void dateTimeAnswersAnApplication() {
        ComponentApp a = new ComponentApp(1);
        a.create(0, "uie_DateTime2", "uie_IDateTime2");
        // The zone is set before the date, so 2021-03-07 19:05:09 is read in GMT+09:00.
        a.call(0, 13, "GMT+09:00");
        a.call(0, 4, 2021, 3, 7, 19, 5, 9);
        // hh with PM turns hour 19 into 07 PM, TZD gives +09:00, and DDD and MMM give the short
        // weekday and month names.
        a.get(Ujbc.STR, 0, 15, "YYYY-MM-DD hh:mm:ss PM TZD, DDD MMM");
        // 19:05:09 at +09:00 is 10:05:09 UTC, which is 1615111509 seconds after the epoch. The
        // zone offset that follows, 32400, is 9 × 3600 seconds.
        a.get(Ujbc.INT, 0, 2);
        a.get(Ujbc.INT, 0, 11);
        a.get(Ujbc.INT, 0, 17);
        // Parsing "08:30 pm GMT+5:30" with hh and pm gives hour 20 and minute 30, and the zone
        // reads back with a two-digit hour, as GMT+05:30.
        a.call(0, 18, "hh:mm pm Z", "08:30 pm GMT+5:30");
        a.get(Ujbc.INT, 0, 8);
        a.get(Ujbc.INT, 0, 9);
        a.get(Ujbc.STR, 0, 12);
        // An HTTP date parses to 784111777 seconds since the epoch; text that is not a date gives
        // 0.
        a.get(Ujbc.INT, 0, 16, "Sun, 06 Nov 1994 08:49:37 GMT");
        a.get(Ujbc.INT, 0, 16, "no date");
        a.expect("|2021-03-07 07:05:09 PM +09:00, Sun Mar|1615111509|0|32400|20|30|GMT+05:30|784111777|0");
    }

    /** A template may end in a letter that starts an am/pm marker or a zone: it stays as written. */
    @Test
    public void dateTemplatesEndingInMarkerLetters() {
        ComponentApp a = new ComponentApp(1);
        a.create(0, "uie_DateTime2", "uie_IDateTime2");
        // With function 3 given 0 and the zone set to GMT, the hours, minutes and seconds below
        // all format as zeros.
        a.call(0, 3, 0);
        a.call(0, 13, "GMT");
        // A trailing a, P or T is copied as written. In "ss TZ" the T stays and Z alone gives the
        // zone name, hence "00 TGMT".
        a.get(Ujbc.STR, 0, 15, "H:mm a");
        a.get(Ujbc.STR, 0, 15, "HH P");
        a.get(Ujbc.STR, 0, 15, "mm T");
        a.get(Ujbc.STR, 0, 15, "ss TZ");
        // "HH a" reads hour 7 from "07 a" and takes the a as plain text.
        a.call(0, 18, "HH a", "07 a");
        a.get(Ujbc.INT, 0, 8);
        // "mm:ss T" reads 12:34, and the hour stays 7 from the previous parse, so the time formats
        // as 07:12:34.
        a.call(0, 18, "mm:ss T", "12:34 T");
        a.get(Ujbc.STR, 0, 15, "HH:mm:ss");
        a.expect("|0:00 a|00 P|00 T|00 TGMT|7|07:12:34");
    }

    /** A date that ends inside its last field reads that field from what is left. */
    @Test
    public void dateEndingInsideAFieldReadsWhatIsLeft() {
        ComponentApp a = new ComponentApp(1);
        a.create(0, "uie_DateTime2", "uie_IDateTime2");
        // "07:5" ends inside mm, and the one digit that is left gives minute 5.
        a.call(0, 18, "HH:mm", "07:5");
        a.get(Ujbc.INT, 0, 9);
        a.expect("|5");
    }

    /** A 12-hour time takes the date's AM or PM, whichever letter the template has. */
    @Test
    public void twelveHourTimesFollowTheDatesMarker() {
        ComponentApp a = new ComponentApp(1);
        a.create(0, "uie_DateTime2", "uie_IDateTime2");
        // Whether the template says AM or PM, the date's own marker decides: 07:30 PM is hour 19,
        // 07:30 AM is 7, 12:30 pm is 12 and 12:30 am is 0.
        a.call(0, 18, "hh:mm AM", "07:30 PM");
        a.get(Ujbc.INT, 0, 8);
        a.call(0, 18, "hh:mm PM", "07:30 AM");
        a.get(Ujbc.INT, 0, 8);
        a.call(0, 18, "hh:mm pm", "12:30 pm");
        a.get(Ujbc.INT, 0, 8);
        a.call(0, 18, "hh:mm am", "12:30 am");
        a.get(Ujbc.INT, 0, 8);
        a.expect("|19|7|12|0");
    }

    /** Four M's or D's read a full month or weekday name, whatever its length, and the fields after it. */
    @Test
    public void fullNamesAreRead() {
        ComponentApp a = new ComponentApp(1);
        a.create(0, "uie_DateTime2", "uie_IDateTime2");
        a.call(0, 4, 2021, 3, 7, 19, 5, 9);
        // MMMM reads the nine letters of "September" as month 9, and DD then reads 20. DDDD skips
        // "Wednesday", and DD reads 22.
        a.call(0, 18, "MMMM DD", "September 20");
        a.get(Ujbc.INT, 0, 6);
        a.get(Ujbc.INT, 0, 7);
        a.call(0, 18, "DDDD DD", "Wednesday 22");
        a.get(Ujbc.INT, 0, 7);
        a.expect("|9|20|22");
    }

    @Test
    public void propertiesAnswerAnApplication() {
        ComponentApp a = new ComponentApp(1);
        a.create(0, "com_dalvavan_Properties", "com_dalvavan_Properties");
        // Each get passes a source name, a key and the default "none", which comes back when that
        // pair gives nothing, as for jad, muglet and other.
        a.get(Ujbc.STR, 0, 0, "app", "uieplayer.home", "none");
        a.get(Ujbc.STR, 0, 0, "jad", "no.such.key", "none");
        a.get(Ujbc.STR, 0, 0, "system", "file.separator", "none");
        a.get(Ujbc.STR, 0, 0, "muglet", "file.separator", "none");
        a.get(Ujbc.STR, 0, 0, "any", "file.separator", "none");
        a.get(Ujbc.STR, 0, 0, "any", "player.version", "none");
        a.get(Ujbc.STR, 0, 0, "other", "file.separator", "none");
        a.expect("|http://localhost/home.ujb|none|/|none|/|0.0|none");
    }
}
