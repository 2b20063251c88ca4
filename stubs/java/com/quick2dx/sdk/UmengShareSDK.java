/*
 * init and onActivityResult only write a log line and keep nothing.
 */
package com.quick2dx.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the Umeng share SDK: each call is written to the platform log under the tag
 * "UmengShareSDK".
 */
public class UmengShareSDK {

	private static final String TAG = "UmengShareSDK";
	private static UmengShareSDK sInstance;

	public static UmengShareSDK getInstance() {
		if (sInstance == null) {
			sInstance = new UmengShareSDK();
		}
		return sInstance;
	}

	public void init(Activity activity) {
		Log.i(TAG, "init " + activity.getClass().getName());
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
	}
}
