/*
 * Runs the main game activity on the Cocos2d-x base and loads the native game library when the
 * class is first used. onCreate sets up sharing, two interstitial ad providers and analytics. The
 * ad objects and the context are kept in static fields so that the static loadAD and showAD can
 * reach them without an instance. loadAD asks one provider to load, and onReady shows that ad once
 * it has loaded; showAD goes through a Handler to show or reload the other provider's ad.
 */
package com.meltavex.breakpassword;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.domob.android.ads.AdManager;
import cn.domob.android.ads.InterstitialAd;
import cn.domob.android.ads.InterstitialAdListener;

import com.quick2dx.sdk.UmengShareSDK;
import com.meltavex.breakpassowrd.umenganaltytics.utils.AnaltyticsUtils;
import com.meltavex.rmob.interstitial.RmobScreen;
import com.meltavex.rmob.interstitial.RmobScreenListener;
import com.umeng.analytics.MobclickAgent;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Breakpassword extends Cocos2dxActivity implements RmobScreenListener{
	UmengShareSDK shareSDK;
	/**
	 * Passed as the testMode argument when the RmobScreen interstitial is created.
	 */
	private final static Boolean TEST_MODE = true;
	
	private static RmobScreen mRmobInterstitialAd;
	private static InterstitialAd mDomobInterstitialAd;
	private static Context mContext;
	
	static {
        System.loadLibrary("game"); 
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//umeng api
        shareSDK = UmengShareSDK.getInstance();
        shareSDK.init(this);  
        
        // The Domob ad starts loading here so that showAD can usually find it ready; mContext is
        // set only after these calls, so showAD must not run until onCreate returns.
        initDomobAd();
        initInterstitialAd(TEST_MODE);
        AnaltyticsUtils.init(this);
        mContext = this;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards results so the sharing SDK can finish flows it started from this activity.
		shareSDK.onActivityResult(requestCode, resultCode, data);
	}
	
	//shows the interstitial ad if it is ready, otherwise loads it again
		private static Handler mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				if(mDomobInterstitialAd!=null){
					if(mDomobInterstitialAd.isInterstitialAdReady())
						mDomobInterstitialAd.showInterstitialAd(mContext);
					else
						mDomobInterstitialAd.loadInterstitialAd();
				}
				
			}
		};
		
	
	private void initInterstitialAd(Boolean testMode) {
		//创建
		// The SDK takes this activity as its listener.
		mRmobInterstitialAd = new RmobScreen(this, testMode, "RMOB_APP_KEY_PLACEHOLDER", "RMOB_AD_ID_PLACEHOLDER");
	}
	
	@Override
	public void onReady() {
		// Shows as soon as loading finishes, so loadAD also displays the ad: the SDK has already
		// attached and loaded it, and showAdOlny makes it visible.
		mRmobInterstitialAd.showAdOlny();
	}
	
	@Override
	public void onFail(String msg) {
		
	}
	
	@Override
	public void onDismiss() {
		
	}
	
	private void initDomobAd() {
		// Each dismissal reloads the ad below so that a later showAD can show a fresh one;
		// landing-page opens and clicks are counted as analytics events.
		mDomobInterstitialAd = new InterstitialAd(this,"DOMOB_PUBLISHER_ID_PLACEHOLDER","DOMOB_PLACEMENT_ID_PLACEHOLDER");
		mDomobInterstitialAd.setInterstitialAdListener(new InterstitialAdListener() {
			
			@Override
			public void onLandingPageOpen() {
				AnaltyticsUtils.countADTime();
				
			}
			
			@Override
			public void onLandingPageClose() {
				
			}
			
			@Override
			public void onInterstitialAdReady() {
				
			}
			
			@Override
			public void onInterstitialAdPresent() {
				
			}
			
			@Override
			public void onInterstitialAdLeaveApplication() {
				
			}
			
			@Override
			public void onInterstitialAdFailed(AdManager.ErrorCode errorCode) {
				
			}
			
			@Override
			public void onInterstitialAdDismiss() {
				mDomobInterstitialAd.loadInterstitialAd();
				
			}
			
			@Override
			public void onInterstitialAdClicked(InterstitialAd ad) {
				AnaltyticsUtils.clickADTime();
				
			}
		});
		
		mDomobInterstitialAd.loadInterstitialAd();
	}
	
	/**
	 * Needs onCreate to have run first, since mRmobInterstitialAd is null until then; the ad is
	 * shown from onReady once it has loaded.
	 */
	public static void loadAD(){
		mRmobInterstitialAd.load();
	}
	
	/**
	 * Sends an empty message so that the show-or-load choice runs in mHandler.handleMessage on the
	 * handler's thread rather than the caller's.
	 */
	public static void showAD() {
			mHandler.sendMessage(new Message());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the call in onPause so the analytics SDK sees when this activity enters and
		// leaves the foreground.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
