/*
 * Runs HexDump's main under Robolectric and checks the lines that ShadowLog captured under its
 * test tag.
 */
package com.dalvavan.microserver;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs HexDump's main; with -Drobolectric.logging=stdout its lines show on the console.
 */
@RunWith(RobolectricTestRunner.class)
public class HexDumpTest {
	@Test
	public void mainLogsSixteenBytesALine() {
		HexDump.main(new String[0]);
		List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("DUMP TEST");
		// The output takes three lines: the first is full at sixteen bytes, the last holds the
		// four left over, and each byte is written as two hex digits after a space.
		assertEquals(3, lines.size());
		assertEquals(" 45 00 00 00 00 12 00 00 40 11 00 00 c0 a8 01 02", lines.get(0).msg);
		assertEquals(" 00 50 d9 98", lines.get(2).msg);
	}
}
