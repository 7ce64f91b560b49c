/*
 * Timer job that keeps the floating ball in step with two flags. Each run posts to the main
 * thread, which shows the ball when it is enabled, not hidden and no window is up, and otherwise
 * removes both windows. The enabled flag starts from StorageUtil and then follows preference
 * changes while this object is a registered listener; the hidden flag changes only through
 * hideSmallWindow.
 */
package com.first.screen.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.first.screen.util.FloatWindowManager;
import com.first.screen.util.LogUtil;
import com.first.screen.util.StorageUtil;

import java.util.TimerTask;

public class RefreshTimerTask extends TimerTask implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = RefreshTimerTask.class.getSimpleName();

	private Context mContext = null;
	//窗口只能在主线程操作
	private Handler mHandler = new Handler(Looper.getMainLooper());
	//悬浮球开关
	private boolean mIsDragBallEnabled = true;
	//悬浮球是否已隐藏到通知栏
	private boolean mIsSmallWindowHidden = false;

	public RefreshTimerTask(Context context) {
		mContext = context.getApplicationContext();
		// StorageUtil.initDB must already have run, because getDB throws on a null store.
		mIsDragBallEnabled = StorageUtil.getDB("key_dragball_enable", true);
	}

	@Override
	public void run() {
		// run is called on the Timer's thread, so the window work is handed to the main looper.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mIsDragBallEnabled && !mIsSmallWindowHidden) {
					// isWindowShowing is also true while the panel is open, so an open panel is
					// not replaced by a ball.
					if (!FloatWindowManager.isWindowShowing()) {
						FloatWindowManager.createSmallWindow(mContext);
					}
				} else {
					FloatWindowManager.removeSmallWindow(mContext);
					FloatWindowManager.removeBigWindow(mContext);
				}
			}
		});
	}

	public void hideSmallWindow(boolean hide) {
		LogUtil.d(TAG, "hideSmallWindow:" + hide);
		// Only takes effect on the next timer run.
		mIsSmallWindowHidden = hide;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Other keys are ignored; the default true matches the one the constructor uses.
		if ("key_dragball_enable".equals(key)) {
			mIsDragBallEnabled = sharedPreferences.getBoolean(key, true);
		}
	}
}
