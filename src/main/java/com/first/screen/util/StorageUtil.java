/*
 * Static access to the default SharedPreferences, which is the same store the settings screen
 * writes, so values chosen there are read here. initDB must run before getDB, because otherwise
 * mPreferences is null and getDB throws a NullPointerException.
 */
package com.first.screen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class StorageUtil {

	private static final String TAG = StorageUtil.class.getSimpleName();

	//与设置界面共用默认的SharedPreferences
	private static SharedPreferences mPreferences = null;

	public static void initDB(Context context) {
		LogUtil.i(TAG, "initDB");
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getDB(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}
}
