/*
 * Thin wrappers over android.util.Log so all app logging passes through one place.
 */
package com.first.screen.util;

import android.util.Log;

public class LogUtil {

	private static final String TAG = LogUtil.class.getSimpleName();

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
