/*
 * Picks a cache folder for the SDK and returns a File for a named entry inside it.
 */
package com.meltavex.rmob.base.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 缓存目录工具
 */
public class FileHolderUtils {

	/**
	 * The external cache folder while storage is mounted, else the internal one; name is the
	 * sub folder inside it.
	 */
	public static File getDiskCacheDir(Context context, String name) {
		File cacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = context.getExternalCacheDir();
		}
		// This also covers storage that reports mounted while getExternalCacheDir returns null.
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		// Only the File object is built; nothing is created on disk here.
		return new File(cacheDir, name);
	}
}
