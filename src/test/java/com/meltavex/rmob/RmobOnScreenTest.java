/*
 * Drives the interstitial (RmobScreen), the banner (RmobSDKView) and the landing page
 * (RmobAdAcitivity) inside a HostActivity that records every listener callback. The AdServer
 * answers /prime/conf, /prime/getFull, /prime/getBanner and /prime/close. Robolectric's WebView
 * never renders, so render calls the view's WebViewClient with a report resource load and then a
 * page finish, which is what lets the SDK count a show. Timers move with idleMainLooper by a set
 * time, while results that come over the network are polled in real time through TestHost.waitFor.
 * Ad parts are found by walking the view tree: the first ImageView is the close button and
 * WebViews holding AD_HTML are the loaded pages.
 */
package com.meltavex.rmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.meltavex.TestHost;
import com.meltavex.rmob.banner.RmobListener;
import com.meltavex.rmob.banner.RmobSDKView;
import com.meltavex.rmob.banner.view.RmobView;
import com.meltavex.rmob.base.manager.AdManager;
import com.meltavex.rmob.base.utils.RmobSecureKits;
import com.meltavex.rmob.base.webview.RmobAdAcitivity;
import com.meltavex.rmob.interstitial.RmobScreen;
import com.meltavex.rmob.interstitial.RmobScreenListener;
import com.meltavex.rmob.interstitial.webView.AderInterstitialAdView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import adserver.AdServer;

/**
 * The SDK on screen as an app uses it: interstitial (J6), banner (J7) and landing page (J8). The
 * test plays the WebView's renderer through each view's WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
public class RmobOnScreenTest {

	/**
	 * The resource URL render reports as loaded before finishing each page.
	 */
	private static final String REPORT_URL = "http://adserver.example/prime/report?id=ad1";
	/**
	 * A config reply with closeBtnOn 1 and frequency 30. Under it the banner's close button must
	 * be GONE.
	 */
	private static final String CONFIG_NO_CLOSE = "{\"result\":1,\"closeBtnOn\":1,\"data\":{\"frequency\":30}}";
	/**
	 * result 0 with an error_msg, so the failure tests expect onFail("no ad").
	 */
	private static final String NO_AD = "{\"result\":0,\"error_msg\":\"no ad\"}";

	/** An app's activity showing the interstitial; the SDK takes it as its listener. */
	public static class HostActivity extends Activity implements RmobScreenListener, RmobListener {
		/**
		 * ready and dismissed count callbacks. shown keeps the last count passed to onShow.
		 */
		int ready, dismissed, shown;
		List<String> failures = new ArrayList<String>();

		@Override
		public void onReady() {
			ready++;
		}

		@Override
		public void onDismiss() {
			dismissed++;
		}

		@Override
		public void onFail(String msg) {
			failures.add(msg);
		}

		@Override
		public void onShow(int count) {
			shown = count;
		}
	}

	/**
	 * Reset by TestHost.adServer before each test, so request counts start at zero.
	 */
	private AdServer server;
	private HostActivity activity;

	@Before
	public void setUp() throws Exception {
		server = TestHost.adServer();
		TestHost.freshSdk();
		activity = Robolectric.buildActivity(HostActivity.class).setup().get();
	}

	// ---- J6 interstitial

	@Test
	public void interstitialLoadsShowsRefreshesClosesAndDismisses() throws Exception {
		RmobScreen screen = new RmobScreen(activity, true, "app1", "pos1");
		screen.load();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.ready == 1;
			}
		});
		// The first onReady means the ad is loaded.
		assertTrue(screen.isReady());
		View overlay = overlay();
		// The overlay is already in the window but stays INVISIBLE until showAdOlny.
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		screen.showAdOlny();
		assertEquals(View.VISIBLE, overlay.getVisibility());

		// Once the first page renders, 30 s of looper time bring a second ad page into the overlay
		// through a second getFull request.
		render(loadedPages(overlay).get(0));
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		waitForPages(overlay, 2);
		assertEquals(2, server.requests("/prime/getFull").size());

		closeButton(overlay).performClick();
		// Close hides the overlay without removing it, and it reports to /prime/close.
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		waitForRequests("/prime/close", 1);
		// the close report goes plain
		assertEquals("pos1", server.requests("/prime/close").get(0).params.get("adzoneid"));
		// The close report carries the position id as adzoneid and has no sid parameter.
		assertFalse(server.requests("/prime/close").get(0).params.containsKey("sid"));

		((ViewGroup) overlay.getParent()).removeView(overlay);
		// Removing the overlay from its parent is what brings onDismiss.
		assertEquals(1, activity.dismissed);
		// within a day the next load asks for an ad alone
		screen.load();
		// A third getFull goes out while /prime/conf stays at one, because the config is kept.
		waitForRequests("/prime/getFull", 3);
		assertEquals(1, server.requests("/prime/conf").size());
	}

	@Test
	public void interstitialGivesUpAfterThreeFailuresAndRefetchesConfigAfterADay() throws Exception {
		RmobScreen screen = new RmobScreen(activity, true, "app1", "pos1");
		// Every getFull is answered with NO_AD from here on.
		server.answer("/prime/getFull", 200, NO_AD);
		screen.load();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.failures.size() == 1;
			}
		});
		assertEquals("no ad", activity.failures.get(0));
		// One load tries three times before a single onFail, and then it is not ready.
		assertEquals(3, server.requests("/prime/getFull").size());
		assertFalse(screen.isReady());

		// Reset restores the default answers, so the next load succeeds.
		server.reset();
		screen.load();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.ready == 1;
			}
		});
		((ViewGroup) overlay().getParent()).removeView(overlay());
		// a day passes: the SDK reads the wall clock, which Robolectric's clock does not move
		Object service = field(screen, "mService");
		// Moves mStartBannerTime back one day by reflection, so these field names must match the
		// SDK's own.
		field(service, "mStartBannerTime", (Long) field(service, "mStartBannerTime") - TimeUnit.DAYS.toMillis(1));
		screen.load();
		// The config is older than a day now, so this load asks for it again.
		waitForRequests("/prime/conf", 2);
	}

	@Test
	public void interstitialStaysOnScreenThroughAFailedRefreshAndShowsOneViewWhenReopened() throws Exception {
		RmobScreen screen = new RmobScreen(activity, true, "app1", "pos1");
		screen.load();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.ready == 1;
			}
		});
		screen.showAdOlny();
		View overlay = overlay();
		final List<WebView> views = find(overlay, WebView.class);
		render(views.get(0));

		// the refresh fails once, then its retry brings an ad
		server.answer("/prime/getFull", 200, NO_AD);
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		// Polls in real time, for 10 s at most, until the failing refresh request has gone out.
		// Only then are the default answers restored, so the retry gets an ad.
		for (long end = System.currentTimeMillis() + 10000; server.requests("/prime/getFull").size() < 2; Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
		}
		server.reset();
		waitForPages(overlay, 2);
		// Through the failed refresh and the swap, the overlay stays visible and no second onReady
		// arrives.
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals(1, activity.ready);
		render(views.get(1));

		// closed after the swap and shown again: the next ad comes into the first view, alone
		closeButton(overlay).performClick();
		screen.show();
		screen.showAdOlny();
		// Holds the first view's last loadData object. A new ad replaces it with a different
		// object, which the identity check below detects.
		final Object shown = shadowOf(views.get(0)).getLastLoadDataWithBaseURL();
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(views.get(0)).getLastLoadDataWithBaseURL() != shown;
			}
		});
		render(views.get(0));
		assertEquals(View.VISIBLE, views.get(0).getVisibility());
		// After reopening, only the first view is visible.
		assertTrue(views.get(1).getVisibility() != View.VISIBLE);

		// an https link opens the landing page too
		assertTrue(shadowOf(views.get(0)).getWebViewClient().shouldOverrideUrlLoading(views.get(0), "https://adserver.example/landing"));
		// The https link starts RmobAdAcitivity just as an http one does.
		assertEquals(RmobAdAcitivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void interstitialTakesItsAppIdFromMetaDataAndRefusesWithoutOneOrThePermissions() throws Exception {
		// Neither an app id argument nor meta-data is present, so this load sends no config
		// request, and the count at the end stays at 1.
		new RmobScreen(activity, true, "pos1").load();
		PackageInfo host = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		host.applicationInfo.metaData = new Bundle();
		host.applicationInfo.metaData.putString("rmob_appid", "app1");
		new RmobScreen(activity, true, "pos1").load();
		waitForRequests("/prime/conf", 1);

		// With INTERNET as the only requested permission, a load with both ids must not ask for
		// the config.
		host.requestedPermissions = new String[] { "android.permission.INTERNET" };
		new RmobScreen(activity, true, "app1", "pos1").load();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// A short real-time wait lets any stray request arrive before the count is checked.
		Thread.sleep(300);
		assertEquals(1, server.requests("/prime/conf").size());
	}

	// ---- J7 banner

	@Test
	public void bannerShowsAdsRefreshesAndCloses() throws Exception {
		RmobSDKView banner = startBanner();
		render(loadedPages(banner).get(0));
		// The first render gives onShow a count of 1.
		assertEquals(1, activity.shown);
		assertEquals(View.VISIBLE, closeButton(banner).getVisibility());

		// asked already includes the requests startBanner set off.
		int asked = server.requests("/prime/getBanner").size();
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		// 30 s of looper time bring exactly one more banner request.
		waitForRequests("/prime/getBanner", asked + 1);

		closeButton(banner).performClick();
		waitForRequests("/prime/close", 1);
		// After close, a further 60 s bring no new banner request.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertEquals(asked + 1, server.requests("/prime/getBanner").size());
	}

	@Test
	public void bannerPausesWhenGoneOrScreenOffAndResumesAfterItsFrequency() throws Exception {
		RmobSDKView banner = startBanner();
		render(loadedPages(banner).get(0));
		int asked = server.requests("/prime/getBanner").size();

		// While the window is GONE, 60 s bring no request.
		banner.dispatchWindowVisibilityChanged(View.GONE);
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertEquals(asked, server.requests("/prime/getBanner").size());
		banner.dispatchWindowVisibilityChanged(View.VISIBLE);
		// Nothing comes 29 s after the banner becomes visible again, and one more second brings
		// the request. The 30 s frequency restarts from visibility.
		ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
		// A real sleep lets a request made outside the main looper reach the server before
		// counting.
		Thread.sleep(200);
		assertEquals(asked, server.requests("/prime/getBanner").size());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		waitForRequests("/prime/getBanner", asked + 1);
		waitForPages(banner, 2);
		render(loadedPages(banner).get(1));

		// Screen off pauses refreshing just as GONE does, and screen on brings a request after 30
		// s.
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertEquals(asked + 1, server.requests("/prime/getBanner").size());
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		waitForRequests("/prime/getBanner", asked + 2);
	}

	@Test
	public void bannerHidesItsCloseButtonWhenTheConfigSaysSo() throws Exception {
		server.answer("/prime/conf", 200, CONFIG_NO_CLOSE);
		RmobSDKView banner = startBanner();
		render(loadedPages(banner).get(0));
		assertEquals(1, activity.shown);
		assertEquals(View.GONE, closeButton(banner).getVisibility());
	}

	@Test
	public void bannerFailsAndStopsAfterThreeFailures() throws Exception {
		// an error with a message, then one that gives none
		String[][] errors = { { NO_AD, "no ad" }, { "{\"result\":0}", "" } };
		// Each round uses a new banner. Failures pile up in activity.failures, so round i checks
		// entry i.
		for (int i = 0; i < errors.length; i++) {
			server.answer("/prime/getBanner", 200, errors[i][0]);
			RmobSDKView banner = new RmobSDKView(activity);
			activity.setContentView(banner);
			banner.setListener(activity);
			banner.startService("app1", "pos1", true);
			final int failed = i + 1;
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return activity.failures.size() == failed;
				}
			});
			// The second error carries no message, so onFail gets "".
			assertEquals(errors[i][1], activity.failures.get(i));
			ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
			// Each banner tries three times and then stops, and 60 s more adds nothing: 3 after
			// round one, 6 after round two.
			assertEquals(3 * failed, server.requests("/prime/getBanner").size());
		}
	}

	@Test
	public void bannerViewInflatedFromALayoutMeasuresAndLeavesWithoutAService() {
		// Built from an empty attribute set, the way layout inflation would build it, with no
		// service started.
		RmobView view = new RmobView(activity, Robolectric.buildAttributeSet().build());
		activity.setContentView(view);
		view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		((ViewGroup) view.getParent()).removeView(view);
		// Measured with an exact 320 spec, so the width must be 320.
		assertEquals(320, view.getMeasuredWidth());
	}

	// ---- J8 landing page

	@Test
	public void linkInAnAdOpensTheLandingPageWithItsBar() throws Exception {
		RmobSDKView banner = startBanner();
		WebView page = loadedPages(banner).get(0);
		// true means the SDK handles the link itself and opens the landing activity.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, AdServer.LANDING_URL));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(RmobAdAcitivity.class.getName(), opened.getComponent().getClassName());
		// an https link opens it too, and neither tap keeps the ad's page from counting when it ends
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://adserver.example/landing"));
		// The link reaches the landing page as the ad_url extra.
		assertEquals("https://adserver.example/landing", shadowOf(activity).getNextStartedActivity().getStringExtra("ad_url"));
		render(page);
		assertEquals(1, activity.shown);

		// Opens the intent from the first tap, which carries LANDING_URL.
		RmobAdAcitivity landing = Robolectric.buildActivity(RmobAdAcitivity.class, opened).setup().get();
		WebView web = find(landing.getWindow().getDecorView(), WebView.class).get(0);
		assertEquals(AdServer.LANDING_URL, shadowOf(web).getLastLoadedUrl());
		assertEquals(1, find(landing.getWindow().getDecorView(), ProgressBar.class).size());
		LinearLayout bar = find(landing.getWindow().getDecorView(), LinearLayout.class).get(0);
		// The bar has four image buttons: index 0 goes back and index 3 finishes.
		assertEquals(4, bar.getChildCount());
		for (int i = 0; i < 4; i++) {
			assertTrue(((ImageView) bar.getChildAt(i)).getDrawable() != null);
		}
		// Without canGoBack set, the back click would not call goBack.
		shadowOf(web).setCanGoBack(true);
		bar.getChildAt(0).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		bar.getChildAt(3).performClick();
		assertTrue(landing.isFinishing());

		// opened without a link: the bar's buttons find no page to act on
		landing = Robolectric.buildActivity(RmobAdAcitivity.class, new Intent(activity, RmobAdAcitivity.class)).setup().get();
		bar = find(landing.getWindow().getDecorView(), LinearLayout.class).get(0);
		// With no page loaded, the first three buttons do nothing and the activity stays open.
		for (int i = 0; i < 3; i++) {
			bar.getChildAt(i).performClick();
		}
		assertFalse(landing.isFinishing());
	}

	@Test
	public void landingPageDownloadsApkLinksAndAsksBeforeDialling() throws Exception {
		Intent intent = new Intent(activity, RmobAdAcitivity.class).putExtra("ad_url", AdServer.LANDING_URL)
				.putExtra("ad_id", "ad1").putExtra("app_name", "DemoApp");
		// an ad has started the SDK before its landing page opens
		AdManager.getInstance(activity);
		RmobAdAcitivity landing = Robolectric.buildActivity(RmobAdAcitivity.class, intent).setup().get();
		WebView web = find(landing.getWindow().getDecorView(), WebView.class).get(0);
		// An APK link starts a download and finishes the landing page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, AdServer.APK_URL);
		assertTrue(landing.isFinishing());
		final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		final Intent[] install = new Intent[1];
		// The install intent is started from the application once the download ends, so it is
		// polled for.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				install[0] = app.getNextStartedActivity();
				return install[0] != null;
			}
		});
		File apk = new File(install[0].getData().getPath());
		// The file name is the MD5 of app_name plus ".apk", which makes 36 characters.
		assertEquals(RmobSecureKits.MD5.getMD5("DemoApp") + ".apk", apk.getName());
		// The whole file is saved.
		assertEquals(AdServer.APK_BYTES.length, apk.length());

		landing = Robolectric.buildActivity(RmobAdAcitivity.class, intent).setup().get();
		web = find(landing.getWindow().getDecorView(), WebView.class).get(0);
		// A tel link first shows a dialog that contains the number.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086");
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains("10086"));
		// The positive button starts ACTION_DIAL with the same URI and finishes the page.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());
		assertTrue(landing.isFinishing());
	}

	// ---- helpers

	private RmobSDKView startBanner() throws Exception {
		final RmobSDKView banner = new RmobSDKView(activity);
		activity.setContentView(banner);
		banner.setListener(activity);
		banner.startService("app1", "pos1", true);
		// Waits until at least one of the banner's WebViews holds AD_HTML.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !loadedPages(banner).isEmpty();
			}
		});
		return banner;
	}

	private View overlay() {
		return find(activity.getWindow().getDecorView(), AderInterstitialAdView.class).get(0);
	}

	private static ImageView closeButton(View ad) {
		// The first ImageView in the ad's tree is taken as its close button.
		return find(ad, ImageView.class).get(0);
	}

	/** The ad's WebViews that were given the ad page, in the order of the view tree. */
	private static List<WebView> loadedPages(View ad) {
		List<WebView> pages = new ArrayList<WebView>();
		for (WebView web : find(ad, WebView.class)) {
			// Views that were never given data have a null last load and are skipped.
			if (shadowOf(web).getLastLoadDataWithBaseURL() != null
					&& AdServer.AD_HTML.equals(shadowOf(web).getLastLoadDataWithBaseURL().data)) {
				pages.add(web);
			}
		}
		return pages;
	}

	/** The renderer's part: the page loads its report pixel, then finishes. */
	private static void render(WebView page) {
		WebViewClient client = shadowOf(page).getWebViewClient();
		// The report resource loads first and the page finishes after it, as a renderer would do.
		client.onLoadResource(page, REPORT_URL);
		client.onPageFinished(page, "about:blank");
	}

	private static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Pre-order: the root comes before its children, so results follow tree order.
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	private void waitForPages(final View ad, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return loadedPages(ad).size() == count;
			}
		});
	}

	private void waitForRequests(final String path, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Uses >= so extra requests that arrive early still end the wait.
				return server.requests(path).size() >= count;
			}
		});
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		TestHost.waitFor(condition);
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, so a field declared in a superclass is
		// not found.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static void field(Object owner, String name, Object value) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}
}
