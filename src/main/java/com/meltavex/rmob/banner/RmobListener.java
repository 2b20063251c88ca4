package com.meltavex.rmob.banner;

/**
 * 广告监听器
 * 
 * 
 */
public interface RmobListener {

	/**
	 * 广告请求失败回调
	 * 
	 * @param message
	 *            错误信息
	 */
	void onFail(String message);

	/**
	 * 广告展示回调
	 * 
	 * @param count
	 *            广告展示次数，从1开始
	 */
	void onShow(int count);

}
