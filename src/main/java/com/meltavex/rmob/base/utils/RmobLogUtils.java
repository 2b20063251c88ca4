/*
 * Gives four level wrappers over android.util.Log that share one tag. Each reads RmobSdkInfo.DEBUG
 * at call time, so turning the flag off silences every level and no message is ever handed to Log.
 */
package com.meltavex.rmob.base.utils;

import android.util.Log;

/**
 * SDK log, written under RmobApplicationUtil.APP_NAME only while RmobSdkInfo.DEBUG is on. A null
 * message is logged as "null".
 */
public class RmobLogUtils {

	public static void d(String msg) {
		if (RmobSdkInfo.DEBUG) {
			Log.d(RmobApplicationUtil.APP_NAME, String.valueOf(msg));
		}
	}

	public static void i(String msg) {
		if (RmobSdkInfo.DEBUG) {
			Log.i(RmobApplicationUtil.APP_NAME, String.valueOf(msg));
		}
	}

	public static void w(String msg) {
		if (RmobSdkInfo.DEBUG) {
			Log.w(RmobApplicationUtil.APP_NAME, String.valueOf(msg));
		}
	}

	public static void e(String msg) {
		if (RmobSdkInfo.DEBUG) {
			Log.e(RmobApplicationUtil.APP_NAME, String.valueOf(msg));
		}
	}
}
