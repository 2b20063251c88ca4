/*
 * Shows an ad page full screen in a WebView, with a thin progress bar and a bottom bar of back,
 * forward, refresh and close icons. onCreate reads the URL, ad id and app name from the launching
 * intent, then builds the page and then the bar. Navigation goes through a WebViewClient: links
 * ending in .apk are passed to the shared DownloadManager and the activity closes. Links starting
 * with tel: ask for confirmation before dialing, and all other links load in the same WebView.
 * Without an ad URL a blank view takes the WebView's place, so every later use of the WebView
 * checks for null.
 */
package com.meltavex.rmob.base.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.meltavex.rmob.base.network.download.AppDownloadListener;
import com.meltavex.rmob.base.network.download.DownloadManager;
import com.meltavex.rmob.base.network.download.model.AppDownloadInfo;
import com.meltavex.rmob.base.utils.Methods;
import com.meltavex.rmob.base.utils.RmobDeviceInfo;
import com.meltavex.rmob.base.utils.RmobLogUtils;
import com.meltavex.rmob.base.utils.RmobSecureKits;

import java.io.InputStream;

public class RmobAdAcitivity extends Activity {

    /**
     * Root of the screen; children are drawn in the order they are added: page or blank view, then
     * progress bar, then action bar on top.
     */
    private RelativeLayout mAdDetialLayout;
    private String mAdUrl;
    private String mAdId;
    /**
     * The intent's app_name extra replaces this value in getExtra, and downloadApp uses the result
     * for both the name and the saved file name.
     */
    private String mAppName = "abc";
    /**
     * Stays null when no ad URL was given; the button handlers and onDestroy check for that.
     */
    private WebView mAdDetailWebview;
    private ProgressBar progressbar;
    private DownloadManager mDownloadManager;
    /**
     * Alias of this activity, used inside the anonymous listeners below.
     */
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdDetialLayout = new RelativeLayout(this);
        setContentView(mAdDetialLayout);

        mActivity = this;
        mDownloadManager = DownloadManager.getInstance(this);
        // getExtra must run first because showContent branches on mAdUrl; addActionButton runs
        // last so the bar lies over the page.
        getExtra();
        showContent();
        addActionButton();

    }

    private void getExtra() {
        Intent args = getIntent();
        mAdUrl = args.getStringExtra("ad_url");
        mAdId = args.getStringExtra("ad_id");
        mAppName = args.getStringExtra("app_name");
    }

    /**
     * A null or empty URL gives a blank placeholder instead of a WebView; either view fills the
     * whole layout.
     */
    private void showContent() {
        View rootView = null;
        if (TextUtils.isEmpty(mAdUrl)) {
            rootView = getErrorView();
        } else {
            createAdWebview();
            rootView = mAdDetailWebview;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        rootView.setLayoutParams(params);
        mAdDetialLayout.addView(rootView);

        // Horizontal bar 3dp tall, hidden until the WebChromeClient reports progress below 100.
        progressbar = new ProgressBar(mActivity, null,
                android.R.attr.progressBarStyleHorizontal);

        LinearLayout.LayoutParams paramsBar = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, Methods.dp2px(mActivity, 3));
        progressbar.setLayoutParams(paramsBar);

        progressbar.setVisibility(View.GONE);

        mAdDetialLayout.addView(progressbar);
    }

    /**
     * Builds a dark strip aligned to the bottom of the root layout, holding four 30dp icons.
     */
    private void addActionButton() {

        LinearLayout actionBar = new LinearLayout(this);
        actionBar.setBackgroundColor(0xFF3C3A3A);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        mAdDetialLayout.addView(actionBar, params);
        int padding = Methods.dp2px(this, 10);
        actionBar.setPadding(0, padding, 0, padding);

        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
                Methods.dp2px(mActivity, 30), Methods.dp2px(mActivity, 30));
        // The same params object, with weight 1, is used for all four icons, so they split the bar
        // width equally.
        viewParams.weight = 1;
        // If any icon fails to load, the exception skips the rest of this block, and no icon is
        // added because the addView calls come last.
        try {

            ImageView bar_back = new ImageView(this);
            // Each icon is looked up on the class path first and read from assets only when that
            // lookup returns null.
            InputStream in = getClass().getClassLoader().getResourceAsStream(
                    "webview_bar_back.png");
            if (in == null) {
                in = Methods.readResourceFromAssets(this, "webview_bar_back.png");
            }
            // The drawable decodes the stream here, so the stream can be closed straight after.
            BitmapDrawable drawable = new BitmapDrawable(in);
            in.close();
            bar_back.setImageDrawable(drawable);
            bar_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAdDetailWebview != null && mAdDetailWebview.canGoBack()) {
                        mAdDetailWebview.goBack();
                    }
                }
            });

            ImageView bar_foward = new ImageView(this);
            in = getClass().getClassLoader().getResourceAsStream(
                    "webview_bar_next.png");
            if (in == null) {
                in = Methods.readResourceFromAssets(this, "webview_bar_next.png");
            }
            drawable = new BitmapDrawable(in);
            in.close();
            bar_foward.setImageDrawable(drawable);
            bar_foward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAdDetailWebview != null && mAdDetailWebview.canGoForward()) {
                        mAdDetailWebview.goForward();
                    }
                }
            });

            ImageView bar_refresh = new ImageView(this);
            in = getClass().getClassLoader().getResourceAsStream(
                    "webview_bar_refresh.png");
            if (in == null) {
                in = Methods.readResourceFromAssets(this, "webview_bar_refresh.png");
            }
            drawable = new BitmapDrawable(in);
            in.close();
            bar_refresh.setImageDrawable(drawable);
            bar_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // without an ad URL the page is the error view, with no WebView
                    if (mAdDetailWebview != null) {
                        mAdDetailWebview.reload();
                    }
                }
            });

            ImageView bar_close = new ImageView(this);
            in = getClass().getClassLoader().getResourceAsStream(
                    "webview_bar_close.png");
            if (in == null) {
                in = Methods.readResourceFromAssets(this, "webview_bar_close.png");
            }
            drawable = new BitmapDrawable(in);
            in.close();
            bar_close.setImageDrawable(drawable);
            bar_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing the activity leads to onDestroy, which releases the WebView.
                    finish();
                }
            });

            actionBar.addView(bar_back, viewParams);
            actionBar.addView(bar_foward, viewParams);
            actionBar.addView(bar_refresh, viewParams);
            actionBar.addView(bar_close, viewParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blank placeholder shown when there is no ad URL.
     */
    private View getErrorView() {
        return new View(this);
    }

    private void createAdWebview() {
        mAdDetailWebview = new WebView(this);
        mAdDetailWebview.getSettings().setJavaScriptEnabled(true);
        mAdDetailWebview.setWebViewClient(new WebViewClient() {

            // Always returns true, so the WebView never navigates on its own; ordinary links are
            // reloaded through loadUrl in the same view.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                RmobLogUtils.d(" RmobAdAcitivity WebView shouldOverrideUrlLoading() URL: "
                        + url);
                // The test is on the whole URL, so a link with a query string after .apk does not
                // match and loads as a page.
                if (url.endsWith(".apk")) {
                    downloadApp(url);
                    finish();
                } else if (url.startsWith("tel:")) {
                    // The activity stays open until the user answers the call dialog.
                    doCallAction(url);
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        });

        mAdDetailWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Exactly 100 hides the bar; any lower value shows it if hidden and sets its
                // position, e.g. 40 fills 40 of the default 100.
                if(newProgress == 100){
                    progressbar.setVisibility(View.GONE);
                }else{
                    if (progressbar.getVisibility() == View.GONE)
                        progressbar.setVisibility(View.VISIBLE);
                    progressbar.setProgress(newProgress);
                }


                super.onProgressChanged(view, newProgress);
            }

        });

        // Loading starts only after both clients are attached, so the first page's progress and
        // redirects go through them.
        mAdDetailWebview.loadUrl(mAdUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Child views are removed before destroy; this is skipped when the blank view was shown.
        if (mAdDetailWebview != null) {
            mAdDetailWebview.removeAllViews();
            mAdDetailWebview.destroy();
        }
    }

    private void doCallAction(String url) {
        // Takes the text between the first and second colon, e.g. "tel:12345" gives "12345";
        // anything after a second colon is dropped.
        final String number = url.split(":")[1];
        // Both buttons close the activity after dismissing the dialog; only the positive one
        // places the call.
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                .setMessage(String.format("请确定是否拨打该号码？\n%s", number))

                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                .setPositiveButton("拨打",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Methods.makeCall(mActivity, number);
                                dialog.dismiss();
                                finish();
                            }
                        }).create();
        alertDialog.show();
    }

    private void downloadApp(String download_url) {
        AppDownloadInfo info = new AppDownloadInfo();
        info.downloadUrl = download_url;
        // The app id comes from the static that RmobScreen sets during initialisation.
        info.appId = RmobDeviceInfo.mAppId;
        info.adId = mAdId;
        info.appName = mAppName;
        // The saved file name is the MD5 of the app name, so ads with the same app name share one
        // file name.
        info.appSavedName = RmobSecureKits.MD5.getMD5(mAppName);
        mDownloadManager.download(info, new AppDownloadListener(this));
    }
}
