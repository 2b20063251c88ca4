/*
 * Declares eight callbacks for interstitial ad events.
 */
package cn.domob.android.ads;

/**
 * Stand-in for the Domob ad SDK's interstitial listener.
 */
public interface InterstitialAdListener {

	void onInterstitialAdReady();

	void onLandingPageOpen();

	void onLandingPageClose();

	void onInterstitialAdPresent();

	void onInterstitialAdDismiss();

	void onInterstitialAdFailed(AdManager.ErrorCode errorCode);

	void onInterstitialAdLeaveApplication();

	void onInterstitialAdClicked(InterstitialAd interstitialAd);
}
