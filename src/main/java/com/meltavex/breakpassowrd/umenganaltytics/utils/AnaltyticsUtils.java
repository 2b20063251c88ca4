/*
 * Sends named analytics events using a context saved once by init, which also turns on the SDK's
 * debug mode; events sent before init pass a null context.
 */
package com.meltavex.breakpassowrd.umenganaltytics.utils;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class AnaltyticsUtils {
	
	private static Context context_instance;
	
	public static void init(Context context) {
		MobclickAgent.setDebugMode(true);
		context_instance = context;
	}
	
	public static void clickButton(String id) {
		MobclickAgent.onEvent(context_instance, id);
	}
	
	public static void countADTime(){
		MobclickAgent.onEvent(context_instance, "showADCount");
	}
	
	public static void clickADTime(){
		MobclickAgent.onEvent(context_instance, "clickADCount");
	}

}
