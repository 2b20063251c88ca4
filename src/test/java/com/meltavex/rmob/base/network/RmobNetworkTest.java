package com.meltavex.rmob.base.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.meltavex.TestHost;
import com.meltavex.rmob.base.data.JsonObject;
import com.meltavex.rmob.base.gather.GatherInfoManager;
import com.meltavex.rmob.base.utils.RmobSdkInfo;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import adserver.AdServer;

/**
 * The SDK's HTTP layer (J12) and information gathering (J14) against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RmobNetworkTest {

	private AdServer server;
	private Application app;
	private final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
	private final RmobResponse response = new RmobResponse() {
		public void onReceive(Object answer) {
			answers.add(answer);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = TestHost.adServer();
		TestHost.freshSdk();
		app = RuntimeEnvironment.getApplication();
	}

	// ---- J12 HTTP layer

	@Test
	public void requestCarriesSidAndEncryptedDeviceMapAndAnEncryptedAnswerArrivesDecrypted() throws Exception {
		server.answer("/prime/conf", 200, AdServer.encrypt("{\"result\":1,\"data\":{\"frequency\":7}}"));
		RmobServiceProvider.requestBannerConfig(app, "pos1", response);
		JsonObject answer = (JsonObject) next();
		assertEquals(7, answer.getJsonObject("data").getInt("frequency"));

		AdServer.Request request = server.requests("/prime/conf").get(0);
		assertEquals(RmobSdkInfo.sid, request.params.get("sid"));
		JSONObject sent = new JSONObject(request.data);
		assertEquals("pos1", sent.getString("adzoneid"));
		assertEquals(RmobSdkInfo.SDK_VERSION, sent.getString("appVersion"));
		assertTrue(sent.has("uniqid"));
	}

	@Test
	public void aRequestGoesWithoutThePhoneStatePermission() throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		RmobServiceProvider.requestBannerConfig(app, "pos1", response);
		assertEquals(1, ((JsonObject) next()).getInt("result"));
		assertTrue(new JSONObject(server.requests("/prime/conf").get(0).data).has("uniqid"));
	}

	@Test
	public void anXmlAnswerArrivesAsAParser() throws Exception {
		server.answer("/feed.xml", 200, "<ads><ad id=\"ad1\"/></ads>");
		RmobServiceProvider.loadXmlByGet(app, "http://adserver.example/feed.xml", new HashMap<String, String>(), response);
		XmlPullParser parser = (XmlPullParser) next();
		while (parser.next() != XmlPullParser.START_TAG || !"ad".equals(parser.getName())) {
		}
		assertEquals("ad1", parser.getAttributeValue(null, "id"));
	}

	@Test
	public void failedTriesUnreadableAnswersAndNoNetwork() throws Exception {
		server.answer("/prime/getBanner", 500, "");
		RmobServiceProvider.requestBannerAd(app, "pos1", response);
		assertEquals(-99, ((JsonObject) next()).getInt("error_code"));
		assertEquals(2, server.requests("/prime/getBanner").size());

		server.answer("/prime/getBanner", 200, "neither json nor encrypted");
		RmobServiceProvider.requestBannerAd(app, "pos1", response);
		assertEquals(0, ((JsonObject) next()).size());

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		RmobServiceProvider.requestBannerAd(app, "pos1", response);
		assertEquals("无法连接网络，请检查你的手机网络设置", ShadowToast.getTextOfLatestToast());
		assertEquals(3, server.requests("/prime/getBanner").size());
	}

	// ---- J14 information gathering

	@Test
	public void appGatheringAsksTheConfigThenSendsThePackageList() throws Exception {
		GatherInfoManager.getInstance(app, "app1").start(GatherInfoManager.APP_TYPE);
		List<AdServer.Request> gather = waitForGather(2);
		assertEquals("GET", gather.get(0).method);
		assertEquals("POST", gather.get(1).method);
		assertEquals(RmobSdkInfo.sid, gather.get(1).params.get("sid"));
		JSONObject sent = new JSONObject(gather.get(1).data);
		assertEquals("app1", sent.getString("appId"));
		assertEquals("2", sent.getString("type"));
		assertTrue(sent.getString("data").contains("{\"pkg_name\":\"com.meltavex.breakpassword\"}"));

		// a config that refuses gathers and sends nothing
		server.answer("/prime/gather", 200, "{\"result\":0}");
		new GatherInfoManager(app, "app1").start(GatherInfoManager.APP_TYPE);
		waitForGather(3);
		Thread.sleep(300);
		assertEquals(3, server.requests("/prime/gather").size());
	}

	@Test
	public void aCrashRecordedByTheCrashTaskIsSentAtTheNextStart() throws Exception {
		final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		try {
			GatherInfoManager.getInstance(app, "app1").start(GatherInfoManager.CRASH_TYPE);
			TestHost.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return Thread.getDefaultUncaughtExceptionHandler() != original;
				}
			});
			Thread.sleep(300);
			assertEquals(1, server.requests("/prime/gather").size());
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
					new IllegalStateException("boom"));

			TestHost.freshSdk();
			GatherInfoManager.getInstance(app, "app1").start(GatherInfoManager.CRASH_TYPE);
			List<AdServer.Request> gather = waitForGather(3);
			JSONObject sent = new JSONObject(gather.get(2).data);
			assertEquals("3", sent.getString("type"));
			JSONObject crash = new org.json.JSONArray(sent.getString("data")).getJSONObject(0);
			assertEquals("java.lang.IllegalStateException", crash.getString("type"));
			assertTrue(crash.getString("info").contains("boom"));

			// what was sent is not kept
			TestHost.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return !app.getSharedPreferences("savecrash", 0).getAll().toString().contains("boom");
				}
			});
			GatherInfoManager.getInstance(app, "app1").start(GatherInfoManager.CRASH_TYPE);
			Thread.sleep(500);
			assertEquals(1, server.requests("/prime/gather").size() - 3);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}

	private Object next() throws InterruptedException {
		Object answer = answers.poll(10, TimeUnit.SECONDS);
		assertTrue(answer != null);
		return answer;
	}

	private List<AdServer.Request> waitForGather(final int count) throws Exception {
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.requests("/prime/gather").size() >= count;
			}
		});
		return server.requests("/prime/gather");
	}
}
