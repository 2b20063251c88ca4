package com.meltavex.rmob.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import com.meltavex.TestHost;
import com.meltavex.rmob.base.data.JsonObject;
import com.meltavex.rmob.base.database.controls.AttributesDao;
import com.meltavex.rmob.base.database.download.DownloadDao;
import com.meltavex.rmob.base.manager.AdManager;
import com.meltavex.rmob.base.monitor.report.AppStatusReport;
import com.meltavex.rmob.base.network.RmobServiceProvider;
import com.meltavex.rmob.base.network.download.AppDownloadListener;
import com.meltavex.rmob.base.network.download.DownloadManager;
import com.meltavex.rmob.base.network.download.RmobDownloadListener;
import com.meltavex.rmob.base.network.download.model.AppDownloadInfo;
import com.meltavex.rmob.base.network.image.ImageLoadListener;
import com.meltavex.rmob.base.service.ServiceManager;
import com.meltavex.rmob.base.service.ServiceTaskExecutor;
import com.meltavex.rmob.base.utils.FileHolderUtils;
import com.meltavex.rmob.base.utils.RmobSecureKits;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import adserver.AdServer;

/**
 * The SDK's background work as an app uses it: download (J9), reports (J10), AdManager (J11),
 * image loading (J13) and local stores (J15).
 */
@RunWith(RobolectricTestRunner.class)
public class RmobBackgroundTest {

	private static final String FAILED = "{\"result\":1}";

	/** Counts what the downloader tells its listener. */
	static class CountingListener implements RmobDownloadListener {
		final AtomicInteger started = new AtomicInteger(), progress = new AtomicInteger(),
				succeeded = new AtomicInteger(), failed = new AtomicInteger();

		public void onStart(AppDownloadInfo item) {
			started.incrementAndGet();
		}

		public void onSuccess(AppDownloadInfo item) {
			succeeded.incrementAndGet();
		}

		public void onFailed(AppDownloadInfo item) {
			failed.incrementAndGet();
		}

		public void onProgress(AppDownloadInfo item) {
			progress.incrementAndGet();
		}
	}

	private AdServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = TestHost.adServer();
		TestHost.freshSdk();
		app = RuntimeEnvironment.getApplication();
	}

	// ---- J9 download

	@Test
	public void downloadSavesTheApkOpensTheInstallerAndReportsIt() throws Exception {
		startSdk().setAdPositionId("pos1");
		DownloadManager.getInstance(app).download(apk("adD", "appD"), new AppDownloadListener(app));
		final Intent[] install = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				install[0] = shadowOf(app).getNextStartedActivity();
				return install[0] != null;
			}
		});
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File saved = new File(install[0].getData().getPath());
		assertEquals(RmobSecureKits.MD5.getMD5("DemoApp") + ".apk", saved.getName());
		assertEquals(AdServer.APK_BYTES.length, saved.length());
		waitForActive("adD", 1);
		assertTrue(active("adD").get(0).data.contains("\"repoType\":\"4\""));
		waitForInt(1001, "select appstatus from RmobAppStatus where app_id=? and packagename=?", "appD", "DemoApp");
	}

	@Test
	public void downloadOfTheSameAdIsIgnoredWhileRunningAndACutShortOneFailsThreeTimes() throws Exception {
		startSdk();
		final CountingListener listener = new CountingListener();
		DownloadManager downloads = DownloadManager.getInstance(app);
		downloads.download(apk("adT", "appT"), listener);
		downloads.download(apk("adT", "appT"), listener);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return listener.succeeded.get() == 1;
			}
		});
		assertEquals(1, listener.started.get());
		assertTrue(listener.progress.get() > 0);

		final CountingListener cut = new CountingListener();
		AppDownloadInfo tooShort = apk("adC", "appC");
		tooShort.appTotalSize = AdServer.APK_BYTES.length + 100;
		downloads.download(tooShort, cut);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cut.failed.get() == 3;
			}
		});
		assertEquals(0, cut.succeeded.get());
		assertEquals(3, server.requests("/download/demo.apk").size() - 1);

		final CountingListener missing = new CountingListener();
		AppDownloadInfo gone = apk("adG", "appG");
		gone.downloadUrl = "http://adserver.example/download/gone.apk";
		downloads.download(gone, missing);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return missing.failed.get() == 3;
			}
		});
		assertEquals(0, missing.succeeded.get());
		assertEquals(3, server.requests("/download/gone.apk").size());

		// two ads at once, one from a server that gives no length: each listener hears of its own
		server.answerChunked("/download/chunked.apk", AdServer.APK_BYTES);
		final CountingListener first = new CountingListener(), second = new CountingListener();
		AppDownloadInfo chunked = apk("adN", "appN");
		chunked.downloadUrl = "http://adserver.example/download/chunked.apk";
		chunked.appSavedName = RmobSecureKits.MD5.getMD5("Chunked");
		downloads.download(apk("adM", "appM"), first);
		downloads.download(chunked, second);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return first.succeeded.get() == 1 && second.succeeded.get() == 1;
			}
		});
		assertEquals(0, first.failed.get() + second.failed.get());
	}

	// ---- J10 reports

	@Test
	public void aFailedReportIsKeptResentAtEachStartWithItsCountRaisedAndDroppedAt30() throws Exception {
		startReports().reportClick("pos1", "adR", "appR");
		waitForActive("adR", 1);
		assertTrue(active("adR").get(0).data.contains("\"repoType\":\"3\""));

		server.answer("/prime/active", 200, FAILED);
		AppStatusReport.getInstance(app).reportExpose("pos1", "adR", "appR");
		waitForInt(3, "select report_times from ReportList where app_id=? and reporttype=?", "appR", "2");

		// the server can't be reached: the report is kept as a refused one is
		server.answer("/prime/active", 500, "");
		AppStatusReport.getInstance(app).reportExpose("pos1", "adS", "appS");
		waitForInt(3, "select report_times from ReportList where app_id=?", "appS");

		restartSdk();
		waitForInt(6, "select report_times from ReportList where app_id=?", "appR");
		waitForInt(6, "select report_times from ReportList where app_id=?", "appS");
		waitForActive("adR", 4);

		SQLiteDatabase db = reportDb();
		db.execSQL("update ReportList set report_times=? where app_id=?", new Object[] { 30, "appR" });
		db.close();
		server.answer("/prime/active", 200, "{\"result\":0}");
		restartSdk();
		waitForInt(-1, "select report_times from ReportList where app_id=?", "appS");
		waitForInt(-1, "select report_times from ReportList where app_id=?", "appR");
		assertEquals(5, active("adS").size());
		assertEquals(4, active("adR").size());
	}

	@Test
	public void installMarksTheAppAndARunningInstalledAppIsActivatedOnce() throws Exception {
		startSdk();
		AppStatusReport report = AppStatusReport.getInstance(app);
		String[] apps = { "a", "b", "c" };
		for (String name : apps) {
			report.reportDownload("pos1", "ad" + name, "app" + name, "com.demo." + name);
		}
		waitForInt(1001, "select appstatus from RmobAppStatus where app_id=?", "appc");
		for (String name : apps) {
			report.reportInstall("com.demo." + name);
		}
		for (String name : apps) {
			waitForInt(1002, "select appstatus from RmobAppStatus where app_id=?", "app" + name);
			waitForActive("ad" + name, 2);
		}

		// a runs: the service's minute report activates it; b runs at the next minute, after a,
		// once a's pass has checked every app
		ActivityManager activities = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		for (String name : new String[] { "a", "b" }) {
			shadowOf(activities).setProcesses(Arrays.asList(new ActivityManager.RunningAppProcessInfo(
					"com.demo." + name, 7, new String[] { "com.demo." + name })));
			ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
			waitForInt(-1, "select appstatus from RmobAppStatus where app_id=?", "app" + name);
			waitForActive("ad" + name, 3);
			waitForReportPass();
		}

		// c is on top of a task below a's: reportAcitivity activates it
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		for (String name : new String[] { "a", "c" }) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = new ComponentName("com.demo." + name, "com.demo.Main");
			tasks.add(task);
		}
		shadowOf(activities).setTasks(tasks);
		report.reportAcitivity();
		waitForInt(-1, "select appstatus from RmobAppStatus where app_id=?", "appc");
		waitForActive("adc", 3);
		List<String> reports = new ArrayList<String>();
		for (String name : apps) {
			for (AdServer.Request request : active("ad" + name)) {
				reports.add(request.data.replaceAll(".*\"repoType\":\"(\\d)\".*", "$1") + name);
			}
		}
		Collections.sort(reports);
		assertEquals(Arrays.asList("4a", "4b", "4c", "5a", "5b", "5c", "6a", "6b", "6c"), reports);
	}

	// ---- J11 AdManager

	@Test
	public void adManagerReadsItsIdsAndRunsTasksOnTheBoundServiceUntilClosed() throws Exception {
		Bundle metaData = new Bundle();
		metaData.putString("rmob_id", "dev7");
		metaData.putString("rmob_appid", "app7");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
		AdManager manager = startSdk();
		manager.init(false);
		assertEquals("dev7", manager.getAdAppId());
		manager.init("dev8", "app8", true);
		assertEquals("dev8", manager.getAdAppId());

		final CountDownLatch ran = new CountDownLatch(1);
		final Thread[] runner = new Thread[1];
		manager.submitTask(new ServiceTaskExecutor() {
			public void execTask() {
				runner[0] = Thread.currentThread();
				ran.countDown();
			}
		});
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		assertNotSame(Looper.getMainLooper().getThread(), runner[0]);

		final AtomicInteger ticks = new AtomicInteger();
		Runnable tick = new Runnable() {
			public void run() {
				ticks.incrementAndGet();
			}
		};
		manager.startTimerTask(20, tick);
		manager.startTimerTask(20, tick);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ticks.get() >= 6;
			}
		});

		// stopped, the service is destroyed: its timers and its minute report end; the platform
		// refuses to unbind it again
		ServiceManager.getInstance(app).stop();
		TestHost.service.onDestroy();
		shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
		manager.close();
		final CountDownLatch afterClose = new CountDownLatch(1);
		manager.submitTask(new ServiceTaskExecutor() {
			public void execTask() {
				afterClose.countDown();
			}
		});
		assertFalse(afterClose.await(300, TimeUnit.MILLISECONDS));
		int ticked = ticks.get(), reported = logged("----reportAppActivity2");
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		Thread.sleep(200);
		assertEquals(ticked, ticks.get());
		assertEquals(reported, logged("----reportAppActivity2"));
	}

	// ---- J13 image loading

	@Test
	public void loadImageSetsTheBitmapKeepsItOnDiskAndLoadsTheSameUrlAgain() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		server.answer("/img/logo.png", 200, png.toByteArray());
		String url = "http://adserver.example/img/logo.png";

		final ImageView view = new ImageView(app);
		RmobServiceProvider.loadImage(app, url, view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.getDrawable() != null;
			}
		});
		File cached = new File(FileHolderUtils.getDiskCacheDir(app, "image"), RmobSecureKits.MD5.getMD5(url) + ".0");
		assertEquals(png.size(), cached.length());

		final Map<String, Object> results = new HashMap<String, Object>();
		ImageLoadListener listener = new ImageLoadListener() {
			public void loadSuccess(Bitmap bitmap) {
				results.put("success", bitmap);
			}

			public void loadFailed(String errMsg) {
				results.put("failed", errMsg);
			}
		};
		// the image at the url has changed: the new one replaces the first load's bitmap
		png.reset();
		ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		server.answer("/img/logo.png", 200, png.toByteArray());
		RmobServiceProvider.loadImage(app, url, listener);
		RmobServiceProvider.loadImage(app, "http://adserver.example/img/missing.png", listener);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return results.size() == 2;
			}
		});
		assertEquals(2, server.requests("/img/logo.png").size());
		assertNotSame(((BitmapDrawable) view.getDrawable()).getBitmap(), results.get("success"));
		assertEquals(png.size(), cached.length());
	}

	@Test
	public void anImageLoadsUncachedWhereItsCacheFolderCannotBeOpened() throws Exception {
		// a file stands where the cache folder should be
		File folder = FileHolderUtils.getDiskCacheDir(app, "image");
		folder.getParentFile().mkdirs();
		assertTrue(folder.createNewFile());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		server.answer("/img/logo.png", 200, png.toByteArray());

		final ImageView view = new ImageView(app);
		RmobServiceProvider.loadImage(app, "http://adserver.example/img/logo.png", view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.getDrawable() != null;
			}
		});
	}

	// ---- J15 local stores

	@Test
	public void attributesAndDownloadsShareOneDatabase() {
		Map<String, JsonObject> positions = new HashMap<String, JsonObject>();
		positions.put("pos1", new JsonObject());
		positions.put("pos2", new JsonObject());
		AttributesDao attributes = AttributesDao.getInstance(app);
		attributes.insert(positions);
		assertEquals(2, attributes.select().size());
		assertTrue(attributes.select().contains("pos1"));

		DownloadDao downloads = DownloadDao.getInstance(app);
		AppDownloadInfo info = apk("ad1", "app1");
		info.appTotalSize = 100;
		info.completedSize = 10;
		downloads.insert(info);
		assertEquals(10, downloads.query(AdServer.APK_URL).completedSize);
		info.completedSize = 100;
		downloads.update(info);
		assertEquals(100, downloads.query(AdServer.APK_URL).completedSize);
		downloads.delete(AdServer.APK_URL);
		assertEquals(0, downloads.query(AdServer.APK_URL).appTotalSize);

		attributes.clear();
		assertTrue(attributes.select().isEmpty());
	}

	// ---- helpers

	/** What an ad does first: the SDK starts and RmobAdService gets bound. */
	private AdManager startSdk() {
		AdManager manager = AdManager.getInstance(app);
		ShadowLooper.idleMainLooper();
		return manager;
	}

	/** The app starts again: the SDK's objects are made anew on the same files. */
	private void restartSdk() throws Exception {
		TestHost.freshSdk();
		startReports();
	}

	/** The reports of a start, once their first pass has read the kept ones. */
	private AppStatusReport startReports() throws Exception {
		final int passes = logged("REPORT_TABLE all cursor count");
		AppStatusReport report = AppStatusReport.getInstance(app);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return logged("REPORT_TABLE all cursor count") > passes;
			}
		});
		return report;
	}

	/** How many of the report logs since the test began start with these words. */
	private static int logged(String start) {
		int count = 0;
		for (String message : TestHost.logs("AppStatusReport")) {
			if (message.startsWith(start)) {
				count++;
			}
		}
		return count;
	}

	private static AppDownloadInfo apk(String adId, String appId) {
		AppDownloadInfo info = new AppDownloadInfo();
		info.downloadUrl = AdServer.APK_URL;
		info.adId = adId;
		info.appId = appId;
		info.appName = "DemoApp";
		info.appSavedName = RmobSecureKits.MD5.getMD5("DemoApp");
		return info;
	}

	private SQLiteDatabase reportDb() {
		return SQLiteDatabase.openDatabase(app.getDatabasePath("report_info").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
	}

	/** Waits until the query's first value is the expected number; -1 stands for no row. */
	private void waitForInt(final int expected, final String sql, final String... args) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				try {
					SQLiteDatabase db = reportDb();
					Cursor cursor = db.rawQuery(sql, args);
					int value = cursor.moveToFirst() ? cursor.getInt(0) : -1;
					cursor.close();
					db.close();
					return value == expected;
				} catch (SQLiteException notYet) {
					// the SDK creates the database on its own threads
					return false;
				}
			}
		});
	}

	/** The reports of one ad that reached the server; a test's own ids keep out late ones of others. */
	private List<AdServer.Request> active(String adId) {
		List<AdServer.Request> reports = new ArrayList<AdServer.Request>();
		for (AdServer.Request request : server.requests("/prime/active")) {
			if (request.data != null && request.data.contains("\"adid\":\"" + adId + "\"")) {
				reports.add(request);
			}
		}
		return reports;
	}

	private void waitForActive(final String adId, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return active(adId).size() >= count;
			}
		});
	}

	/** Waits until the reports' pool runs no task, so the last pass has checked every app. */
	private static void waitForReportPass() throws Exception {
		Field field = AppStatusReport.class.getDeclaredField("service");
		field.setAccessible(true);
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pool.getActiveCount() == 0;
			}
		});
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		TestHost.waitFor(condition);
	}
}
