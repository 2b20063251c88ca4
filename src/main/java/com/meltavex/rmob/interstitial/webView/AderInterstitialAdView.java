/*
 * A RelativeLayout container for an interstitial ad that passes its configuration changes and its
 * detachment from the window to one listener set through setAdViewListener. It returns true for
 * every touch that reaches it, so those touches are not passed on to views behind the ad.
 */
package com.meltavex.rmob.interstitial.webView;

import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.meltavex.rmob.base.utils.RmobLogUtils;

/**
 * 广告view，用于容纳广告view
 *
 */
public class AderInterstitialAdView extends RelativeLayout {
	
	/**
	 * Null until setAdViewListener is called; while it is null, both overridden callbacks only run
	 * the superclass behaviour.
	 */
	private AderInterstitialAdViewListener mAdViewListener;
	private Context mContext;
	
	public AderInterstitialAdView(Context context) {
		super(context);
		mContext = context;
	}
	
	/**
	 * 设置AdViewListener，主要用来处理Detach时的事件通信
	 * @param listener
	 */
	public void setAdViewListener(AderInterstitialAdViewListener listener) {
		mAdViewListener = listener;
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mAdViewListener != null) {
			mAdViewListener.onConfigurationChanged(newConfig);
		}
	}
	
	/**
	 * detach时保护现场
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		RmobLogUtils.i("Ad InterstitialAdView onDetachedFromWindow ----->");
		if (mAdViewListener != null) {
		   mAdViewListener.onDetachInterstitialAd(this);
		}
	}
	
	/**
	 * 用来拦截广告点击，屏蔽广告后面的所有touch
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true marks each touch that reaches this container as consumed, so it does not
		// fall through to whatever lies under the interstitial.
		return true;
	}
	
	public static interface AderInterstitialAdViewListener {
		public void onDetachInterstitialAd(AderInterstitialAdView view);
		public void onConfigurationChanged(Configuration newConfig);
	}
}
