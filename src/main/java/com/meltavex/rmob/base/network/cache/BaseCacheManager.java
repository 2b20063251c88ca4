/*
 * Keeps downloaded resources in a DiskLruCache in an app cache folder, keyed by the MD5 of each
 * URL, with one file per key and a 10 MB cap. Subclasses supply read and store. The base class
 * opens the cache and handles removal, size, flush, close and clear, and each of these does
 * nothing when the open failed and the field is null.
 */
package com.meltavex.rmob.base.network.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.jakewharton.disklrucache.DiskLruCache;
import com.meltavex.rmob.base.utils.FileHolderUtils;
import com.meltavex.rmob.base.utils.RmobApplicationUtil;
import com.meltavex.rmob.base.utils.RmobSecureKits;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 下载资源的缓存管理
 *
 */
public abstract class BaseCacheManager {

	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes; DiskLruCache evicts least recently used entries once
	 * the total goes past this.
	 */
	protected static final int CACHE_SIZE = 10 * 1024 * 1024; // 下载文件的最大容量
	protected static final int CACHE_COUNT_PER_KEY = 1; // 一个key最多对应的文件数
	protected static final int BUFFER_SIZE = 8 * 1024;

	/**
	 * Null where the cache folder could not be opened: nothing is cached then.
	 */
	protected DiskLruCache mImageDiskCache;

	public BaseCacheManager(Context context,
			String cacheFileName) {
		File diskCacheDir = FileHolderUtils.getDiskCacheDir(context, cacheFileName);
		// The app version is passed to DiskLruCache.open, which discards existing entries when the
		// version differs from the one stored on disk.
		int appVersion = RmobApplicationUtil.getApplicationVersion(context);
		try {
			mImageDiskCache = DiskLruCache.open(diskCacheDir, appVersion,
					CACHE_COUNT_PER_KEY, CACHE_SIZE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除固定Url对应的资源
	 * 
	 * @param url
	 */
	public synchronized void remove(String url) {
		String key = createCacheKey(url);
		if (mImageDiskCache == null) {
			return;
		}
		try {
			mImageDiskCache.remove(key);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public abstract Object read(String url);

	/**
	 * 将资源和对应Url保存入缓存文件
	 * 
	 * @param url
	 * @param mInputStream
	 */
	public abstract Bitmap store(String url, InputStream mInputStream);

	/**
	 * Hashing gives every URL a fixed-length key, and the same URL always maps to the same entry.
	 */
	protected String createCacheKey(String url) {
		return RmobSecureKits.MD5.getMD5(url);
	}

	public long getCacheSize() {
		// Reports 0 when the cache never opened.
		return mImageDiskCache == null ? 0 : mImageDiskCache.size();
	}

	public void flush() {
		if (mImageDiskCache == null) {
			return;
		}
		try {
			mImageDiskCache.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		// The isClosed check keeps a second close call from reaching DiskLruCache.
		if (mImageDiskCache != null && !mImageDiskCache.isClosed()) {
			try {
				mImageDiskCache.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void clear() {
		// DiskLruCache.delete closes the cache and removes its files, so this instance cannot
		// store again afterwards; the call is skipped when the size is 0.
		if (mImageDiskCache != null && mImageDiskCache.size() > 0) {
			try {
				mImageDiskCache.delete();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
