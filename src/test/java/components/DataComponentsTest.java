/*
 * Builds small applications through ComponentApp that create Hash, List, uie_BytesWriter and
 * DataParser objects, invoke their members by number and compare the printed results. Each get and
 * each add appends one bar-prefixed value to the text in call order, and expect matches the whole
 * text; call alone appends nothing. The two parser fetch tests instead register event handlers and
 * start the app on a PlayerRunner serving the given path and byte pairs. They wait for the
 * expected text and stop the app in finally.
 */
package components;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import testutil.ComponentApp;
import testutil.PlayerRunner;
import testutil.Ujbc;

/**
 * Hash, List, DataParser, uie_Bytes and uie_BytesWriter called by a running application.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataComponentsTest {

    @Test
    public void hashAnswersAnApplication() {
        ComponentApp a = new ComponentApp(3);
        a.create(0, "Hash", "uie_IData");
        // The four BOOL results are the first four "true"s in the expected text; the value stored
        // at "a.b" reads back as x and the one at "a.n" as 5.
        a.get(Ujbc.BOOL, 0, 10, "a.b", "x");
        a.get(Ujbc.BOOL, 0, 11, "a.n", 5);
        a.get(Ujbc.BOOL, 0, 12, "flag", true);
        a.get(Ujbc.BOOL, 0, 18, "pi", "3.14");
        a.get(Ujbc.STR, 0, 3, "a.b");
        a.get(Ujbc.INT, 0, 4, "a.n");
        a.get(Ujbc.BOOL, 0, 5, "flag");
        a.get(Ujbc.INT, 0, 7, "a");
        a.get(Ujbc.INT, 0, 7, "pi");
        a.get(Ujbc.STR, 0, 17, "pi");
        a.get(Ujbc.BOOL, 0, 15, "a.b");
        a.get(Ujbc.BOOL, 0, 14, "a.b");
        a.get(Ujbc.BOOL, 0, 15, "a.b");
        // Setting "l[1]" on a missing key builds a list: "l/1" reads the same item, y, and "l[0]",
        // never set, reads -1.
        a.get(Ujbc.BOOL, 0, 10, "l[1]", "y");
        a.get(Ujbc.INT, 0, 7, "l");
        a.get(Ujbc.STR, 0, 3, "l/1");
        a.get(Ujbc.INT, 0, 7, "l[0]");
        a.call(0, 9).u.store(a.h(1));
        // After this load the text is only the loaded JSON, so earlier keys are gone; k[0] reads
        // as a"b with the escape undone.
        a.call(0, 2, "{\"k\":[\"a\\\"b\",1,2.5,true,null]}");
        a.get(Ujbc.STR, 0, 1);
        a.get(Ujbc.STR, 0, 3, "k[0]");
        a.get(Ujbc.STR, 0, 17, "k[2]");
        a.get(Ujbc.INT, 0, 0);
        // The hash is saved under "saved", overwritten with {} and read back under the same name,
        // so the text at 368 is the first JSON again.
        a.get(Ujbc.BOOL, 0, 20, "saved");
        a.call(0, 2, "{}");
        a.get(Ujbc.BOOL, 0, 19, "saved");
        a.get(Ujbc.STR, 0, 1);
        // The second object is reached through the Hash interface itself and takes a string, an
        // int and the handle of object 1, answering s as v and i as 7.
        a.create(2, "Hash", "Hash");
        a.call(2, 10, "s", "v");
        a.call(2, 11, "i", 7);
        a.call(2, 13, "c", a.handle(1));
        a.get(Ujbc.INT, 2, 1);
        a.get(Ujbc.STR, 2, 5, "s");
        a.get(Ujbc.INT, 2, 7, "i");
        a.get(Ujbc.INT, 2, 4, "c");
        a.get(Ujbc.BOOL, 2, 3, "s");
        a.get(Ujbc.BOOL, 2, 2, "s");
        // Only i and c remain in this handle result, after the two BOOL calls on s answered true
        // and then false.
        a.get(Ujbc.HANDLE, 2, 0);
        a.expect("|true|true|true|true|x|5|true|4|6|3.14|true|true|false|true|5|y|-1"
                + "|{\"k\":[\"a\\\"b\",1,2.5,true,null]}|a\"b|2.5|4|true|true|{\"k\":[\"a\\\"b\",1,2.5,true,null]}"
                + "|3|v|7|4|true|false|[\"i\",\"c\"]:1");
    }

    /** A hash holding no value at a key is stored and loaded back with it. */
    @Test
    public void storedHashWithNoValueLoadsBack() {
        ComponentApp a = new ComponentApp(1);
        a.create(0, "Hash", "uie_IData");
        a.call(0, 2, "{\"z\":null}");
        a.get(Ujbc.BOOL, 0, 20, "nulls");
        a.call(0, 2, "{\"x\":1}");
        a.get(Ujbc.BOOL, 0, 19, "nulls");
        a.get(Ujbc.STR, 0, 1);
        a.get(Ujbc.INT, 0, 7, "z");
        a.expect("|true|true|{\"z\":null}|-1");
    }

    @Test
    public void queries() {
        ComponentApp a = new ComponentApp(1);
        a.create(0, "Hash", "uie_IData");
        a.call(0, 2, "{\"items\":[{\"n\":\"a\"},{\"n\":\"b\",\"m\":1},{\"n\":\"c\"}]}");
        a.get(Ujbc.HANDLE, 0, 8, "//n");
        a.get(Ujbc.HANDLE, 0, 8, "/items/*/n");
        a.get(Ujbc.HANDLE, 0, 8, "/items/.[0]/n");
        a.get(Ujbc.HANDLE, 0, 8, "/items/.[2]/n");
        a.get(Ujbc.HANDLE, 0, 8, "/items/*[0]/n");
        a.get(Ujbc.HANDLE, 0, 8, "/items/*[2]/n");
        a.get(Ujbc.HANDLE, 0, 8, "/items/*[m]/n");
        a.get(Ujbc.HANDLE, 0, 8, "/items/*[n = 'c']/n");
        a.expect("|[\"a\",\"b\",\"c\"]:0|[\"a\",\"b\",\"c\"]:0|[\"a\"]:0|[\"c\"]:0|[\"a\"]:0|[\"c\"]:0"
                + "|[\"b\"]:0|[\"c\"]:0");
    }

    /** A path that is only an index step picks that item of the list queried. */
    @Test
    public void queryByIndexAlone() {
        ComponentApp a = new ComponentApp(1);
        a.create(0, "List", "uie_IData");
        a.call(0, 2, "[\"a\",\"b\"]");
        a.get(Ujbc.HANDLE, 0, 8, ".[1]");
        a.expect("|[\"b\"]:0");
    }

    @Test
    public void listAnswersAnApplication() {
        ComponentApp a = new ComponentApp(2);
        a.create(0, "List", "List");
        a.call(0, 8, "a");
        a.call(0, 9, 5);
        a.call(0, 10, true);
        // After three values are appended, this first read gives 3.
        a.get(Ujbc.INT, 0, 0);
        a.get(Ujbc.STR, 0, 3, 0);
        a.get(Ujbc.INT, 0, 5, 1);
        a.get(Ujbc.INT, 0, 1, 2);
        a.call(0, 12, 1, "i", false);
        a.call(0, 12, 0, "r", true);
        a.call(0, 2, 3);
        a.call(0, 12, 5, "e", false);
        a.call(0, 18, "1e3");
        // The handle result shows the edits: r and i ahead of 5, nulls up to index 5 where e
        // lands, true gone, and 1e3 last.
        a.u.loadv(a.h(0));
        a.add(Ujbc.HANDLE);
        a.create(1, "List", "uie_IData");
        a.call(1, 2, "[[1,2],{\"a\":\"b\"}]");
        // "0[1]" and "[1].a" both address into the loaded list, giving 2 and b.
        a.get(Ujbc.INT, 1, 4, "0[1]");
        a.get(Ujbc.STR, 1, 3, "[1].a");
        // Setting index 5 of a two-item list pads indexes 2 to 4 with null, as the text at 449
        // shows.
        a.get(Ujbc.BOOL, 1, 10, "[5]", "z");
        a.get(Ujbc.STR, 1, 1);
        a.expect("|3|a|5|2|[\"r\",\"i\",5,null,null,\"e\",1e3]:1|2|b|true|[[1,2],{\"a\":\"b\"},null,null,null,\"z\"]");
    }

    @Test
    public void bytesAndParserAnswerAnApplication() {
        ComponentApp a = new ComponentApp(4);
        a.create(0, "uie_BytesWriter", "uie_IBytesWriter");
        a.get(Ujbc.INT, 0, 4, 2);
        a.call(0, 0, "\u00e9");
        a.call(0, 1, 65);
        a.get(Ujbc.INT, 0, 4, 1);
        a.call(0, 0, "\u00e9");
        a.call(0, 3).u.store(a.h(1));
        a.get(Ujbc.INT, 1, 2);
        a.get(Ujbc.INT, 1, 1, 0);
        a.get(Ujbc.INT, 1, 1, 1);
        // The bytes stored from "[1," are passed back at 468 ahead of "2]", and the text read at
        // 471 is [1,2].
        a.call(0, 0, "[1,");
        a.call(0, 3).u.store(a.h(2));
        a.call(0, 2, a.handle(2));
        a.call(0, 0, "2]");
        a.call(0, 3).u.store(a.h(2));
        a.get(Ujbc.STR, 2, 0);
        a.create(3, "DataParser", "DataParser");
        a.get(Ujbc.HANDLE, 3, 0, "{\"a\":[1]}");
        // A parse of "x" gives null, while the bytes holding é parse at 477 with the character
        // kept.
        a.get(Ujbc.HANDLE, 3, 0, "x");
        a.call(0, 0, "[\"\u00e9\"]");
        a.call(0, 3).u.store(a.h(2));
        a.get(Ujbc.HANDLE, 3, 1, a.handle(2));
        a.expect("|1|2|4|233|65|[1,2]|{\"a\":[1]}:0|null|[\"\u00e9\"]:0");
    }

    /** Bytes that are not UTF-8 read back as Latin-1 text. */
    @Test
    public void latin1BytesReadAsText() {
        ComponentApp a = new ComponentApp(2);
        a.create(0, "uie_BytesWriter", "uie_IBytesWriter");
        a.call(0, 4, 2);
        a.call(0, 0, "caf\u00e9");
        a.call(0, 3).u.store(a.h(1));
        a.get(Ujbc.STR, 1, 0);
        a.expect("|caf\u00e9");
    }

    /** parseUrl reports success and failure with events; a cancelled parse reports nothing. */
    @Test
    public void parserFetchesUrls() {
        ComponentApp a = new ComponentApp(1);
        a.create(0, "DataParser", "DataParser");
        a.call(0, 2, "cancelled.txt");
        a.call(0, 3, "cancelled.txt");
        a.call(0, 2, "missing.txt");
        a.call(0, 2, "data.txt");
        a.end();
        int[] ok = a.on(0, 0, Ujbc.STR, Ujbc.HANDLE);
        a.u.loadv(ok[0]);
        a.add(Ujbc.STR);
        a.u.loadv(ok[1]);
        a.add(Ujbc.HANDLE);
        a.show();
        int[] fail = a.on(0, 1, Ujbc.STR, Ujbc.INT);
        a.u.loadv(fail[0]);
        a.add(Ujbc.STR);
        a.u.loadv(fail[1]);
        a.add(Ujbc.INT);
        a.show();
        // The runner serves only data.txt and cancelled.txt, so missing.txt reports -1 through the
        // failure event.
        PlayerRunner r = a.start("/data.txt", "{\"d\":1}".getBytes(), "/cancelled.txt", "[2]".getBytes());
        try {
            ComponentApp.until(r, "|missing.txt|-1|data.txt|{\"d\":1}:0");
            // Running 300 ms more and matching the same text shows that no late event came from
            // the cancelled parse.
            r.runFor(300);
            assertEquals("|missing.txt|-1|data.txt|{\"d\":1}:0", ComponentApp.text(r));
        } finally {
            a.stop();
        }
    }

    /** A relative URL with ".." reports its parse. */
    @Test
    public void parserFetchesUrlWithDotDot() {
        ComponentApp a = new ComponentApp(1);
        a.create(0, "DataParser", "DataParser");
        // "sub/../data.txt" resolves to the served /data.txt.
        a.call(0, 2, "sub/../data.txt");
        a.end();
        a.u.loadv(a.on(0, 0, Ujbc.STR, Ujbc.HANDLE)[1]);
        a.add(Ujbc.HANDLE).show();
        PlayerRunner r = a.start("/data.txt", "{\"d\":1}".getBytes());
        try {
            ComponentApp.until(r, "|{\"d\":1}:0");
        } finally {
            a.stop();
        }
    }

    /** Through NumberHash, put takes a number and get gives it back. */
    @Test
    public void numberHashKeepsNumbers() {
        ComponentApp a = new ComponentApp(1);
        a.create(0, "Hash", "NumberHash");
        a.call(0, 7, "n", "2.5");
        a.get(Ujbc.INT, 0, 4, "n");
        a.get(Ujbc.STR, 0, 5, "n");
        a.expect("|6|2.5");
    }
}
