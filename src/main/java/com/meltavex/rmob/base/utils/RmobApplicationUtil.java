/*
 * Static queries to PackageManager and ActivityManager about this app and the device: permission
 * checks, version code, package name and label, the packages on top of running tasks, and a JSON
 * list of installed package names. Lookup failures are caught and printed, and the method's
 * default is returned instead, which is 1 for the version and an empty string for the name and
 * label.
 */
package com.meltavex.rmob.base.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: RmobApplicationUtil
 * @Description: 获取应用配置信息工具
 */
public class RmobApplicationUtil {
    /**
     * Also serves as the log tag in the other utility classes here.
     */
    public static final String APP_NAME = "com.meltavex.rmob";
    /**
     * Upper bound passed to getRunningTasks, so at most this many tasks are listed.
     */
    public static final int MAX_TASK_NUM = 20;

    /**
     * @param context
     * @param permissions
     * @return
     * @Description 检测指定权限
     */
    public static boolean checkApplictionPermissions(Context context,
                                                     final String[] permissions) {
        // Starts true and turns false on the first denied permission; an empty array returns true.
        boolean checkAllPermissions = true;
        if (context == null) {
            return false;
        }
        final String packageName = context.getApplicationInfo().packageName;
        PackageManager packageManager = context.getPackageManager();
        for (String permission : permissions) {
            // The loop keeps going, so every missing permission is logged, not just the first.
            // permissions must be non-null.
            if (packageManager.checkPermission(permission, packageName) == PackageManager.PERMISSION_DENIED) {
                Log.e(APP_NAME,
                        String.format("必须添加%s权限", permission));
                checkAllPermissions = false;
            }
        }
        return checkAllPermissions;
    }

    /**
     * @param context
     * @return
     * @Description 获取应用配置信息, 默认为1
     */
    public static int getApplicationVersion(Context context) {
        // Stays 1 when the package cannot be found.
        int currentVersionCode = 1;
        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            currentVersionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return currentVersionCode;
    }

    /**
     * @param context
     * @return
     * @Description 获取包名
     */
    public static String getPackageName(Context context) {
        // An empty string, not null, is returned when the lookup throws.
        String packageName = "";
        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            packageName = packInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageName;
    }

    /**
     * @param context
     * @return
     * @Description 获取app名
     */
    public static String getApplicationName(Context context) {
        // An empty string is returned when the package or its label cannot be read.
        String applicationName = "";
        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            applicationName = context
                    .getPackageManager()
                    .getApplicationLabel(packInfo.applicationInfo).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return applicationName;
    }

    /**
     * @param context
     * @return
     * @Description 获取正在运行的task列表
     */
    public static List<String> getRunningTaskList(Context context) {
        List<String> taskRunningList = new ArrayList<String>();
        ActivityManager activityManager = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE));

        List<ActivityManager.RunningTaskInfo> taskList = activityManager
                .getRunningTasks(MAX_TASK_NUM);
        // Each entry is the package of a task's top activity, so a package with several tasks is
        // listed several times.
        for (ActivityManager.RunningTaskInfo taskInfo : taskList)
            taskRunningList.add(taskInfo.topActivity.getPackageName());
        return taskRunningList;
    }

    /**
     * @return
     * @Description 获取设备包含app的列表信息
     */
    public static String getDeviceAppInfo(Context context) {
        JSONArray appInfoJsonArray = new JSONArray();
        List<PackageInfo> packageInfos = context.getPackageManager()
                .getInstalledPackages(0);
        // Each package with a non-empty name becomes one object, so two packages give
        // [{"pkg_name":"a.b"},{"pkg_name":"c.d"}]; a failed put still adds an empty object.
        for (PackageInfo packageInfo : packageInfos) {
            JSONObject singleAppJson = new JSONObject();
            String packageName = packageInfo.applicationInfo.packageName;
            if (!TextUtils.isEmpty(packageName)) {
                try {
                    singleAppJson.put("pkg_name", packageName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                appInfoJsonArray.put(singleAppJson);
            }
        }
        return appInfoJsonArray.toString();
    }


}
