/*
 * Shows short toasts through MyApplication.mContext, so no activity is needed, but only after the
 * application's onCreate has set that context.
 */
package com.first.screen.util;

import android.widget.Toast;

import com.first.screen.application.MyApplication;

public class ToastUtil {

	private static final String TAG = ToastUtil.class.getSimpleName();

	//用应用的Context显示短提示
	public static void showToastForShortDuration(int resId) {
		LogUtil.d(TAG, "showToastForShortDuration");
		Toast.makeText(MyApplication.mContext, resId, Toast.LENGTH_SHORT).show();
	}
}
