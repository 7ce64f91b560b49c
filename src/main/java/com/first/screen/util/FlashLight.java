/*
 * Torch switch in which the open Camera is itself the on/off state. toggle either releases the
 * camera or opens the default one, sets torch mode and starts a preview on a throwaway texture.
 * Any exception while turning on releases a camera that was already obtained, so the light stays
 * off.
 */
package com.first.screen.util;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

public class FlashLight {

	private static final String TAG = FlashLight.class.getSimpleName();

	public static final String ACTION_FLASHLIHGT_ON = "com.first.screen.ACTION_FLASHLIHGT_ON";

	public static final String ACTION_FLASHLIHGT_OFF = "com.first.screen.ACTION_FLASHLIHGT_OFF";

	private Context mContext = null;

	private Camera mCamera = null;

	public FlashLight(Context context) {
		mContext = context;
	}

	/**
	 * True exactly while a camera is held, that is, while the torch is on.
	 */
	public boolean isWorking() {
		return mCamera != null;
	}

	//开关手电筒
	public void toggle() {
		LogUtil.d(TAG, "toggle, working:" + isWorking());
		if (isWorking()) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			return;
		}
		try {
			mCamera = Camera.open();
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			mCamera.setParameters(parameters);
			//部分机型需要预览才能点亮
			mCamera.setPreviewTexture(new SurfaceTexture(0));
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			// If Camera.open itself threw, mCamera is still null and there is nothing to release.
			if (mCamera != null) {
				mCamera.release();
				mCamera = null;
			}
		}
	}
}
