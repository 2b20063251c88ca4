/*
 * Runs one banner slot through a stopped, running and paused state kept in mBannerServiceStatus.
 * startService attaches a RmobView to the host layout and registers a screen observer.
 * requestConfig then fetches a refresh frequency, after which ad requests are posted through
 * mHandler. Each response is parsed and loaded into the view, and onPageFinished schedules the
 * next request that many seconds later. Config and ad failures share mTryCount and stop the
 * service when it reaches three, while window visibility and screen events pause or restart the
 * cycle by clearing or rescheduling handler messages.
 */
package com.meltavex.rmob.banner.service;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.meltavex.rmob.banner.RmobListener;
import com.meltavex.rmob.banner.view.RmobView;
import com.meltavex.rmob.base.data.BaseAdModel;
import com.meltavex.rmob.base.data.JsonObject;
import com.meltavex.rmob.base.data.RmobConfigItem;
import com.meltavex.rmob.base.manager.AdManager;
import com.meltavex.rmob.base.network.RmobResponse;
import com.meltavex.rmob.base.network.RmobServiceProvider;
import com.meltavex.rmob.base.receiver.RmobScreenObserver;
import com.meltavex.rmob.base.receiver.RmobScreenStateListener;
import com.meltavex.rmob.base.utils.RmobApplicationUtil;
import com.meltavex.rmob.base.utils.RmobDeviceInfo;
import com.meltavex.rmob.base.utils.RmobLogUtils;
import com.meltavex.rmob.base.webview.RmobActionListener;

public class AderBannerService implements RmobActionListener {
	/**
	 * mBannerServiceStatus holds one of these; requestConfig and requestAdInfo act only in
	 * SERVICE_RUNNING, and restartService leaves only SERVICE_PAUSE.
	 */
	private static final int SERVICE_RUNNING = 1;
	private static final int SERVICE_STOP = 0;
	private static final int SERVICE_PAUSE = 2;

	/**
	 * Compared with mTryCount, which counts failures of both config and ad requests: failures 1
	 * and 2 retry, and the third stops the service and resets the count.
	 */
	private final long MAX_REQUEST_TIMES = 3; // 最大请求次数
	private static final int REQUEST_AD_TYPE = 1;
	private static final int CONFIG_FAILE = 0;
	private static final int REQUEST_AD_SUCCESS = 2;
	/**
	 * Multiplied by RmobDeviceInfo.mDensity in startService, e.g. 50 at a density of 2.0 gives a
	 * 100-pixel view height.
	 */
	private final int BANNER_HEIGHT = 50;

	private int mBannerServiceStatus = SERVICE_STOP;
	private Handler mHandler = null;
	private Context mContext = null;
	private RmobConfigItem mConfigItem = null;
	private BaseAdModel mBannerData = null;
	private int mShowCount = 0;
	private int mTryCount = 0;// 尝试次数
	private String mPositionId = null;
	/**
	 * Zero until requestConfig(true) runs, so the first VISIBLE window event while running sees a
	 * huge elapsed time and triggers a configuration request.
	 */
	private long mStartBannerTime = 0; // banner页面启动时间
	private static final long SWITCH_TO_DAYS = 24 * 60 * 60 * 1000; // 1天对应的毫秒数
	private RmobScreenObserver mScreenObserver = null;
	private RmobView mAdView = null;
	private Boolean mIsShow = true;
	private RmobListener mBannerListener = null;

	public AderBannerService(Context context) {
		mContext = context;
		// A Handler built with no arguments binds to the looper of the constructing thread, so the
		// work posted here runs on that thread.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case REQUEST_AD_TYPE:
					requestAdInfo();
					break;
				case CONFIG_FAILE:
					requestConfigFail();
					break;
				case REQUEST_AD_SUCCESS:
					// Replaced on every response and null when parseAdData reports an error; after
					// stopService mAdView is null, so a late response is parsed but not shown.
					mBannerData = parseAdData(msg.obj);
					if (mAdView != null && mBannerData != null) {
						mAdView.loadAd(mBannerData);
					}
					break;
				default:
					break;
				}
			}
		};
	}

	public boolean serviceIsRuning() {
		return mBannerServiceStatus != SERVICE_STOP;
	}

	/**
	 * 解析广告json数据
	 * 
	 * @param jsonObj
	 * @return
	 */
	private BaseAdModel parseAdData(Object jsonObj) {
		BaseAdModel model = new BaseAdModel();
		// requestAdInfo posts REQUEST_AD_SUCCESS only for JsonObject responses, so this cast
		// holds.
		JsonObject jsonObject = (JsonObject) jsonObj;
		model.result = jsonObject.getInt("result");
		if (model.result == 1) { // 正确返回
			model.adData = jsonObject.getString("data");
			model.adId = jsonObject.getString("id");
			model.appId = jsonObject.getString("appId");
			model.appName = jsonObject.getString("appName");
		} else {
			// An error result without error_msg counts as a failure too, with an empty message.
			onReceiveError(jsonObject.getString("error_msg"));
			model = null;
		}
		return model;

	}

	/**
	 * 注册屏幕监听器
	 */
	private void registerScreenObserver() {
		if (mScreenObserver == null) {
			mScreenObserver = new RmobScreenObserver(mContext);
			mScreenObserver.setScreenListener(new RmobScreenStateListener() {
				@Override
				public void onScreenOn() {
					doSomethingOnScreenOn();
				}

				@Override
				public void onScreenOff() {
					doSomethingOnScreenOff();
				}
			});
		}
	}

	/**
	 * 注销屏幕监听器
	 */
	private void unregisterScreenObserver() {
		if (mScreenObserver != null) {
			mScreenObserver.stopScreenListener();
		}
		// Cleared even when already null, so registerScreenObserver builds a fresh observer on the
		// next start.
		mScreenObserver = null;
	}

	private void resetService() {
		if (mHandler != null) {
			// Dropping every queued message cancels any scheduled refresh or retry before the
			// counter and config are cleared.
			mHandler.removeCallbacksAndMessages(null);
		}
		mTryCount = 0;
		mConfigItem = null;
	}

	public void setBannerListener(RmobListener aListener) {
		mBannerListener = aListener;
	}

	/**
	 * 启动服务
	 * 
	 * @param adSpaceId
	 * @param adMode
	 * @param aderSDKView
	 */
	public void startService(String adSpaceId, String adMode,
			ViewGroup aderSDKView) {
		mPositionId = adSpaceId;
		AdManager.getInstance(mContext).setAdPositionId(mPositionId);
		RmobDeviceInfo.mAdMode = adMode;
		RmobDeviceInfo.init(mContext);
		// Position, ad mode and device info are refreshed on every call, but the view is created
		// and attached only when coming from SERVICE_STOP.
		if (mBannerServiceStatus == SERVICE_STOP) {
			mBannerServiceStatus = SERVICE_RUNNING;
			RmobLogUtils.d("-------------------->");

			int height = (int) (BANNER_HEIGHT * RmobDeviceInfo.mDensity);
			mAdView = new RmobView(mContext, height, this, adSpaceId);
			mAdView.setListener(this);
			mAdView.setBackgroundColor(Color.TRANSPARENT);

			aderSDKView.addView(mAdView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			aderSDKView.setVisibility(View.VISIBLE);
			registerScreenObserver();
		}
	}

	/**
	 * 停止服务
	 */
	public void stopService() {
		if (mBannerServiceStatus != SERVICE_STOP) {
			RmobLogUtils.d("stopservice in");
			mBannerServiceStatus = SERVICE_STOP;
			if (mAdView != null) {
				mAdView.removeAllViews();
				mAdView = null;
			}
			resetService();
			mShowCount = 0;
			unregisterScreenObserver();
		}
	}

	public void restartService() {
		if (mBannerServiceStatus == SERVICE_PAUSE) { // 未暂停状态不允许重启服务
			RmobLogUtils.i("restart");
			mBannerServiceStatus = SERVICE_RUNNING;
			mHandler.removeCallbacksAndMessages(null);
			// Schedules the next ad request a full interval later, e.g. frequency 30 posts after
			// 30000 ms; with no config or a zero frequency nothing is scheduled.
			if (mConfigItem != null
					&& mConfigItem.getRequestFrequency() > 0) {

				mHandler.sendEmptyMessageDelayed(REQUEST_AD_TYPE,
						mConfigItem.getRequestFrequency() * 1000);
			}
		}
	}

	public void pauseService() {
		// Pauses only from SERVICE_RUNNING; with the messages removed, no ad request fires until
		// restartService schedules one.
		if (mBannerServiceStatus != SERVICE_STOP
				&& mBannerServiceStatus != SERVICE_PAUSE) {
			RmobLogUtils.i("pause");
			mBannerServiceStatus = SERVICE_PAUSE;
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * 更新广告宽度
	 */
	public void updateAdWidht() {
		requestConfig(true);
	}

	/**
	 * 销毁
	 */
	public void onDetachBannerAd() {
		// Unlike stopService, this keeps mAdView and mShowCount but drops the listener, so no
		// further onShow or onFail is delivered.
		if (mBannerServiceStatus != SERVICE_STOP) {
			mBannerServiceStatus = SERVICE_STOP;
			mBannerListener = null;
			if (mHandler != null) {
				mHandler.removeCallbacksAndMessages(null);
			}
			unregisterScreenObserver();
		}
	}

	/**
	 * 申请广告配置
	 * 
	 * @param isUpdateTime
	 */
	private void requestConfig(boolean isUpdateTime) {
		// Retries pass false; true restarts the 24-hour window that windowVisibilityChanged
		// measures.
		if (mBannerServiceStatus != SERVICE_RUNNING) {
			RmobLogUtils.i("sevice status not right:" + mBannerServiceStatus);
			return;
		} else {
			if (isUpdateTime) {
				mStartBannerTime = System.currentTimeMillis();
			}

			RmobServiceProvider.requestBannerConfig(mContext, mPositionId,
					new RmobResponse() {
						@Override
						public void onReceive(Object responseObject) {
							if (responseObject instanceof JsonObject) {
								JsonObject jsonObj = (JsonObject) responseObject;
								RmobLogUtils.d(jsonObj.toString());
								handleResponseConfig(jsonObj);
							}
						}
					});
		}
	}

	private void handleResponseConfig(JsonObject jsonObject) {
		if (jsonObject == null) {
			mHandler.sendEmptyMessage(CONFIG_FAILE);
		} else {
			int result = jsonObject.getInt("result");
			if (result == 1) {
				// 解析数据
				parseConfigData(jsonObject.getJsonObject("data"));
				
				//广告是否显示关闭按钮
				boolean showCloseBtn = jsonObject.getInt("closeBtnOn") == 0;
				// A closeBtnOn value of 0 makes the close button visible and any other value hides
				// it; applied only when a config item exists.
				if (mConfigItem != null) {
					mConfigItem.setCloseBtnVisible(showCloseBtn);
				}
				
			} else {
				// A result other than 1 reports desc to the listener and counts as one failed
				// attempt through CONFIG_FAILE.
				String desc = jsonObject.getString("desc");
				if (mBannerListener != null) {
					mBannerListener.onFail(desc);
				}
				mHandler.sendEmptyMessage(CONFIG_FAILE);
			}
		}
	}

	/**
	 * 解析配置信息的json数据
	 * 
	 * @param jsonObject
	 */
	private void parseConfigData(JsonObject jsonObject) {
		// An empty data object counts as a failure; otherwise the frequency in seconds is stored
		// and the first ad request is posted at once.
		if (jsonObject.size() <= 0) {
			mHandler.sendEmptyMessage(CONFIG_FAILE);
		} else {
			mConfigItem = new RmobConfigItem();
			mConfigItem.setRequestFrequency(jsonObject.getInt("frequency"));
			mHandler.sendEmptyMessage(REQUEST_AD_TYPE);
		}
	}

	private void requestConfigFail() {
		mTryCount++;
		// Counts 1 and 2 call requestConfig(false) again straight away with no delay; count 3
		// stops the service.
		if (mTryCount >= MAX_REQUEST_TIMES) {
			Log.e(RmobApplicationUtil.APP_NAME, "请求失败次数过多，关闭广告服务");
			stopService();
			mTryCount = 0;
		} else {
			requestConfig(false);
		}
	}

	public void requestAdInfo() {
		RmobLogUtils.d("requestAdInfo");
		if (mBannerServiceStatus != SERVICE_RUNNING) {
			RmobLogUtils.w("banner service is not running");
		} else {
			RmobServiceProvider.requestBannerAd(mContext, mPositionId,
					new RmobResponse() {
						@Override
						public void onReceive(Object responseObject) {
							if (responseObject instanceof JsonObject) {
								RmobLogUtils.d(responseObject.toString());
								Message msg = new Message();
								msg.what = REQUEST_AD_SUCCESS;
								msg.obj = responseObject;
								mHandler.sendMessage(msg);
							}
						}
					});
		}
	}

	public void windowVisibilityChanged(int visibility, ViewGroup aderSDKView) {
		RmobLogUtils.i("windowVisibilityChanged#########################"
				+ visibility);
		if (visibility == View.VISIBLE) {
			restartService();
			mIsShow = true;
			if (mBannerServiceStatus == SERVICE_RUNNING) {
				long currentTimeMillis = System.currentTimeMillis();
				// Integer division by 86,400,000 ms: 23 hours elapsed gives 0 and nothing happens,
				// while 25 hours gives 1 and the config is requested again.
				if (((currentTimeMillis - mStartBannerTime) / SWITCH_TO_DAYS) >= 1) { // 到下一天,重新请求banner
					resetService();
					requestConfig(true);
				}
			}
		} else {
			RmobLogUtils.i("window gone");
			// A host with no parent is treated as removed and is stopped; GONE pauses, and
			// INVISIBLE only clears mIsShow, leaving requests running.
			if (aderSDKView.getParent() == null) {
				RmobLogUtils.i("window gone and parent is null");
				stopService();
			} else if (visibility == View.GONE
					&& mBannerServiceStatus != SERVICE_STOP) {
				pauseService();
			}
			mIsShow = false;
		}
	}

	/**
	 * 屏幕灭屏时的动作
	 */
	protected void doSomethingOnScreenOff() {
		RmobLogUtils.i("view is show:" + mIsShow);
		// mIsShow gates screen events, so a banner whose window is already hidden is neither
		// paused nor resumed by them.
		if (mIsShow && mBannerServiceStatus != SERVICE_STOP) {
			pauseService();
		}
	}

	/**
	 * 屏幕点亮时的动作
	 */
	protected void doSomethingOnScreenOn() {
		RmobLogUtils.i("view is show:" + mIsShow);
		if (mIsShow && mBannerServiceStatus != SERVICE_STOP) {
			restartService();
		}
	}

	@Override
	public void onPageFinished() {
		RmobLogUtils.d("webViewAdLoadSuccess");
		// The next request is scheduled only while running with a positive frequency; a success
		// resets mTryCount and raises the 1-based count passed to onShow.
		if (mBannerServiceStatus == SERVICE_RUNNING && mConfigItem != null
				&& mConfigItem.getRequestFrequency() > 0) {
			
			if (mConfigItem.getCloseBtnVisible()) {
				mAdView.showCloseButton();
			}
			
			mHandler.sendEmptyMessageDelayed(REQUEST_AD_TYPE,
					mConfigItem.getRequestFrequency() * 1000);
			mTryCount = 0;
			mShowCount++;
			if (mBannerListener != null) {
				mBannerListener.onShow(mShowCount);
			}
		}
	}

	@Override
	public void onReceiveError(String error) {
		RmobLogUtils.w("广告请求失败");
		// The counter rises even when not running, but the retry and the final onFail and stop
		// happen only in SERVICE_RUNNING.
		mTryCount++;
		if (mBannerServiceStatus == SERVICE_RUNNING) {
			if (mTryCount < MAX_REQUEST_TIMES) {
				mHandler.sendEmptyMessage(REQUEST_AD_TYPE);
			} else {
				if (mBannerListener != null) {
					mBannerListener.onFail(error);
				}
				stopService();
				mTryCount = 0;
			}
		}
	}

	@Override
	public void onAdViewClose() {
		// Reports state through AdManager first and then stops the service, clearing the ad view's
		// content.
		AdManager.getInstance(mContext).reportState();
		stopService();
	}

}
