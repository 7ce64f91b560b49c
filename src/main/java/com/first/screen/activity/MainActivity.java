/*
 * Serves two roles chosen by the launching intent: with key_flag 1 it is the lock screen and uses
 * the downloaded wallpaper file as its window background, otherwise it shows the settings from
 * R.xml.preference. While alive it puts its Handler into MyApplication.mHandlers under its class
 * name, so other code can send message 8 to start a wallpaper download; onDestroy takes the entry
 * out again.
 */
package com.first.screen.activity;

import android.app.DownloadManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.first.screen.application.MyApplication;
import com.first.screen.util.LogUtil;
import com.nicescreen.screenlock.CoolCat.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class MainActivity extends PreferenceActivity {

	private static final String TAG = MainActivity.class.getSimpleName();

	private static final String WALLPAPER_NAME = "screen_wallpaper";

	/**
	 * Created while the activity is constructed, so it runs on the main thread; every message
	 * other than 8 is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			//下载锁屏壁纸
			if (msg.what == 8) {
				downloadWallpaper();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.i(TAG, "onCreate");
		// Held through a WeakReference so the shared map does not keep a destroyed activity alive.
		MyApplication.mHandlers.put(MainActivity.class.getName(), new WeakReference<Handler>(mHandler));
		// A missing extra reads as 0, so an ordinary launch opens the settings.
		if (getIntent().getIntExtra("key_flag", 0) == 1) {
			//锁屏界面，有壁纸时作为背景
			File wallpaper = getWallpaperFile();
			// Before the first download completes there is no file, and the default background
			// stays.
			if (wallpaper.exists()) {
				getWindow().setBackgroundDrawable(Drawable.createFromPath(wallpaper.getPath()));
			}
		} else {
			//从桌面打开时显示设置
			addPreferencesFromResource(R.xml.preference);
		}
	}

	@Override
	protected void onDestroy() {
		LogUtil.i(TAG, "onDestroy");
		MyApplication.mHandlers.remove(MainActivity.class.getName());
		super.onDestroy();
	}

	private void downloadWallpaper() {
		String url = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_key_wallpaper_url", null);
		LogUtil.d(TAG, "downloadWallpaper " + url);
		// A missing or empty URL returns before anything is deleted, so the current wallpaper is
		// kept.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// The old image is removed before the new request, so until the download finishes onCreate
		// finds no file and sets no background.
		getWallpaperFile().delete();
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_PICTURES, WALLPAPER_NAME);
		((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
	}

	/**
	 * The single path that both the download destination and the lock screen background use.
	 */
	private File getWallpaperFile() {
		return new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), WALLPAPER_NAME);
	}
}
