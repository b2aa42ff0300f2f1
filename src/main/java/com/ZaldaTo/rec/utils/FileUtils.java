/*
 * File helpers. createDir makes a directory tree and reports whether it exists afterwards.
 * unZipFile streams each zip entry into a file under a target directory, reusing one 8 KB buffer.
 */
package com.ZaldaTo.rec.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 文件操作工具类
 */
public class FileUtils {

	/**
	 * 创建目录（包括父目录），目录最终存在则返回 true。
	 */
	public static boolean createDir(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		File dir = new File(path);
		// isDirectory is checked first so an existing directory counts as success, since mkdirs
		// returns false when it created nothing. A plain file at the path yields false.
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * 把 zip 流中的每一项解压到 destDir，需要的父目录一并创建。流在结束时关闭。
	 */
	public static void unZipFile(InputStream in, String destDir) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parents are made even when the archive has no directory entry for them.
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					int len;
					// read returns -1 at the end of the current entry, not the whole archive, so
					// each inner loop copies exactly one file.
					while ((len = zip.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			// Closing the ZipInputStream also closes the caller's stream.
			zip.close();
		}
	}
}
