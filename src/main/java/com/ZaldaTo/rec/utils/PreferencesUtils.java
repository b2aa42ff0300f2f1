/*
 * Wraps one private SharedPreferences file with typed get and put helpers, and builds feature
 * flags, SDK ids and keys, and download records on top of them. Each write opens an Editor and
 * calls commit(), which writes on the calling thread and reports success; the feature setters drop
 * that result. For an LYContext, the app and channel getters read through its container context
 * instead of the wrapper. Download ids are kept as one JSON map from cid to download id under a
 * single key: saveDownloadInfo adds entries, getDownloadID reads one, and removeDownloadInfo keeps
 * only those DownloadManager still reports as neither successful nor failed.
 */
package com.ZaldaTo.rec.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.ZaldaTo.rec.ui.LYContext;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * Preference 操作工具类
 */
public class PreferencesUtils {

	/**
	 * Key names inside the preference file; renaming one leaves values already stored under the
	 * old name unread.
	 */
	private static final String SDK_APP_ID = "RecPlaySdk_app_id";
	private static final String SDK_APP_KEY = "RecPlaySdk_app_key";
	private static final String SDK_CHANNEL_ID = "RecPlaySdk_channel_id";
	private static final String SDK_CHANNEL_KEY = "RecPlaySdk_channel_key";
	/**
	 * The single file every method here reads and writes, always opened with MODE_PRIVATE.
	 */
	private static final String PREFERENCE_NAME = "RecPlaySdk_PreferencesUtils";
	private static final String APP_USER_ID = "AppUserId";
	private static final String NOT_WIFI_ALLOW_UPLOAD = "not_wifi_allow_upload";
	private static final String AUTO_UPLOAD_UNFINISHED_FILE = "auto_upload_unfinished_file";
	private static final String IS_FIRST_LOGIN = "is_first_login";
	private static final String IS_FIRST_REGISTER = "is_first_register";
	private static final String FLOAT_VIEW_LOCATION = "float_view_location";
	/**
	 * Holds the JSON text of the cid-to-download-id map; Gson writes the integer keys as strings,
	 * e.g. {"3":42}.
	 */
	private static final String DOWNLOAD_INFO = "download";
	private static final String SHOW_3G_TIPS = "show_3g_tips";

	public static boolean putString(Context context, String key, String value) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		// commit() writes synchronously and returns false if the write fails; every put method
		// below follows this pattern.
		return editor.commit();
	}

	public static String getString(Context context, String key) {
		// Returns null when the key has never been written.
		return getString(context, key, null);
	}

	public static String getString(Context context, String key, String defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		return settings.getString(key, defaultValue);
	}

	public static boolean putInt(Context context, String key, int value) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		return editor.commit();
	}

	public static int getInt(Context context, String key) {
		// -1 is the absent-key default, so a stored -1 cannot be told apart from a missing entry.
		return getInt(context, key, -1);
	}

	public static int getInt(Context context, String key, int defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		// If the key holds a value of another type, SharedPreferences throws ClassCastException
		// instead of returning the default.
		return settings.getInt(key, defaultValue);
	}

	public static boolean putLong(Context context, String key, long value) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(key, value);
		return editor.commit();
	}

	public static long getLong(Context context, String key) {
		return getLong(context, key, -1);
	}

	public static long getLong(Context context, String key, long defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		return settings.getLong(key, defaultValue);
	}

	public static boolean putFloat(Context context, String key, float value) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat(key, value);
		return editor.commit();
	}

	public static float getFloat(Context context, String key) {
		// The int -1 is widened to -1.0f as the absent-key default.
		return getFloat(context, key, -1);
	}

	public static float getFloat(Context context, String key, float defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		return settings.getFloat(key, defaultValue);
	}

	public static boolean putBoolean(Context context, String key, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		return editor.commit();
	}

	/**
	 * 删除第一次登陆的key
	 */
	public static void removeKey(Context context) {
		// Deleting the entry makes isFirstLogin fall back to its default of true again.
		remove(context,IS_FIRST_LOGIN);
	}

	private static void remove(Context context,String key){
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(key);
		// The commit result is dropped, so a failed delete goes unnoticed.
		editor.commit();
	}

	public static boolean getBoolean(Context context, String key) {
		return getBoolean(context, key, false);
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		return settings.getBoolean(key, defaultValue);
	}

	public static void setSharePermission(Context mContext, boolean b){
		// Uses a literal key not among the constants; isSharePermission treats an unset value as
		// true.
		putBoolean(mContext,"share_protocol",b);
	}
	public static boolean isSharePermission(Context mContext){
		return getBoolean(mContext,"share_protocol",true);
	}


    /**
     * 获取是否允许非wifi上传视频
     */
	public static boolean isNotWifiCanUpload(Context context){
		// Unset means false, so uploads off wifi stay disallowed until
		// setNotWifiCanUpload(context, true) runs.
		return getBoolean(context,NOT_WIFI_ALLOW_UPLOAD,false);
	}

    /**
     * 保存是否允许非wifi上传视频
     */
	public static void setNotWifiCanUpload(Context context,boolean canUpload){
		putBoolean(context,NOT_WIFI_ALLOW_UPLOAD,canUpload);
	}

    /**
     * 获取是否自动上传未完成的文件
     */
	public static boolean isAutoUploadUnfinishedFile(Context context){
		// Unset means true, unlike the non-wifi upload flag.
		return getBoolean(context,AUTO_UPLOAD_UNFINISHED_FILE,true);
	}

    /**
     * 保存是否自动上传未完成的文件
     */
	public static void setAutoUploadUnfinishedFile(Context context,boolean canAutoUpload){
		putBoolean(context,AUTO_UPLOAD_UNFINISHED_FILE,canAutoUpload);
	}

	/**
	 * 第一次注册
	 * @param context
	 */
	public static void firstRegister(Context context){
		// The stored flag means still first, so marking registration done writes false, and the
		// default true in isFirstRegister covers the never-set case.
		putBoolean(context,IS_FIRST_REGISTER,false);
	}
	/**
	 * 是否第一次注册
	 * @param context
	 * @return
     */
	public static boolean isFirstRegister(Context context){
		return 	getBoolean(context,IS_FIRST_REGISTER,true);
	}

	/**
	 * 第一次登录
	 * @param context
	 */
	public static void firstLogin(Context context){
		// Same inverted storage as firstRegister: false after this call, true while the key is
		// absent or after removeKey.
		putBoolean(context,IS_FIRST_LOGIN,false);
	}

	/**
	 * 是否第一次登录
	 * @param context
	 * @return
     */
	public static boolean isFirstLogin(Context context){
		return 	getBoolean(context,IS_FIRST_LOGIN,true);
	}

	/**
	 * 设置悬浮球的位置信息
	 * @param context
	 * @param isLeft
     */
	public static void saveFloatViewLocation(Context context,boolean isLeft){
		// true stands for the left side; an unset value reads as false.
		putBoolean(context,FLOAT_VIEW_LOCATION,isLeft);
	}

	/**
	 * 获取悬浮球位置信息
	 * @param context
	 * @return
     */
	public static boolean getFloatViewLocation(Context context){
		return 	getBoolean(context,FLOAT_VIEW_LOCATION,false);
	}

	/**
	 * 设置APPID key
	 */
	public static void saveSdkAppToken(Context context,String appId,String appKey){
		 // TextUtils.isEmpty is true for null and "", so a null id is stored as "" and never
		 // reaches putString as null.
		 putString(context,SDK_APP_ID, TextUtils.isEmpty(appId)?"":appId);
		 putString(context,SDK_APP_KEY, TextUtils.isEmpty(appKey)?"":appKey);
	}
	public static String getAppId(Context context) {
		String appId="";
		// The getters default to "", so a saved empty id and a missing one both come back as "".
		if(context instanceof LYContext) {
			appId = getString(((LYContext) context).getContainerContext(), SDK_APP_ID,"");
		}else appId = getString(context, SDK_APP_ID,"");
		return appId;
	}
	public static String getAppKey(Context context) {
		String appKey="";
		if(context instanceof LYContext) {
			appKey = getString(((LYContext) context).getContainerContext(), SDK_APP_KEY,"");
		}else appKey = getString(context, SDK_APP_KEY,"");
		return appKey;
	}


	/**
	 * 设置channel的id和 key
	 * @param context
	 * @param channelId
	 * @param channelKey
     */
	public static void saveSdkAppChannel(Context context,String channelId,String channelKey){
		// Null or empty channel values are stored as "", as in saveSdkAppToken.
		putString(context,SDK_CHANNEL_ID, TextUtils.isEmpty(channelId)?"":channelId);
		putString(context,SDK_CHANNEL_KEY, TextUtils.isEmpty(channelKey)?"":channelKey);
	}

	public static String getChannelId(Context context){
		String channelId="";
		if(context instanceof LYContext)
		{
			// With no saved channel id the default is the largest int value, as a string.
			channelId = PreferencesUtils.getString(((LYContext) context).getContainerContext(), SDK_CHANNEL_ID, String.valueOf(Integer.MAX_VALUE));
		}else channelId = PreferencesUtils.getString(context, SDK_CHANNEL_ID, String.valueOf(Integer.MAX_VALUE));
		return channelId;
	}

	public static String getChannelKey(Context context){
		String channelKey="";
		if(context instanceof LYContext)
		{
			// With no saved key the literal string YOUR_CHANNEL_KEY is returned, not "".
			channelKey = PreferencesUtils.getString(((LYContext) context).getContainerContext(), SDK_CHANNEL_KEY, "YOUR_CHANNEL_KEY");
		}else channelKey = PreferencesUtils.getString(context, SDK_CHANNEL_KEY, "YOUR_CHANNEL_KEY");
		return channelKey;
	}

	/**
	 * 根据md5key保存游戏id
	 * @param context
	 * @param md5key
	 * @param gameId
	 */
	public static void saveGameId(Context context, String md5key, int gameId){
		// md5key is used directly as the preference key, in the same file as the fixed keys above.
		putInt(context, md5key, gameId);
	}

	/**
	 * 获取md5key对应的游戏id
	 * @param context
	 * @param md5key
     * @return
     */
	public static int getGameId(Context context, String md5key){
		// 0 means no game id saved, not the -1 default of getInt(context, key).
		return getInt(context,md5key,0);
	}

	public static void saveDownloadInfo(Context context, long downId, int cid) {
		Gson gson = new Gson();
		// getString returns null when nothing is saved, and Gson.fromJson of null returns null,
		// which the check below turns into an empty map.
		Map<Integer, Long> map = gson.fromJson(PreferencesUtils.getString(context, DOWNLOAD_INFO), new TypeToken<Map<Integer, Long>>() {}.getType());
		if (map == null) {
			map = new HashMap<>();
		}
		// A repeated cid replaces its earlier id: with {"3":42} saved, saveDownloadInfo(ctx, 57,
		// 3) stores {"3":57}.
		map.put(cid, downId);
		// The whole map is serialized and rewritten on every call.
		PreferencesUtils.putString(context, DOWNLOAD_INFO, gson.toJson(map));
	}

	public static long getDownloadID(Context context, int cid) {
		Gson gson = new Gson();
		Map<Integer, Long> map = gson.fromJson(PreferencesUtils.getString(context, DOWNLOAD_INFO), new TypeToken<Map<Integer, Long>>() {}.getType());
		// 0 is returned both when nothing is saved and when this cid has no entry.
		return map == null || !map.containsKey(cid) ? 0 : map.get(cid);
	}

	public static void removeDownloadInfo(Context context) {
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(
				Context.DOWNLOAD_SERVICE);
		Gson gson = new Gson();
		Map<Integer, Long> map = gson.fromJson(PreferencesUtils.getString(context, DOWNLOAD_INFO), new TypeToken<Map<Integer, Long>>() {}.getType());
		// Only entries copied into tmpMap survive; the saved map is replaced by it at the end, so
		// with nothing saved the key ends up holding {}.
		Map<Integer, Long> tmpMap = new HashMap<>();
		if (map != null) {
			for (Integer cid : map.keySet()) {
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(map.get(cid));
				Cursor cursor = null;
				try {
					cursor = downloadManager.query(query);
					// An id DownloadManager no longer knows gives an empty cursor, so that entry
					// is dropped as well.
					if (cursor.getCount() > 0) {
						cursor.moveToNext();
						int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
						// 保留未成功也未失败的下载记录
						if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED) {
							tmpMap.put(cid, map.get(cid));
						}
					}
				} catch (Exception e) {
					// A failed query is logged and its cid is dropped, because it never reaches
					// tmpMap.
					LogUtils.e(LogUtils.getStackTraceString(e));
				} finally {
					if (cursor != null) {
						// The cursor is closed in finally, so it is released even when the query
						// or a column read throws.
						cursor.close();
					}
				}
			}
		}
		PreferencesUtils.putString(context, DOWNLOAD_INFO, gson.toJson(tmpMap));
	}

	public static void setVisible3GTips(Context context, boolean isVisible) {
		putBoolean(context, SHOW_3G_TIPS, isVisible);
	}

	public static boolean isVisible3GTips(Context context) {
		// Unset means true, so the tips show until setVisible3GTips stores false.
		return getBoolean(context, SHOW_3G_TIPS, true);
	}
}
