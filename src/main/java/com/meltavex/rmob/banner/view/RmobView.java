/*
 * Hosts one banner ad as a transparent RelativeLayout. On the first onMeasure it creates a
 * RmobWebView sized to the measured width and the height given at construction, then adds a hidden
 * close button above it. loadAd only forwards data once that web view exists, so ads passed before
 * the first measure, or after removeAllViews, are dropped. The listener set before that first
 * measure is the one the web view receives. Detaching from the window tells the banner service,
 * when one was supplied.
 */
package com.meltavex.rmob.banner.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meltavex.rmob.banner.service.AderBannerService;
import com.meltavex.rmob.base.data.BaseAdModel;
import com.meltavex.rmob.base.data.JsonObject;
import com.meltavex.rmob.base.network.RmobResponse;
import com.meltavex.rmob.base.network.RmobServiceProvider;
import com.meltavex.rmob.base.utils.Methods;
import com.meltavex.rmob.base.utils.RmobLogUtils;
import com.meltavex.rmob.base.utils.RmobSecureKits;
import com.meltavex.rmob.base.webview.RmobActionListener;

public class RmobView extends RelativeLayout {
	/**
	 * base64
	 */
	private final String CLOSE_IMAGE = "iVBORw0KGgoAAAANSUhEUgAAABoAAAAaCAYAAACpSkzOAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyRpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENTNiAoTWFjaW50b3NoKSIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDpCNDExNEFFNDVCRTMxMUUzQjRFRENCRTIwRUVEMjI0OSIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDpCNDExNEFFNTVCRTMxMUUzQjRFRENCRTIwRUVEMjI0OSI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOjg5REU1NEZGNUJFMzExRTNCNEVEQ0JFMjBFRUQyMjQ5IiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjg5REU1NTAwNUJFMzExRTNCNEVEQ0JFMjBFRUQyMjQ5Ii8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+TCUrigAAAlVJREFUeNq8Vs9rGkEUHkNWC8lqQcFTA2l6MSQpIh4UmnsO+Y/Egwc9Jpeemx5K8wcEcvIkqKAgEsFTfhA8RFAa12ijK0zfJzOyHXfjJib54LG7M2++b+fNm3njYUuCc+7Kz+OSD37rwjTRZpI9wLgLtUVCXrINsnAmk9mNx+NbgUDAj45er2dUKpXLdDp9QZ9tslvSG78kKp/IvlWr1R/j8djgDkAf+ZzAV4yZhlM1O6yQbefz+aPBYNDiLgFfjMFYcCwSQih3CoXCd/5CYCw4wPWU0Ab91TFfEuAAl5PQB7L94XB4t6wQcSA59sFpJ/SlXq//Ugc1Gg1eLBb5aDSaI0Qb+uCjAlzglEIrlrUJRyKRQzWWhmGwTqfDiJBRhs3a8Y429FGqz62B4Ap7CDLDAD2bze5pmqarA2KxGNN1nfX7/ZmYFEEb+uCjAlzgBDe+V0X7WjQa3bTdsV4vSyaTM2I8ASmSSCSYz+ez3SfE+RncCIyckfaR4Hg8CDE5MymCNicRQHBq1tC9OaSQeU9wclLXRF0zJwhO0yo0qNVq125EEC5rGNFHaW4rRJxX4Lae3ngmifRczbxSqTRNYSmC9VJ/IBgMTvusME2zT74H9FrEvpIzwtZtN5vNM/Wv/H4/C4VC/4nIBEHGoY9Kx9xsBFfbrlbJI6j9FkeQNeseyW4oVL+XzbByuXwKLhJ4fKrivkuZeLfCZ1fKT1yU8p+LSrnry0kul/uKswuXk8lkYna73T9UHlqpVMrV5eQ51y1dHJCa2A4g/Yvz9TWuW692gfwnwACza6PR6cXULgAAAABJRU5ErkJggg==";
	/**
	 * 加载广告的webview
	 */
	private RmobWebView mRmobAdView = null;
	/**
	 * 广告位置id
	 */
	private String mPositionId;
	
	private ImageView mCloseView;
	
	private RmobActionListener mListener;
	/**
	 * 初始化时第一次加载广告
	 */
	private boolean isFristLoad = true;
	/**
	 * 广告容器高度
	 */
	private int mHeight;
	/**
	 * 广告父容器宽度
	 */
	private int parentWidth;
	
	private Context mContext;
	
	
	private AderBannerService mBannerService;
	
	public void setListener(RmobActionListener listener) {
		mListener = listener;
	}

	/**
	 * Used by the banner service; only this constructor sets mContext, the service and the height
	 * that initBannerView needs.
	 */
	public RmobView(Context context, int height,AderBannerService service,String positionId) {
		super(context);
		this.mContext = context;
		this.mBannerService=service;
		this.mHeight = height;
		this.mPositionId = positionId;
		setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Leaves mContext, the service and mHeight unset, so initBannerView later creates neither the
	 * web view nor the close button.
	 */
	public RmobView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	@Override
	public void removeAllViews() {
		// Dropping the reference makes later loadAd calls do nothing. isFristLoad stays false, so
		// the next measure does not rebuild the web view.
		if(mRmobAdView != null){
			mRmobAdView.removeAllViews();
			mRmobAdView = null;
		}
		super.removeAllViews();
	}

	/**
	 * 在webView中加载广告
	 * 
	 * @param adData
	 */
	public void loadAd(BaseAdModel adData) {
		if (mRmobAdView != null) {
			mRmobAdView.loadUrl(adData);
		}
	}

	/**
	 * 初始化RmobWebView，显示广告
	 * 
	 * @param width
	 * @param height
	 */
	private void initBannerView(int width, int height) {
		RmobLogUtils.d("width:" + width);
		if (null != mContext) {
			// Size is fixed here; later width changes update parentWidth but do not resize the web
			// view.
			mRmobAdView = new RmobWebView(mContext, width, height);
			// Passes the listener current at this moment; a later setListener only reaches the
			// close button's click handler.
			mRmobAdView.setListener(mListener);
			addView(mRmobAdView);
			addCloseButton();
		}
	}
	
	private void addCloseButton() {
		mCloseView = new ImageView(mContext);
		mCloseView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Throws if no listener was set before the click.
				mListener.onAdViewClose();
				/**
				 * 上报关闭
				 */
				RmobServiceProvider.reportAdClose(mContext, mPositionId, false, new RmobResponse() {

					@Override
					public void onReceive(Object result) {
						if (result instanceof JsonObject) {
							int reportResult = ((JsonObject) result).getInt("result");
							// Only a result of 0 is logged; other values and non-JsonObject
							// results are ignored.
							if (reportResult == 0) {
								RmobLogUtils.d("close report success");
							}
						}
					}
				});
				
			}
		});
		mCloseView.setImageBitmap(RmobSecureKits.Base64.getBitmap(CLOSE_IMAGE));
		mCloseView.setScaleType(ImageView.ScaleType.FIT_XY);
		// A square button pinned to the right edge, 10dp in, centred vertically over the web view;
		// added after it, so drawn on top.
		final int closeButtonSize = Methods.dp2px(mContext, 20);
		LayoutParams params = new LayoutParams(closeButtonSize, closeButtonSize);
		params.rightMargin = Methods.dp2px(mContext, 10);
		params.addRule(ALIGN_PARENT_RIGHT);
		params.addRule(CENTER_VERTICAL, TRUE);
		addView(mCloseView, params);
		// Starts hidden until showCloseButton is called.
		mCloseView.setVisibility(View.GONE);
	}
	
	/**
	 * 展现关闭按钮
	 */
	public void showCloseButton() {
		// Requires a first measure with the service constructor, since mCloseView is null until
		// then.
		if (mCloseView.getVisibility() == View.GONE) {
			mCloseView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 隐藏关闭按钮
	 */
	public void dismissCloseButton() {
		// Same precondition as showCloseButton: mCloseView must already exist.
		mCloseView.setVisibility(View.GONE);
	}
	/**
	 * 第一次测量时按父容器宽度初始化广告webview
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Taken from the spec size regardless of mode, so a spec of EXACTLY 1080 gives a 1080-wide
		// web view.
		parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		if (isFristLoad) {
			// Cleared before the work so repeated measure passes create only one web view and
			// close button.
			isFristLoad = false;
			// A view inflated from a layout has no banner service.
			if (mBannerService != null) {
				mBannerService.updateAdWidht();
			}
			initBannerView(parentWidth, mHeight);
		}
	}

	/**
	 * 从窗口移除时通知广告服务
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mBannerService != null) {
			mBannerService.onDetachBannerAd();
		}
	}

}
