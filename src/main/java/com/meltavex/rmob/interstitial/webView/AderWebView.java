/*
 * Shows HTML ad markup inside a grey framed container holding two stacked WebViews, so a new ad
 * can load out of sight while the current one stays on screen. loadUrl writes the markup into
 * mAdWebView on a first load and afterwards into whichever WebView is not current. The shared
 * client then watches for a request whose path is '/prime/report'. When such a page finishes, it
 * either reveals mAdWebView or calls changeAd, which slides the new WebView in through adExchange.
 * Taps on http or https links open RmobAdAcitivity instead. removeAllViews destroys and nulls both
 * WebViews, so loadUrl and reset belong before it.
 */
package com.meltavex.rmob.interstitial.webView;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.meltavex.rmob.base.data.BaseAdModel;
import com.meltavex.rmob.base.utils.RmobLogUtils;
import com.meltavex.rmob.base.webview.RmobActionListener;
import com.meltavex.rmob.base.webview.RmobAdAcitivity;

public class AderWebView extends RelativeLayout {

	/**
	 * Both WebViews get the same size, settings and kind of client; mCurrentWebview records which
	 * of them is the one on screen.
	 */
	private WebView mAdWebView;
	private WebView mAdWebView2;
	private BaseAdModel mAdData;
	private Context mContext;
	private RmobActionListener mActionListener;
	/**
	 * Always one of the two WebViews: loadUrl fills the other one, and changeAd flips this
	 * reference after the swap.
	 */
	private WebView mCurrentWebview;
	/**
	 * Padding in pixels on all four sides, through which the 0xffcacaca background shows as a
	 * frame around the ad.
	 */
	private final int FRAME_SIZE = 6;
	private String mPositionId;
	
	public final static String IMAGE_BASE64 = "iVBORw0KGgoAAAANSUhEUgAAACcAAAAnCAYAAACMo1E1AAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyRpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENTNiAoTWFjaW50b3NoKSIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDo4OURFNTRGRDVCRTMxMUUzQjRFRENCRTIwRUVEMjI0OSIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDo4OURFNTRGRTVCRTMxMUUzQjRFRENCRTIwRUVEMjI0OSI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOjg5REU1NEZCNUJFMzExRTNCNEVEQ0JFMjBFRUQyMjQ5IiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjg5REU1NEZDNUJFMzExRTNCNEVEQ0JFMjBFRUQyMjQ5Ii8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+IHYjXQAAA+pJREFUeNrMmL9LW1EUx19+GRPRxmgQWuoggUSKpgluLVR3O+jQrQgtOBgQ3HTQWYeOOjj0H+jg0E7O6SKloinaQCZthSQaWsXEGJPX833cV66372d+lBw4ydPce+7nnXfeuedchyzLUqeKu1kDDoejqflGznE3AeWirwekvaQ+Ug+pk7ROWiUtk16R/iat/RfPEVSAvh6SDjIYMwHsOekZ6S9ba1mNOYKCh8LMW4psb29PjI2NRYaGhh57vd5ej8fTVa1WbyuVylUulztNp9OZ+fn5L5wZeDHLPGr6WJUfjRRcpCOkL0gnl5eX3+zt7b0vl8s52YLQuDzGYx7mMzsjzK7x2iZgeOxPmdHJ3d3dd3ITgvmqLWbX3RAcA5uAocXFxbmLi4u03AKBnaWlpTkGOGEEaPQoYzCwvr6exKORWyiwB7sMMKbGvlU4xMRkMpl8bTW2GgDMwT4DHLEEx/KWEvz0CL7JbRTY516SXpFFK08hXTgoeKeDweCTdm5PsE/rvGRhFDZMJSQBNV3o3W0+n5dTqZR8dHQk1+t1U+9gHMZjnp6srKy8ZR4MGHkOmV+anZ19rne3mUxGKhaLUjablQ4PDw2T6MHBgTIO4zFPT2ZmZp7x66vi5HYAJ9uSJMr603qGBgYG/l6fnJzoAgIMv2vNE4Vbb5Bx3Idj25Jzc3Mz3t3dHdIzNDo6Kg0PDxsCimAYH41GdeGw3tbWVoLxPNCCw1sqJRKJUbNAjsViuoBaYOPj46alVTwej/IcYlWCskcKhUKPrLxpAFTB1G9KDdL19bVtMGFdn5bnuvDh9/sDVlOB6MFGwSA9PT1BnkOEU67dbrfPTq4CABkWF7IFBnG5XF6RySkUhdLd3V3ZDhxijfeY6kGzNCNKrVar8Bwi3C0+SqWS5WpVDH7eg0ZpRkvohoo8hwineKxQKPxsBAwxNjU1ZZpm9IRbt6wFp5TO+/v73xsBU2PMKM0YCbfu1T89BMvM2LacVM58oMQ4qGXk+PhY2ZLM3krxBsLhsJLAteTm5qbg8/lesXhLEVP9nufYP9AlSdSYfNS7Q+QyK+lC9CA/TxRa7xO7PFfBJI3WDu2btLOz81nPUCQSkfr7+xVPmKULAGIcxmOennDrnRl2X9hJWtHMNND0xDuqEqZSyl4lTP/E23KK67W1tQ0K1nw7qmDYXV1d3WB//mDrmjfVHd19iX0r+syO6Vs7vuO3cFaSt3NWwjUxls9KmjplQmmNChanTLSj9FG51UVVzS0F+yVOmbAlLSwsfG30lMkh2zx2bfX5XEvhhJPNPpYX/RonmyXmoUujk822wHX0mbClk8km5Y8AAwAo4GpdAaO78wAAAABJRU5ErkJggg==";
	private boolean loadingFinished = true;
	private boolean redirect = false;
	/**
	 * Set by onLoadResource when a request has exactly the '/prime/report' path, and cleared by
	 * onPageFinished. A page that finishes without such a request leaves the screen unchanged.
	 */
	private boolean hasReport = false;
	/**
	 * True until the first reported page finishes, and again after reset. While true, loadUrl
	 * targets mAdWebView and the finished page is shown without a slide.
	 */
	private boolean isFirstLoad = true;
	
	/**
	 * originWidth and originHeight become each WebView's layout size; the frame padding is added
	 * around them by this layout.
	 */
	public AderWebView(Context context, int originWidth, int originHeight, String positionId) {
		super(context);
		mContext = context;
		mPositionId = positionId;
		addAdWebview(originWidth, originHeight);
	}
	
	private void addAdWebview(int originWidth, int originHeight) {
		mAdWebView = new WebView(mContext);
		RelativeLayout.LayoutParams lParams = new LayoutParams(originWidth, originHeight);
		mAdWebView.setLayoutParams(lParams);
		mAdWebView.getSettings().setJavaScriptEnabled(true);
		mAdWebView.setWebViewClient(new myWebViewClient());
		mAdWebView.setHorizontalScrollBarEnabled(false);
		mAdWebView.setVerticalScrollBarEnabled(false);
		
		mAdWebView2 = new WebView(mContext);
		// The same LayoutParams object serves both WebViews, so they overlap exactly in this
		// RelativeLayout.
		mAdWebView2.setLayoutParams(lParams);
		mAdWebView2.getSettings().setJavaScriptEnabled(true);
		mAdWebView2.setWebViewClient(new myWebViewClient());
		mAdWebView2.setHorizontalScrollBarEnabled(false);
		mAdWebView2.setVerticalScrollBarEnabled(false);
		
		mAdWebView.setVisibility(View.INVISIBLE);
		mAdWebView2.setVisibility(View.INVISIBLE);
		mAdWebView.setBackgroundColor(Color.TRANSPARENT);
		mAdWebView2.setBackgroundColor(Color.TRANSPARENT);
		// mAdWebView starts as current to match the first-load path in loadUrl, which always fills
		// mAdWebView.
		mCurrentWebview = mAdWebView;
		
		setPadding(FRAME_SIZE, FRAME_SIZE, FRAME_SIZE, FRAME_SIZE);
		setBackgroundColor(0xffcacaca);
		addView(mAdWebView);
		addView(mAdWebView2);
		// The container itself also starts invisible; nothing in this class makes it visible
		// again.
		setVisibility(View.INVISIBLE);
	}
	
	/**
	 * A new LayoutParams object is shared by both WebViews. The check skips the resize once
	 * removeAllViews has nulled them, since the two are nulled together.
	 */
	public void resetWebViewSize(int width, int height) {
		RelativeLayout.LayoutParams lParams = new LayoutParams(width, height);
		if (mAdWebView != null) {
			mAdWebView.setLayoutParams(lParams);
			mAdWebView2.setLayoutParams(lParams);
		}
	}

	public void setListener(RmobActionListener listener) {
		mActionListener = listener;
	}
	
	/**
	 * Order matters here: clients are detached and loading is stopped first, so no callback
	 * touches this view while it is torn down. The WebViews are then removed from this layout, and
	 * only after that destroyed and nulled.
	 */
	public void removeAllViews() {
		RmobLogUtils.d("");
		if (mAdWebView != null) {
			mAdWebView.setWebViewClient(null);
			mAdWebView.stopLoading();
			mAdWebView.removeAllViews();
		}
		if (mAdWebView2 != null) {
			mAdWebView2.setWebViewClient(null);
			mAdWebView2.stopLoading();
			mAdWebView2.removeAllViews();
		}
		super.removeAllViews();
		if (mAdWebView != null) {
			mAdWebView.destroy();
			mAdWebView = null;
		}
		
		if (mAdWebView2 != null) {
			mAdWebView2.destroy();
			mAdWebView2 = null;
		}
	}
	
	/**
	 * The markup in adData.adData is loaded with 'about:blank' as base URL. It only appears on
	 * screen later, through onPageFinished, and only if the page requested the report path.
	 */
	public void loadUrl(BaseAdModel adData) {
		mAdData = adData;
		if (isFirstLoad) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				// Both WebViews switch to software layers on API 11 and up; this runs on the first
				// load and again after each reset.
				mAdWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				mAdWebView2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			mAdWebView.loadDataWithBaseURL("about:blank",mAdData.adData,"text/html", "utf-8",null);
		} else {
			 // Example: with mAdWebView current, the markup goes into mAdWebView2, which stays
			 // hidden until its reported page finishes and changeAd slides it in.
			 if (mCurrentWebview == mAdWebView) {
				mAdWebView2.loadDataWithBaseURL("about:blank",mAdData.adData,"text/html", "utf-8",null);
			 } else if (mCurrentWebview == mAdWebView2) {
				mAdWebView.loadDataWithBaseURL("about:blank",mAdData.adData,"text/html", "utf-8",null);
			}
		}
	}
	
	/**
	 * Swaps the screen to the hidden WebView and makes it current. Loads after the first therefore
	 * alternate targets: mAdWebView2, then mAdWebView, then mAdWebView2.
	 */
	private void changeAd() {
		if (mCurrentWebview == mAdWebView) {
			adExchange(mAdWebView,mAdWebView2);
			mCurrentWebview = mAdWebView2;
		} else if (mCurrentWebview == mAdWebView2) {
			adExchange(mAdWebView2,mAdWebView);
			mCurrentWebview = mAdWebView;
		}
	}

    /**
     * One instance is made per WebView, but all of them read and write this view's shared flags,
     * so a page finishing in either WebView acts on the same hasReport and isFirstLoad.
     */
    class myWebViewClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view,
                String url) {
        	RmobLogUtils.d("myWebViewClient shouldOverrideUrlLoading");
        	// Returning true stops the WebView from loading http and https links itself.
        	return handleWebviewAction(url);
        }
        
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	super.onPageStarted(view, url, favicon);
        	RmobLogUtils.d("myWebViewClient onPageStarted");
        }
        
        /**
         * Clearing hasReport makes each report trigger one reveal or one swap. Example: the first
         * load finishes with a report, so mAdWebView becomes visible and isFirstLoad turns false.
         * The next reported load then swaps in mAdWebView2.
         */
        public void onPageFinished(WebView webView, String url){
        	RmobLogUtils.d("onPageFinished" + Integer.toString(webView.getId())  + ":" + url);
        	if (hasReport) {
        		hasReport = false;
        		if (isFirstLoad) {
        			isFirstLoad = false;
        			mAdWebView.setVisibility(View.VISIBLE);
        		} else {
        			changeAd();
        		}
        	}
        	RmobLogUtils.d("myWebViewClient onPageFinished");
        	// The listener hears of every finished page, whether it was reported or not.
        	mActionListener.onPageFinished();
        }
        
        public void onReceivedError(WebView view, int errorCode, 
                String description, String failingUrl) {
            RmobLogUtils.d("failed: "+failingUrl + ", error code: "+errorCode +" ["+description+"]" );
            RmobLogUtils.d("onReceivedError");
            // The description reaches the listener before the default handling runs.
            mActionListener.onReceiveError(description);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
        @Override
        public void onLoadResource(WebView view, String url) {
        	// Only the path is compared, so a request to any host with exactly this path, whatever
        	// its query, sets hasReport.
        	Uri uri = Uri.parse(url);
        	if ("/prime/report".equals(uri.getPath())) {
        		hasReport = true;
        	}
        	
        	super.onLoadResource(view, url);
        }
    }

	private void adExchange(WebView oldWebview,WebView newWebview) {
		// Both slides last 1000 ms and move one own width along x only: the new WebView enters
		// from +1.0 (right) to its place, and the old one leaves from its place to -1.0 (left).
		TranslateAnimation inAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0f, 
				  													     TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
				  				   	 	  								 TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
						  													 TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		inAnimation.setDuration(1000);
		
		TranslateAnimation outAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
																		  TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
																		  TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
																		  TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		outAnimation.setDuration(1000);
		newWebview.setVisibility(View.VISIBLE);
		newWebview.startAnimation(inAnimation);
		oldWebview.startAnimation(outAnimation);
		oldWebview.setVisibility(View.GONE);
		// clearCache(true) also drops disk files, and the WebView cache is per application, so
		// this clears it for the other WebView as well.
		oldWebview.clearCache(true);
	}
	
    private boolean handleWebviewAction(String url){
    	
    	boolean retValue = false;
    	
    	Uri uri = Uri.parse(url);
    	String scheme = uri.getScheme();
    	
    	// Only http and https links are consumed and opened in RmobAdAcitivity; any other scheme
    	// returns false and the WebView loads it itself.
    	if(scheme.equals("http") || scheme.equals("https")) {
    		openWebView(url);
    		retValue = true;
    	}
    	
    	return retValue;
    }
    
    /**
     * Starts RmobAdAcitivity with the URL plus the current ad's appName and adId as the extras
     * 'ad_url', 'app_name' and 'ad_id'. An empty URL starts nothing.
     */
    private void openWebView(String url){
    	RmobLogUtils.d(" ------ openWebView Called URL is :------- " + url);
    	if(!TextUtils.isEmpty(url)){
	    	Intent intent= new Intent(mContext, RmobAdAcitivity.class);
	    	intent.putExtra("ad_url", url);
	    	intent.putExtra("app_name",mAdData.appName);
	    	intent.putExtra("ad_id",mAdData.adId);
	    	mContext.startActivity(intent);
    	}
    }
    
    public void reset() {
    	// The next loadUrl then goes into mAdWebView and is shown without a slide, so mAdWebView
    	// becomes current again and the second view leaves the screen.
    	isFirstLoad = true;
    	mCurrentWebview = mAdWebView;
    	// mAdWebView keeps whatever visibility it had until the next reported first load sets it
    	// visible.
    	mAdWebView2.setVisibility(View.INVISIBLE);
    }
}
