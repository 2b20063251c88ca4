/*
 * Shared Robolectric setup that tests call in this order: adServer, then freshSdk, then build the
 * activity. adServer starts one AdServer per JVM and resets it on every call. freshSdk nulls the
 * self-typed static fields of the SDK's singleton classes plus two named statics. It then makes
 * bindService to RmobAdService deliver the binder of a service Robolectric built. waitFor
 * alternates idling the main looper with real sleeps, so conditions that depend on work outside
 * the main looper get time to become true.
 */
package com.meltavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.meltavex.rmob.base.database.controls.AttributesDao;
import com.meltavex.rmob.base.database.download.DownloadDao;
import com.meltavex.rmob.base.gather.GatherInfoManager;
import com.meltavex.rmob.base.manager.AdManager;
import com.meltavex.rmob.base.monitor.report.AppStatusReport;
import com.meltavex.rmob.base.network.RmobHttpManager;
import com.meltavex.rmob.base.network.RmobServiceProvider;
import com.meltavex.rmob.base.network.download.DownloadManager;
import com.meltavex.rmob.base.network.image.SyncImageLoader;
import com.meltavex.rmob.base.service.RmobAdService;
import com.meltavex.rmob.base.service.ServiceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import adserver.AdServer;

/**
 * The host's part in tests: the ad server stand-in, the SDK's singletons made anew for each test's
 * application, RmobAdService bound as the platform would bind it, and bounded waits.
 */
public final class TestHost {

	/**
	 * Kept across tests in this JVM, so the server starts only once.
	 */
	private static AdServer sServer;

	/** The RmobAdService that the last freshSdk lets the SDK bind. */
	public static RmobAdService service;

	/** The ad server stand-in, started once, with its default answers and no request kept. */
	public static AdServer adServer() throws Exception {
		if (sServer == null) {
			sServer = AdServer.start();
		}
		// Reset runs on every call, the first one included, so each test begins with default
		// answers and no recorded requests.
		sServer.reset();
		return sServer;
	}

	/**
	 * Drops the SDK's singletons, which keep the first context they get, and lets the next
	 * bindService to RmobAdService connect with the service's own binder.
	 */
	public static void freshSdk() throws Exception {
		Class<?>[] singletons = { AdManager.class, ServiceManager.class, AppStatusReport.class,
				DownloadManager.class, DownloadDao.class, AttributesDao.class, RmobHttpManager.class,
				SyncImageLoader.class, GatherInfoManager.class };
		for (Class<?> singleton : singletons) {
			for (Field field : singleton.getDeclaredFields()) {
				// Only fields whose type is exactly the class itself are cleared, such as a static
				// AdManager field inside AdManager. The classes' other statics keep their values.
				if (field.getType() == singleton) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		// These statics are cleared by name, on top of the self-typed fields cleared above.
		clear(ServiceManager.class, "mRmobBinder");
		clear(RmobServiceProvider.class, "mHttpManager");
		Application app = RuntimeEnvironment.getApplication();
		// a device has an Android id; Robolectric's has none
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		Intent intent = new Intent(app, RmobAdService.class);
		// The service is built here and its onBind result becomes the binder that Robolectric
		// hands to any binding for this component.
		service = Robolectric.setupService(RmobAdService.class);
		// This maps the component to that binder, so the SDK's bindService connection receives
		// this service's own binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RmobAdService.class),
				service.onBind(intent));
	}

	private static void clear(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Idles the main looper until the condition holds, for ten seconds at most. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The ten-second limit is wall-clock time, not looper time.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each pass first runs the main-looper tasks that are due now, so callbacks posted
			// from other threads get delivered.
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			// The condition is checked before the deadline, so a condition that becomes true at
			// the last pass still passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** The messages logged under a tag since the test began. */
	public static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Waits until a stand-in SDK has logged the message under its tag. */
	public static void waitForLog(final String tag, final String message) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Matching is exact string equality against whole messages.
				return logs(tag).contains(message);
			}
		});
	}
}
