/*
 * Starts ACRA crash reporting with its default configuration; any Throwable during setup is logged
 * as a warning and swallowed.
 */
package com.ZaldaTo.rec.utils;

import android.app.Application;

import org.acra.ACRA;

/**
 * 崩溃收集（ACRA 4.6.2），失败只记日志，不影响宿主应用。
 */
public class ACRAUtil {

	public static void init(Application app) {
		try {
			ACRA.init(app, ACRA.getNewDefaultConfig(app));
		} catch (Throwable e) {
			LogUtils.w("ACRA init failed. " + e);
		}
	}
}
