/*
 * Holds process-wide state: a static application context for code that has none, such as
 * ToastUtil, and a map of screen Handlers keyed by class name; it also starts ScreenService each
 * time the process starts.
 */
package com.first.screen.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.first.screen.service.ScreenService;
import com.first.screen.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MyApplication extends Application {

	private static final String TAG = MyApplication.class.getSimpleName();

	//各界面的Handler，以类名为键
	public static Map<String, WeakReference<Handler>> mHandlers = new HashMap<String, WeakReference<Handler>>();

	/**
	 * Null until onCreate runs.
	 */
	public static Context mContext = null;

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.i(TAG, "onCreate");
		mContext = this;
		//应用运行时服务也要运行
		startService(new Intent(this, ScreenService.class));
	}
}
