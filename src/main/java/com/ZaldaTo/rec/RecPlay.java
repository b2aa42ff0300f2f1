/*
 * Exposes screen recording and video sharing as one static facade over a record manager, a share
 * manager and an authorizer, which initialize creates and release tears down. initialize checks
 * storage and write permission, resolves the base directory, and loads the app token from manifest
 * meta-data into preferences, throwing if none is stored. It then registers activity lifecycle
 * callbacks and builds the managers with this class's listeners. It starts an authorizer check and
 * a scan that syncs the video folder with the database on background threads, then registers a
 * connectivity receiver. Lifecycle callbacks pause and resume recording as activities pause and
 * resume, and destroying the last tracked activity calls release. Recorder and sharer events are
 * forwarded to the Unity player by reflection when the delegate is on, and a wake lock is held
 * from recording start until stop or failure.
 */
package com.ZaldaTo.rec;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ZaldaTo.rec.share.AuthorizerException;
import com.ZaldaTo.rec.test.ConnectionChangeReceiver;
import com.ZaldaTo.rec.ui.RecPlayUI;
import com.ZaldaTo.rec.utils.ACRAUtil;
import com.ZaldaTo.rec.utils.AndroidUtils;
import com.ZaldaTo.rec.utils.FileUtils;
import com.ZaldaTo.rec.utils.LogUtils;
import com.ZaldaTo.rec.utils.MD5Utils;
import com.ZaldaTo.rec.utils.PreferencesUtils;
import com.ZaldaTo.rec.utils.StatUtils;
import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * @description 视频录制对外输出类,接口如下:
 *              1>. initialize(Application)
 *              2>. setAppToken(appId, appKey)
 *              3>. oAuthorLogin(openId, openType, nick, avatars)
 *              4>. setPlatform(platform)
 *              5>. setKeepAutoRecVideoCount(num)
 *              6>. 录制控制：registerListener,
 *              unRegisterListener,startRecording
 *              ,startRecording,stopRecording,pauseRecording,resumeRecording
 *              7>. 分享控制：registerListener,
 *              unRegisterListener,publishVideo,pausePublishVideo
 *              ,resumePublishVideo,getVideoList,getVideoInfo,getVideoStatus
 *              ,getLastVideo
 *              8>. release
 *
 */
public class RecPlay{
	public static final String A_KX_NB89D3_FCGENKC = "AKxNB89D3Fcgenkc";
    public static boolean USE_BAIDU_STAT = true;
	/**
	 * initialize sets this to the Application it is given. release does not clear it, so later
	 * calls such as setVideoQuality only guard against null.
	 */
	public static Context context;
	/**
	 * Used both as a folder under the base path for videos (getDefaultDir) and in the log
	 * directory path.
	 */
	public static String PACKAGE_NAME;

	/**
	 * Becomes true only on the last step of a successful initialize. Every early return leaves it
	 * false, and release resets it, which makes a second release a no-op.
	 */
	private static boolean	isInitialize = false;
	/**
	 * isUnityDelegate and toUnityMethod are set together by setUnityRecordingDelegate; unity3dObj
	 * is the target object name passed as the first argument of every reflected call.
	 */
	private static boolean	isUnityDelegate = false;
	private static String	unity3dObj = "RecPlayPrefab";
	private static Method	toUnityMethod;
	
	/**
	 * Created and acquired when recording starts and dropped on stop, failure or release, so at
	 * most one lock is held at a time.
	 */
	private static PowerManager.WakeLock	sWakeLock;

	private static Authorizer				sAuthorizer;
	private static RecordManager			sRecordManager;
	private static ShareManager				sShareManager;
	public static RecPlayUI.IEnterForeOrBackCallback mEnterForeOrBackCallback = null;
	/**
	 * Handed to the ShareManager only inside initialize, so a value set through
	 * setKeepAutoRecVideoCount after initialize does not reach the existing manager.
	 */
	private static int autoRecordNum = 6; //默认自动录制保留6个视频


	/**
	 * Built in registerNetworkStateReceiver at the end of initialize and set to null by release
	 * after it is unregistered.
	 */
	private static ConnectionChangeReceiver mConnectionChangeReceiver = null;
	
	/**
	 * @description 开启或关闭录屏悬浮球
	 * @param context
	 * @param isRecordToolbarShown
	 */
	public static void showRecordToolbar(final Context context, boolean isRecordToolbarShown){
		// Only stores the flag in preferences under "showRecordToolbar"; nothing is shown or
		// hidden directly here.
		PreferencesUtils.putBoolean(context, "showRecordToolbar", isRecordToolbarShown);
	}
	
	
	/**
	 * @description 初始化
	 * */
	public static void initialize(Application app){		
		// Uses whatever RecordConfig.DEFAULT_PATH holds; after one successful initialize that is
		// the resolved path written back at the end of the two-argument form.
		String dir = RecordConfig.DEFAULT_PATH;
		initialize(app, dir);
	}

	/**
	 * @description 初始化
	 * */
	public static void initialize(Application app, String defaultPath){
		// A repeated call is ignored, so a new path or token takes effect only after release.
		if(isInitialize){
			LogUtils.i("LyCore already initialized.");
			return;
		}
		
		// A null Application throws before any static state is touched.
		if(app == null){
			throw new RuntimeException("app not allow null.");
		}
		
		// Missing storage fails quietly with only a log entry, and context is still unset at this
		// point.
		if(!AndroidUtils.hasSdcard()){
			isInitialize = false;
			LogUtils.e("The device does not have sdcard.");
			return;
		}
		
		// context must be assigned before the permission check, which reads it.
		context = app;
		
		if(!AndroidUtils.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")){
			isInitialize = false;
			LogUtils.e("The device does not have write sdcard permission.");
			return;
		}
		
		/**
		 * 0.设置基本参数
		 */
		PACKAGE_NAME = app.getPackageName();
		
		// Rewrites only a leading "/sdcard/"; with an external directory of "/storage/emulated/0",
		// "/sdcard/Rec/" becomes "/storage/emulated/0/Rec/".
		if(defaultPath.startsWith("/sdcard/")){
			defaultPath = defaultPath.replaceFirst("/sdcard/", Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator);
			LogUtils.i("change /sdcard/ to real external storage directory. baseDir = "+defaultPath);
		}
		
		if(!FileUtils.createDir(defaultPath)){
			LogUtils.e("The directory["+defaultPath+"] is invalid.");
			isInitialize = false;
			return;
		}
		
		// For base "/storage/emulated/0/Rec/" and package "com.example.game", logs go to
		// "/storage/emulated/0/Rec//com.example.game/log".
		String logPath = defaultPath + File.separator + PACKAGE_NAME + File.separator + "log";
		LogUtils.setPath(logPath, "", "log");
		// The resolved path is written back so getDefaultDir and the sdcard scan use the real
		// directory.
		RecordConfig.DEFAULT_PATH = defaultPath;

		LogUtils.i("current Sdk version : V1.0.20_1429 model : " + Build.MODEL);
		LogUtils.d("packageName = " + PACKAGE_NAME);

		/** 1.获取appid、appkey **/
		parseApplicationMetadata(context);
		// Manifest values are saved by parseApplicationMetadata just before this read, after any
		// earlier setAppToken, so the token read here may come from either source.
		String appId = PreferencesUtils.getAppId(context);
		String appKey = PreferencesUtils.getAppKey(context);
		

		// Throwing here leaves isInitialize false with nothing registered yet; only context,
		// PACKAGE_NAME, the log path and DEFAULT_PATH have been set.
		if(TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)){
			throw new RuntimeException("You should call method RecPlay.setAppToken first!");
		}

		/** 2.Activity生命周期监测 **/
		registerActivityLifecycleCallbacks(app);

		
		/** 3.创建模块 **/
		LogUtils.i("initialize managers");
		// recorderListener is registered so recording start, stop and failure drive the wake lock
		// and the Unity messages.
		sRecordManager = RecordManager.getInstance(context);
		sRecordManager.initialize();
		sRecordManager.registerListener(recorderListener);
		
		//创建分享模块
		sShareManager = ShareManager.getInstance(context);
		sShareManager.addShareListener(shareListener);
		// The retention count is set before the manager's initialize runs.
		sShareManager.setAutoRecordNum(autoRecordNum);
		sShareManager.initialize();
		
		//创建权限认证模块
		sAuthorizer = Authorizer.getInstance(context);
		//监测并初始化权限
		new Init().executeOnExecutor(Executors.newCachedThreadPool());
		
		//启动统计
		StatUtils.initialize(context);

		/**
		 * 扫描sdcard中的视频并同步数据库
		 * */
		startScanSdcard();
		
		// Set only after both background tasks have been launched, so those tasks may run while
		// the flag is still false.
		isInitialize = true;
		LogUtils.i("LyCore initialized");
		ACRAUtil.init(app);
		// Comes after the ShareManager exists, because the receiver is built with it.
		registerNetworkStateReceiver();
	}
	
	@TargetApi(14)
	private static void registerActivityLifecycleCallbacks(Application app){
		// Below API 14 no lifecycle callbacks are registered, so recording is not paused or
		// resumed with activities and release is never triggered automatically.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			app.registerActivityLifecycleCallbacks(sActivityCallback);
		}
	}
	
	/**
	 * One shared callback instance, so release can unregister the same object that was registered.
	 */
	@SuppressLint("NewApi")
	private static Application.ActivityLifecycleCallbacks sActivityCallback = new Application.ActivityLifecycleCallbacks(){
		// Keys are class names of started activities and the values are always null. Two live
		// instances of one class share a key, so destroying either removes the key.
		public HashMap<String,String> map = new HashMap<String, String>();
		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
			// Each activity start records the current activity's canonical name in the UI
			// singleton and shows the toolbar.
			RecPlayUI recPlayUI = RecPlayUI.getInstance(activity);
			recPlayUI.setCurrentActivity((activity.getClass().getCanonicalName()));
	        recPlayUI.showToolBar();
	        String key = activity.getClass().getName();
	        map.put(key, null);
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

		@Override
		public void onActivityResumed(Activity activity) {
			RecPlayUI recPlayUI = RecPlayUI.getInstance(activity);
			recPlayUI.onResume();
			// Paired with onActivityPaused: when activity A pauses, recording pauses, and when
			// activity B resumes, recording resumes, so a recording spans activity switches.
			if(Recorder.isPaused()){
				Recorder.resumeRecording();
			}
			recPlayUI.onReveal();
		}

		@Override
		public void onActivityPaused(Activity activity) {
			RecPlayUI recPlayUI = RecPlayUI.getInstance(activity);
			recPlayUI.onPause();
			if(Recorder.isRecording()){
				Recorder.pauseRecording();
			}
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			LogUtils.d("huangjun", "onActivityDestroyed");
			// getName is used here and in onActivityStarted, so the same key is added and removed.
			String key = activity.getClass().getName();
			map.remove(key);
			// When the last tracked activity class is destroyed, the whole SDK is released, unless
			// it is destroyed only to be recreated (a rotation). The cast holds because initialize
			// stores the Application it was given in context.
			if (map.isEmpty() && !activity.isChangingConfigurations()) {
				release((Application) context);
			}
			
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}
	};

	public static void setPlatform(Context context, String platForm){
		// Only persists the value in preferences under "platform".
		PreferencesUtils.putString(context, "platform", platForm);
	}

	public static Authorizer getAuthorizer(){
		return sAuthorizer;
	}
	
	public static ShareManager getShareManager(){
		return sShareManager;
	}
	
	/**
	 * @description 绑定玩家信息到云执行同步
	 * */
	public static boolean sync(Authorizer.User user){
		// Throws before initialize or after release; oAuthorLogin relies on this and catches the
		// exception.
		if(sAuthorizer == null){
			throw new RuntimeException("authorizer not initialize.");
		}
		
		// An empty or null type defaults to "cp" before the user is sent.
		if(TextUtils.isEmpty(user.getType())){
			user.setType("cp");
		}
		return sAuthorizer.sync(context, user);
	}
	
	
	/**
	 * This always returns true at once. sync runs on a new thread, its result is discarded, and an
	 * exception from it (before initialize or after release) is only logged.
	 */
	public static boolean oAuthorLogin(final String openId, final String openType, 
			final String nick, final String avatars){
		Runnable run = new Runnable() {
			@Override
			public void run() {
				// The user object is built inside the worker thread, so the arguments are captured
				// as final parameters.
				Authorizer.User user = new Authorizer.User();
				user.setOpenId(openId);
				user.setType(openType);
				user.setNick(nick);
				user.setAvatars(avatars);
				try {
					RecPlay.sync(user);
				} catch (RuntimeException e) {
					LogUtils.e("oAuthorLogin failed. " + e.getMessage());
				}
			}
		};
		Thread thread = new Thread(run);
		thread.start();
		return true;
	}
	
	/**
	 * @description 获取默认视频文件的保存目录
	 * */
	public static String getDefaultDir(){
		// Joins with no separator: base "/storage/emulated/0/Rec/" and package "com.example.game"
		// give "/storage/emulated/0/Rec/com.example.game".
		return RecordConfig.DEFAULT_PATH + PACKAGE_NAME;
	}
	
	/**
	 * @description 启用Unity3D录屏代理，通过反射获取UnityPlayer.UnitySendMessage用于回调Unity3D
	 * */
	private static void setUnityRecordingDelegate(boolean delegate){
		// The flag is set even if the reflection below fails, and sendMsgToUnity3D then logs a
		// null-method error on each event.
		isUnityDelegate = delegate;
		try {
			// Resolving the class by name at runtime avoids a compile-time dependency on the Unity
			// player.
			Class<?> cls = Class.forName("com.unity3d.player.UnityPlayer");
			toUnityMethod = cls.getDeclaredMethod("UnitySendMessage", String.class, String.class, String.class);
		} catch (Exception e) {
			LogUtils.e("load UnitySendMessage fail " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Manifest channel meta-data saved during initialize can replace these values when both
	 * channel keys are present there.
	 */
	public static void setChannel(Context context, String channelId, String channelKey){
		PreferencesUtils.saveSdkAppChannel(context, channelId, channelKey);
	}

	/**
	 * Set appId and appKey for verification and statistics.
	 * If not set, they are read from the meta-data in AndroidManifest.xml
	 * 
	 * @param context
	 * @param appId
	 * @param appKey
	 * */
	public static void setAppToken(Context context, String appId, String appKey){
		// Must run before initialize unless the manifest carries both RECPLAY_APPID and
		// RECPLAY_APPKEY, or initialize throws.
		PreferencesUtils.saveSdkAppToken(context, appId, appKey);
	}
	
	/**
	 * @description 释放资源
	 * */
	@SuppressLint("NewApi")
	public static void release(Application application){
		// Also reached from onActivityDestroyed, which passes the stored context.
		LogUtils.i("LYCore.release()");

		// A call before a successful initialize, or a second call, does nothing.
		if(isInitialize == false){
			return;
		}
		
		/**
		 * 释放WakeLock
		 * */
		releaseWakeMode();
		
		//销毁录制模块
		if(sRecordManager != null){
			// The listener is removed before the manager is released and its field nulled, and the
			// same pattern is used for the share manager.
			sRecordManager.unRegisterListener(recorderListener);
			sRecordManager.release();
			sRecordManager = null;
		}

		//销毁分享模块
		if(sShareManager != null){
			sShareManager.removeShareListener(shareListener);
			sShareManager.release();
			sShareManager = null;
		}
		
		//销毁验证模块
		if(sAuthorizer != null){
			sAuthorizer.release();
			sAuthorizer = null;
		}

		//移除监听
		if(sActivityCallback != null){
			// sActivityCallback is set by its field initializer, so unregistering always happens
			// here.
			application.unregisterActivityLifecycleCallbacks(sActivityCallback);
		}

		
		//结束录制服务
		try {
			// Each service stop is wrapped on its own, so a failure stopping one still lets the
			// other stop and the rest of release run.
			application.stopService(new Intent(application,
					RecorderService.class));
		} catch (Exception e) {
			LogUtils.w(LogUtils.getStackTraceString(e));
		}

		//结束分享录制服务
		try {
			application.stopService(new Intent(application,UploadService.class));
		} catch (Exception e) {
			LogUtils.w(LogUtils.getStackTraceString(e));
		}

		RecPlayUI.getInstance(application).release();

		//销毁网络状态监听
		unregisterReceiver();
		// Cleared so a later initialize builds a new receiver.
		mConnectionChangeReceiver = null;
		
		//释放基本参数
		isInitialize = false;
		// context and PACKAGE_NAME are kept, while the flags are reset so initialize can run
		// again.
		isUnityDelegate = false;	
		toUnityMethod = null;
	}



	/**
	 * Start WakeLock
	 * */
	private static void startWakeLock(final Context context){
		// Any earlier lock is released and dropped first, so starting a second recording never
		// leaves an older lock held.
		if (sWakeLock != null) {
			if (sWakeLock.isHeld()){
				sWakeLock.release();
			}
			sWakeLock = null;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		sWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, RecPlay.class.getName());
		// Not reference counted, so one release frees the lock however many times acquire ran.
		sWakeLock.setReferenceCounted(false);
		LogUtils.i("Start Recording startWakeLock");
		// Acquired with no timeout; it stays held until releaseWakeMode runs on stop, failure or
		// release.
		sWakeLock.acquire();
	}
	
	/**
	 * Stop WakeLock
	 * */
	private static void releaseWakeMode(){
		// Safe to call with no lock or an already released lock; either way the field ends up
		// null.
		if(sWakeLock != null){
			if(sWakeLock.isHeld()){
				LogUtils.i("Stop Recording releaseWakeMode");
				sWakeLock.release();
			}
			sWakeLock = null;
		}
	}
	
	/**
	 * Send msg to Unity3D
	 * */
	private static void sendMsgToUnity3D(String action, String msg){
		// Without the delegate flag every event is dropped, so plain Android hosts get only their
		// registered listeners.
		if(isUnityDelegate == false){
			LogUtils.v(" isUnityDelegate = " + isUnityDelegate);
			return;
		}
		
		// Empty string instead of null because every argument of UnitySendMessage is a String.
		if(msg == null){
			msg = "";
		}
		
		if(toUnityMethod == null){
			LogUtils.e("Cannot send message to Unity3D. Method is null");
		} else {
			try {
				// Invoked as a static method with the object name, the event name as the method to
				// call, and the JSON payload.
				toUnityMethod.invoke(null, unity3dObj, action, msg);
			} catch (Exception e) {
				LogUtils.e("Can't invoke UnitySendMessage method. Error = " + e.getLocalizedMessage());
			}
		}
	}
	

	/**
	 * Reads four optional manifest meta-data keys and stores each pair in preferences only when
	 * both of its values are non-empty. Example: RECPLAY_APPID present and RECPLAY_APPKEY missing
	 * saves no token.
	 */
	private static void parseApplicationMetadata(Context context){
		ApplicationInfo info = null;
		Bundle bundle = null;
		String appId = null;
		String appKey = null;
		String channelId = null;
		String channelKey = null;
		Object object = null;
		try {
			info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 
					PackageManager.GET_META_DATA);
			bundle = info.metaData;
			if(bundle != null){
				if(bundle.containsKey("RECPLAY_APPID")){
					// Values come back as Object because numeric meta-data is parsed as a number;
					// toString turns 12345 into "12345".
					object = bundle.get("RECPLAY_APPID");
					if(object == null){
						appId = "";
					} else{
						appId = object.toString();
					}
				}
				if(bundle.containsKey("RECPLAY_APPKEY")){
					object = bundle.get("RECPLAY_APPKEY");
					if(object == null){
						appKey = "";
					} else{
						appKey = object.toString();
					}
				}
				if(!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey)){
					PreferencesUtils.saveSdkAppToken(context, appId, appKey);
				}
				
				if(bundle.containsKey("RECPLAY_CHANNELID")){
					object = bundle.get("RECPLAY_CHANNELID");
					if(object == null){
						channelId = "";
					} else{
						channelId = object.toString();
					}
				}
				if(bundle.containsKey("RECPLAY_CHANNELKEY")){
					object = bundle.get("RECPLAY_CHANNELKEY");
					if(object == null){
						channelKey = "";
					} else{
						channelKey = object.toString();
					}
				}
				if(!TextUtils.isEmpty(channelId) && !TextUtils.isEmpty(channelKey)){
					PreferencesUtils.saveSdkAppChannel(context, channelId, channelKey);
				}
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.e("Find appid and appkey in AndroidManifest.xml failed.");
		}
	}
	
	/**
	 * Drives the wake lock: start acquires it, and stop or failure releases it. Warnings and time
	 * ticks only forward messages.
	 */
	private static Recorder.RecorderListener recorderListener = new Recorder.RecorderListener() {
		@Override
		public void onRecordingPrepared() {
			
		}

		@Override
		public void onRecordingStopped() {
			sendMsgToUnity3D("onRecordingStopped", null);
			releaseWakeMode();
			StatUtils.onEvent(context,"youshixiu_record_num","record_num");
		}

		@Override
		public void onRecordingStarted() {
			sendMsgToUnity3D("onRecordingStarted", null);
			startWakeLock(context);
			// Compared against the persisted config that setVideoQuality writes.
			if (RecordConfig.getConfig(context).videoQuality.equals("uhd")) {
				StatUtils.onEvent(context,"youshixiu_UHD_record","UHD_record");
			}
		}

		@Override
		public void onRecordingFailed(int errCode, String errMsg) {
			// Payloads are JSON strings built by UnityMsgJsonBuiler, carrying only the fields set
			// on each event.
			sendMsgToUnity3D("onRecordingFailed", new UnityMsgJsonBuiler().build().setErrCode(errCode).setErrMsg(errMsg).create());
			releaseWakeMode();
		}

		@Override
		public void onRecordingWarning(int warningCode, String warningMsg) {
			sendMsgToUnity3D("onRecordingWarning", new UnityMsgJsonBuiler().build().setErrCode(warningCode).setErrMsg(warningMsg).create());
		}
		@Override
		public void onRecordingTime(int time) {
			sendMsgToUnity3D("onRecordingTime", new UnityMsgJsonBuiler().build().setSeconds(time).create());
		}
	};
	
	/**
	 * Every share event is forwarded to Unity, and failure and completion also log a stat event.
	 */
	private static Sharer.SharerListener shareListener = new Sharer.SharerListener() {
		@Override
		public void onUploadProgress(String videoId, float progress) {
			sendMsgToUnity3D("onUploadProgress", new UnityMsgJsonBuiler().build().setVideoId(videoId).setProgress(progress).create());
		}
		
		@Override
		public void onUploadPreparing(String videoId) {
			sendMsgToUnity3D("onUploadPreparing", new UnityMsgJsonBuiler().build().setVideoId(videoId).create());
		}
		
		@Override
		public void onUploadPrepared(String videoId, String shareLink) {
			sendMsgToUnity3D("onUploadPrepared", new UnityMsgJsonBuiler().build().setVideoId(videoId).setShareUrl(shareLink).create());
		}
		
		@Override
		public void onUploadFailed(String videoId, int errCode, String errMsg) {
			sendMsgToUnity3D("onUploadFailed", new UnityMsgJsonBuiler().build().setVideoId(videoId).setErrCode(errCode).setErrMsg(errMsg).create());
			// The error message itself is sent as the stat label.
			StatUtils.onEvent(context, "youshixiu_upload_failed", errMsg);
		}

		@Override
		public void onUploadCompleted(String videoId) {
			sendMsgToUnity3D("onUploadCompleted", new UnityMsgJsonBuiler().build().setVideoId(videoId).create());
			StatUtils.onEvent(context, "youshixiu_upload_file", "upload_success");
		}

		@Override
		public void onUploadPaused(String videoId) {
			sendMsgToUnity3D("onUploadPaused", new UnityMsgJsonBuiler().build().setVideoId(videoId).create());
		}

		@Override
		public void onUploadStarted(String videoId) {
			sendMsgToUnity3D("onUploadStarted", new UnityMsgJsonBuiler().build().setVideoId(videoId).create());
		}
	};

	//创建handleCursor 方法，用来遍历数据
		private static  Video handleCursor(Cursor cursor,ContentResolver resolver){
			// Maps one MediaStore row to a Video. DATE_ADDED is stored in seconds, so
			// 1,500,000,000 becomes 1,500,000,000,000 ms. The id set here is replaced in
			// addVideoToDb by the digest of the File.
			Video  video = new Video();
			//获取视频的创建时间
			long createTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
			video.setVideoCreateTime(createTime * 1000);
			//获取视频的时长
			long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
			video.setVideoDuration(duration);

			//获取视频的路径
			String data = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
			String md5 = MD5Utils.getFileMd5(data);
			video.setVideoId(md5);
			//获取视频的缩略图
			String videoThumbnail = AndroidUtils.getVideoThumbnail(data);
			video.setVideoIconUrl(videoThumbnail);
			//获取视频的播放路径
			video.setVideoUrl(data);
			//获取视频的名称
			String title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
			video.setVideoName(title);
			//获取视频的文件大小
			long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
			video.setVideoSize(size);
			return video;
		}
		/**
		 * Holds the most recent scan task; each startScanSdcard replaces it.
		 */
		private static CheckVideoForDbTask checkVideoForDbTask;
		/**
		 * Used in getVideo's selection, so only rows with this exact MIME type are found.
		 */
		private static final String MIME_TYPE = "video/mp4";
	/**
	 * Runs the sdcard and database sync off the main thread on the default serial AsyncTask
	 * executor.
	 */
	static class CheckVideoForDbTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			checkSdcAndUpdateDb();
			return null;
		}
	}


	/**
	 * 检查sdcard中的视频与数据库中的视频
	 */
	private static void checkSdcAndUpdateDb() {
		// Two passes: mp4 files in the default directory that are missing from the database are
		// queued for adding, then database entries whose files are gone are deleted.
		LogUtils.d("checkSdcAndUpdateDb");
		File file = new File(getDefaultDir());

		// listFiles returns null for a missing directory, which is treated as empty.
		File[] files = file.listFiles();
		if (files == null) {
			files = new File[0];
		}
		List<File> mp4Files = new ArrayList<File>();
		for (int i = 0; i < files.length; i++) {
			// The suffix check is case-sensitive, so "clip.MP4" is skipped.
			if (files[i].getName().endsWith(".mp4")) {
				mp4Files.add(files[i]);
			}
		}
		// Names are compared without the extension: "clip1.mp4" matches the stored name "clip1".
		List<String> videoNames = sShareManager.getVideoNames();
		for (int i = 0; i < mp4Files.size(); i++) {
			File mp4File = mp4Files.get(i);
			// With an empty name list every mp4 file is added; the second branch covers files
			// whose base name is not stored yet.
			if (videoNames.size() == 0) {
				addVideoToDb(mp4File);
				LogUtils.d("test", "no data in db :addVideoToDb == " + mp4File.getName());
			} else if (!videoNames.contains(mp4File.getName().substring(0, mp4File.getName().lastIndexOf(".")))) {
				LogUtils.d("test", " there are some data in db :file.getName == " + mp4File.getName());
				  addVideoToDb(mp4File);
			}

		}

		/**
		 * 清理数据库中在sdcard上已不存在的视频
		  */
		List<String> videoUrls = sShareManager.getVideoUrls(); //返回值赋值给videoUrls
		// 遍历videoUrls 传入得到的集合中所有的路径
		for(int i = 0;i < videoUrls.size();i++) { //遍历集合，每次取出一个路径，赋值给path
		String path = videoUrls.get(i);
			LogUtils.d("path == " + path);
		File videoFile = new File(path);
		if (!videoFile.exists()) {
			LogUtils.d("file.exists ==" + !videoFile.exists() + ", path == " + path);
			// Goes through the static ShareManager method by path, not through the sShareManager
			// instance.
			ShareManager.deleteAndUpdateDbByPath(path);
		}
		}

	}

	/**
	 * The media scanner indexes the file first, because getVideo reads its details from
	 * MediaStore; the database insert happens in the scan callback, on another thread.
	 */
	private static void addVideoToDb(final File videoFile) {
		MediaScannerConnection.scanFile(context, new String[]{videoFile.getAbsolutePath()}, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						// A count of 1 asks for the newest matching row only; a null result means
						// MediaStore has no mp4 row for this path, and the file is skipped.
						Video video = getVideo(context, videoFile.getAbsolutePath(), 1);
						if (video == null) {
							return;
						}
						String fileMd5 = MD5Utils.getFileMd5(videoFile);
						video.setVideoId(fileMd5);
						LogUtils.d("test",fileMd5);
						sShareManager.addVideoFormSDCard(video);
					}
				});
	}

	/**
	 * 根据路径从媒体库获取视频信息
	 * @param context 上下文
	 */
	protected static Video getVideo(Context context, String folderPath,
									int videoCount) {
		// Returns null for an empty path, a missing file, no matching row or a query error.
		Video video = null;

		if (!TextUtils.isEmpty(folderPath)) {

			File f = new File(folderPath);
			if (!f.exists()) {

				LogUtils.i("File(" + folderPath + ") is not found");
			} else {
				Cursor c = null;
				try {
					ContentResolver resolver = context.getContentResolver();
					String[] sProjection = {
							MediaStore.Video.VideoColumns._ID,
							MediaStore.Video.VideoColumns.DATA,
							MediaStore.Video.VideoColumns.DATE_MODIFIED,
							MediaStore.Video.VideoColumns.BUCKET_ID,
							MediaStore.Video.VideoColumns.TITLE,
							MediaStore.Video.VideoColumns.MINI_THUMB_MAGIC,
							MediaStore.Video.VideoColumns.MIME_TYPE,
							MediaStore.Video.VideoColumns.DURATION,
							MediaStore.Video.VideoColumns.SIZE,
							MediaStore.Video.VideoColumns.DATE_ADDED

					};

					// The row limit rides on the sort clause: a count of 1 gives "date_added DESC
					// limit 1".
					String mSortOrder = MediaStore.Video.VideoColumns.DATE_ADDED
							+ " DESC";

					mSortOrder = mSortOrder + "  limit " + videoCount;

					// A prefix LIKE pattern, so "/x/a.mp4%" matches "/x/a.mp4" and also any longer
					// path that starts with it.
					String[] selectionArgs=new String[] {folderPath+ "%",MIME_TYPE};
					c = MediaStore.Images.Media.query(
							resolver,// 使用ContentProvider查询
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI, sProjection, "_data like ? and mime_type=?",
							selectionArgs, mSortOrder);


					if (c != null) {
						// Each row overwrites video, so the result is the last row read; with a
						// limit of 1 there is at most one.
						while (c.moveToNext()) {
							video = handleCursor(c,resolver);
						}

					}
				} catch (Exception e) {

					LogUtils.e("getVideolist operation is ERROR"
							+ e.toString());

				} finally {

					// The cursor is closed on every path, including after an exception.
					if (c != null) {
						c.close();
					}
				}
			}
		}
		return video;
	}
	public static void setKeepAutoRecVideoCount(int keepCount) {
		// Only stores the number; see autoRecordNum for when it reaches the ShareManager.
		autoRecordNum = keepCount;
	}
	private static void startScanSdcard(){
		checkVideoForDbTask = new CheckVideoForDbTask();
		// execute uses the serial executor, so overlapping scans run one after another.
		checkVideoForDbTask.execute();
	}

	/**
	 * @description 初始化权限检验
	 * */
	private static class Init extends AsyncTask<Void, Void, Void>{
		/**
		 * Checks connectivity first; when offline the authorizer is not initialized by this task
		 * and only a log line is written.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			if(AndroidUtils.isConnect(context)){
				try {
					RecPlay.getAuthorizer().initAuthorizer();
				} catch (AuthorizerException e) {
					LogUtils.e("check authorizer failed." + e.getMessage());
				}
			} else {
				LogUtils.e("No active network, cannot check authorizer.");
			}
			return null;
		}
	}
	
	public static void setEnterForeOrBackCallback(RecPlayUI.IEnterForeOrBackCallback callBack){
		// Only stores the callback in a public static field for other classes to read.
		mEnterForeOrBackCallback = callBack;
	}
	/**
	 * 注册网络状态变化监听
	 */

	private static void registerNetworkStateReceiver() {
		// Listens for the connectivity-change broadcast action.
		IntentFilter inf = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		// The receiver is built with sShareManager, so this must run after the ShareManager is created.
		mConnectionChangeReceiver = new ConnectionChangeReceiver(sShareManager);
		context.registerReceiver(mConnectionChangeReceiver, inf);
	}

	/**
	 * 销毁网络监听
	 */

	private static void unregisterReceiver() {
		// Uses the same context the receiver was registered on in initialize.
		context.unregisterReceiver(mConnectionChangeReceiver);
		LogUtils.d("huangjun", "取消监听");
		}
	
	/**
	 * Static wrappers over the share manager. Before initialize or after release they only log and
	 * return null, or -1 from getVideoStatus.
	 */
	public static class Sharer{
		public interface SharerListener {
			public void onUploadPreparing(String videoId);
			public void onUploadPrepared(String videoId, String shareLink);
			public void onUploadFailed(String videoId, int errCode, String errMsg);
			public void onUploadCompleted(String videoId);
			public void onUploadPaused(String videoId);
			public void onUploadStarted(String videoId);

			/**
			 * @param videoId 视频ID
			 * @param progress 进度值
			 * */
			public void onUploadProgress(String videoId, float progress);
		}

		public static void registerListener(SharerListener listener){
			if(sShareManager != null){
				sShareManager.addShareListener(listener);
			} else {
				LogUtils.i("ShareManager not initialized.");
			}
		}

		public static void unRegisterListener(SharerListener listener){
			if(sShareManager != null){
				sShareManager.removeShareListener(listener);
			} else {
				LogUtils.i("ShareManager not initialized.");
			}
		}

		/**
		 * Needs only context, so it works after release, but it is ignored before the first
		 * successful initialize.
		 */
		public static void setNotWifiAllowShare(boolean allow){
			LogUtils.i("setNotWifiAllowShare  start allow = " + allow);
			if (context != null) {
				PreferencesUtils.setNotWifiCanUpload(context,allow);
			}
		}

		/**
		 * Returns the id assigned by the share manager, or null when not initialized.
		 */
		public static String publishVideo(String videoPath, String videoTitle, String videoTag){
			String videoId = null;
			if(sShareManager != null){
				videoId = sShareManager.publishVideo(videoPath, videoTitle, videoTag);
			} else {
				LogUtils.i("ShareManager not initialized.");
			}
			return videoId;
		}

		public static void pausePublishVideo(String videoId){
			if(sShareManager != null){
				sShareManager.pausePublishVideo(videoId);
			} else {
				LogUtils.i("ShareManager not initialized.");
			}
		}

		public static void resumePublishVideo(String videoId){
			if(sShareManager != null){
				sShareManager.resumePublishVideo(videoId);
			} else {
				LogUtils.i("ShareManager not initialized.");
			}
		}
		
		public static Video getVideoInfo(String videoId){
			Video video = null;
			if(sShareManager != null){
				video = sShareManager.getVideoInfo(videoId);
			} else {
				LogUtils.i("ShareManager not initialized.");
			}
			return video;
		}
		
		public static int getVideoStatus(String videoId){
			int status = -1;
			if(sShareManager != null){
				status = sShareManager.getVideoStatus(videoId);
			} else {
				LogUtils.i("ShareManager not initialized.");
			}
			return status;
		}
		
		public static List<Video> getVideoList(){
			List<Video> videoList = null;
			if(sShareManager != null){
				videoList = sShareManager.getVideoFromDb();
			} else {
				LogUtils.i("ShareManager not initialized.");
			}
			return videoList;
		}
		
		public static Video getLastVideo(){
			Video video = null;
			if(sShareManager != null){
				video = sShareManager.getLastVideo();
			} else {
				LogUtils.i("ShareManager not initialized.");
			}
			return video;
		}
	}
	
	// -----------------------RecorderImpl--------------START-------------------------------
	public static class Recorder{
		/**
		 * Static wrappers over the record manager. Without a manager they return false, -1, 0 or
		 * null, and listener calls do nothing.
		 */
		public interface RecorderListener {
			public void onRecordingPrepared();
			public void onRecordingStopped();
			public void onRecordingStarted();
			public void onRecordingFailed(int errCode, String errMsg);
			public void onRecordingWarning(int warningCode, String msg);//录屏警告,相关接口
			public void onRecordingTime(int time);//返回录屏时间,相关接口

		}

		/**
		 * Unlike Sharer.registerListener, nothing is logged when the manager is missing.
		 */
		public static void registerListener(RecorderListener listener){
			if(sRecordManager != null){
				sRecordManager.registerListener(listener);
			}
		}
		
		public static void unRegisterListener(RecorderListener listener){
			if(sRecordManager != null){
				sRecordManager.unRegisterListener(listener);
			}
		}

		/**
		 * Start Recording Video
		 * */
		public static boolean startRecording(){
			// The default path is chosen by the record manager; the overload below takes an
			// explicit path.
			boolean Suc = false;
			if(sRecordManager != null){
				Suc =  sRecordManager.startRecording();
			} else {
				LogUtils.i("RecordManager not initialized.");
			}
			return Suc;
		}
		
		/**
		 * @return 录制类型，未初始化时返回-1
		 * */
		public static int getType(){
			// Before initialize, -1 tells the caller that no recording type is available.
			int type = -1;
			if(sRecordManager != null){
				type = sRecordManager.getType();
			} else {
				LogUtils.i("RecordManager not initialized.");
			}
			return type;
		}
		 public static long getRecTime(){
		    // 0 when not initialized, the same value as an empty recording.
		    long time=0;
            if(sRecordManager != null){
                time = sRecordManager.getRecordTime();
            } else {
                LogUtils.i("RecordManager not initialized.");
            }
		    return time;
		}
		/**
		 * Start Recording Video to the given path
		 *
		 * @param videoPath 视频路径
		 * @return true,false
		 * */
		public static boolean startRecording(String videoPath){
			boolean Suc = false;
			if(sRecordManager != null){
				Suc = sRecordManager.startRecording(videoPath);
			} else {
				LogUtils.i("RecordManager not initialized.");
			}
			return Suc;
		}
		
		public static boolean startLive(int type){
			// The type value is passed through unchanged to the record manager.
			boolean Suc = false;
			if(sRecordManager != null){
				Suc = sRecordManager.startLiveRecording(type);
			} else {
				LogUtils.i("RecordManager not initialized.");
			}
			return Suc;
		}
		
		public static boolean pauseRecording(){
			boolean Suc = false;
			if(sRecordManager != null){
				Suc = sRecordManager.pauseRecording();
			} else {
				LogUtils.i("RecordManager not initialized.");
			}
			return Suc;
		}
		
		public static boolean resumeRecording(){
			boolean Suc = false;
			if(sRecordManager != null){
				Suc = sRecordManager.resumeRecording();
			} else {
				LogUtils.i("RecordManager not initialized.");
			}
			return Suc;
		}
		
		public static boolean stopRecording(){
			boolean Suc = false;
			if(sRecordManager != null){
				Suc = sRecordManager.stopRecording();
			} else {
				LogUtils.i("RecordManager not initialized.");
			}
			return Suc;
		}
		
		public static boolean isRecording(){
			if(sRecordManager != null){
				return sRecordManager.isRecording();
			}
			return false;
		}
		
		public static boolean isPaused(){
			if(sRecordManager != null){
				return sRecordManager.isPaused();
			}
			return false;
		}

		public static void setVideoQuality(String quality) {
			// Persisted through RecordConfig; onRecordingStarted reads the same config and
			// compares it with "uhd".
			if(context !=null){
				RecordConfig config = RecordConfig.getConfig(context);
				config.videoQuality = quality;
				config.saveConfig(context);
			}
		}

		/**
		 * @description 检查支持类型
		 * */
		public static int isSupported(){
			// Checks run in a fixed order and the first failure wins: -4 no sdcard, -3 system too
			// old, -5 CPU lacks ARMv7 NEON, -100 not initialized, -6 no manager. For example, no
			// sdcard and no initialize still gives -4.
			int result;
			
			if(!AndroidUtils.hasSdcard()){
				LogUtils.e("NOT_MOUNTED_SDCARD");
				result = -4;
			} else if(!AndroidUtils.isSysVersionSupported()){
				LogUtils.e("VERSION_TOO_LOW");
				result = -3;		
			} else if(!AndroidUtils.isArmeabiV7aNeon()) {
				LogUtils.e("CPU_NOT_SUPPORT_V7_OR_NEON");
				result = -5;
			} else if(!isInitialize){
				LogUtils.e("RECPLAY_NOT_INIT");
				result = -100;
			} else if(sRecordManager != null){
				result = sRecordManager.isSupported();
			} else {
				LogUtils.e("sRecordManager is null.");
				result = -6;
			}
			return result;
		}
		
		public static boolean isHDSupported(){
			// False before initialize, logged as not supporting UHD.
			boolean supported = false;
			if(sRecordManager != null){
				supported = sRecordManager.isHDSupported();
			} else {
				LogUtils.i("NOT_SUPPORT_UHD");
			}
			return supported;
		}
		
		public static String getLastRecordingFile(){
			String file = null;
			if(sRecordManager != null){
				file = sRecordManager.getLastRecordingFile();
			} else {
				LogUtils.i("RecordManager not initialized.");
			}
			return file;
		}
		
		public static Bitmap loadThumbnailFromFilePath(final String path){
			// Builds the thumbnail from the file each time; nothing is cached here.
			return AndroidUtils.createVideoThumbnail(path);
		}
		
		private static  String loadThumbnailFromFilePathFromUnity(final String path){
			return AndroidUtils.createVideoThumbnail(path, false);
		}
		
		/**
		 * 设置录制的元数据
		 *
		 * @param key
		 * @param value
		 *
		 * */
		public static void setMetadata(String key, Object value){
			// A single key and value are passed on as is; see the map overload for empty input.
			if(sRecordManager != null){
				sRecordManager.setMetadata(key, value);
			} else {
				LogUtils.i("RecordManager not initialized.");
			}
		}

		public static void setMetadata(HashMap<String,Object> map){
			// A null or empty map is ignored, and the same log line is written as when the manager
			// is missing.
			if(sRecordManager != null && map != null && map.size() > 0){
				sRecordManager.setMetadata(map);
			} else {
				LogUtils.i("RecordManager not initialized.");
			}
		}

		/**
		 * Parses a JSON object into a raw HashMap with Gson. Gson turns JSON numbers into Double,
		 * so {"level":3} stores 3.0, and an empty string is ignored.
		 */
		private static void setMetadatasByUnity(String json) {
			LogUtils.d("setMetadatasByUnity json = " + json);
			if (!TextUtils.isEmpty(json)) {
				Gson gson = new Gson();
				HashMap<String, Object> map = gson.fromJson(json, HashMap.class);
				LogUtils.d("setMetadatasByUnity map size = " +map.size());
				setMetadata(map);
			}
		}
	}
	// -----------------------RecorderImpl--------------END-------------------------------
}
