/*
 * Computes a file's MD5 as a 32-character lowercase hex string by streaming the file through
 * MessageDigest in 8 KB reads. The String overload maps a null path to null and otherwise
 * delegates to the File overload.
 */
package com.ZaldaTo.rec.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 文件 MD5 工具类
 */
public class MD5Utils {

	public static String getFileMd5(String path) {
		return (path == null) ? null : getFileMd5(new File(path));
	}

	/**
	 * 文件内容的 MD5（小写十六进制）。文件不存在返回 ""：发布不存在的文件时 ShareManager 以它作视频 ID
	 * （null 不能作数据库查询参数或 Map 的键）。读取失败返回 null。
	 */
	public static String getFileMd5(File file) {
		if (file == null || !file.isFile()) {
			return "";
		}
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				// b & 0xff gives a value from 0 to 255, and %02x prints it as exactly two digits,
				// for example 0x0a as "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			LogUtils.e("getFileMd5 failed. " + e.getMessage());
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
