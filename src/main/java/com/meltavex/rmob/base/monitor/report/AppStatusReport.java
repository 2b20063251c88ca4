/*
 * Reports ad and app-lifecycle events (expose, click, download, install, activation) to the remote
 * service through RmobServiceProvider.applicationReport. Any report whose response is not a
 * JsonObject with "result" equal to 0 is saved to a local SQLite report table so it can be resent
 * later. A singleton holds a shared cached thread pool, the DAO helper and an in-memory list of
 * package names waiting for activation. A download stores an app row keyed by package name;
 * install looks that row up, marks it installed and adds the package to the list; activation looks
 * it up again and deletes it. Building the instance queues a resend of stored failed reports and a
 * load of installed packages into the list, both on the pool.
 */
package com.meltavex.rmob.base.monitor.report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.meltavex.rmob.base.data.JsonObject;
import com.meltavex.rmob.base.monitor.dao.AppStatusDaoHelper;
import com.meltavex.rmob.base.network.RmobResponse;
import com.meltavex.rmob.base.network.RmobServiceProvider;
import com.meltavex.rmob.base.utils.Methods;
import com.meltavex.rmob.base.utils.RmobApplicationUtil;
import com.meltavex.rmob.base.utils.RmobDeviceInfo;
import com.meltavex.rmob.base.utils.RmobLogUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every database access here opens a connection from statusDaoHelper and closes it when done, so
 * no connection is kept between calls.
 */
public class AppStatusReport {

	private static final String TAG = AppStatusReport.class.getSimpleName();

	/**
	 * These codes are sent as the report type and saved in the reporttype column, and
	 * sendLastFailedReport resends that stored value unchanged.
	 */
	private static final int AD_EXPOSE = 2; // 广告曝光
	
	private static final int AD_CLICK = 3; // 广告点击
	
	private static final int APP_DOWNLOAD = 4; // 下载完成
	
	private static final int APP_INSTALL = 5; // 安装完成

	private static final int APP_ACTIVITY = 6; // 激活
	
	/**
	 * The retry counter starts at 3 in storeReport and grows by 3 per failed resend: 3, 6, ... 30
	 * after nine failures, and at the next resend a value of 30 makes the row get deleted without
	 * being sent.
	 */
	public static final int MAX_REPEAT_REPORT_TIMES = 30; // 最大重复汇报的次数
	
	private AppStatusDaoHelper statusDaoHelper = null;

	private Context mContext;

	private static AppStatusReport instance = null;

	/**
	 * Static and created only when still null, so every pool task from this class runs on one
	 * shared cached pool.
	 */
	private static ExecutorService service = null;
	
	/**
	 * Holds package names that are installed but not yet activated. It is only added to, by
	 * initNeedActivityAppList and reportInstall, so activation passes skip packages through
	 * getDownloadAppInfo returning null once their row is deleted.
	 */
	private List<String> needActivityAppList;

	/**
	 * The DAO helper must be built before the two queued tasks below, because both read
	 * statusDaoHelper when they run.
	 */
	private AppStatusReport(Context context) {
		mContext = context;
		if (service == null) {
			service = Executors.newCachedThreadPool();
		}
		statusDaoHelper = new AppStatusDaoHelper(mContext, AppStatusDaoHelper.DATABASE_NAME);

		sendLastFailedReport();

		initNeedActivityAppList();
	}

	/**
	 * Returns null for a null context; otherwise the first context passed is the one kept, and
	 * later contexts are ignored.
	 */
	public static AppStatusReport getInstance(Context context) {
		if (context == null) {
			RmobLogUtils.d("context为空");
			return null;
		}
		if (instance == null) {
			synchronized (AppStatusReport.class) {
				if (instance == null) {
					instance = new AppStatusReport(context);
				}
			}
		}
		return instance;
	}
	
	/**
	 * 初始化需要激活的app列表
	 */
	private void initNeedActivityAppList() {
		// The list starts empty and is filled on the pool, so callers right after construction may
		// still see it empty.
		// The pool's tasks read it while reportInstall adds to it.
		needActivityAppList = new CopyOnWriteArrayList<String>();

		Runnable appListRunnable = new Runnable() {
			@Override
			public void run() {
				// Rows whose appstatus is APP_INSTALL were installed but are not yet activated,
				// because activation deletes the row.
				SQLiteDatabase statusDatabase = statusDaoHelper.getReadableDatabase();
				// 查询状态为已安装(1002)的应用
				Cursor cursor = statusDatabase.query(AppStatusDaoHelper.RMOB_APP_TABLE, new String[] {"packagename"},
						"appstatus=?", new String[] { String.valueOf(AppStatusDaoHelper.APP_INSTALL) }, null, null, null);
				Log.i(TAG, "initNeedActivityAppList query cursor.getCount() : " + cursor.getCount());
				
				while(cursor.moveToNext()) {
					String pacakgeName = cursor
							.getString(cursor.getColumnIndex("packagename"));
					needActivityAppList.add(pacakgeName);
				}
				cursor.close();
				statusDatabase.close();
			}
		};
		// 在线程池中执行
		service.submit(appListRunnable);
	}

	/**
	 * 广告曝光上报
	 * 
	 * @param positionId
	 * @param adId
	 * @param appId
	 */
	public void reportExpose(final String positionId, final String adId,
			final String appId) {
		// The response counts as success only when it is a JsonObject holding "result" with value
		// 0; any other response falls through to storeReport. RmobDeviceInfo.mAdMode is read again
		// when the callback runs, not when the request is sent.
		RmobServiceProvider.applicationReport(mContext, appId, adId,
				AD_EXPOSE, positionId, RmobDeviceInfo.mAdMode,
				new RmobResponse() {

					@Override
					public void onReceive(Object result) {
						if (result instanceof JsonObject) {
							JsonObject reportResult = (JsonObject) result;
							int intResult = reportResult
									.getInt("result");
							if (intResult == 0 && reportResult.contains("result")) {
								return;
							}
						}
						// 上报失败了，保存到数据库中
						storeReport(appId, AD_EXPOSE, adId, positionId,
								RmobDeviceInfo.mAdMode);
					}
				});
	}

	/**
	 * 广告点击上报
	 * 
	 * @param positionId
	 * @param adId
	 * @param appId
	 */
	public void reportClick(final String positionId, final String adId,
			final String appId) {
		// Same success test and store-on-failure path as reportExpose, with AD_CLICK as the type.
		RmobServiceProvider.applicationReport(mContext, appId, adId,
				AD_CLICK, positionId, RmobDeviceInfo.mAdMode,
				new RmobResponse() {

					@Override
					public void onReceive(Object result) {
						if (result instanceof JsonObject) {
							JsonObject reportResult = (JsonObject) result;
							int intResult = reportResult
									.getInt("result");
							if (intResult == 0 && reportResult.contains("result")) {
								return;
							}
						}
						// 上报失败了，保存到数据库中
						storeReport(appId, AD_CLICK, adId, positionId,
								RmobDeviceInfo.mAdMode);
					}
				});
	}

	/**
	 * 下载完成上报
	 * 
	 * @param positionId
	 * @param adId
	 * @param appId
	 * @param packageName
	 */
	public void reportDownload(final String positionId, final String adId,
			final String appId, String packageName) {
		Log.i(TAG, "------------ reportDownload called packageName is :--------------- "
						+ packageName);

		// Queued on the pool, so the app row may be written after the network request starts. That
		// row, keyed by package name, later supplies ad_id and position_id for the install and
		// activation reports.
		storeRmobAppInfo(appId, adId,
				positionId, packageName);

		RmobServiceProvider.applicationReport(mContext, appId, adId,
				APP_DOWNLOAD, positionId, RmobDeviceInfo.mAdMode,
				new RmobResponse() {

					@Override
					public void onReceive(Object result) {
						RmobLogUtils.d("~~~~~~~~Just Mark reportDownload ~~~~~~~~~");
						if (result instanceof JsonObject) {
							JsonObject reportResult = (JsonObject) result;
							int intResult = reportResult
									.getInt("result");
							if (intResult == 0 && reportResult.contains("result")) {
								return;
							}
						} else {
							Log.i(TAG,
									"reportDownload reportResult not obj"
											+ result);
						}
						// 上报失败了，保存到数据库中
						storeReport(appId, APP_DOWNLOAD, adId, positionId,
								RmobDeviceInfo.mAdMode);
					}

				});
	}

	/**
	 * 安装完成上报
	 * 
	 * @param packageName
	 */
	public void reportInstall(final String packageName) {
		Log.i(TAG,
				"-----------------reportInstall called ----------------------"
						+ packageName);
		// Checking contains first keeps a repeated install callback from adding the same package
		// twice.
		if (!needActivityAppList.contains(packageName)) {
			needActivityAppList.add(packageName);
		}

		Runnable installReportRunnable = new Runnable() {
			@Override
			public void run() {
				// The lookup runs on the pool because it queries SQLite; a null result means no
				// download row exists for this package, so nothing is reported.
				final Map<String, String> info = getDownloadAppInfo(packageName);
				if (info == null) {
					Log.i(TAG, "<--- reportInstall getDownloadAppInfo info NULL --->");
					return;
				}

				// updateAppStatus queues its own task, so the status change may happen after the
				// network request starts. The ids in info are already URL-encoded, and that
				// encoded form is what storeReport saves on failure.
				updateAppStatus(AppStatusDaoHelper.APP_INSTALL, info.get("app_id"));

				RmobServiceProvider.applicationReport(mContext,
						info.get("app_id"), info.get("ad_id"),
						APP_INSTALL, info.get("position_id"),
						RmobDeviceInfo.mAdMode, new RmobResponse() {

							@Override
							public void onReceive(Object result) {
								Log.i(TAG, "reportInstall reportResult :"
										+ result.toString());
								if (result instanceof JsonObject) {
									JsonObject reportResult = (JsonObject) result;
									int intResult = reportResult
											.getInt("result");
									if (intResult == 0 && reportResult.contains("result")) {
										return;
									}
								}
								// 上报失败了，保存到数据库中
								storeReport(info.get("app_id"), APP_INSTALL,
										info.get("ad_id"),
										info.get("position_id"),
										RmobDeviceInfo.mAdMode);
							}
						});
			}
		};
		service.submit(installReportRunnable);
	}

	/**
	 * 激活上报，应用活跃上报
	 */
	public void reportAcitivity() {

		Runnable acitiviteAppReportRunnable = new Runnable() {
			@Override
			public void run() {
				 Log.d(TAG, "reportAppActivity Called ");
				
				// getActivitedAppList keeps only running packages that are also in
				// needActivityAppList.
				List<String> packageNameList = getActivitedAppList();

				Log.d(TAG, "--------------- ! reportAppActivity getActivitedAppList() !-----------  " + packageNameList.size());

				if (packageNameList.size() == 0) { // 当前没有需要上报activity的例表列表，直接返回
					return;
				}

				for (final String packageName : packageNameList) {
					final Map<String, String> info = getDownloadAppInfo(packageName);

					// A package with no stored row (already activated) is skipped.
					if (info == null) {
						Log.d(TAG, "<--- reportAcitivity getDownloadAppInfo(packageName) NULL ---> : ");
						continue;
					}

					// The app row is deleted before the response arrives, so later passes skip
					// this package even if this report fails; a retry then comes only from the
					// report table.
					updateAppStatus(AppStatusDaoHelper.APP_ACTIVITY,
							info.get("app_id"));

					RmobServiceProvider.applicationReport(mContext,
							info.get("app_id"),
							info.get("ad_id"), APP_ACTIVITY,
							info.get("position_id"),
							RmobDeviceInfo.mAdMode, new RmobResponse() {

								@Override
								public void onReceive(Object result) {
									RmobLogUtils.d("~~~~~~~~~~~Just Mark reportAcitivity() ~~~~~~~~~~~~~~~~~~~~~~~");
									if (result instanceof JsonObject) {
										JsonObject reportResult = (JsonObject) result;
										int intResult = reportResult
												.getInt("result");
										if (intResult == 0 && reportResult.contains("result")) {
											return;
										}
									}
									// 上报失败了，保存到数据库中
									storeReport(
											info.get("app_id"),
											APP_ACTIVITY,
											info.get("ad_id"),
											info.get("position_id"),
											RmobDeviceInfo.mAdMode);
								}
							});
				}
			}
		};
		service.submit(acitiviteAppReportRunnable);
	}
	
	/**
	 * 激活上报，应用活跃上报
	 */
	public void reportAcitivity2() {

		Runnable acitiviteAppReportRunnable = new Runnable() {
			@Override
			public void run() {
				
				// Iterating a CopyOnWriteArrayList walks a snapshot, so reportInstall adding
				// entries during this loop does not throw.
				List<String> packageNameList = needActivityAppList; // 不使用查询RunningTasks方式

				Log.d(TAG, "----reportAppActivity2 packageNameList.size()---- " + packageNameList.size());

				if (packageNameList.size() == 0) { // 当前没有需要上报activity的例表列表，直接返回
					return;
				}
				
				for (final String packageName : packageNameList) {
					final Map<String, String> info = getDownloadAppInfo(packageName);
					
					if (info == null) {
						Log.d(TAG,
								"<--- reportAcitivity getDownloadAppInfo info NULL ---> : ");
						continue;
					}

					// The row is deleted and activation reported only when Methods.isApkRunning
					// returns true; other packages keep their row and are checked again on the
					// next call.
					if (Methods.isApkRunning(mContext, packageName)) {
						updateAppStatus(AppStatusDaoHelper.APP_ACTIVITY,
								info.get("app_id"));

						RmobServiceProvider.applicationReport(mContext,
								info.get("app_id"),
								info.get("ad_id"),
								APP_ACTIVITY,
								info.get("position_id"),
								RmobDeviceInfo.mAdMode, new RmobResponse() {

									@Override
									public void onReceive(Object result) {
										RmobLogUtils.d("~~~~~~~~~~~Just Mark reportAcitivity ~~~~~~~~~~~~~~~~~~~~~~~");

										if (result instanceof JsonObject) {
											JsonObject reportResult = (JsonObject) result;
											int intResult = reportResult
													.getInt("result");
											if (intResult == 0 && reportResult.contains("result")) {
												return;
											}
										}
										storeReport(
												info.get("app_id"),
												APP_ACTIVITY,
												info.get("ad_id"),
												info.get("position_id"),
												RmobDeviceInfo.mAdMode);
									}
								});
					}
				}
			}
		};
		service.submit(acitiviteAppReportRunnable);
	}

	/**
	 * 将上报请求保存到数据库中
	 * 
	 * @param appId
	 * @param reportType
	 * @param adId
	 * @param positionId
	 * @param mode
	 */
	private void storeReport(String appId, int reportType, String adId, String positionId, String mode) {
		// Runs on whatever thread delivers onReceive, not necessarily the pool.
		Log.d(TAG, "store queue");
		SQLiteDatabase statusDatabase = statusDaoHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("app_id", appId);
		values.put("reporttype", reportType);
		values.put("ad_id", adId);
		values.put("position_id", positionId);
		values.put("dev_mode", mode);
		// The counter starts at 3, not 0, so at most nine failed resends happen before the row is
		// dropped.
		values.put("report_times", 3);
		
		// A plain insert, so each failed report adds a new row, even for an app id already in the
		// table.
		statusDatabase.insert(AppStatusDaoHelper.REPORT_TABLE_NAME, null, values);
		statusDatabase.close();
		Log.d(TAG, "store queue end");
	}

	/**
	 * 保存点击广告app的信息到数据库中，之后下载完成、激活时候汇报需要上报的字段(ad_id, position_id)
	 * 
	 * @param appId
	 *            应用id
	 * @param adId
	 *            广告id
	 * @param positionId
	 *            广告获取位置id
	 * @param packageName
	 *            应用包名，之后根据包名查找上报字段
	 */
	private void storeRmobAppInfo(final String appId, final String adId,
			final String positionId, final String packageName) {

		Runnable storeAppInfoRunnable = new Runnable() {
			@Override
			public void run() {
				SQLiteDatabase statusDatabase = statusDaoHelper.getWritableDatabase();
				// With no writable database, the download row is not stored, and later install and
				// activation lookups for this package return null.
				if (statusDatabase == null) {
					Log.d(TAG, "storeRmobAppInfo getWritableDatabase null" );
					return;
				}

				ContentValues values = new ContentValues();
				values.put("app_id", appId);
				values.put("packagename", packageName);
				values.put("ad_id", adId);
				values.put("position_id", positionId);
				values.put("dev_mode", RmobDeviceInfo.mAdMode);
				// New rows start in the download state; updateAppStatus later moves them to
				// installed or deletes them.
				values.put("appstatus", AppStatusDaoHelper.APP_DOWNLOAD); // 开始下载状态

				// CONFLICT_REPLACE replaces any row that conflicts under the table's constraints
				// instead of failing, so downloading again refreshes the stored ids.
				long id = statusDatabase.insertWithOnConflict(AppStatusDaoHelper.RMOB_APP_TABLE,
						null, values, SQLiteDatabase.CONFLICT_REPLACE);
				
				Log.d(TAG, "storeRmobAppInfo insert result ----> " + id + " <----");
				statusDatabase.close();
			}
		};
		service.submit(storeAppInfoRunnable);
	}

	/**
	 * 从保存的数据库中获取下载app的信息
	 * 
	 * @param packageName
	 * @return
	 */
	private Map<String, String> getDownloadAppInfo(String packageName) {
		// Called from pool tasks only, because it queries the database on the calling thread.
		Map<String, String> info = new HashMap<String, String>();
		SQLiteDatabase statusDatabase = statusDaoHelper.getReadableDatabase();
		if (statusDatabase == null) {
			return null;
		}
		String adId = null;
		String appId = null;
		String positionId = null;
		String mode = null;

		Log.d(TAG, "--- getDownloadAppInfo packageName --- " + packageName);
		Cursor cursor = statusDatabase.query(AppStatusDaoHelper.RMOB_APP_TABLE,
				new String[] { "app_id", "ad_id",
						"position_id", "dev_mode" },
				"packagename=?", new String[] { packageName },
				null, null, null);
		Log.d(TAG, "--- getDownloadAppInfo query cursor.getCount --- " + cursor.getCount());
		// No row for the package means it was never downloaded through reportDownload or has
		// already been activated.
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}

		// If several rows match, the last one in cursor order supplies the values.
		cursor.moveToLast();
		adId = cursor.getString(cursor.getColumnIndex("ad_id"));
		appId = cursor.getString(cursor.getColumnIndex("app_id"));
		positionId = cursor.getString(cursor
				.getColumnIndex("position_id"));
		mode = cursor.getString(cursor.getColumnIndex("dev_mode"));

		// The ids are URL-encoded with the single-argument URLEncoder.encode, which uses the
		// platform default charset; dev_mode is stored unencoded.
		info.put("ad_id", URLEncoder.encode(adId));
		info.put("app_id", URLEncoder.encode(appId));
		info.put("position_id", URLEncoder.encode(positionId));
		info.put("dev_mode", mode);

		cursor.close();
		statusDatabase.close();
		return info;
	}

	/**
	 * 当前运行的应用与需要激活的应用取交集
	 */
	public List<String> getActivitedAppList() {
		// retainAll changes the list returned by getRunningTaskList; for example, running [a, b,
		// c] and waiting [b, d] give [b].
		List<String> currentRunningTastList = RmobApplicationUtil.getRunningTaskList(mContext);
		currentRunningTastList.retainAll(needActivityAppList);

		return currentRunningTastList;
	}

	/**
	 * 检查有没有需要重新发送的上报，有的话发送上报，发送成功之后删除数据库中的记录
	 */
	public void sendLastFailedReport() {

		Runnable getFailedReportRunnable = new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "-- sendLastFailedReport() Called --");
				SQLiteDatabase statusDatabase = statusDaoHelper.getReadableDatabase();

				String sql = String.format("select * from %s",
						AppStatusDaoHelper.REPORT_TABLE_NAME);
				// Reads every stored failed report, of all types and for all apps.
				Cursor cursor = statusDatabase.rawQuery(sql, null);
				Log.i(TAG, "REPORT_TABLE all cursor count : " + cursor.getCount());

				if (cursor.getCount() == 0) {
					cursor.close();
					return;
				}

				while (cursor.moveToNext()) {
					final int reportTimes = cursor.getInt(cursor
							.getColumnIndex("report_times"));
					final String appId = cursor.getString(cursor
							.getColumnIndex("app_id"));
					int reportType = cursor.getInt(cursor
							.getColumnIndex("reporttype"));
					final String adId = cursor.getString(cursor
							.getColumnIndex("ad_id"));
					final String positionId = cursor.getString(cursor
							.getColumnIndex("position_id"));
					String mode = cursor.getString(cursor
							.getColumnIndex("dev_mode"));

					//如果已经重复汇报了30次还失败，则删除
					if (reportTimes >= MAX_REPEAT_REPORT_TIMES) {
						deleteReport(appId);
						continue;
					}
					
					// Each row is resent asynchronously; the callback uses the final values copied
					// from the cursor, so it does not matter that the cursor is closed before
					// responses arrive.
					RmobServiceProvider.applicationReport(mContext, appId,
							adId, reportType, positionId, mode,
							new RmobResponse() {

								@Override
								public void onReceive(Object result) {
									Log.i(TAG, "sendLastFailedReport() -> onReceive() -- " + result.toString());
									if (result instanceof JsonObject) {
										JsonObject reportResult = (JsonObject) result;
										int intResult = reportResult
												.getInt("result");
										if (intResult == 0 && reportResult.contains("result")) {
											// The delete matches only on app_id, so a success
											// removes every stored report for that app, whatever
											// its type.
											deleteReport(appId);
											return;
										}
									}
									// 上报失败了，更新重复汇报的次数
									updateReport(appId, reportTimes);
								}
							});
				}
				cursor.close();
				statusDatabase.close();
			}
		};
		service.submit(getFailedReportRunnable);
	}

	/**
	 * 删除上报信息
	 * 
	 * @param appId
	 */
	private void deleteReport(String appId) {
		Log.i(TAG, "delete Report1");
		SQLiteDatabase statusDatabase = statusDaoHelper.getWritableDatabase();
		// Removes every row with the given app_id; the report type is not part of the match.
		String sql = String.format("delete from %s where %s=?",
				AppStatusDaoHelper.REPORT_TABLE_NAME, "app_id");
		statusDatabase.execSQL(sql, new Object[] { appId });
		statusDatabase.close();
		Log.i(TAG, "delete Report2");
	}

	/**
	 * 更新上报信息
	 * 
	 * @param appId
	 * @param reportTime
	 */
	private void updateReport(String appId, int reportTime) {
		SQLiteDatabase statusDatabase = statusDaoHelper.getWritableDatabase();
		// The count goes into the SQL text through %d while app_id is bound as a parameter; for
		// example, 27 becomes 30, which the next sendLastFailedReport deletes.
		String sql = String.format("update %s set %s=%d where %s=?",
				AppStatusDaoHelper.REPORT_TABLE_NAME, "report_times",
				reportTime+3, "app_id");
		statusDatabase.execSQL(sql, new Object[] { appId });
		statusDatabase.close();
	}

	/**
	 * 更新app状态
	 * 
	 * @param appStatus
	 * @param appId
	 */
	private void updateAppStatus(final int appStatus, final String appId) {
		// Queued on the pool, so callers carry on before the row changes; the match is on app_id,
		// so every app row with that id is affected.
		Runnable updateRunnable = new Runnable() {
			@Override
			public void run() {
				String sql = "";
				SQLiteDatabase statusDatabase = statusDaoHelper.getWritableDatabase();
				// APP_INSTALL updates the status and APP_ACTIVITY deletes the row; any other value
				// leaves sql empty and nothing runs.
				if (appStatus == AppStatusDaoHelper.APP_INSTALL) {
					// 应用安装完成，将状态改为已安装
					sql = String.format("update %s set %s=%d where %s=?",
							AppStatusDaoHelper.RMOB_APP_TABLE, "appstatus",
							AppStatusDaoHelper.APP_INSTALL, "app_id");
				} else if (appStatus == AppStatusDaoHelper.APP_ACTIVITY) {
					// 应用激活完成，将这一条记录删除
					sql = String.format("delete from %s where %s=?",
							AppStatusDaoHelper.RMOB_APP_TABLE, "app_id");
				}
				if (!TextUtils.isEmpty(sql)) {
					statusDatabase.execSQL(sql, new Object[] { appId });
					statusDatabase.close();
				}
			}
		};
		service.submit(updateRunnable);
	}
}
