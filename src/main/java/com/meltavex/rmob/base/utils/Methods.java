/*
 * Static Android helpers: dp and sp to pixel conversion, network and Wi-Fi checks, opening the
 * dialer and the package installer, reading app metadata and asset streams, and checking running
 * services and processes. The only state shared between calls is the cached density used by both
 * conversions. isApkRunning builds on getRunningProcessPkgName; the other helpers stand alone and
 * read system services on every call.
 */
package com.meltavex.rmob.base.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Methods {

	/**
	 * -1 means not read yet; the first conversion fills it from the display metrics and later
	 * calls reuse it without touching the context.
	 */
	private static float scale = -1;

	private static final float ROUND_NUMBER = 0.5f; // 四舍五入因子

	public static int dp2px(Context context, int dp) {
		if (scale == -1) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			scale = dm.density;
		}
		// Adding 0.5 before the int cast rounds non-negative results to the nearest pixel: 10 dp
		// at density 2.75 gives 27.5 + 0.5 = 28.0, so 28 px.
		return (int) (dp * scale + ROUND_NUMBER);
	}

	/**
	 * Uses the same cached display density as dp2px, so the result follows screen density and not
	 * any font scale setting.
	 */
	public static int sp2px(Context context, int sp) {
		if (scale == -1) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			scale = dm.density;
		}
		return (int) (sp * scale + ROUND_NUMBER);
	}
	/**
	 * 判断网络是否可用
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			// Both isConnected and the CONNECTED state must hold; no ConnectivityManager or no
			// active network gives false.
			if (info != null && info.isConnected()
					&& info.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}
	/**
	 * @Description 是否有wifi连接
	 * @param context
	 */
	public static boolean isWifi(Context context) {
	    ConnectivityManager connectivityManager = (ConnectivityManager) context
	    .getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
	    // True when the active network's type is Wi-Fi; its connection state is not checked, and
	    // no active network gives false.
	    if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
	    return true;
	    }
	    return false;
	}

	public static void makeCall(final Context context, final String phoneNum) {
		if(context == null){
			RmobLogUtils.w("context is null");
			return;
		}
		final Intent intentTelephony = new Intent(Intent.ACTION_DIAL,
				Uri.parse("tel:" + phoneNum));
		// NEW_TASK lets the dial screen start from a context that is not an activity.
		intentTelephony.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intentTelephony);
		} catch (Exception e) {
			Toast.makeText(context, "电话不可用", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * @Description 获取应用程序生命周期类中的metadata
	 * @param context
	 * @param key
	 * @return
	 */
	public static String getAppLicationMetaData(Context context,String key) {
		String meteDataStr = null;
		Context appcontext = context.getApplicationContext();
		try {
			ApplicationInfo appInfo = appcontext.getPackageManager()
					.getApplicationInfo(appcontext.getPackageName(),
							PackageManager.GET_META_DATA);
			if (appInfo != null && appInfo.metaData != null) {
				// String.valueOf turns a missing key into the text "null" and any number into its
				// text form; null comes back only when metadata is absent or the package lookup
				// fails.
				meteDataStr = String.valueOf(appInfo.metaData.get(key));
			} else {
				Log.e(RmobApplicationUtil.APP_NAME, "数据标签未正确设置，应放到applaction下");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return meteDataStr;
	}

	/**
	 * @Description 安装应用程序
	 * @param context
	 * @param apkPath
	 */
	public static void installApplication(Context context, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File file = new File(apkPath);
		if (file != null) {
			// The package-archive MIME type sends this view intent to the system installer for the
			// file at apkPath.
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * 检测Service是否在后台运行
	 * 
	 * @param context
	 * @param className
	 * @return
	 */
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks at no more than 30 running services and matches on the exact full class name.
		List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(30);
		for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
			if (serviceInfo.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @Description 从assets目录下读取得到图片资源
	 * @param name
	 * @return
	 */
	public static InputStream readResourceFromAssets(Context context, String name) {
		AssetManager am = context.getResources().getAssets();
		// Stays null when open fails, so callers get null rather than an exception and must check
		// for it and close any stream they do get.
		InputStream is = null;
		try {
			is = am.open(name);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(RmobApplicationUtil.APP_NAME, " Read assets images error " + e.getMessage());
		}
		return is;
	}

	/**
	 * 获取当前运行的进程的包名
	 * 
	 * @param context
	 * @return
	 */
	public static ArrayList<String> getRunningProcessPkgName(Context context) {
		ArrayList<String> list = new ArrayList<String>();

		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> run = am.getRunningAppProcesses();

		// Processes are skipped by process name; each remaining process adds every package in its
		// pkgList, so one package can appear more than once.
		for (ActivityManager.RunningAppProcessInfo ra : run) {
			/* 跳过系统进程 */
			if (ra.processName.equals("system")
					|| ra.processName.equals("com.android.phone")) {
				continue;
			}
			String[] pkgNameList = ra.pkgList;
			for (int i = 0; i < pkgNameList.length; i++) {
				String pkgName = pkgNameList[i];
				list.add(pkgName);
			}
		}

		return list;
	}

	/**
	 * 指定名称的安装包是否有在运行
	 * 
	 * @param context
	 * @param pkg
	 * @return
	 */
	public static boolean isApkRunning(Context context, String pkg) {
		boolean isRun = false;
		// A null context or empty package name returns false without querying running processes.
		if (context != null && !TextUtils.isEmpty(pkg)) {
			ArrayList<String> runlist = getRunningProcessPkgName(context);
			if (runlist.contains(pkg)) {
				isRun = true;
			}
		}
		return isRun;
	}
	
}
