/*
 * Keeps downloaded images in two tiers: a map of soft references in memory, and the disk LRU cache
 * set up by the base class. store copies a response stream into a disk entry, drops any stale
 * memory entry and then calls read, which decodes the bitmap from disk and remembers it in memory.
 * read looks in memory first and goes to disk only when the entry is missing or its bitmap has
 * been collected. Both methods are synchronized, and read runs inside store under the same
 * reentrant lock.
 */
package com.meltavex.rmob.base.network.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.meltavex.rmob.base.network.cache.BaseCacheManager;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * image cache
 */
public class ImageCache extends BaseCacheManager {

    /**
     * Keyed by cache key, not URL; values can be cleared by the collector under memory pressure.
     */
    private Map<String, SoftReference<Bitmap>> mImageMemoryCache;

    public ImageCache(Context context, String dir) {
        super(context, dir);
        mImageMemoryCache = new HashMap<String, SoftReference<Bitmap>>();
    }


    @Override
    public synchronized Bitmap store(String url, InputStream inputStream) {
        OutputStream outputStream = null;
        DiskLruCache.Editor editor = null;
        // store and read derive the key from the URL in the same way, so the entry written here is
        // the one read finds.
        String key = createCacheKey(url);
        if (mImageDiskCache == null) {
            // nothing is cached: the image is decoded from the stream alone
            return BitmapFactory.decodeStream(inputStream);
        }
        try {
            editor = mImageDiskCache.edit(key);
            outputStream = editor.newOutputStream(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If opening the editor threw, nothing is cached, the stream is left unread and the caller
        // gets null.
        if (outputStream == null) {
            return null;
        }

        BufferedInputStream in = new BufferedInputStream(inputStream, BUFFER_SIZE);
        BufferedOutputStream out = new BufferedOutputStream(outputStream, BUFFER_SIZE);
        int result = 0;
        try {
            // Copies one byte at a time through buffered streams; the finally block closes both
            // streams and commits even when the copy stopped on an error.
            while ((result = in.read()) != -1) {
                out.write(result);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                // Committed only after out is closed, so the bytes still held in the buffered
                // stream are flushed into the entry first.
                editor.commit();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //从磁盘缓存解码，同时添加到内存缓存
        mImageMemoryCache.remove(key);
        // Passes the URL, not the key, because read derives the key from its argument itself.
        return read(url);
    }


    @Override
    public synchronized Bitmap read(String key) {
        Bitmap bitmap = null;
        // Callers pass a URL; the argument is turned into a cache key here.
        key = createCacheKey(key);
        if (mImageMemoryCache.containsKey(key)) {
            SoftReference<Bitmap> imageCache = mImageMemoryCache.get(key);
            bitmap = imageCache.get();
            // a bitmap the collector took is decoded from disk again
            if (bitmap != null) {
                return bitmap;
            }
        }
        if (mImageDiskCache == null) {
            return null;
        }
        DiskLruCache.Snapshot snapshot;
        try {
            snapshot = mImageDiskCache.get(key);
            if (snapshot != null) {
                InputStream in = snapshot.getInputStream(0);
                bitmap = BitmapFactory.decodeStream(in);
                // The snapshot is closed after decoding, so the entry's stream is released.
                snapshot.close();
            }
            // A missing disk entry or data that can't be decoded gives null, and nothing is put in
            // memory.
            if (bitmap == null) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        // A bitmap decoded from disk is remembered in memory, so the next read skips the disk.
        SoftReference<Bitmap> imageCache = new SoftReference<Bitmap>(bitmap);
        mImageMemoryCache.put(key, imageCache);
        return bitmap;
    }

}
