/*
 * Runs the app once under Robolectric against the AdServer and prints what it did instead of
 * asserting. It calls the two static ad entry points and the button event the way the game's
 * native code would. After each step it prints the dialog state, the request counts and the
 * messages logged under fixed tags. A dialog that never appears, or an overlay that never shows
 * within ten seconds, ends the run with an exception.
 */
package com.meltavex.breakpassword;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.meltavex.TestHost;
import com.meltavex.breakpassowrd.umenganaltytics.utils.AnaltyticsUtils;
import com.meltavex.rmob.interstitial.webView.AderInterstitialAdView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import adserver.AdServer;

/**
 * The start: Robolectric hosts the app, the ad server stand-in answers the ads, and this class plays
 * the game's native code. Its name keeps it out of the test suite; the README's start command runs
 * it alone and it prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class BreakpasswordLauncher {

	@Test
	public void launch() throws Exception {
		// Uses the same start order as the tests: reset the server, clear the SDK's statics, then
		// build the activity.
		AdServer server = TestHost.adServer();
		TestHost.freshSdk();
		final Breakpassword activity = Robolectric.buildActivity(Breakpassword.class).setup().get();
		print("app started: fromId " + AppConfig.getFromId() + ", version " + AppConfig.getVersion());

		// the game's part: what its native code calls
		Breakpassword.showAD();
		// Idling runs whatever showAD posted to the main looper before the latest dialog is read.
		ShadowLooper.idleMainLooper();
		Dialog domob = ShadowDialog.getLatestDialog();
		print("showAD: Domob interstitial on screen: " + (domob != null && domob.isShowing()));
		// Dismissing also triggers the next interstitial load, which the following idle runs, so
		// it is done before loadAD starts.
		domob.dismiss();
		ShadowLooper.idleMainLooper();

		Breakpassword.loadAD();
		TestHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ViewGroup content = activity.findViewById(android.R.id.content);
				// The overlay is expected as the last child of the content view, that is, on top
				// of the others.
				View last = content.getChildAt(content.getChildCount() - 1);
				return last instanceof AderInterstitialAdView && last.getVisibility() == View.VISIBLE;
			}
		});
		// Counts the config requests and the full-screen ad requests the server received to reach
		// this point.
		print("loadAD: Rmob interstitial on screen after " + server.requests("/prime/conf").size()
				+ " config and " + server.requests("/prime/getFull").size() + " ad request(s)");

		AnaltyticsUtils.clickButton("btn_start");
		// Prints every message logged under each tag since the run began, including those from
		// startup.
		for (String tag : new String[] { "AnalyticsConfig", "UmengShareSDK", "Domob", "MobclickAgent" }) {
			for (String message : TestHost.logs(tag)) {
				print(tag + ": " + message);
			}
		}
	}

	private static void print(String line) {
		System.out.println("[Breakpassword] " + line);
	}
}
