/*
 * Callbacks for interstitial ads: ready, dismissed after showing, or failed with message.
 */
package com.meltavex.rmob.interstitial;

public interface RmobScreenListener {

	
	/**
	 * 广告准备就绪时回调
	 */
	void onReady();
	
	/**
	 * 广告播放关闭时回调
	 */
	void onDismiss();
	
	/**
	 * 广告获取失败
	 */
	void onFail(String msg);
}
