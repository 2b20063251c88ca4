/*
 * A banner container view that stays hidden until an ad service is started on it. startService
 * takes the app id from its argument or else from the manifest meta-data key rmob_appid, records
 * it in AdManager and RmobDeviceInfo, checks the required permissions, and hands positionId, a
 * mode string and this view to AderBannerService. That service adds the ad view and makes this
 * layout visible. Window visibility changes and the listener pass straight to the service, which
 * decides whether to pause, resume or stop.
 */
package com.meltavex.rmob.banner;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.meltavex.rmob.banner.service.AderBannerService;
import com.meltavex.rmob.base.manager.AdManager;
import com.meltavex.rmob.base.utils.Methods;
import com.meltavex.rmob.base.utils.RmobApplicationUtil;
import com.meltavex.rmob.base.utils.RmobDeviceInfo;
import com.meltavex.rmob.base.utils.RmobLogUtils;

public class RmobSDKView extends RelativeLayout {
	/**
	 * Every entry must be granted, as judged by RmobApplicationUtil, or startService logs an error
	 * and returns before anything starts.
	 */
	private final String[] PERMISSION_LIST = { "android.permission.INTERNET",
			"android.permission.ACCESS_NETWORK_STATE",
			"android.permission.ACCESS_WIFI_STATE",
			"android.permission.READ_PHONE_STATE",
			"android.permission.WRITE_EXTERNAL_STORAGE" };

	private Context mContext = null;
	private AderBannerService mBannerService = null;

	public RmobSDKView(Context context) {
		super(context);
		mContext = context;
		// Hidden at construction; AderBannerService.startService makes it visible after adding its
		// ad view, and stopService hides it again.
		setVisibility(GONE);
		initBannerService(context);
	}

	public RmobSDKView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setBackgroundColor(Color.TRANSPARENT);
		setVisibility(GONE);
		initBannerService(context);
	}

	public RmobSDKView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setVisibility(GONE);
		initBannerService(context);
	}

	private void initBannerService(Context context) {
		mBannerService = new AderBannerService(context);
	}

	/**
	 * 启动服务
	 * 
	 * @param appId
	 * @param positionId
	 * @param isTest
	 */
	public void startService(String appId, String positionId, Boolean isTest) {
		if (TextUtils.isEmpty(appId)) {
			// The two-argument overload always passes an empty id, so it always reaches this
			// manifest lookup.
			appId = Methods.getAppLicationMetaData(mContext, "rmob_appid");
		}

		if(TextUtils.isEmpty(appId)){
			Log.e(RmobApplicationUtil.APP_NAME, "启动广告服务失败，请在配置文件中设置appId");
			return;
		}
		
		AdManager.getInstance(mContext).setAdAppId(appId);
		
		if (!RmobApplicationUtil.checkApplictionPermissions(mContext,
				PERMISSION_LIST)) {
			Log.e(RmobApplicationUtil.APP_NAME, "请添加相关权限");
			return;
		}

		// serviceIsRuning is also true while paused, so a second start is refused until
		// stopService has run.
		if (mBannerService.serviceIsRuning()) {
			Log.e(RmobApplicationUtil.APP_NAME, "广告后台服务已经启动！");
			return;
		}
		String adMode = "1";
		
		// isTest is a boxed Boolean, so passing null throws NullPointerException here; true
		// selects mode 0 and false selects mode 1.
		if (isTest) {
			adMode = "0";
		}
		RmobDeviceInfo.mAppId = appId;
		mBannerService.startService(positionId, adMode, this);
	}
	
	/**
	 * 启动服务
	 * 
	 * @param positionId
	 *            广告位id
	 * @param isTest
	 *            是否是测试模式
	 */
	public void startService(String positionId, Boolean isTest) {
		startService("", positionId, isTest);
	}

	/**
	 * 停止服务
	 */
	public void stopService() {
		if (mBannerService != null) {
			mBannerService.stopService();
			setVisibility(GONE);
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		RmobLogUtils.d("onWindowVisibilityChanged#########################"
				+ visibility);
		if (mBannerService != null) {
			mBannerService.windowVisibilityChanged(visibility, this);
		}
	}


	/**
	 * 广告监听器
	 * 
	 * @param aListener
	 */
	public void setListener(RmobListener aListener) {
		if (mBannerService != null) {
			mBannerService.setBannerListener(aListener);
		}
	}
}
