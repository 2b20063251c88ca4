/*
 * Checks the launcher activity under Robolectric with the AdServer. It covers the channel and
 * version read at start and the lifecycle calls passed on to sharing and analytics code. It also
 * covers showAD's dialog interstitial, loadAD's Rmob overlay and the button event. Effects are
 * seen as exact log messages under fixed tags, so changing a message's text breaks the test. Each
 * test starts from a reset server, cleared SDK statics and a newly set-up activity.
 */
package com.meltavex.breakpassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.meltavex.TestHost;
import com.meltavex.breakpassowrd.umenganaltytics.utils.AnaltyticsUtils;
import com.meltavex.rmob.interstitial.webView.AderInterstitialAdView;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BreakpasswordTest {

	/**
	 * The controller is kept so a test can drive pause after setup.
	 */
	private ActivityController<Breakpassword> launch;
	private Breakpassword activity;

	@Before
	public void setUp() throws Exception {
		TestHost.adServer();
		TestHost.freshSdk();
		launch = Robolectric.buildActivity(Breakpassword.class).setup();
		activity = launch.get();
	}

	@Test
	public void appStartSetsChannelFromAppcfgAndReadsVersion() {
		assertEquals(1001, AppConfig.getFromId());
		assertEquals("1.0", AppConfig.getVersion());
		// The channel logged must be the same fromId, 1001.
		assertTrue(TestHost.logs("AnalyticsConfig").contains("setChannel 1001"));
	}

	@Test
	public void launchInitialisesShareAdsAndAnalytics() {
		assertTrue(TestHost.logs("UmengShareSDK").contains("init " + Breakpassword.class.getName()));
		assertTrue(TestHost.logs("Domob").contains("loadInterstitialAd"));
		assertTrue(TestHost.logs("MobclickAgent").contains("onResume " + Breakpassword.class.getName()));
		activity.onActivityResult(7, Activity.RESULT_OK, new Intent());
		// RESULT_OK is -1, so the expected message is "onActivityResult 7 -1".
		assertTrue(TestHost.logs("UmengShareSDK").contains("onActivityResult 7 " + Activity.RESULT_OK));
		launch.pause();
		assertTrue(TestHost.logs("MobclickAgent").contains("onPause " + Breakpassword.class.getName()));
	}

	@Test
	public void showAdShowsTheReadyDomobAdElseLoadsItAndCountsLandingPagesAndClicks() throws Exception {
		// the game calls showAD from its own thread
		Thread game = new Thread(new Runnable() {
			@Override
			public void run() {
				Breakpassword.showAD();
			}
		});
		// start followed by join makes sure showAD has returned on its own thread before the main
		// looper is idled.
		game.start();
		game.join();
		ShadowLooper.idleMainLooper();
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad.isShowing());
		// Still 1, the load made at startup: showing a ready ad starts no new load.
		assertEquals(1, loads());

		// the shown ad is used up, so the next showAD loads one instead of showing
		Breakpassword.showAD();
		ShadowLooper.idleMainLooper();
		// The count rises to 2 and no new dialog appears.
		assertEquals(2, loads());
		assertSame(ad, ShadowDialog.getLatestDialog());

		((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
		// One click on the ad's first content child records both the click and the show.
		assertTrue(TestHost.logs("MobclickAgent").contains("onEvent clickADCount"));
		assertTrue(TestHost.logs("MobclickAgent").contains("onEvent showADCount"));

		ad.dismiss();
		ShadowLooper.idleMainLooper();
		// Dismissing the dialog loads again, which makes 3.
		assertEquals(3, loads());
	}

	@Test
	public void loadAdPutsTheRmobInterstitialOnScreen() throws Exception {
		Breakpassword.loadAD();
		TestHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View overlay = overlay();
				return overlay != null && overlay.getVisibility() == View.VISIBLE;
			}
		});
	}

	@Test
	public void clickButtonSendsTheGamesEvent() {
		AnaltyticsUtils.clickButton("btn_start");
		assertTrue(TestHost.logs("MobclickAgent").contains("onEvent btn_start"));
	}

	private int loads() {
		// Counts only messages exactly equal to "loadInterstitialAd".
		return Collections.frequency(TestHost.logs("Domob"), "loadInterstitialAd");
	}

	private View overlay() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			// Returns the first AderInterstitialAdView among the content's direct children, or
			// null when none is there.
			if (content.getChildAt(i) instanceof AderInterstitialAdView) {
				return content.getChildAt(i);
			}
		}
		return null;
	}
}
