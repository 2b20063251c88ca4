/*
 * Public entry point for interstitial ads. The constructor resolves the app id from its argument
 * or from the "rmob_appid" manifest meta-data, records it, checks the required permissions and
 * only then creates RmobInterstitialService. load, isReady, show, showAdOlny and setAdListener all
 * forward to that service. When initialisation stops early the service stays null, so every later
 * call does nothing and isReady returns false.
 */
package com.meltavex.rmob.interstitial;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.meltavex.rmob.base.manager.AdManager;
import com.meltavex.rmob.base.utils.Methods;
import com.meltavex.rmob.base.utils.RmobApplicationUtil;
import com.meltavex.rmob.base.utils.RmobDeviceInfo;
import com.meltavex.rmob.interstitial.service.RmobInterstitialService;

public class RmobScreen {

	private RmobInterstitialService mService;
	private final String[] PERMISSION_LIST =
	{
		"android.permission.INTERNET",
		"android.permission.ACCESS_NETWORK_STATE",
		"android.permission.ACCESS_WIFI_STATE",
		"android.permission.READ_PHONE_STATE",
		"android.permission.WRITE_EXTERNAL_STORAGE",
	};
	
	/**
	 * 
	 * @param activity  上下文
	 * @param isTest    是否测试模式
	 * @param pid       广告位标识
	 */
	public RmobScreen(Activity activity, Boolean isTest,String pid){
		// An empty app id makes initialRmob fall back to the manifest meta-data.
		initialRmob(activity, "", isTest, pid);
		
	}
	
	public RmobScreen(Activity activity, Boolean isTest,String appid, String pid){
		
		initialRmob(activity, appid, isTest, pid);
		
	}
	
	private void initialRmob(Activity activity, String appid, Boolean isTest, String pid){
		String appid_string = "";
		if(TextUtils.isEmpty(appid)){
			
			appid_string = Methods.getAppLicationMetaData(activity, "rmob_appid");
		    
		}else{
			
			appid_string = appid;
		}
		if(TextUtils.isEmpty(appid_string)){
			Log.e(RmobApplicationUtil.APP_NAME,"初始化失败，请检查传入参数是否正确！");
			return ;
		}
		// The app id is stored in AdManager before the permission check, so it is set even when
		// initialisation then stops.
		AdManager.getInstance(activity).setAdAppId(appid_string);
		boolean isPermit = RmobApplicationUtil.checkApplictionPermissions(
				activity, PERMISSION_LIST);
		if (!isPermit) {
			Log.e(RmobApplicationUtil.APP_NAME,"请添加相关权限");
			return;
		}
		// The service takes the test flag as the string "1" or "0".
		String isTestService = isTest ? "1"
				: "0";
		// Read later when RmobAdAcitivity builds download info.
		RmobDeviceInfo.mAppId = appid_string;
		
		mService = new RmobInterstitialService(activity, pid, isTestService);
		
	}
	
	/**
	 * 加载广告
	 */
	public void load(){
		if(mService != null){
			
			mService.load();
		}
	}

	/**
	 * 判断广告是否准备就绪
	 */
	public boolean isReady(){
		
		if(mService != null){
			
			return mService.isReady();
			
		}
		return false;
	}
	
	/**
	 * 显示插屏广告
	 */
	public void show(){
		if(mService != null){
			
			mService.showInterstitialAd();
		}
	}
	
	/**
	 * 只显示
	 */
	public void showAdOlny()
	{
		if(mService != null){
		
			mService.showInterstitialAdOnly();
		}
	}
	/**
	 * 插屏广告回调监听
	 */
	public void setAdListener(RmobScreenListener listener)
	{
		// The listener is set only if initialisation succeeded; it must be called after
		// construction.
		if(mService != null){
			
			mService.setInterstitialListener(listener);
		}
	}
	

}
