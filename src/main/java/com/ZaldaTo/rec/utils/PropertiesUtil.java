/*
 * Loads a Properties file from a path and keeps it in a static field, with one cache for
 * getProperties and another for getPropertiesByTest; get reads a key with a fallback. The
 * empty-path and file-exists checks run on every call, but once a cache is set, that same object
 * is returned whatever path is passed.
 */
package com.ZaldaTo.rec.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {

	private static Properties mProp, mTestProp;

	public static Properties getPropertiesByTest(String filepath) {
		if (TextUtils.isEmpty(filepath)) {
			return null;
		}
		File file = new File(filepath);
		if (!file.exists()) {

			return null;
		}
		if (mTestProp != null) {
			return mTestProp;
		}
		InputStream in = null;
		Properties props = new Properties();
		try {
			in = new FileInputStream(filepath);
			props.load(in);
		} catch (Exception e) {
			LogUtils.w("getProperties[" + filepath + "] failed. " + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		// A failed load is only logged, and the empty Properties is still cached, so later calls
		// return it without retrying.
		mTestProp = props;
		return mTestProp;
	}

	public static Properties getProperties(String filepath) {
		if (TextUtils.isEmpty(filepath)) {
			return null;
		}
		File file = new File(filepath);
		if (!file.exists()) {
			return null;
		}
		if (mProp != null) {
			return mProp;
		}
		InputStream in = null;
		Properties props = new Properties();
		try {
			in = new FileInputStream(filepath);
			props.load(in);
		} catch (Exception e) {
			LogUtils.w("getProperties[" + filepath + "] failed. " + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		// Same rule here: after the first load, even an empty result stays cached.
		mProp = props;
		return mProp;
	}

	// 获取指定key对应的value 如果是空就返回defaultValue
	public static String get(Properties prop, String key, String defaultValue) {
		if (prop != null && !prop.isEmpty()) {

			return prop.getProperty(key, defaultValue);
		}
		return defaultValue;
	}
}
