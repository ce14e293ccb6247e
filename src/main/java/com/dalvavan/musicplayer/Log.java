package com.dalvavan.musicplayer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * ログ出力システム Android Logのラッパークラスです。
 * 
 */
public class Log {

	/**
	 * These equal the android.util.Log priorities, so callers can pass them to println unchanged.
	 */
	public static final int ASSERT = android.util.Log.ASSERT;
	public static final int DEBUG = android.util.Log.DEBUG;
	public static final int ERROR = android.util.Log.ERROR;
	public static final int INFO = android.util.Log.INFO;
	public static final int VERBOSE = android.util.Log.VERBOSE;
	public static final int WARN = android.util.Log.WARN;

	/**
	 * Stays false until Init finds the app debuggable; until then every method, errors included,
	 * prints nothing.
	 */
	private static boolean isDebug = false;

	/**
	 * ログ出力システムを初期化します。
	 * 
	 * @param context
	 *            呼び出し元アプリケーションのアプリケーションコンテキスト
	 */
	public static void Init(Context context) {
		ApplicationInfo applicationInfo = null;
		PackageManager packageManager = context.getPackageManager();
		// A lookup failure is ignored and leaves output disabled.
		try {
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Only the FLAG_DEBUGGABLE bit counts. Init never turns output back off once it is on.
		if (applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
			isDebug = true;
		}
	}

	/**
	 * DEBUG優先度でログを出力します。
	 * 
	 * @param tag
	 *            メッセージのタグ
	 * @param msg
	 *            出力するメッセージ
	 */
	public static void d(String tag, String msg) {
		// Every method checks isDebug at call time, so calls made before Init are dropped, not
		// buffered.
		if (isDebug) {
			android.util.Log.d(tag, msg);
		}
	}

	/**
	 * Throwableに代入されている例外のスタックトレースをDEBUG優先度で出力します。
	 * 
	 * @param tag
	 *            メッセージのタグ
	 * @param msg
	 *            出力するメッセージ
	 * @param thr
	 *            例外
	 */
	public static void d(String tag, String msg, Throwable thr) {
		if (isDebug) {
			android.util.Log.d(tag, msg, thr);
		}
	}

	/**
	 * ERROR優先度でログを出力します。
	 * 
	 * @param tag
	 *            メッセージのタグ
	 * @param msg
	 *            出力するメッセージ
	 */
	public static void e(String tag, String msg) {
		// Errors are suppressed like every other level in non-debuggable builds.
		if (isDebug) {
			android.util.Log.e(tag, msg);
		}
	}

	/**
	 * Throwableに代入されている例外のスタックトレースをERROR優先度で出力します。
	 * 
	 * @param tag
	 *            メッセージのタグ
	 * @param msg
	 *            出力するメッセージ
	 * @param thr
	 *            例外
	 */
	public static void e(String tag, String msg, Throwable thr) {
		if (isDebug) {
			android.util.Log.e(tag, msg, thr);
		}
	}

	/**
	 * INFO優先度でログを出力します。
	 * 
	 * @param tag
	 *            メッセージのタグ
	 * @param msg
	 *            出力するメッセージ
	 */
	public static void i(String tag, String msg) {
		if (isDebug) {
			android.util.Log.i(tag, msg);
		}
	}

	/**
	 * Throwableに代入されている例外のスタックトレースをINFO優先度で出力します。
	 * 
	 * @param tag
	 *            メッセージのタグ
	 * @param msg
	 *            出力するメッセージ
	 * @param thr
	 *            例外
	 */
	public static void i(String tag, String msg, Throwable thr) {
		if (isDebug) {
			android.util.Log.i(tag, msg, thr);
		}
	}

	/**
	 * 指定した優先度でログを出力します。
	 * 
	 * @param priority
	 *            メッセージの優先度
	 * @param tag
	 *            メッセージのタグ
	 * @param msg
	 *            出力するメッセージ
	 */
	public static void println(int priority, String tag, String msg) {
		if (isDebug) {
			android.util.Log.println(priority, tag, msg);
		}
	}

	/**
	 * VERBOSE優先度でログを出力します。
	 * 
	 * @param tag
	 *            メッセージのタグ
	 * @param msg
	 *            出力するメッセージ
	 */
	public static void v(String tag, String msg) {
		if (isDebug) {
			android.util.Log.v(tag, msg);
		}
	}

	/**
	 * Throwableに代入されている例外のスタックトレースをVERBOSE優先度で出力します。
	 * 
	 * @param tag
	 *            メッセージのタグ
	 * @param msg
	 *            出力するメッセージ
	 * @param thr
	 *            例外
	 */
	public static void v(String tag, String msg, Throwable thr) {
		if (isDebug) {
			android.util.Log.v(tag, msg, thr);
		}
	}

	/**
	 * WARN優先度でログを出力します。
	 * 
	 * @param tag
	 *            メッセージのタグ
	 * @param msg
	 *            出力するメッセージ
	 */
	public static void w(String tag, String msg) {
		if (isDebug) {
			android.util.Log.w(tag, msg);
		}
	}

	/**
	 * Throwableに代入されている例外のスタックトレースをWARN優先度で出力します。
	 * 
	 * @param tag
	 *            メッセージのタグ
	 * @param msg
	 *            出力するメッセージ
	 * @param thr
	 *            例外
	 */
	public static void w(String tag, String msg, Throwable thr) {
		if (isDebug) {
			android.util.Log.w(tag, msg, thr);
		}
	}

}
