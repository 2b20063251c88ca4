/*
 * Shared SDK constants: the version sent as appVersion, a debug flag, key, sid and the ad type
 * list.
 */
package com.meltavex.rmob.base.utils;

public class RmobSdkInfo {
    public static final String SDK_VERSION = "Rmob 2.0.0";

    public static final Boolean DEBUG = true;
    public static String key = "xxxxxxxx";
    public static String sid = "000000";

    public enum RmobAdType {
        BANNER, INTERSTITIAL, AD_WALL, NATIVE_STANDARD, NATIVE_CUSTOM
    }
}
