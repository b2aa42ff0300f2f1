/*
 * Static helpers that answer device questions (storage mounted, permission held, network state,
 * API level, ABI, free space) and build video thumbnails. Both network checks share
 * getActiveNetworkInfo, which yields null when there is no connectivity service or no active
 * network. Thumbnails take two steps: createVideoThumbnail(String) grabs one frame as a Bitmap,
 * and the two-argument form compresses that frame to a JPEG beside the video, at the path
 * getThumbnailFile derives. Failures are logged through LogUtils and come back as null or 0
 * instead of exceptions.
 */
package com.ZaldaTo.rec.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 设备、网络和视频缩略图相关的工具类
 */
public class AndroidUtils {

	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isConnect(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * 有网络连接，并且是 WIFI 或者允许非 WIFI 网络时返回 true。
	 */
	public static boolean checkNetWork(Context context, boolean notWifiAllowed) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// Example: connected mobile data with notWifiAllowed false gives false, and the same
		// network with true gives true. No active network, or one that is not connected, gives
		// false either way.
		return info != null && info.isConnected()
				&& (info.getType() == ConnectivityManager.TYPE_WIFI || notWifiAllowed);
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return (cm == null) ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * 录屏从 Android 4.3 (JELLY_BEAN_MR2, API 18) 开始支持。
	 */
	public static boolean isSysVersionSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	public static boolean isArmeabiV7aNeon() {
		// Returns true as soon as any listed ABI is armeabi-v7a or arm64-v8a. A device that lists
		// only x86 or armeabi returns false.
		for (String abi : Build.SUPPORTED_ABIS) {
			if ("armeabi-v7a".equals(abi) || "arm64-v8a".equals(abi)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 外部存储的可用空间（MB），无法读取时返回 0。
	 */
	public static long getSDAvailableSize() {
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Integer division drops the remainder, so 1,572,864 free bytes (1.5 MB) report as 1.
			return stat.getAvailableBytes() / (1024 * 1024);
		} catch (Exception e) {
			LogUtils.w("getSDAvailableSize failed. " + e.getMessage());
			return 0;
		}
	}

	/**
	 * 取视频的一帧作为缩略图，文件不存在或取帧失败返回 null。
	 */
	public static Bitmap createVideoThumbnail(String path) {
		// Checking isFile first keeps a missing path or a directory away from the retriever.
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			// With no time given, the retriever picks the frame itself. A null result reaches
			// callers, who treat it as failure.
			return retriever.getFrameAtTime();
		} catch (Exception e) {
			LogUtils.w("createVideoThumbnail failed. " + e.getMessage());
			return null;
		} finally {
			try {
				// Runs after both success and failure; its own exceptions are dropped so they
				// cannot replace the value already being returned.
				retriever.release();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 把缩略图存成视频旁边的 <视频名去掉扩展名>.jpg，返回图片路径；取不到帧时返回 null。
	 * overwrite: true 时总是重新取帧；false 时已有的缩略图直接返回。
	 */
	public static String createVideoThumbnail(String path, boolean overwrite) {
		if (path == null) {
			return null;
		}
		File thumb = getThumbnailFile(new File(path));
		// With overwrite false, an existing image is returned without opening the video at all.
		if (!overwrite && thumb.isFile()) {
			return thumb.getAbsolutePath();
		}
		Bitmap bitmap = createVideoThumbnail(path);
		if (bitmap == null) {
			return null;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(thumb);
			// JPEG at quality 80 of 100. FileOutputStream truncates any older file of the same
			// name.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			return thumb.getAbsolutePath();
		} catch (Exception e) {
			LogUtils.w("save thumbnail failed. " + e.getMessage());
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 新录制或新发现的视频：重新生成缩略图（同名文件可能是旧视频留下的）。
	 */
	public static String getVideoThumbnail(String path) {
		return createVideoThumbnail(path, true);
	}

	private static File getThumbnailFile(File video) {
		String name = video.getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading-dot name whole. "clip.mp4" becomes "clip.jpg", "a.b.mp4" becomes
		// "a.b.jpg", ".hidden" becomes ".hidden.jpg" and "noext" becomes "noext.jpg".
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		// For a bare file name getParentFile is null, and new File(null, child) then resolves the
		// image relative to the current directory.
		return new File(video.getParentFile(), name + ".jpg");
	}
}
