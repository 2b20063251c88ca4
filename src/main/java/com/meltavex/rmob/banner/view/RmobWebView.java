/*
 * Shows a banner ad as HTML in one of two stacked WebViews, loading each new ad into the hidden
 * one and sliding it in once it has loaded. loadUrl writes the model's HTML into whichever WebView
 * is not current. The WebViewClient callbacks of both views update the same outer fields. When a
 * load finishes without a redirect, onPageFinished swaps the views through changeAd, but only if a
 * resource with path "/prime/report" was requested; it then notifies the listener. http and https
 * navigations are handed to RmobAdAcitivity instead of loading in place.
 */
package com.meltavex.rmob.banner.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.meltavex.rmob.base.data.BaseAdModel;
import com.meltavex.rmob.base.utils.RmobLogUtils;
import com.meltavex.rmob.base.webview.RmobActionListener;
import com.meltavex.rmob.base.webview.RmobAdAcitivity;

@SuppressLint("SetJavaScriptEnabled")
public class RmobWebView extends RelativeLayout {
	private WebView mWebView = null;
	private WebView mWebView2 = null;
	/**
	 * The WebView on screen, or about to be; loadUrl always targets the other one.
	 */
	private WebView mCurrentWebview = null;
	private Context mContext = null;
	/**
	 * Load-state flags shared by both clients, so callbacks from either WebView read and write the
	 * same values.
	 */
	private boolean loadingFinished = true;
	private boolean redirect = false;
	/**
	 * Set by onLoadResource when a report resource is requested, and cleared when onPageFinished
	 * performs the swap.
	 */
	private boolean hasReport = false;
	private RmobActionListener mActionListener = null;
	/**
	 * Latest model from loadUrl; openWebView reads its appName and adId.
	 */
	private BaseAdModel mBannerAdData = null;

	@SuppressWarnings("deprecation")
	public RmobWebView(Context context, int viewWidth, int viewHeight) {
		super(context);
		mContext = context;
		mWebView = new WebView(context);
		// One LayoutParams object is given to both WebViews, so they share the same size.
		RelativeLayout.LayoutParams webViewParam = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
		mWebView.setLayoutParams(webViewParam);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new myWebViewClient());
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);

		mWebView2 = new WebView(context);
		mWebView2.setLayoutParams(webViewParam);
		mWebView2.getSettings().setJavaScriptEnabled(true);
		mWebView2.setWebViewClient(new myWebViewClient());
		mWebView2.setHorizontalScrollBarEnabled(false);
		mWebView2.setVerticalScrollBarEnabled(false);
		
		addView(mWebView);
		addView(mWebView2);
		// 两个 WebView 初始隐藏，切换广告时再显示
		mWebView.setVisibility(View.INVISIBLE);
		mWebView2.setVisibility(View.INVISIBLE);
		
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView2.setBackgroundColor(Color.TRANSPARENT);
		setBackgroundColor(Color.TRANSPARENT);
		
		RmobLogUtils.d("AderWebView构造函数");
		// Starting with mWebView as current makes the first loadUrl fill mWebView2.
		mCurrentWebview = mWebView;
	}
	
	public void setListener(RmobActionListener listener) {
		mActionListener = listener;
	}
	
	/**
	 * Detaches the clients and stops loading before removing the children, and destroys only after
	 * super.removeAllViews has detached them. Nulling the fields makes a second call skip every
	 * step, but loadUrl must not be called afterwards.
	 */
	@Override
	public void removeAllViews() {
		RmobLogUtils.d("");
		if (mWebView != null) {
			mWebView.setWebViewClient(null);
			mWebView.stopLoading();
			mWebView.removeAllViews();
		}
		
		if (mWebView2 != null) {
			mWebView2.setWebViewClient(null);
			mWebView2.stopLoading();
			mWebView2.removeAllViews();
		}
		super.removeAllViews();
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
		if (mWebView2 != null) {
			mWebView2.destroy();
			mWebView2 = null;
		}
	}
	
	/**
	 * Loads adData with base URL about:blank into the non-current view, while the visible one
	 * keeps showing until the swap. For example, right after construction the HTML goes to
	 * mWebView2.
	 */
	public void loadUrl(BaseAdModel adData) {
		mBannerAdData = adData;
		if (mCurrentWebview == mWebView) {
			mWebView2.loadDataWithBaseURL("about:blank", mBannerAdData.adData, "text/html", "utf-8", null);
		}
		else if (mCurrentWebview == mWebView2) {
			mWebView.loadDataWithBaseURL("about:blank", mBannerAdData.adData, "text/html", "utf-8", null);
		}
	}
	
	/**
	 * After animating, the other view becomes current, so the next loadUrl targets the view that
	 * was just hidden.
	 */
	private void changeAd() {
		if (mCurrentWebview == mWebView) {
			adExchange(mWebView, mWebView2);
			mCurrentWebview = mWebView2;
		}
		
		else if (mCurrentWebview == mWebView2) {
			adExchange(mWebView2, mWebView);
			mCurrentWebview = mWebView;
		}
	}
	
	private void adExchange(WebView oldWebview, WebView newWebview) {
		    // Slides the new view in from one of its own heights above (-1.0 to 0), while the old
		    // view slides down by one height (0 to 1.0), both over 1000 ms.
		    TranslateAnimation inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
		            0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
		            -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		    inAnimation.setDuration(1000); 
		    TranslateAnimation outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
		            0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
		            0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		    outAnimation.setDuration(1000); 
			newWebview.setVisibility(View.VISIBLE);
		    newWebview.startAnimation(inAnimation);
		    oldWebview.startAnimation(outAnimation);
		    // The old view is set GONE right after its slide-out starts, and its cache is cleared.
		    oldWebview.setVisibility(View.GONE);
		    oldWebview.clearCache(true);		
	}
	
	class myWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// True only for http or https URLs, which are opened in RmobAdAcitivity instead of
			// loading here.
			boolean consumed = handleWebviewAction(url);
			// A navigation that starts before the previous load finished is treated as a redirect.
			// A link opened in RmobAdAcitivity loads nothing here, so it leaves the flags alone.
			if (!consumed) {
				if(!loadingFinished){
					redirect = true;
				}
				loadingFinished = false;
			}
			RmobLogUtils.d("AdWebView:" + url);
			return consumed;
		}
		
		@SuppressLint("NewApi")
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Marks a load in progress, so a navigation that starts before this load finishes
			// counts as a redirect.
			loadingFinished = false;
			RmobLogUtils.d("WebViewClient onPageStarted");
		}
		
		@Override
		public void onPageFinished(WebView webView, String url) {
			RmobLogUtils.d("WebViewClient onPageFinished" + Integer.toString(webView.getId()) + ":" + url);
			// 跳转过程中的 onPageFinished 不处理，只在真正加载完成时切换广告并通知
			if (!redirect) {
				loadingFinished = true;
			}

			// Trace: loadUrl, then onLoadResource sees "/prime/report" and sets hasReport, then
			// onPageFinished with no redirect swaps the views and resets hasReport. The listener
			// is notified even when no swap happens.
			if (loadingFinished && !redirect) {
				if (hasReport) {
					hasReport = false;
					changeAd();
				}
				RmobLogUtils.d("WebViewClient onPageFinished");
				mActionListener.onPageFinished();
				
			} else {
				// Clears redirect so the next onPageFinished can complete the load.
				redirect = false;
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			RmobLogUtils.d("failed: " + failingUrl + ", error code: "+ errorCode + " ["+ description+"]");
			mActionListener.onReceiveError(description);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// Matches the path exactly, with any host or query, so one report request anywhere in
			// the page enables the swap.
			Uri uri = Uri.parse(url);
			if("/prime/report".equals(uri.getPath())){
				hasReport = true;
			}
			super.onLoadResource(view, url);
		}
		
	}

	private void openWebView(String url) {
		// A null or empty URL opens nothing; otherwise the URL, app name and ad id go as extras
		// under ad_url, app_name and ad_id.
		if (!TextUtils.isEmpty(url)) {
			Intent intent = new Intent(mContext, RmobAdAcitivity.class);
			intent.putExtra("ad_url", url);
			intent.putExtra("app_name", mBannerAdData.appName);
			intent.putExtra("ad_id", mBannerAdData.adId);
			mContext.startActivity(intent);
		}
	}
	
	private boolean handleWebviewAction(String wvAction) {
		Uri actionUri = Uri.parse(wvAction);
		String scheme = actionUri.getScheme();
		boolean result = false;
		// Only the schemes "http" and "https" are opened in RmobAdAcitivity and consumed. Other
		// schemes return false, so the WebView loads them itself.
		if (scheme.equals("http") || scheme.equals("https")) {
			// Ad is trying to open a landing page. 广告页
			openWebView(wvAction);
			result = true;
		}
		return result;
	}
}
