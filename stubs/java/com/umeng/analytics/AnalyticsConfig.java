/*
 * setChannel only logs; no channel is stored.
 */
package com.umeng.analytics;

import android.util.Log;

/**
 * Stand-in for the Umeng analytics SDK's AnalyticsConfig (the served 6.x jars lack setChannel):
 * the channel is written to the platform log under the tag "AnalyticsConfig".
 */
public class AnalyticsConfig {

	public static void setChannel(String channel) {
		Log.i("AnalyticsConfig", "setChannel " + channel);
	}
}
