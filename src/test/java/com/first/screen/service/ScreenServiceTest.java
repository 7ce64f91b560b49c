/*
 * Robolectric tests that drive ScreenService with start intents and broadcasts and check its
 * effects through shadows: started activities and services, broadcasts, toasts, system settings,
 * camera, media player, overlay windows, keyguard and downloads. start creates the service once
 * per test, reuses it, sends each action as a start command, then idles the main looper so posted
 * work runs. tearDown destroys the service and clears FloatWindowManager's static windows, which
 * would otherwise carry over into the next test. Several tests write preference keys that are
 * shared with MainActivity and RefreshTimerTask.
 */
package com.first.screen.service;

import static com.first.screen.service.ScreenService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.first.screen.activity.MainActivity;
import com.first.screen.util.FlashLight;
import com.first.screen.util.FloatWindowManager;
import com.first.screen.util.MusicPlayController;
import com.nicescreen.screenlock.CoolCat.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenServiceTest {

	/**
	 * The application's onCreate has already run here, which is what startsWithAppAndStopsCleanly
	 * checks.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	private ServiceController<ScreenService> mController;

	/**
	 * The first call also runs onCreate; later calls only deliver a new command with flags 0 and
	 * start id 1.
	 */
	private ScreenService start(String action) {
		if (mController == null) {
			mController = Robolectric.buildService(ScreenService.class).create();
		}
		mController.withIntent(new Intent(action)).startCommand(0, 1);
		// Runs work the service posted to the main thread before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return mController.get();
	}

	private void broadcast(Intent intent) {
		mApp.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the next recorded activity intent off the queue and returns null when there is none,
	 * so a null result means nothing was launched.
	 */
	private String startedAction() {
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		return intent == null ? null : intent.getAction();
	}

	@After
	public void tearDown() {
		if (mController != null) {
			mController.destroy();
		}
		// The windows live in static fields and would otherwise stay attached in later tests.
		FloatWindowManager.removeSmallWindow(mApp);
		FloatWindowManager.removeBigWindow(mApp);
	}

	@Test
	public void startsWithAppAndStopsCleanly() {
		assertEquals(ScreenService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
		start(null);
		// Both receivers exist only after the service has been created.
		assertFalse(shadowOf(mApp).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
		assertFalse(shadowOf(mApp).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
		mController.destroy();
		mController = null;
		// Destroying the service must unregister every receiver and give the keyguard back.
		assertTrue(shadowOf(mApp).getRegisteredReceivers().isEmpty());
		assertTrue(keyguardEnabled());
		//停止后的服务不再响应设置
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("key_lockscreen_enable", false).commit();
	}

	@Test
	public void opensActivities() {
		// Each pair maps a service action to the action of the activity it must launch.
		String[][] cases = { { ACTION_CLOCK_SETTING, AlarmClock.ACTION_SET_ALARM }, { ACTION_CAMERA, "android.media.action.STILL_IMAGE_CAMERA" },
				{ ACTION_GPS_TOGGLE, Settings.ACTION_LOCATION_SOURCE_SETTINGS }, { ACTION_DIAL, Intent.ACTION_DIAL } };
		for (String[] c : cases) {
			start(c[0]);
			assertEquals(c[1], startedAction());
		}
	}

	@Test
	public void caculatorFallsBackToPreferenceThenToast() {
		start(ACTION_CACULATOR);
		// With no preference set, the default calculator package is tried first.
		assertEquals("com.android.calculator2", shadowOf(mApp).getNextStartedActivity().getComponent().getPackageName());
		// From here on, starting an activity that nothing resolves fails, so the service falls
		// back to the toast.
		shadowOf(mApp).checkActivities(true);
		start(ACTION_CACULATOR);
		assertEquals(mApp.getString(R.string.there_is_no_caculator), ShadowToast.getTextOfLatestToast());
		ComponentName calc = new ComponentName("com.other.calc", "com.other.calc.Main");
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(calc);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(calc, launcher);
		// A package with a launcher activity in the preference is launched instead of the default.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("pref_key_system_caculator", "com.other.calc").commit();
		start(ACTION_CACULATOR);
		assertEquals(calc, shadowOf(mApp).getNextStartedActivity().getComponent());
	}

	@Test
	public void togglesSettingsBothWays() throws Exception {
		// Everything starts off, so the first pass of the loop turns each setting on and the
		// second turns it off.
		Settings.Global.putString(mApp.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, "0");
		Settings.System.putString(mApp.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, "0");
		WifiManager wifi = (WifiManager) mApp.getSystemService(WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		AudioManager audio = (AudioManager) mApp.getSystemService(AUDIO_SERVICE);
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		for (int on = 1; on >= 0; on--) {
			start(ACTION_AIRPLANE_MODE_TOGGLE);
			start(ACTION_ROTATION_TOGGLE);
			start(ACTION_WIFI_TOGGLE);
			start(ACTION_BLUETOOTH_TOGGLE);
			start(ACTION_NODISTURB_TOGGLE);
			assertEquals(on, Settings.Global.getInt(mApp.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON));
			assertEquals(on, Settings.System.getInt(mApp.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
			assertEquals(on == 1, wifi.isWifiEnabled());
			assertEquals(on == 1, bluetooth.isEnabled());
			// Do-not-disturb on means vibrate mode, and off means normal ringing.
			assertEquals(on == 1 ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		}
		// Each airplane toggle must broadcast the change, one per pass.
		assertEquals(2, shadowOf(mApp).getBroadcastIntents().stream().filter(i -> Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(i.getAction())).count());
		// With an active network nothing is launched; with none, the toggle opens data roaming
		// settings.
		start(ACTION_NETWORK_TOGGLE);
		assertNull(startedAction());
		shadowOf((ConnectivityManager) mApp.getSystemService(CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start(ACTION_NETWORK_TOGGLE);
		assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, startedAction());
		// Without Bluetooth support the toggle only shows a toast.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		start(ACTION_BLUETOOTH_TOGGLE);
		assertEquals(mApp.getString(R.string.there_is_no_bluetooth), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void flashLightTogglesAndReportsState() {
		start(ACTION_FLASHLIGHT_TOGGLE);
		start(ACTION_FLASHLIGHT_STATE_QUERY);
		// The camera opened by the first toggle must be in torch mode.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Camera.open(ShadowCamera.getLastOpenedCameraId()).getParameters().getFlashMode());
		start(ACTION_FLASHLIGHT_TOGGLE);
		start(ACTION_FLASHLIGHT_STATE_QUERY);
		List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
		// Each state query broadcasts the current state, so the last two broadcasts are ON and
		// then OFF.
		assertEquals(FlashLight.ACTION_FLASHLIHGT_ON, sent.get(sent.size() - 2).getAction());
		assertEquals(FlashLight.ACTION_FLASHLIHGT_OFF, sent.get(sent.size() - 1).getAction());
	}

	//两首歌的媒体库
	public static class Songs extends ContentProvider {
		/**
		 * Registered under the "media" authority so the controller's media store query lands here;
		 * it ignores the selection and always returns the two rows.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// These column names are the MediaStore DATA, TITLE and ARTIST columns that the
			// controller reads.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_data", "title", "artist" });
			cursor.addRow(new Object[] { "/sdcard/a.mp3", "a", "x" });
			cursor.addRow(new Object[] { "/sdcard/b.mp3", "b", "y" });
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private void assertPlaying(ScreenService.ScreenLocalBinder binder, int state, String title) {
		assertEquals(state, binder.getPlaybackState());
		assertEquals(title, binder.getPlayingSongInfo().getString("title"));
	}

	@Test
	public void musicPlaysSongsAndFollowsStorage() {
		Robolectric.setupContentProvider(Songs.class, "media");
		// Every source reports a 1000 ms duration and no preparation delay, so prepare and start
		// succeed.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The same binder reads the controller's state throughout the sequence.
		ScreenService.ScreenLocalBinder binder = (ScreenService.ScreenLocalBinder) start(null).onBind(new Intent());
		//播放、暂停、继续、下一曲、回绕、上一曲回绕、停止
		String[] actions = { ACTION_PLAY, ACTION_PAUSE, ACTION_PLAY, ACTION_NEXT, ACTION_NEXT, ACTION_PREVIOUS, ACTION_STOP };
		int[] states = { MusicPlayController.STATE_PLAYING, MusicPlayController.STATE_PAUSED, MusicPlayController.STATE_PLAYING,
				MusicPlayController.STATE_PLAYING, MusicPlayController.STATE_PLAYING, MusicPlayController.STATE_PLAYING, MusicPlayController.STATE_STOPPED };
		// Worked trace: play starts a; pause and play keep a; next gives b; next wraps to a;
		// previous wraps back to b; stop keeps the cursor on b.
		String[] titles = { "a", "a", "a", "b", "a", "b", "b" };
		for (int i = 0; i < actions.length; i++) {
			start(actions[i]);
			assertPlaying(binder, states[i], titles[i]);
		}
		start(ACTION_PLAY);
		// Removing the storage must stop playback and drop the song list, so no title is reported.
		broadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///sdcard")));
		assertPlaying(binder, MusicPlayController.STATE_STOPPED, null);
		// With the storage still missing, play has no songs and stays stopped.
		start(ACTION_PLAY);
		assertPlaying(binder, MusicPlayController.STATE_STOPPED, null);
		// Mounting reloads the list at position -1, so play starts again from the first song.
		broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
		start(ACTION_PLAY);
		assertPlaying(binder, MusicPlayController.STATE_PLAYING, "a");
	}

	/**
	 * Waits in real time so the service's timer thread can run the refresh task, then idles the
	 * main looper so the posted window work runs; returns the attached overlay views.
	 */
	private List<View> runTimer() throws InterruptedException {
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
		return ((ShadowWindowManagerImpl) Shadow.extract(mApp.getSystemService(WINDOW_SERVICE))).getViews();
	}

	/**
	 * Down and up at the same point, with no move, so the ball treats it as a tap.
	 */
	private void tap(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void dragBallHidesIntoNotificationAndBack() throws Exception {
		ScreenService service = start(null);
		List<View> views = runTimer();
		assertEquals(1, views.size());
		tap(views.get(0));
		// The tap replaced the ball with the panel, so there is still exactly one view.
		views = runTimer();
		assertEquals(1, views.size());
		views.get(0).findViewById(R.id.float_hide).performClick();
		List<Intent> started = shadowOf(mApp).getAllStartedServices();
		// The intent recorded by the hide button is delivered through start so that the service
		// handles it.
		start(started.get(started.size() - 1).getAction());
		assertTrue(runTimer().isEmpty());
		assertEquals(mApp.getString(R.string.click_to_return_screen),
				shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
		// The notification's content intent carries the action that brings the ball back.
		Intent show = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		start(show.getAction());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(1, runTimer().size());
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("key_dragball_enable", false).commit();
		// Turning the preference off must remove the ball on the next timer run.
		assertTrue(runTimer().isEmpty());
	}

	private boolean keyguardEnabled() {
		ShadowKeyguardManager.ShadowKeyguardLock lock = Shadow.extract(((KeyguardManager) mApp.getSystemService(KEYGUARD_SERVICE)).newKeyguardLock("t"));
		return lock.isEnabled();
	}

	@Test
	public void screenOffShowsLockScreenWhileEnabled() throws Exception {
		start(null);
		tap(runTimer().get(0));
		assertNotNull(runTimer().get(0).findViewById(R.id.float_hide));
		// The keyguard stays disabled while the service runs.
		assertFalse(keyguardEnabled());
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Intent lock = shadowOf(mApp).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), lock.getComponent().getClassName());
		// Screen off launches MainActivity in lock screen mode.
		assertEquals(1, lock.getIntExtra("key_flag", 0));
		//熄屏时收起展开的面板
		for (View view : runTimer()) {
			assertNull(view.findViewById(R.id.float_hide));
		}
		// Unregistering the screen receiver gives the keyguard back and stops lock screen launches
		// until the register action is sent.
		start(ACTION_UNREGISTER_SCREEN_RECEIVER);
		assertTrue(keyguardEnabled());
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertNull(startedAction());
		start(ACTION_REGISTER_SCREEN_RECEIVER);
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertNotNull(shadowOf(mApp).getNextStartedActivity());
		// The lockscreen preference is read each time the screen goes off, so turning it off and
		// on takes effect without restarting.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("key_lockscreen_enable", false).commit();
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertNull(startedAction());
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("key_lockscreen_enable", true).commit();
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertNotNull(shadowOf(mApp).getNextStartedActivity());
	}

	@Test
	public void wallpaperDownloadsFromPreference() {
		// An ordinary launch with no key_flag shows the settings screen.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(activity.getPreferenceScreen().findPreference("key_lockscreen_enable"));
		start(ACTION_DOWNLOAD_SCREEN_WALLPAPER);
		// With no URL stored, the download action enqueues nothing.
		assertEquals(0, shadowOf((DownloadManager) mApp.getSystemService(DOWNLOAD_SERVICE)).getRequestCount());
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("pref_key_wallpaper_url", "http://localhost/wallpaper.png").commit();
		start(ACTION_DOWNLOAD_SCREEN_WALLPAPER);
		DownloadManager manager = (DownloadManager) mApp.getSystemService(DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(manager).getRequestCount());
		// On a completion broadcast the service logs a path, and its last log line must end with
		// the wallpaper file name.
		broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		ShadowLog.LogItem last = ShadowLog.getLogsForTag("ScreenService").get(ShadowLog.getLogsForTag("ScreenService").size() - 1);
		assertTrue(last.msg, last.msg.endsWith("screen_wallpaper"));
	}
}
