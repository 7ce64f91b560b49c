/*
 * Manages two overlay windows held in static fields and drawn over other apps as TYPE_PHONE: a
 * draggable ball and an expanded panel. Tapping the ball swaps it for the panel, and tapping the
 * panel swaps it back. The panel's hide button removes the panel and sends ScreenService an action
 * to stay in the foreground for the ball. Each create method does nothing while its view exists,
 * and each remove method nulls its field, so isWindowShowing matches what is attached. The ball's
 * layout params are created once and reused, so it comes back where it was last dragged. Callers
 * must be on the main thread.
 */
package com.first.screen.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.first.screen.service.ScreenService;
import com.nicescreen.screenlock.CoolCat.R;

public class FloatWindowManager {

	private static final String TAG = FloatWindowManager.class.getSimpleName();
	//悬浮球
	private static ImageView mSmallWindow = null;
	//悬浮球展开后的面板
	private static View mBigWindow = null;

	private static WindowManager.LayoutParams mSmallWindowParams = null;

	public static void createSmallWindow(final Context context) {
		if (mSmallWindow != null) {
			return;
		}
		LogUtil.d(TAG, "createSmallWindow");
		final WindowManager windowManager = getWindowManager(context);
		mSmallWindow = new ImageView(context);
		mSmallWindow.setImageResource(R.drawable.dragball_normal);
		// Kept after removeSmallWindow, so the next ball keeps the dragged x and y.
		if (mSmallWindowParams == null) {
			mSmallWindowParams = newParams();
		}
		//拖动悬浮球，轻点则展开
		mSmallWindow.setOnTouchListener(new View.OnTouchListener() {
			private float mDownX, mDownY;
			private int mStartX, mStartY;
			private boolean mMoved;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mDownX = event.getRawX();
					mDownY = event.getRawY();
					// The gesture starts from the window's current position, not the touch point.
					mStartX = mSmallWindowParams.x;
					mStartY = mSmallWindowParams.y;
					mMoved = false;
					break;
				case MotionEvent.ACTION_MOVE:
					int dx = (int) (event.getRawX() - mDownX);
					int dy = (int) (event.getRawY() - mDownY);
					// Movement over 10 px on either axis marks a drag for the rest of the gesture.
					// For example, down at (100,100) and up at (105,108) gives dx 5 and dy 8: the
					// ball still follows the finger, but the release opens the panel.
					mMoved = mMoved || Math.abs(dx) > 10 || Math.abs(dy) > 10;
					// x and y are offsets from the top-left corner because newParams sets LEFT|TOP
					// gravity.
					mSmallWindowParams.x = mStartX + dx;
					mSmallWindowParams.y = mStartY + dy;
					windowManager.updateViewLayout(v, mSmallWindowParams);
					break;
				case MotionEvent.ACTION_UP:
					if (!mMoved) {
						removeSmallWindow(context);
						createBigWindow(context);
					}
					break;
				}
				// Every event is consumed so that this view receives the rest of the gesture.
				return true;
			}
		});
		windowManager.addView(mSmallWindow, mSmallWindowParams);
	}

	public static void createBigWindow(final Context context) {
		if (mBigWindow != null) {
			return;
		}
		LogUtil.d(TAG, "createBigWindow");
		// There is no parent, so the window params come only from newParams below.
		mBigWindow = View.inflate(context, R.layout.float_window_big, null);
		//隐藏到通知栏
		mBigWindow.findViewById(R.id.float_hide).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeBigWindow(context);
				context.startService(new Intent(context, ScreenService.class).setAction(ScreenService.ACTION_STAY_FOREGROUND_FOR_DRAGBALL));
			}
		});
		//点击其它地方收回成悬浮球
		mBigWindow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeBigWindow(context);
				createSmallWindow(context);
			}
		});
		WindowManager.LayoutParams params = newParams();
		params.gravity = Gravity.CENTER;
		getWindowManager(context).addView(mBigWindow, params);
	}

	public static void removeSmallWindow(Context context) {
		if (mSmallWindow != null) {
			getWindowManager(context).removeView(mSmallWindow);
			mSmallWindow = null;
		}
	}

	public static void removeBigWindow(Context context) {
		if (mBigWindow != null) {
			getWindowManager(context).removeView(mBigWindow);
			mBigWindow = null;
		}
	}

	public static boolean isWindowShowing() {
		return mSmallWindow != null || mBigWindow != null;
	}

	private static WindowManager getWindowManager(Context context) {
		// Uses the application context, so any Context may be passed in and the same WindowManager
		// is used for adding and removing.
		return (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
	}

	private static WindowManager.LayoutParams newParams() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		return params;
	}
}
