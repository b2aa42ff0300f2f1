package com.ZaldaTo.rec.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ZaldaTo.rec.RecPlay;
import com.ZaldaTo.rec.ui.LYContext;

/**
 * Toast 统一管理类
 * 
 */
public class ToastUtil {
	private static Toast toast;

	public static void showToast(final Context context, final String message, final int duration) {
		if (context == null) {
			return;
		}
		// Posting to the main looper lets callers use this from any thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// One Toast is shared and reused, so a new message replaces the text on screen
				// instead of queuing another toast. It keeps the application context of the
				// first caller, so no activity is held.
				if (toast == null) {
					toast = Toast.makeText(
							(context instanceof LYContext ? ((LYContext) context).getContainerContext() : context).getApplicationContext(), message,
							duration);
				} else {
					toast.setText(message);
				}
				toast.show();
			}
		});

	}

	public static void showToast(final Context context, final int messageId, final int duration) {
		if (context == null) {
			return;
		}
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				LogUtils.e("showToast 1");
				String msg = null;
				try {
					msg = context.getResources().getString(messageId);
					LogUtils.e("showToast 2 msg = " + msg);
				} catch (Resources.NotFoundException e) {
					LogUtils.e(e.getMessage());
					// If the caller's resources lack the id, RecPlay.context is tried. If that
					// also fails, or there is no RecPlay.context, fixed text is shown.
					msg = "未知错误";
					try {
						if (RecPlay.context != null) {
							msg = RecPlay.context.getResources().getString(messageId);
						}
						LogUtils.e("showToast 3 msg = " + msg);
					} catch (Resources.NotFoundException e1) {
						LogUtils.e(e1.getMessage());
						LogUtils.e("showToast 4 msg = " + msg);
					}
				}
				if (toast == null) {
					toast = Toast.makeText(
							(context instanceof LYContext ? ((LYContext) context).getContainerContext() : context).getApplicationContext(), msg,
							duration);
				} else {
					toast.setText(msg);
				}
				toast.show();
				LogUtils.e("showToast 5 msg = " + msg);
			}
		});

	}

	/**
	 * 当前没有可用网络吐司
	 */
	public static void noConnectToast(final Context context) {
		Context toastContext = null;
		// RecPlay.context is preferred over the argument.
		if (RecPlay.context != null) {
			toastContext = RecPlay.context;
		} else
			toastContext = context;
		ToastUtil.showToast(toastContext, "当前没有可用的网络连接", Toast.LENGTH_SHORT);
	}
}
