/*
 * Gathers device and network facts into static fields and packs them into string maps for ad and
 * report requests. buildMapForConfig runs the fixed gathering (ids, screen size, density, serial,
 * UUID) whenever hasBuildContant is false, then always refreshes network type, MAC address,
 * operator and orientation. buildBaseDeviceInfo calls it and copies the fields plus build data,
 * the current time and the SDK version into a new map; buildReportParams and
 * buildCloseReportParams start from that map and add or replace keys. This class only reads mAppId
 * and mAdMode, so other code must set them before maps are built.
 */
package com.meltavex.rmob.base.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * @ClassName: RmobDeviceInfo
 * @Description: 获取当前设备信息
 */

public class RmobDeviceInfo {
    public static String mUUID = null;
    public static String mUUID2 = null;
    public static String mMacAddress = null;
    private static String mAndroidId = null;
    private static String mSerialNumber = null;
    public static int mScreenPixelWidth = 0;
    public static int mScreenPixelHeight = 0;
    public static String mAppId = null;
    public static String mAdMode = null;
    /**
     * Density used when display metrics report zero or less.
     */
    public static float mDensity = 1.5f;
    /**
     * Codes from getNetworkType: 1 for Wi-Fi, 2 or 3 for mobile, 4 otherwise.
     */
    private static int mConnectType = 0;
    /**
     * Codes from getMobileOperator, 1 to 4, with 4 for an empty or unmatched operator.
     */
    private static int mNetworkProvider = 0;
    private static boolean hasBuildContant = false;
    /**
     * 1 in landscape, 0 for any other orientation.
     */
    private static int orientation = 0;
    /**
     * Empty unless setUserAgent is called; it is URL-encoded into the "ua" entry.
     */
    private static String sUserAgent = "";

    public static void init(Context context) {
        // A null context only logs a warning, and every field keeps its previous value.
        if (context == null) {
            RmobLogUtils.w("context is null");
            return;
        }

        buildMapForConfig(context);
    }

    /**
     * @param context
     * @Description 构造
     */
    public static void buildMapForConfig(Context context) {
        if (!hasBuildContant) {
            GatherContantDeviceInfo(context);
            hasBuildContant = false;
        }
        // Runs on every call, so each built map carries the current network, MAC and orientation.
        GatherVariableDeviceInfo(context);
    }

    private static void GatherContantDeviceInfo(final Context context) {

        mAndroidId = getAndroidId(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float density = dm.density;
        if (density <= 0)
            density = 1.5f;
        mDensity = density;
        mScreenPixelWidth = dm.widthPixels;
        mScreenPixelHeight = dm.heightPixels;

        mSerialNumber = getSerialNumber();

        mUUID2 = getIMEI(context);
        // When the device id cannot be read, a fixed string of fifteen zeros is stored instead.
        if (TextUtils.isEmpty(mUUID2))
            mUUID2 = "000000000000000";

        mUUID = getMyUUID(context);
    }

    private static void GatherVariableDeviceInfo(final Context context) {

        mConnectType = getNetworkType(context);
        mMacAddress = getMacAddress(context);
        mNetworkProvider = getMobileOperator(context);
        getOrientiationType(context);

    }

    /**
     * @param context
     * @return
     * @Description 获取设为本机的mac地址
     */
    public static String getMacAddress(Context context) {
        String macaddress = null;
        WifiManager wifi = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // Any exception while reading Wi-Fi info is swallowed, and the all-zero address below is
        // used.
        try {
            WifiInfo info = wifi.getConnectionInfo();
            if (info != null)
                macaddress = info.getMacAddress();
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(macaddress)) {
            macaddress = "00:00:00:00:00:00";
        }

        // Upper-cased, so "ab:cd:ef:01:23:45" comes back as "AB:CD:EF:01:23:45".
        return macaddress.toUpperCase();
    }

    public static String getSerialNumber() {
        String serialnumber = null;
        try {
            // android.os.SystemProperties is reached by reflection and its static get is invoked,
            // so the receiver argument is ignored; any failure is logged and null returned.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serialnumber = (String) get.invoke(c, "ro.serialno");
            RmobLogUtils.d(serialnumber);
        } catch (Exception ignored) {
            RmobLogUtils.e(ignored.getMessage());
        }
        return serialnumber;
    }

    /**
     * @param context
     * @return
     * @Description 获取设为本机的imei（同设备id）
     */
    public static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                // A null from getDeviceId is returned as is; "" comes back only when there is no
                // TelephonyManager or the call throws.
                return tm.getDeviceId();
            } catch (Exception e) {
                Log.e(RmobApplicationUtil.APP_NAME, "没有android.permission.READ_PHONE_STATE权限");
            }
        }
        return "";
    }

    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static void setUserAgent(final String user_agent) {
        sUserAgent = user_agent;
    }

    /**
     * @param context
     * @return
     * @Description 获取手机接入类型
     */
    public static int getNetworkType(final Context context) {
        // Stays 4 when there is no active network or its type is neither Wi-Fi nor mobile.
        int networkType = 4;
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    networkType = 1;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    networkType = getMobileNetworkType(info.getSubtype());
                    break;
            }
        }

        return networkType;
    }

    /**
     * @param mobileNetworkType
     * @return
     * @Description 根据telephony mobile network type区分2g，3g网络
     */
    private static int getMobileNetworkType(final int mobileNetworkType) {
        // The three listed subtypes give 2; any other subtype, including every newer one, gives 3.
        int networkType = 3;
        switch (mobileNetworkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkType = 2;
                break;
        }
        return networkType;
    }

    /**
     * @param context
     * @return
     * @Description 获取手机网络运营商：1，移动，2，联通，3,电信，4，其他
     */
    public static int getMobileOperator(final Context context) {
        TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String operatorStr = manager.getSimOperator();
        int operatorType = 4;
        // The SIM operator string is matched exactly against fixed codes; an empty or unmatched
        // value leaves 4.
        if (!TextUtils.isEmpty(operatorStr)) {
            if (operatorStr.equals("46000") || operatorStr.equals("46002"))
                operatorType = 1;
            else if (operatorStr.equals("46001"))
                operatorType = 2;
            else if (operatorStr.equals("46003"))
                operatorType = 3;
        }
        return operatorType;
    }

    private static void getOrientiationType(final Context context) {
        // Only ORIENTATION_LANDSCAPE maps to 1; portrait and undefined both give 0.
        int ori = context.getResources().getConfiguration().orientation;
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = 1;
        } else {
            orientation = 0;
        }
    }

    private static String getMyUUID(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        String tmDevice = "", tmSerial = "";
        final String androidId;
        // Concatenating with "" turns a null value into the text "null" before hashing. Without
        // READ_PHONE_STATE both reads throw and both stay empty.
        try {
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
        } catch (SecurityException e) {
            Log.e(RmobApplicationUtil.APP_NAME, "没有android.permission.READ_PHONE_STATE权限");
        }
        androidId = ""
                + android.provider.Settings.Secure.getString(
                context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        // High 64 bits come from the androidId hash. Low 64 bits come from the device hash shifted
        // up 32, OR-ed with the serial hash's 32 bits. Hashes 1, 2, 3 give
        // 00000000-0000-0001-0000-000200000003. The same inputs always give the same id.
        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
        return deviceUuid.toString();
    }

    /**
     * @param context
     * @return
     * @Description 将当前的设备信息封装到一个map中
     */
    public static Map<String, String> buildBaseDeviceInfo(final Context context, final String adId) {
        final Map<String, String> deviceInfoMap = new HashMap<String, String>();

        // Refreshes the static fields first, so the map reflects the device state at call time.
        buildMapForConfig(context);

        deviceInfoMap.put("mac", mMacAddress);
        deviceInfoMap.put("uniqid", mUUID);// 设备的uuid
        deviceInfoMap.put("deviceid", mUUID2);
        deviceInfoMap.put("sn", mSerialNumber);// 设备序列号
        deviceInfoMap.put("androidid", mAndroidId);
        deviceInfoMap.put("model", android.os.Build.MODEL);
        deviceInfoMap.put("brand", android.os.Build.BRAND);
        deviceInfoMap.put("osVersion", "Android " + android.os.Build.VERSION.RELEASE);
        deviceInfoMap.put("width", String.valueOf(mScreenPixelWidth));
        deviceInfoMap.put("height", String.valueOf(mScreenPixelHeight));
        deviceInfoMap.put("access_type", String.valueOf(mConnectType));
        deviceInfoMap.put("mobile_operator", String.valueOf(mNetworkProvider));
        deviceInfoMap.put("publisherid", mAppId);// 媒体id
        // The caller's id goes under "adzoneid"; buildReportParams passes its posId here.
        deviceInfoMap.put("adzoneid", adId);
        // Current time in milliseconds, so two maps built at different times differ in "t".
        deviceInfoMap.put("t", String.valueOf(System.currentTimeMillis()));
        deviceInfoMap.put("appVersion", RmobSdkInfo.SDK_VERSION);// SDK版本信息
        deviceInfoMap.put("landscape", String.valueOf(orientation));
        // Encoded before storing, so an empty user agent stays empty and spaces become "+".
        deviceInfoMap.put("ua", URLEncoder.encode(sUserAgent));// useragent 字符串
        // Taken from mAdMode here; buildReportParams replaces it with its adMode argument.
        deviceInfoMap.put("dev_mode", mAdMode);
        deviceInfoMap.put("screen_scale", String.valueOf(mDensity));

        return deviceInfoMap;
    }

    public static Map<String, String> buildReportParams(final Context context,
                                                        final String adMode, final int repoType, final String posId, final String appId, final String AdId) {
        final Map<String, String> params = buildBaseDeviceInfo(context, posId);
        // The AdId argument goes under "adid" and repoType is stored as decimal text.
        params.put("adid", AdId);// 广告id
        params.put("repoType", String.valueOf(repoType));
        params.put("dev_mode", adMode);

        return params;
    }


    public static Map<String, String> buildCloseReportParams(final Context context, final String posId, final String adId) {

        final Map<String, String> params = buildBaseDeviceInfo(context, posId);
        // Only "adid" is added, so "dev_mode" keeps the mAdMode value from the base map.
        params.put("adid", adId);// 广告id

        return params;
    }


}
