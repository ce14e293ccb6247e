/*
 * Stand-in for the BugSense crash-reporting SDK, which no registry serves. No crash-reporting
 * service is reached: starting a session only writes a line to the Android log, and crashes go
 * to the platform's own handler as they would without the SDK.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public final class BugSenseHandler {
	private static final String LOGTAG = "BugSenseHandler";

	private BugSenseHandler() { }

	/**
	 * Starts a crash-reporting session for the application of the given context. Only the start
	 * is logged; no report is ever sent.
	 */
	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(LOGTAG, "session started for " + context.getPackageName());
	}
}
