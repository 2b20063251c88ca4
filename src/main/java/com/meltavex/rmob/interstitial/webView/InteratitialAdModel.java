/*
 * Carries an interstitial ad's standard width and height alongside BaseAdModel's fields.
 */
package com.meltavex.rmob.interstitial.webView;

import com.meltavex.rmob.base.data.BaseAdModel;

public class InteratitialAdModel extends BaseAdModel {

	/*标准广告宽度*/
	public int adWidth;
	/*标准广告高度*/
	public int adHeight;
}
