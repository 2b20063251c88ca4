/*
 * Initializes AppConfig at process start, then reports fromId as the analytics channel, so 12
 * becomes "12".
 */
package com.meltavex.breakpassword;

import android.app.Application;

import com.umeng.analytics.AnalyticsConfig;

public class BreakpasswordApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AppConfig.init(this);
		AnalyticsConfig.setChannel(String.valueOf(AppConfig.getFromId()));
	}

}
