/*
 * Process-wide entry point that owns one ImageCache in the "image" directory. Each loadImage call
 * builds a new ImageLoadTask on that shared cache and starts it, so every load uses the same
 * memory and disk tiers and finishes through the view or the listener.
 */
package com.meltavex.rmob.base.network.image;

import android.content.Context;
import android.widget.ImageView;

/**
 * to load image from internet to cache
 */
public class SyncImageLoader {

    private ImageCache mImageCache;
    private ImageLoadTask mLoadTask;
    private Context mContext;
    private static SyncImageLoader sInstance = null;
    private final static String IMAGE_DIR = "image";

    private SyncImageLoader(Context context) {
        mContext = context;
        mImageCache = new ImageCache(context, IMAGE_DIR);
    }

    /**
     * Double-checked lazy creation: the context given on the first call is kept for the life of
     * the process, and contexts passed later are ignored.
     */
    public static SyncImageLoader getInstance(Context context) {
        if (sInstance == null) {
            synchronized (SyncImageLoader.class) {
                if (sInstance == null) {
                    sInstance = new SyncImageLoader(context);
                }
            }
        }
        return sInstance;
    }

    public void loadImage(String imageUrl, ImageView imageView) {
        // mLoadTask holds only the most recent task; earlier tasks keep running.
        mLoadTask = new ImageLoadTask(mContext,imageView,mImageCache );
        mLoadTask.execute(imageUrl);
    }
    
    public void loadImage(String imageUrl, ImageLoadListener listener) {
    	mLoadTask = new ImageLoadTask(mContext, mImageCache, listener);
		mLoadTask.execute(imageUrl);
	}
}
