/*
 * Receives the outcome of an image load started with a listener instead of a view.
 */
package com.meltavex.rmob.base.network.image;

import android.graphics.Bitmap;

public interface ImageLoadListener {
	
	/**图片加载成功*/
	public void loadSuccess(Bitmap bitmap);
	/**图片加载失败*/
	public void loadFailed(String errMsg);
}
