package com.dalvavan.microserver;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Log output of the micro server, a wrapper of android.util.Log. put writes the server's trace
 * lines, d and e debug and error lines.
 */
public class ARPLog {

	/**
	 * Output is on until setContext finds that the application is not debuggable; Init turns it
	 * on again.
	 */
	private static boolean isDebug = true;

	/**
	 * Turns output on. Called once when the server is created.
	 */
	public static void Init() {
		isDebug = true;
	}

	/**
	 * Keeps output on only if the application of context is debuggable.
	 * 
	 * @param context
	 *            the host's context
	 */
	public static void setContext(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		isDebug = applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
	}

	/**
	 * Writes a trace line at INFO priority.
	 * 
	 * @param tag
	 *            the tag of the message
	 * @param msg
	 *            the message
	 */
	public static void put(String tag, String msg) {
		if (isDebug) {
			android.util.Log.i(tag, msg);
		}
	}

	/**
	 * Writes a line at DEBUG priority.
	 * 
	 * @param tag
	 *            the tag of the message
	 * @param msg
	 *            the message
	 */
	public static void d(String tag, String msg) {
		if (isDebug) {
			android.util.Log.d(tag, msg);
		}
	}

	/**
	 * Writes a line at ERROR priority.
	 * 
	 * @param tag
	 *            the tag of the message
	 * @param msg
	 *            the message
	 */
	public static void e(String tag, String msg) {
		if (isDebug) {
			android.util.Log.e(tag, msg);
		}
	}

}
