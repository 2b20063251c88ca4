/*
 * Loading never fails here: loadInterstitialAd reports ready at once with no network request, so
 * onInterstitialAdFailed is never called, and a show without a prior load does nothing.
 */
package cn.domob.android.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the Domob ad SDK's interstitial (an ad SDK is not rebuilt). Loading makes an ad
 * ready at once; showing presents it plainly in a dialog; a tap on it is a click that opens the
 * landing page; closing the dialog dismisses it. Each call is logged under the tag "Domob".
 */
public class InterstitialAd {

	private static final String TAG = "Domob";
	private final Context mContext;
	private InterstitialAdListener mListener;
	private boolean mReady = false;

	public InterstitialAd(Context context, String publisherId, String placementId) {
		mContext = context;
		Log.i(TAG, "InterstitialAd " + publisherId + " " + placementId);
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		mListener = listener;
	}

	public void loadInterstitialAd() {
		Log.i(TAG, "loadInterstitialAd");
		mReady = true;
		if (mListener != null) {
			mListener.onInterstitialAdReady();
		}
	}

	public boolean isInterstitialAdReady() {
		return mReady;
	}

	/**
	 * The shown ad is used up: the next one needs another load.
	 */
	public void showInterstitialAd(Context context) {
		if (!mReady) {
			return;
		}
		Log.i(TAG, "showInterstitialAd");
		mReady = false;
		final Dialog dialog = new Dialog(context);
		TextView ad = new TextView(context);
		ad.setText("Ad");
		ad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onInterstitialAdClicked(InterstitialAd.this);
					mListener.onLandingPageOpen();
				}
			}
		});
		dialog.setContentView(ad);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (mListener != null) {
					mListener.onInterstitialAdDismiss();
				}
			}
		});
		dialog.show();
		if (mListener != null) {
			mListener.onInterstitialAdPresent();
		}
	}
}
