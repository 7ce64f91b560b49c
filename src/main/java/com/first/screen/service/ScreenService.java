/*
 * Runs as a long-lived Android service that backs a replacement lock screen and a set of quick
 * toggles. onCreate gathers system managers, builds the music and flashlight helpers, registers
 * storage and download receivers, and starts a 500 ms refresh timer. onStartCommand matches each
 * incoming action string against the constants below and runs one toggle, music command or
 * activity launch. The screen receiver and keyguard disabling are switched on and off in pairs,
 * guarded by mIsScreenReceiverRegistered, from onCreate, from explicit actions and from preference
 * changes. onDestroy tears down what onCreate set up, and bound clients read playback state
 * through the local binder.
 */
package com.first.screen.service;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.first.screen.activity.MainActivity;
import com.first.screen.application.MyApplication;
import com.first.screen.task.RefreshTimerTask;
import com.first.screen.util.FlashLight;
import com.first.screen.util.FloatWindowManager;
import com.first.screen.util.LogUtil;
import com.first.screen.util.MusicPlayController;
import com.first.screen.util.StorageUtil;
import com.first.screen.util.ToastUtil;
import com.nicescreen.screenlock.CoolCat.R;

import java.lang.reflect.Method;
import java.util.Timer;

/**
 * The service is its own preference listener, so flipping the lock-screen switch registers or
 * drops the screen receiver without restarting the service.
 */
public class ScreenService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener{

	private static final String TAG = ScreenService.class.getSimpleName();
	
	/**
	 * Each action constant is compared with equals in onStartCommand; an action matching none of
	 * them passes through every branch and is ignored apart from the log lines.
	 */
	public static final String ACTION_FLASHLIGHT_TOGGLE = "com.nicescreen.screenlock.CoolCat.ScreenService.ACTION_FLASHLIGHT_TOGGLE";
	//切换闪光灯

	public static final String ACTION_FLASHLIGHT_STATE_QUERY = "com.nicescreen.screenlock.CoolCat.ScreenService.ACTION_FLASHLIGHT_STATE_QUERY";
	//查询FlashLight 状态

	public static final String ACTION_CLOCK_SETTING = "com.nicescreen.screenlock.CoolCat.ScreenService.ACTION_CLOCK_SETTING";
	//打开时钟

	public static final String ACTION_CACULATOR = "com.nicescreen.screenlock.CoolCat.ScreenService.ACTION_CACULATOR";
	//打开计算器
	
	public static final String ACTION_CAMERA = "com.nicescreen.screenlock.CoolCat.ScreenService.ACTION_CAMERA";
	//打开相机
	public static final String ACTION_AIRPLANE_MODE_TOGGLE = "com.nicescreen.screenlock.CoolCat.ScreenService.ACTION_AIRPLANE_MODE_TOGGLE";
	//切换飞行模式
	
	public static final String ACTION_GPS_TOGGLE = "com.nicescreen.screenlock.CoolCat.ScreenService.ACTION_GPS_TOGGLE";
	//打开GPS设置
	
	public static final String ACTION_WIFI_TOGGLE = "com.nicescreen.screenlock.CoolCat.ScreenService.ACTION_WIFI_TOGGLE";
	//切换wifi
	
	public static final String ACTION_NETWORK_TOGGLE = "com.nicescreen.screenlock.CoolCat.ScreenService.ACTION_NETWORK_TOGGLE";
	//切换数据网络
	public static final String ACTION_BLUETOOTH_TOGGLE = "com.nicescreen.screenlock.CoolCat.ScreenService.ACTION_BLUETOOTH_TOGGLE";
	//切换蓝牙
	
	public static final String ACTION_NODISTURB_TOGGLE = "com.nicescreen.screenlock.CoolCat.ScreenService.ACTION_NODISTURB_TOGGLE";
	//切换勿扰模式
	public static final String ACTION_ROTATION_TOGGLE = "com.nicescreen.screenlock.CoolCat.ScreenService.ACTION_ROTATION_TOGGLE";
	//切换自动旋转

	public static final String ACTION_PLAY = "com.nicescreen.screenlock.CoolCat.ScreenService.ACTION_PLAY";

	/**
	 * ACTION_PLAY through ACTION_NEXT are forwarded one to one to the matching process*Request
	 * method of mMusicPlayController.
	 */
	public static final String ACTION_PAUSE = "com.nicescreen.screenlock.CoolCat.ScreenService.ACTION_PAUSE";
	public static final String ACTION_STOP = "com.nicescreen.screenlock.CoolCat.ScreenService.ACTION_STOP";

	public static final String ACTION_PREVIOUS = "com.nicescreen.screenlock.CoolCat.ScreenService.ACTION_PREVIOUS";

	public static final String ACTION_NEXT = "com.nicescreen.screenlock.CoolCat.ScreenService.ACTION_NEXT";

	/**
	 * Registering still checks the stored lock-screen flag inside registerScreenReceiver, so this
	 * action does nothing while the flag is false or the receiver is already registered.
	 */
	public static final String ACTION_REGISTER_SCREEN_RECEIVER =  "com.nicescreen.screenlock.CoolCat.ScreenService.ACTION_REGISTER_SCREEN_RECEIVER";

	public static final String ACTION_UNREGISTER_SCREEN_RECEIVER =  "com.nicescreen.screenlock.CoolCat.ScreenService.ACTION_UNREGISTER_SCREEN_RECEIVER";

	public static final String ACTION_DOWNLOAD_SCREEN_WALLPAPER =  "com.nicescreen.screenlock.CoolCat.ScreenService.ACTION_DOWNLOAD_SCREEN_WALLPAPER";

	/**
	 * This action hides the small floating window and promotes the service to the foreground;
	 * tapping the resulting notification sends ACTION_SHOW_DRAGBALL, which reverses both steps.
	 */
	public static final String ACTION_STAY_FOREGROUND_FOR_DRAGBALL =  "com.nicescreen.screenlock.CoolCat.ScreenService.ACTION_STAY_FOREGROUND_FOR_DRAGBALL";

	public static final String ACTION_SHOW_DRAGBALL =  "com.nicescreen.screenlock.CoolCat.ScreenService.ACTION_SHOW_DRAGBALL";

    /**
     * Opens the system dialer with no number filled in.
     */
    public static final String ACTION_DIAL = "com.nicescreen.screenlock.CoolCat.ScreenService.ACTION_DIAL";
    //手电筒相关
    private FlashLight mFlashLight = null;

	//音乐播放控制器
	private MusicPlayController mMusicPlayController = null;
	
	/**
	 * One binder per service instance, returned unchanged to every bind.
	 */
	private ScreenLocalBinder mBinder = new ScreenLocalBinder();
	//定时器，定时刷新
	private Timer mTimer = new Timer();
	
	/**
	 * Runs on mTimer's background thread every 500 ms and also listens to preference changes; both
	 * hooks are added in onCreate and removed in onDestroy.
	 */
	private RefreshTimerTask mRefreshTask = null;
	
	private AudioManager mAudioManager = null;
	
	private WifiManager mWifiManager = null;
	
	private ConnectivityManager mConnectivityManager = null;
	
	/**
	 * Created once in onCreate; every disableKeyguard call in registerScreenReceiver is matched by
	 * one reenableKeyguard in unregisterScreenReceiver or onDestroy.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	
	private SharedPreferences mDefaultPreferences = null;

	//锁屏广播是否已注册
	private boolean mIsScreenReceiverRegistered = false;
	
	private Context context = null;
	
	@Override
	public void onCreate() {
		
		LogUtil.i(TAG, "onCreate");		
		context = getApplicationContext();
		
		// Must run before registerScreenReceiver, which reads the lock-screen flag through
		// StorageUtil.getDB.
		StorageUtil.initDB(this);
		super.onCreate();
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		mKeyguardLock = ((KeyguardManager)getSystemService(KEYGUARD_SERVICE)).newKeyguardLock("keyguard");		
		
		// The music controller has to exist before startWatchingExternalStorage, because the
		// storage receiver calls it as soon as a media broadcast arrives.
		mMusicPlayController = new MusicPlayController(this);
		mFlashLight = new FlashLight(this);
		
		startWatchingExternalStorage();
		// Fetched here because the listener registrations below and onSharedPreferenceChanged both
		// depend on it.
		mDefaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
        // Depends on mKeyguardLock and the StorageUtil database set up above.
        registerScreenReceiver();	
        //当锁屏开关的状态改变时需要调整锁屏广播相应的注册和取消注册
		mDefaultPreferences.registerOnSharedPreferenceChangeListener(this);
		mRefreshTask = new RefreshTimerTask(this);
		mDefaultPreferences.registerOnSharedPreferenceChangeListener(mRefreshTask);
		// Initial delay 0 makes the first refresh run at once; with fixed-rate scheduling a
		// delayed run is followed by catch-up runs so the average stays one every 500 ms.
		mTimer.scheduleAtFixedRate(mRefreshTask, 0, 500);
		
		// Download completion is delivered as a system broadcast, so this receiver is registered
		// for the life of the service and removed in onDestroy.
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(mDownloadReceiver, filter);
	}
	
	/**
	 * Every path returns START_STICKY, so the system restarts the service after killing it and may
	 * redeliver with a null intent, which the first check answers without doing anything. The
	 * outer try swallows any exception from a branch, so one failed action never stops the
	 * service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		
		try{
		if(intent == null || intent.getAction() == null){
			return START_STICKY;
		}
		
		LogUtil.i(TAG, "onStartCommand" +intent.getAction() );

		LogUtil.i(TAG, "onStartCommand : " + intent.getAction());

			// First matching branch wins; only one action is handled per call.
			if (intent.getAction().equals(ACTION_FLASHLIGHT_TOGGLE)) {
                mFlashLight.toggle();
            }
            //查询闪光灯状态
			else if (intent.getAction().equals(ACTION_FLASHLIGHT_STATE_QUERY)) {
				// The state is answered by broadcasting one of two FlashLight actions rather than
				// by a return value, so callers must listen for those broadcasts.
				if(mFlashLight.isWorking()){
					sendBroadcast(new Intent(FlashLight.ACTION_FLASHLIHGT_ON));
				} else {
					sendBroadcast(new Intent(FlashLight.ACTION_FLASHLIHGT_OFF));
				}
			}
			//打开系统时钟
            else if (intent.getAction().equals(ACTION_CLOCK_SETTING)) {
            	try {
            		// FLAG_ACTIVITY_NEW_TASK is needed on every launch here because a Service
            		// context has no activity task to start into.
            		startActivity(new Intent(AlarmClock.ACTION_SET_ALARM).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} catch (Exception e) {
				e.printStackTrace();
			}
            }
			//打开计算器
            else if (intent.getAction().equals(ACTION_CACULATOR)) {
            	try {
            		Log.e("tag", "screenservice caculator");
					// First tries the fixed calculator component; if that throws, it falls back to
					// the package name saved under pref_key_system_caculator. If that package has
					// no launch intent, setFlags on the null result throws and the inner catch
					// shows the no-calculator toast.
					startActivity(new Intent().setClassName("com.android.calculator2", "com.android.calculator2.Calculator").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				} catch (Exception e) {
					e.printStackTrace();
					try {
						String systemCaculator = mDefaultPreferences.getString("pref_key_system_caculator", null);
						LogUtil.i(TAG, "System Caculator package name:"+systemCaculator);
						startActivity(getPackageManager().getLaunchIntentForPackage(systemCaculator).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					} catch (Exception e2) {
						e2.printStackTrace();
						ToastUtil.showToastForShortDuration(R.string.there_is_no_caculator);
					}
				}
            }
			//打开照相机
            else if (intent.getAction().equals(ACTION_CAMERA)) {
            	// Not guarded locally; if no camera app handles the intent, the outer catch logs
            	// the exception.
            	startActivity(new Intent("android.media.action.STILL_IMAGE_CAMERA").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            else if (intent.getAction().equals(ACTION_AIRPLANE_MODE_TOGGLE)) {
                Log.e("tag", "飞行模式的service类触发了吗");
                try {
                // The setting is read as a string: "0" means off, so 1 is written; any other value
                // writes 0. The changed broadcast then tells listeners to pick up the new value.
                if(Settings.Global.getString(
						this.getContentResolver(),
						Settings.Global.AIRPLANE_MODE_ON).equals("0")){
                    Log.e("tag", "飞行模式的service类未启动状态");
				Settings.Global.putInt(getContentResolver(),
						Settings.Global.AIRPLANE_MODE_ON, 1);
				} else{
                    Log.e("tag", "飞行模式的service类启动状态");
					Settings.Global.putInt(getContentResolver(),
						Settings.Global.AIRPLANE_MODE_ON, 0);
				}
				sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
                } catch (SecurityException e) {
                	//无权切换飞行模式时，跳转到系统设置
                	startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
		else if (intent.getAction().equals(ACTION_GPS_TOGGLE)) {

				Toast.makeText(this,
						"",
						Toast.LENGTH_LONG).show();
				// The location branch only opens the system location settings; it does not change
				// location state itself.
				startActivity(new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				


            }
			//切换wifi
            else if (intent.getAction().equals(ACTION_WIFI_TOGGLE)) {
            	// Only the two settled states flip; while Wi-Fi reports ENABLING, DISABLING or
            	// UNKNOWN the request does nothing.
            	if(mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED){
            		mWifiManager.setWifiEnabled(true);
            	}else if(mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
            		mWifiManager.setWifiEnabled(false);
            	}
			}
			//切换数据网络
            else if (intent.getAction().equals(ACTION_NETWORK_TOGGLE)) {
        		// dataState starts from whether any active network is connected, Wi-Fi included,
        		// and is then overwritten by the reflective read. If reflection fails before that
        		// point, the catch uses the connectivity value, so with Wi-Fi connected and
        		// reflection missing nothing is opened.
        		boolean dataState = false;
        		try {
        			NetworkInfo networkinfo = mConnectivityManager.getActiveNetworkInfo();
        			if(networkinfo != null && networkinfo.isConnected()){
        				dataState = true;
        			}
					
					    // getMobileDataEnabled and setMobileDataEnabled are looked up by name; if
					    // either is absent, getMethod throws NoSuchMethodException into the catch
					    // below.
					    Class<?> cmClass = mConnectivityManager.getClass();  
		      
		                Method methodGetMobileDataEnabled = cmClass.getMethod("getMobileDataEnabled"); 
		                
		                dataState = (Boolean) methodGetMobileDataEnabled  
		                        .invoke(mConnectivityManager);
		                
		                Method method = cmClass  
		                        .getMethod("setMobileDataEnabled", boolean.class);  
		                
		                method.invoke(mConnectivityManager, !dataState);
		                
		  
		                // Sent only after the set call returned, carrying the new state as the
		                // extra so in-app listeners can update without querying.
		                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.first.screen.ACTION_MOBILE_NETWORK_STATE_CHANGE").putExtra("extra_key_mobile_network_enable", !dataState));

						LogUtil.d(TAG,"setMobileDataEnabled"+!dataState);
					
				} catch (Exception e) {
					LogUtil.d(TAG, "reflect to MobileDataEnabled failed");
					e.printStackTrace();
					//反射失败且数据网络未开启时，跳转到系统设置
					if (!dataState) {
						try {
							startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
					
					
				}
				
            }
			//切换蓝牙
            else if (intent.getAction().equals(ACTION_BLUETOOTH_TOGGLE)) {
        		// A null default adapter means the device has no Bluetooth hardware; enable and
        		// disable return before the radio actually changes state.
        		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        		if(bluetoothAdapter == null){
        			 ToastUtil.showToastForShortDuration(R.string.there_is_no_bluetooth);
        		}else if (bluetoothAdapter.isEnabled()) {
					bluetoothAdapter.disable();
				}else {
					bluetoothAdapter.enable();
				}
            }
			//切换勿扰模式
            else if (intent.getAction().equals(ACTION_NODISTURB_TOGGLE)) {
            	// Cycles the ringer: silent or vibrate become normal, normal becomes vibrate. For
            	// example silent goes to normal, then to vibrate, then back to normal; this toggle
            	// never selects silent itself.
            	switch (mAudioManager.getRingerMode()) {
				case AudioManager.RINGER_MODE_SILENT:
				case AudioManager.RINGER_MODE_VIBRATE:
					mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
					break;
				default:
					break;
				}
            }
			//切换自动旋转
            else if (intent.getAction().equals(ACTION_ROTATION_TOGGLE)) {
            	// Same string check as airplane mode: "0" (rotation locked) becomes "1", any other
            	// value becomes "0".
            	if(Settings.System.getString(
						this.getContentResolver(),
						Settings.System.ACCELEROMETER_ROTATION).equals("0")){
				Settings.System.putString(getContentResolver(),
						Settings.System.ACCELEROMETER_ROTATION, "1");
				} else{
					Settings.System.putString(getContentResolver(),
						Settings.System.ACCELEROMETER_ROTATION, "0");
				}
            }
            //播放音乐
            else if (intent.getAction().equals(ACTION_PLAY)){
            	mMusicPlayController.processPlayRequest();
            }
			//暂停音乐
            else if (intent.getAction().equals(ACTION_PAUSE)){
            	mMusicPlayController.processPauseRequest();
            }
			//停止播放
            else if(intent.getAction().equals(ACTION_STOP)){
            	mMusicPlayController.processStopRequest();
            }
			//上一曲
            else if(intent.getAction().equals(ACTION_PREVIOUS)){
            	mMusicPlayController.processPreviousRequest();
            }
			//下一曲
            else if(intent.getAction().equals(ACTION_NEXT)){
            	mMusicPlayController.processNextRequest();
            }
			//注册锁屏广播
            else if (intent.getAction().equals(ACTION_REGISTER_SCREEN_RECEIVER)) {
				registerScreenReceiver();
			}
			//反注册锁屏广播
            else if (intent.getAction().equals(ACTION_UNREGISTER_SCREEN_RECEIVER)) {
				unregisterScreenReceiver();
			}
			//下载锁屏壁纸
            else if (intent.getAction().equals(ACTION_DOWNLOAD_SCREEN_WALLPAPER)) {
				// Looks up MainActivity's handler in MyApplication.mHandlers; the second get()
				// unwraps the stored entry, and a null handler means no message is sent.
				Handler handler = MyApplication.mHandlers.get(MainActivity.class.getName()).get();
				if(handler != null){
					handler.sendMessage(handler.obtainMessage(8, -1,-1,0));
				}
			}
            else if (intent.getAction().equals(ACTION_STAY_FOREGROUND_FOR_DRAGBALL)) {
				// Order matters: the small window is hidden before the foreground notification
				// appears, so the user sees the notification as the way back.
				mRefreshTask.hideSmallWindow(true);
				setUpAsForeground();
			}else if (intent.getAction().equals(ACTION_SHOW_DRAGBALL)) {
				LogUtil.d(TAG, "ACTION_SHOW_DRAGBALL");
				mRefreshTask.hideSmallWindow(false);
				// stopForeground(true) also removes the notification posted by setUpAsForeground.
				stopForeground(true);
			}
            //打开拨号类
            else if (intent.getAction().equals(ACTION_DIAL)) {
                startActivity(new Intent(Intent.ACTION_DIAL).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
		
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		
		LogUtil.i(TAG, "onDestroy");
		// The timer is cancelled first so the refresh task stops running before its preference
		// listener is removed; purge drops the cancelled task from the queue.
		mTimer.cancel();
		mTimer.purge();
		mDefaultPreferences.unregisterOnSharedPreferenceChangeListener(mRefreshTask);
		mDefaultPreferences.unregisterOnSharedPreferenceChangeListener(this);
		// These two receivers are registered unconditionally in onCreate, so they are removed
		// unconditionally here.
		unregisterReceiver(mExternalStorageReceiver);
		unregisterReceiver(mDownloadReceiver);
		// The flag check matters because unregisterReceiver throws IllegalArgumentException for a
		// receiver that is not registered.
		if(mIsScreenReceiverRegistered){
			unregisterReceiver(mScreenReceiver);
			mKeyguardLock.reenableKeyguard();
		}
		// release runs before the reference is dropped so the controller can free its player
		// resources.
		mMusicPlayController.release();
		mMusicPlayController = null;
		mFlashLight = null;
		mTimer = null;
		mWifiManager = null;
		mAudioManager = null;
		mConnectivityManager = null;
		mKeyguardLock = null;
		mRefreshTask = null;
		mExternalStorageReceiver = null;
		mDownloadReceiver = null;
		mScreenReceiver = null;
		
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		LogUtil.i(TAG, "onBind");
		return mBinder;
	}
	
	/**
	 * Uses -1 as the missing-id sentinel, looks up that download by id, reads the local URI of its
	 * first row and logs it. The cursor is closed whenever it is non-null, including when it has
	 * no rows.
	 */
	private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                LogUtil.d(TAG, "ACTION_DOWNLOAD_COMPLETE");
                long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if(downId != -1){
                    DownloadManager dm = (DownloadManager)context.getSystemService(DOWNLOAD_SERVICE);
                    Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(downId));
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        String saveUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        LogUtil.d(TAG,""+saveUri);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }   
        }
    };

    /**
     * Binder handed to local clients for querying music playback.
     */
    public class ScreenLocalBinder extends Binder {
    	
        /**
         * Both methods read the controller's current state at call time; nothing is cached in the
         * binder.
         */
        public int getPlaybackState() {
            return mMusicPlayController.getPlaybackState();
        }

        public Bundle getPlayingSongInfo() {
            return mMusicPlayController.getPlayingSongInfo();
        }
    }
	
	/**
	 * Only the lock-screen switch is handled, with a missing value read as enabled.
	 * registerScreenReceiver checks StorageUtil's copy of the same key again, so registration also
	 * needs that stored value to be true.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(key.equals("key_lockscreen_enable")){
			boolean enable = sharedPreferences.getBoolean("key_lockscreen_enable", true);
			if(enable){
				registerScreenReceiver();
			} else {
				unregisterScreenReceiver();
			}
		}
	}
	
	/**
	 * Posts an ongoing notification with id 1, which the user cannot swipe away. Its content
	 * intent restarts this service with ACTION_SHOW_DRAGBALL; request code 0 with
	 * FLAG_UPDATE_CURRENT reuses and updates any earlier PendingIntent instead of creating a
	 * second one.
	 */
	private void setUpAsForeground() {
	    Intent intent = new Intent(ACTION_SHOW_DRAGBALL);
	    PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0,
	            intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    Notification n = new NotificationCompat.Builder(getApplicationContext())
	            .setLargeIcon(BitmapFactory.decodeResource(getResources(),
	                    R.drawable.dragball_normal))
	            .setSmallIcon(R.drawable.dragball_normal)
	            .setOngoing(true)
	            .setTicker(getString(R.string.float_button_is_here))
	            .setWhen(System.currentTimeMillis())
	            .setContentTitle(
	                    getString(R.string.float_button_is_here))
	            .setContentText(getString(R.string.click_to_return_screen))
	            .setContentIntent(pi)
	            .build();
	    startForeground(1, n);
	}
	
	/**
	 * 收到SCREEN_OFF时启动锁屏界面，并拦截SCREEN_OFF和SCREEN_ON广播
	 */
	private BroadcastReceiver mScreenReceiver = new BroadcastReceiver()
	{
		// The extra key and the two values that ACTION_CLOSE_SYSTEM_DIALOGS uses to report why
		// system dialogs are closing.
		private static final String SYSTEM_REASON = "reason";
		private static final String SYSTEM_HOME_KEY = "homekey";
		private static final String SYSTEM_RECENT_APPS = "recentapps";
		
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        // On screen off, any big floating window is removed first so it does not sit above the
	        // lock screen. MainActivity is then launched with key_flag 1 so it appears as the lock
	        // screen the next time the screen turns on.
	        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
	        {
				LogUtil.i(TAG, "onReceive--->ACTION_SCREEN_OFF");
				if(FloatWindowManager.isWindowShowing()){
					FloatWindowManager.removeBigWindow(getApplicationContext());
				}
	        	startActivity(new Intent(ScreenService.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("key_flag", 1));
	            abortBroadcast();//终止广播
	        }
	        else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
	        {
				LogUtil.i(TAG, "onReceive--->ACTION_SCREEN_ON");
	            abortBroadcast();//终止广播
	        }
			//按下Home键或最近任务键时
	        else if(intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
	        {  
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if(reason != null){
					if(reason.equals(SYSTEM_HOME_KEY)){
					}else if(reason.equals(SYSTEM_RECENT_APPS)){
					}
				}
	        }  
	    }
	};
	
	private void registerScreenReceiver(){
		
		// Registers only when the stored flag is true and nothing is registered yet, so repeated
		// calls from onCreate, actions or preference changes register at most once. The flag is
		// set before registering so the paired unregister sees it.
		if(StorageUtil.getDB("key_lockscreen_enable", true) && (!mIsScreenReceiverRegistered)){
			LogUtil.d(TAG, "registerScreenReceiver");
			mIsScreenReceiverRegistered = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
	        filter.addAction(Intent.ACTION_SCREEN_ON);
	        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	        // The highest priority places this receiver first among ordered-broadcast receivers.
	        filter.setPriority(Integer.MAX_VALUE);
	        registerReceiver(mScreenReceiver, filter);
	        // Turns off the system keyguard so the app's own lock screen is the only one shown.
	        mKeyguardLock.disableKeyguard();
		}
	}
	
	private void unregisterScreenReceiver(){
		
		// A no-op when nothing is registered, so a disable action or preference change arriving
		// twice is harmless.
		if(mIsScreenReceiverRegistered){
			LogUtil.d(TAG, "unregisterScreenReceiver");
			mIsScreenReceiverRegistered = false;
			unregisterReceiver(mScreenReceiver);
			mKeyguardLock.reenableKeyguard();
		}
	}
	
	/**
	 * The filter delivers only the four media actions. A mount re-initialises the playlist, while
	 * eject, removal and bad removal stop playback and clear the controller's cursor so it no
	 * longer points at files on the missing card.
	 */
	private BroadcastReceiver mExternalStorageReceiver = new BroadcastReceiver() {
	     @Override
	     public void onReceive(Context context, Intent intent) {
	         if (!intent.getAction().equals(Intent.ACTION_MEDIA_EJECT) && 
	        		 !intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED) &&
	        		 !intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
	        	 //存储卡挂载后重新初始化播放列表
	        	 if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
					 LogUtil.i(TAG,  "");
		             mMusicPlayController.init();
	        	 }
	         } else {
	        	 //存储卡移除时停止播放
	        	 LogUtil.i(TAG, "");
	             mMusicPlayController.processStopRequest();
	             mMusicPlayController.swapCursor(null);
	         }
	     }
	};
	
	private void startWatchingExternalStorage() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		intentFilter.setPriority(Integer.MAX_VALUE);
		// Media broadcasts carry a file: URI as data; a filter without a matching data scheme
		// would never receive them.
		intentFilter.addDataScheme("file");
		registerReceiver(mExternalStorageReceiver, intentFilter);
	}
	
	 private AlertDialog showSystemDialog() {
	    	
	    	View v = View.inflate(getApplicationContext(), R.xml.preference, null);
	    	AlertDialog.Builder b = new AlertDialog.Builder(getApplicationContext());
	    	b.setView(v);
	    	b.setTitle("");
	    	return b.create();

	    }
}
