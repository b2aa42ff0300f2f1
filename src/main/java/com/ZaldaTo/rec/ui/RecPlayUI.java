/*
 * Provides a singleton facade over a UI controller loaded from a plugin apk stored in the app's
 * files directory. Construction finds the activity flagged to host the toolbar, builds a shared
 * LYContext for the apk, and calls the controller's static getInstance(Context) by reflection. If
 * one of the caught reflective errors occurs, mIPlayUI stays null and every forwarding method does
 * nothing. getInstance records the current activity on each call, and requestFloatViewFlag asks
 * the server on a background thread whether the toolbar is enabled. The toolbar appears only when
 * that flag is set, the host is not paused, and the current activity is the flagged one.
 */
package com.ZaldaTo.rec.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ZaldaTo.rec.RecPlay;
import com.ZaldaTo.rec.utils.HttpUtils;
import com.ZaldaTo.rec.utils.LogUtils;
import com.ZaldaTo.rec.utils.PreferencesUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RecPlayUI {
	private static final String FLAG_RECPLAY_UI = "RECPLAY_UI";
	private static final int SHOW_TOOLBAR = 1;
	
	private static RecPlayUI sPlayUI;
	/**
	 * Static, so it is created once and reused even after release() discards the singleton.
	 */
	private static LYContext lyContext;
	private boolean isPause;
	private String currentActivity;
	protected boolean mShowToolBar;
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private RecPlayUI(Context context) {
		parseActivityMetadata(context);
		
		// The UI implementation is loaded from a plugin apk
		String className = "com.ZaldaTo.ui.engine.UIController";
		IRecPlayUI playUI = null;
		try {
			String dexPath = getDexPath(context);
			if (lyContext == null) lyContext = new LYContext(context, dexPath);

			Class<?> controllerClass = lyContext.getClassLoader().loadClass(className);
			
			Method method = controllerClass.getMethod("getInstance", Context.class);
			// getInstance is static, so invoke ignores the class object passed as its receiver.
			playUI = (IRecPlayUI) method.invoke(controllerClass, lyContext);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			LogUtils.w(LogUtils.getStackTraceString(e));
		} catch (IllegalArgumentException e) {
			LogUtils.w(LogUtils.getStackTraceString(e));
		} catch (IllegalAccessException e) {
			LogUtils.w(LogUtils.getStackTraceString(e));
		} catch (InvocationTargetException e) {
			LogUtils.w(LogUtils.getStackTraceString(e));
		}
		
		mIPlayUI = playUI;
	}

	public static RecPlayUI getInstance(Context context) {
		if (sPlayUI == null) {
			sPlayUI = new RecPlayUI(context);
			// Only the first creation queries the server flag; later calls just update the current
			// activity.
			sPlayUI.requestFloatViewFlag(context);
		}
		
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			// The canonical class name is what the toolbar checks compare against showUIActivity.
			sPlayUI.setCurrentActivity(activity.getClass().getCanonicalName());
		}
		
		return sPlayUI;
	}
	
	private IRecPlayUI mIPlayUI;

	public static interface IRecPlayUI {
		
		/**
		 * Type codes passed as the type argument of showUI.
		 */
		int TYPE_SHARE = 0x00000001;
		int TYPE_MY_VIDEO = 0x00000002;
		int TYPE_CLOUD_VIDEO = 0x00000003;
		int TYPE_FORUM = 0x00000004;
		public void release();

		public void showUI(final int type, Intent intent);
		
		public void showUI(final int type);

		public void dismissUI();

		public boolean isShowUI();
		
		public void onResume();

		public void onPause();

		public void showToolBar();

		public void hideToolBar();

		public void removeToolBar();

		public void onReveal();

	}

	public void onReveal() {
		if (mIPlayUI != null) {
			mIPlayUI.onReveal();
		}
		
	}

	public void setCurrentActivity(String canonicalName) {
		this.currentActivity = canonicalName;
	}

	/**
	 * Makes the given activity both the current one and the one allowed to show the toolbar,
	 * replacing whatever parseActivityMetadata found.
	 */
	public void setU3dActivity(Activity activity) {
		this.currentActivity = activity.getClass().getCanonicalName();
		showUIActivity = this.currentActivity;
	}
	
	public interface IEnterForeOrBackCallback {
		void onEnterForeground();
		
		void onEnterBackground();
	}
	
	private Thread thread;
	public void requestFloatViewFlag(final Context context) {
		thread = new Thread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				// The network call runs off the main thread; only a returned value of 1 enables
				// the toolbar.
				int flag = HttpUtils.requestFloatViewFlag(context);
				mShowToolBar = flag == SHOW_TOOLBAR;
				if (mShowToolBar) {
					Handler mainHandler = new Handler(Looper.getMainLooper());
					// The show is posted to the main looper and rechecks the pause state and the
					// activity when it runs, since either may have changed while the request was
					// pending.
					mainHandler.post(new Runnable() {
						
						@Override
						public void run() {
							if (!isPause && showUIActivity != null && showUIActivity.equals(currentActivity)) {
								showToolBar();
							}
						}
					});
				}
			}
		});
		thread.start();
	}

	public void showToolBar() {
		// Clears the pause flag even when the conditions below keep the toolbar hidden.
		isPause = false;
		if (mIPlayUI != null && mShowToolBar && showUIActivity != null && showUIActivity.equals(currentActivity)) {
			mIPlayUI.showToolBar();
		}
	}

	public void hideToolBar() {
		isPause = true;
		if (mIPlayUI != null) {
			mIPlayUI.hideToolBar();
		}
	}

	public void showUI(final int type, Intent intent) {
		if (mIPlayUI != null) {
			mIPlayUI.showUI(type, intent);
			if (RecPlay.mEnterForeOrBackCallback != null) {
				// Opening the full plugin UI counts as the host going to the background.
				RecPlay.mEnterForeOrBackCallback.onEnterBackground();
			}
		}
	}

	public void dismissUI() {
		if (mIPlayUI != null) {
			mIPlayUI.dismissUI();
			// Closing the plugin UI returns the host to the foreground.
			if (RecPlay.mEnterForeOrBackCallback != null) {
				RecPlay.mEnterForeOrBackCallback.onEnterForeground();
			}
		}
	}

	public void removeToolBar() {
		isPause = true;
		if (mIPlayUI != null) {
			mIPlayUI.removeToolBar();
		}
	}

	public boolean isShowUI() {
		return mIPlayUI != null && mIPlayUI.isShowUI();
	}
	
	public void showUI(final int type) {
		if (mIPlayUI != null) {
			mIPlayUI.showUI(type);
			if (RecPlay.mEnterForeOrBackCallback != null) {
				RecPlay.mEnterForeOrBackCallback.onEnterBackground();
			}
		}
	}

	public void release() {
		if (mIPlayUI != null) {
			mIPlayUI.release();
		}
		// Dropping the singleton makes the next getInstance build a new instance and query the
		// flag again.
		sPlayUI = null;
	}

	public void onPause() {
		isPause = true;
		if (mIPlayUI != null) {
			mIPlayUI.onPause();
			// Pausing hides the toolbar as well as forwarding onPause.
			mIPlayUI.hideToolBar();
		}
	}

	public void onResume() {
		isPause = false;
		if (mIPlayUI != null) {
			mIPlayUI.onResume();
			// As in the delayed check in requestFloatViewFlag, only the flagged activity shows it.
			if (mShowToolBar && showUIActivity != null && showUIActivity.equals(currentActivity)) {
				mIPlayUI.showToolBar();
			}
		}
	}

	private String showUIActivity;
	// Finds the activity flagged to show the toolbar, via manifest meta-data or preferences
	@SuppressWarnings("unused")
	private void parseActivityMetadata(Context context) {
		PackageManager pm = context.getPackageManager();
		String pname = context.getPackageName();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(pname, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.e("parseActivityMetadata failed.");
		}
		if (pi == null)
			return;
		
		ActivityInfo[] acts = pi.activities;
		if (acts == null || acts.length == 0)
			return;
		
		for (ActivityInfo ai : acts) {
			String name = ai.name;
			
			Bundle b = ai.metaData;
			
			// The package query asked only for GET_ACTIVITIES, which leaves metaData null, so each
			// such activity is queried again with GET_META_DATA.
			if (b == null) {
				ComponentName cName = new ComponentName(pname, name);
				try {
					ActivityInfo tmpai = pm.getActivityInfo(cName, PackageManager.GET_META_DATA);
					b = tmpai.metaData;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			if (b != null && b.containsKey(FLAG_RECPLAY_UI)) {
				// The value is compared as lowercase text, so a boolean true or the string "TRUE"
				// both match.
				String flag = b.get(FLAG_RECPLAY_UI).toString().toLowerCase();
				if ("true".equals(flag)) {
					showUIActivity = name;
					break;
				}
			}
			
			// A preference stored under the activity name plus ".RECPLAY_UI" also flags the
			// activity; the first activity matched by either route wins.
			if (PreferencesUtils.getBoolean(context, name + "." + FLAG_RECPLAY_UI)) {
				showUIActivity = name;
				break;
			}
		}
		
		if (!TextUtils.isEmpty(showUIActivity)) {
			// The chosen name is also saved under "showUIActivity" in preferences.
			PreferencesUtils.putString(context, "showUIActivity", showUIActivity);
		}
	}
	
	private static String getDexPath(Context context) {
		String filePath = context.getFilesDir() + File.separator + "V1.0.20_1429" + File.separator + "res.apk";
		File file = new File(filePath);
		// Returns an empty string when the apk is not present in the fixed subdirectory of the
		// files directory.
		String path = file.exists() ? file.getAbsolutePath() : "";
		return path;
	}
}
