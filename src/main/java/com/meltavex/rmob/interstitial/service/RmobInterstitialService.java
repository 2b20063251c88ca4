/*
 * Drives one interstitial ad slot for the host activity. load() fetches a placement config, then
 * the ad itself, and moves the status through AD_INIT, AD_REQUESTING, AD_READY and AD_SHOWING.
 * Network replies come back through RmobResponse callbacks and are re-posted to mHandler, so
 * parsing and status changes run on the handler's thread. Once an ad page finishes loading while
 * showing, the next ad request is queued after the configured frequency, so the ad refreshes in
 * place. Config and ad failures share mTryCount; after three in a row the service resets to
 * AD_INIT.
 */
package com.meltavex.rmob.interstitial.service;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meltavex.rmob.base.data.JsonObject;
import com.meltavex.rmob.base.data.RmobConfigItem;
import com.meltavex.rmob.base.manager.AdManager;
import com.meltavex.rmob.base.network.RmobResponse;
import com.meltavex.rmob.base.network.RmobServiceProvider;
import com.meltavex.rmob.base.utils.Methods;
import com.meltavex.rmob.base.utils.RmobApplicationUtil;
import com.meltavex.rmob.base.utils.RmobDeviceInfo;
import com.meltavex.rmob.base.utils.RmobLogUtils;
import com.meltavex.rmob.base.utils.RmobSecureKits;
import com.meltavex.rmob.base.webview.RmobActionListener;
import com.meltavex.rmob.interstitial.RmobScreenListener;
import com.meltavex.rmob.interstitial.webView.AderInterstitialAdView;
import com.meltavex.rmob.interstitial.webView.AderWebView;
import com.meltavex.rmob.interstitial.webView.InteratitialAdModel;

public class RmobInterstitialService implements AderInterstitialAdView.AderInterstitialAdViewListener, RmobActionListener {
    // 广告产品条片id
    private final int AD_VIEW_ID = 1000;
    protected static final int MAX_TRY_COUNT = 3;//请求失败最大次数
    /**
     * These message codes and the status codes below are separate value spaces, so sharing the
     * numbers 1 and 2 does not clash.
     */
    private static final int REQUEST_AD_TYPE = 1;// 去请求广告图片、广告Id
    private static final int REQUEST_AD_SUCCESS = 2;// 请求广告图片、广告Id成功
    private static final int CONFIG_FAILED = 0;//请求广告配置失败
    private static final int AD_INIT = 1;// 初始化状态
    private static final int AD_READY = 2;// 广告准备就绪
    private static final int AD_REQUESTING = 3;// 广告请求中
    private static final int AD_SHOWING = 4;// 广告展示
    /**
     * 86,400,000 ms. load() divides the elapsed time by this, so a config that is 30 hours old
     * gives 1 and is fetched again.
     */
    private static final long SWITCH_TO_DAYS = 24 * 60 * 60 * 1000;//24小时毫秒数

    /**
     * Counts consecutive failures of both config and ad requests. It is cleared by resetService,
     * by a give-up, and by onPageFinished after a page loads.
     */
    private int mTryCount = 0;
    private int mInterstisialAdStatus = AD_INIT;
    private String mPositionId;
    private long mStartBannerTime;
    /**
     * Compared by reference in showInterstitialAd. A repeat call with the same parsed ad only
     * schedules the next request and does not reload the web view.
     */
    private InteratitialAdModel lastAdData = null;
    private RmobConfigItem mConfigItem;
    private Activity mActivity;
    private InteratitialAdModel mInterstitialAdData;
    private AderWebView mAdWebview;
    private Handler mHandler;
    private AderInterstitialAdView mInterstitialAdView;
    private ImageView mCloseView;
    /**
     * Lets showInterstitialAd get past its already-showing guard when a refreshed ad arrives. It
     * is cleared on that same call.
     */
    private boolean isRefreshing = false;
    private RmobScreenListener mInterstitialAdListener;
    /**
     * While true, showInterstitialAd leaves the overlay invisible. showInterstitialAdOnly clears
     * it to reveal the ad.
     */
    private boolean isFirstLoad2Show = true;

    public RmobInterstitialService(Activity activity, String posId, String mode) {

        mActivity = activity;
        mPositionId = posId;

        AdManager.getInstance(mActivity).setAdPositionId(mPositionId);
        RmobDeviceInfo.mAdMode = mode;
        RmobDeviceInfo.init(activity);
        // The activity must implement RmobScreenListener, or this cast throws ClassCastException.
        mInterstitialAdListener = (RmobScreenListener) activity;

        // The no-argument Handler binds to the looper of the constructing thread, so the service
        // must be built on a thread with a looper, such as the main thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case CONFIG_FAILED:
                        onRequestConfigFailed();
                        break;
                    case REQUEST_AD_TYPE:
                        requestAdInfo();
                        break;
                    case REQUEST_AD_SUCCESS:
                        mInterstitialAdData = parseAdData(msg.obj);
                        if (mInterstitialAdData != null) {
                            // A refresh while showing swaps the new ad into the visible overlay.
                            if (mInterstisialAdStatus == AD_SHOWING) {
                                isRefreshing = true;
                                showInterstitialAd();
                            } else {
                                // READY is set first so that showInterstitialAd passes its guards.
                                // That call attaches the overlay, loads the ad and moves to
                                // SHOWING. The overlay stays hidden because isFirstLoad2Show is
                                // true, and onReady fires last. With no listener, the status stays
                                // READY and nothing is attached.
                                mInterstisialAdStatus = AD_READY;
                                if (mInterstitialAdListener != null) {
                                    isFirstLoad2Show = true;
                                    showInterstitialAd();
                                    mInterstitialAdListener.onReady();
                                }
                            }
                        } else if (mTryCount == 0) {
                            // parseAdData returns null on a non-1 result. By then onReceiveError
                            // has already counted the failure and may have queued a retry: while
                            // one is queued the state stays (requesting or showing), and only a
                            // give-up, which clears the count, goes back to AD_INIT.
                            mInterstisialAdStatus = AD_INIT;
                        }
                        break;
                }
            }
        };

        initView();
    }

    /**
     * Returns null when "result" is not 1. In that case it first calls onReceiveError with
     * "error_msg", or with no text if that key is absent.
     */
    private InteratitialAdModel parseAdData(Object obj) {
        InteratitialAdModel adData = new InteratitialAdModel();
        String errorMessage = "";
        JsonObject adJsonObject = (JsonObject) obj;
        adData.result = adJsonObject.getInt("result");
        if (adData.result != 1) {
            if (adJsonObject.contains("error_msg")) {
                errorMessage = adJsonObject.getString("error_msg");
            }
            onReceiveError(errorMessage);
            adData = null;
        } else {
            adData.adData = adJsonObject.getString("data");
            adData.adId = adJsonObject.getString("id");
            adData.adHeight = adJsonObject.getInt("view_height");
            adData.adWidth = adJsonObject.getInt("view_width");
            adData.appName = adJsonObject.getString("appName");
        }
        return adData;
    }

    /**
     * Replaces the listener taken from the activity in the constructor. A ready ad is only
     * attached and announced while a listener is set.
     */
    public void setInterstitialListener(RmobScreenListener listener) {
        mInterstitialAdListener = listener;
    }

    /**
     * 初始化控件
     */
    private void initView() {

        // The overlay is built once and tinted black at alpha 180 of 255. It stays hidden and
        // unattached until showInterstitialAd adds it.
        mInterstitialAdView = new AderInterstitialAdView(mActivity);
        mInterstitialAdView.setBackgroundColor(Color.argb(180, 0, 0, 0));
        mInterstitialAdView.setVisibility(View.INVISIBLE);
        mInterstitialAdView.setAdViewListener(this);
    }

    /**
     * 请求广告数据
     */
    public void load() {

        // Only AD_INIT reaches the default branch. Every other status just logs a warning.
        switch (mInterstisialAdStatus) {

            case AD_REQUESTING:
                Log.e(RmobApplicationUtil.APP_NAME, "警告：已存在正在请求的广告，请稍后");
                break;

            case AD_READY:
                Log.e(RmobApplicationUtil.APP_NAME, "警告：广告已准备就绪，请直接调用showAd展示！");
                break;

            case AD_SHOWING:
                Log.e(RmobApplicationUtil.APP_NAME, "警告：广告已经在展示中！");
                break;

            default:
                // Set before any network call, so a repeated load() is rejected while this request
                // is in flight.
                mInterstisialAdStatus = AD_REQUESTING;
                if (mConfigItem != null) {
                    // 计算时间差
                    if ((System.currentTimeMillis() - mStartBannerTime)
                            / SWITCH_TO_DAYS >= 1) {
                        // A config older than a day is dropped and fetched again. isFirst=true
                        // restarts the 24-hour window.
                        resetService();
                        requestConfig(true);
                    } else {
                        requestAdInfo();
                    }
                } else {
                    requestConfig(true);
                }
                break;
        }
    }

    /**
     * 是否准备就绪
     */
    public boolean isReady() {
        // SHOWING counts as ready because a successful load moves straight to SHOWING while the
        // overlay is still hidden.
        return (mInterstisialAdStatus == AD_READY || mInterstisialAdStatus == AD_SHOWING);
    }

    public void showInterstitialAd() {

        // Passes for AD_READY, and for AD_SHOWING only during a refresh.
        if (mInterstisialAdStatus == AD_SHOWING && !isRefreshing) {
            Log.e(RmobApplicationUtil.APP_NAME, "插屏广告已经展示");
            return;
        } else if (mInterstisialAdStatus == AD_INIT) {
            Log.e(RmobApplicationUtil.APP_NAME, "插屏广告还未准备好");
            return;
        } else if (mInterstisialAdStatus == AD_REQUESTING) {
            Log.e(RmobApplicationUtil.APP_NAME, "插屏广告请求中");
            return;
        }

        isRefreshing = false;

        // The first call attaches the overlay full screen to the activity's content. Later calls
        // only make it visible again.
        if (mInterstitialAdView.getParent() == null) {
            RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mActivity.addContentView(mInterstitialAdView, lparams);
        } else {
            mInterstitialAdView.setVisibility(View.VISIBLE);
        }

        mInterstisialAdStatus = AD_SHOWING;

        if (mInterstitialAdData != null) {

            if (lastAdData == mInterstitialAdData) {
                // Frequency is in seconds, so a frequency of 30 queues the next ad request 30,000
                // ms later. mConfigItem must be set here.
                mHandler.sendEmptyMessageDelayed(REQUEST_AD_TYPE, mConfigItem.getRequestFrequency() * 1000);
            } else {
                initInterstitialView(mInterstitialAdData.adWidth,
                        mInterstitialAdData.adHeight);

                if (mAdWebview.getVisibility() != View.VISIBLE) {
                    mAdWebview.setVisibility(View.VISIBLE);
                }

                mAdWebview.loadUrl(mInterstitialAdData);
                lastAdData = mInterstitialAdData;
            }

        }

        // This final visibility overrides the one set above. A first load stays hidden until
        // showInterstitialAdOnly is called.
        if (isFirstLoad2Show) {
            mInterstitialAdView.setVisibility(View.INVISIBLE);
        } else {
            mInterstitialAdView.setVisibility(View.VISIBLE);
        }
    }

    public void showInterstitialAdOnly() {
        // Clearing the flag makes later refreshes through showInterstitialAd stay visible.
        isFirstLoad2Show = false;
        mInterstitialAdView.setVisibility(View.VISIBLE);
    }

    private void initInterstitialView(int width, int height) {

        // The web view is created once, and the close button is added only then, using the
        // config's setting at that time. Later ads only resize the existing view.
        if (mAdWebview == null) {
            mAdWebview = new AderWebView(mActivity, width, height, mPositionId);
            mAdWebview.setListener(this);
            mAdWebview.setId(AD_VIEW_ID);
            addAdView();

            if (mConfigItem.getCloseBtnVisible()) {
                addCloseButton();
            }

        } else {
            mAdWebview.resetWebViewSize(width, height);
        }
    }

    private void addAdView() {
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mInterstitialAdView.addView(mAdWebview, lParams);
    }

    //////////////////////////////////////////////////
    ///////////  Close Button
    /////////////////////////////////////////////

    private void addCloseButton() {
        mCloseView = new ImageView(mActivity);
        mCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdViewClose();
                // The close is applied locally before the report is sent. The reply is only
                // logged, and only when "result" is 0.
                RmobServiceProvider.reportAdClose(mActivity, mPositionId, false, new RmobResponse() {
                    @Override
                    public void onReceive(Object obj) {
                        if (obj instanceof JsonObject) {
                            JsonObject jsonOb = (JsonObject) obj;
                            int s = jsonOb.getInt("result");
                            if (s == 0) {
                                RmobLogUtils.d("close report success");
                            }
                        }
                    }
                });
            }
        });
        mCloseView.setImageBitmap(RmobSecureKits.Base64.getBitmap(AderWebView.IMAGE_BASE64));
        mCloseView.setScaleType(ImageView.ScaleType.FIT_XY);
        int closeWidth = Methods.dp2px(mActivity, 30);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                closeWidth, closeWidth);

        // The content view's top edge, the offset below the status and title bars, is subtracted
        // from the screen height in the test below.
        int topMargin = mActivity.getWindow().findViewById(android.R.id.content).getTop();

        int screenWidth = mActivity.getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = mActivity.getWindowManager().getDefaultDisplay().getHeight();
        // When the ad leaves less than 15dp of free space vertically or horizontally, the button
        // sits inside the ad's corner. Otherwise, negative 15dp margins make it overhang the
        // corner. For example, at density 3 with a 1080 px screen and a 1060 px ad, 20 < 45, so it
        // goes inside.
        if (mInterstitialAdData != null &&
                (screenHeight - topMargin - mInterstitialAdData.adHeight < Methods.dp2px(mActivity, 15) ||
                        screenWidth - mInterstitialAdData.adWidth < Methods.dp2px(mActivity, 15))) {
            params.topMargin = Methods.dp2px(mActivity, 0);
            params.rightMargin = Methods.dp2px(mActivity, -1);
        } else {
            params.topMargin = Methods.dp2px(mActivity, -15);
            params.rightMargin = Methods.dp2px(mActivity, -15);
        }
        params.addRule(RelativeLayout.ALIGN_RIGHT, AD_VIEW_ID);
        params.addRule(RelativeLayout.ALIGN_TOP, AD_VIEW_ID);
        mInterstitialAdView.addView(mCloseView, params);
    }

    /**
     * 重置状态
     */
    protected void resetService() {
        RmobLogUtils.i("resetService");

        if (mHandler != null) {
            // Drops every queued retry and refresh, so no stale request fires after the reset.
            mHandler.removeCallbacksAndMessages(null);
        }

        mTryCount = 0;
        // Clearing the config makes the next load() fetch the config again. The status is left
        // unchanged.
        mConfigItem = null;
    }

    /**
     * 请求配置数据
     *
     * @param isFirst 是否更新开始时间
     */
    private void requestConfig(final boolean isFirst) {

        // Retries pass false, so the 24-hour window keeps its original start.
        if (isFirst) {
            mStartBannerTime = System.currentTimeMillis();
        }

        RmobServiceProvider.requestInterstitialConfig(mActivity, mPositionId, new RmobResponse() {

            @Override
            public void onReceive(Object obj) {
                if (obj instanceof JsonObject) {
                    JsonObject adJsonObject = (JsonObject) obj;
                    RmobLogUtils.d("requestConfig onReceive():" + adJsonObject.toString() + " ----------------");
                    handleResponseConfig(adJsonObject);
                }
            }
        });
    }

    /**
     * 处理结果
     */
    private void handleResponseConfig(JsonObject item) {

        if (item == null) {
            // A null reply counts as a config failure and goes through the retry counter.
            mHandler.sendEmptyMessage(CONFIG_FAILED);
        } else {
            int result = item.getInt("result");

            if (result == 1) {
                JsonObject fieldItem = item.getJsonObject("data");
                parseConfigData(fieldItem);

                boolean isCloseBtnVisible = true;

                // Only a value of 0 keeps the close button. Any other value hides it.
                int iCloseBtnOn = item.getInt("closeBtnOn");
                if (iCloseBtnOn != 0) {
                    isCloseBtnVisible = false;
                }
                // 配置数据为空时不会创建配置项
                if (mConfigItem != null) {
                    mConfigItem.setCloseBtnVisible(isCloseBtnVisible);
                }
            } else {
                String errorMessage = item.getString("desc");

                if (mInterstitialAdListener != null) {
                    // The listener hears every failed config reply, including ones that will still
                    // be retried.
                    mInterstitialAdListener.onFail(errorMessage);
                }

                mHandler.sendEmptyMessage(CONFIG_FAILED);
            }
        }
    }

    /**
     * 解析配置数据
     */
    private void parseConfigData(JsonObject configData) {

        // Empty config data is treated as a failure. Otherwise the config is stored and the ad
        // request is queued through the handler.
        if (configData.size() <= 0) {
            mHandler.sendEmptyMessage(CONFIG_FAILED);
        } else {
            mConfigItem = new RmobConfigItem();
            mConfigItem.setRequestFrequency(configData.getInt("frequency"));
            mHandler.sendEmptyMessage(REQUEST_AD_TYPE);
        }
    }

    /**
     * 请求广告信息
     */
    public void requestAdInfo() {

        // Only JsonObject replies are forwarded. Parsing and status changes then run on the
        // handler's thread.
        RmobServiceProvider.requestInterstitisalAd(mActivity, mPositionId, new RmobResponse() {

            @Override
            public void onReceive(Object obj) {
                if (obj instanceof JsonObject) {
                    Message msg = new Message();
                    msg.what = REQUEST_AD_SUCCESS;
                    msg.obj = obj;
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    void closeInterstitialDialog() {
        isFirstLoad2Show = true;
        if (mInterstitialAdView != null) {

            if (mHandler != null) {
                // Cancels the pending refresh, so a closed ad does not trigger new requests.
                mHandler.removeCallbacksAndMessages(null);
            }
            // Going back to READY lets a later showInterstitialAd pass its guard. Because
            // lastAdData still matches the current ad, that call schedules a new request instead
            // of reloading the ad.
            mInterstisialAdStatus = AD_READY;
            mInterstitialAdView.setVisibility(View.INVISIBLE);
            mAdWebview.reset();
        }
    }

    protected void onRequestConfigFailed() {

        // Example: the first and second failures retry with isFirst=false. The third resets the
        // service and returns the status to AD_INIT.
        mTryCount++;

        if (mTryCount >= MAX_TRY_COUNT) {
            Log.e(RmobApplicationUtil.APP_NAME, "请求失败次数过多，关闭广告服务");
            resetService();
            mTryCount = 0;

            if (mInterstisialAdStatus != AD_INIT) {
                mInterstisialAdStatus = AD_INIT;
            }
        } else {
            requestConfig(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("bug", "------ RmobInterstitialService onConfigurationChanged（） ----");
    }

    @Override
    public void onDetachInterstitialAd(AderInterstitialAdView view) {
        Log.d("bug", "------ RmobInterstitialService onDetachInterstitialAd（） ----");
        Log.d("bug", "------ mInterstisialAdStatus ---- " + mInterstisialAdStatus);
        // The status guard makes onDismiss fire once per detach. Unregistering the view listener
        // stops further detach callbacks from this overlay.
        if (mInterstisialAdStatus != AD_INIT) {
            mInterstisialAdStatus = AD_INIT;
            mInterstitialAdView.setAdViewListener(null);

            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }

            if (mInterstitialAdListener != null) {
                mInterstitialAdListener.onDismiss();
            }
        }
    }

    @Override
    public void onPageFinished() {
        // A finished page ends a run of failures. While showing, the next refresh is queued after
        // the configured frequency in seconds.
        mTryCount = 0;

        if (mInterstisialAdStatus == AD_SHOWING) {
            mHandler.sendEmptyMessageDelayed(REQUEST_AD_TYPE, mConfigItem.getRequestFrequency() * 1000);
        }

    }

    @Override
    public void onReceiveError(String desc) {
        RmobLogUtils.w("广告请求失败");
        mTryCount++;

        // Below three failures, the ad is requested again immediately. On the third, the listener
        // gets onFail and the service resets.
        if (mTryCount < MAX_TRY_COUNT) {
            mHandler.sendEmptyMessage(REQUEST_AD_TYPE);
        } else {
            //广告请求失败监听
            mInterstitialAdListener.onFail(desc);
            resetService();

            if (mInterstisialAdStatus != AD_INIT) {
                mInterstisialAdStatus = AD_INIT;
                mTryCount = 0;
            }
        }
    }

    @Override
    public void onAdViewClose() {
        // The state is reported first, then the overlay is hidden and the status returns to READY.
        AdManager.getInstance(mActivity).reportState();
        closeInterstitialDialog();
    }

}
