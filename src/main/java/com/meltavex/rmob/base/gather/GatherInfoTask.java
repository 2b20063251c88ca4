/*
 * Collects device data after the server allows it, keeps that data in preferences and uploads it.
 * getConfig asks for the gather config, and only a JsonObject reply with result 1 lets collect and
 * then send run, in that order, inside the same callback. collect does different work by type. For
 * APP_TYPE it writes the device app info string at once. For CRASH_TYPE it installs a process-wide
 * uncaught-exception handler that appends each crash to a JSON array under the same key. send
 * posts whatever text is stored and blanks it once the reply carries result 0.
 */
package com.meltavex.rmob.base.gather;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.meltavex.rmob.base.crash.RRGCrashLogData;
import com.meltavex.rmob.base.data.JsonObject;
import com.meltavex.rmob.base.network.RmobResponse;
import com.meltavex.rmob.base.network.RmobServiceProvider;
import com.meltavex.rmob.base.utils.PreferencesUtils;
import com.meltavex.rmob.base.utils.RmobApplicationUtil;
import com.meltavex.rmob.base.utils.RmobLogUtils;
import com.meltavex.rmob.base.utils.RmobSdkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 信息收集任务：先请求收集配置，再收集信息并上报。收集到的信息以saveName保存，上报成功后清除
 */
public class GatherInfoTask {

	/**
	 * Both the app-info string and the crash array live under this one key in the mSaveName
	 * preferences, and send reads this same key.
	 */
	private static final String DATA_KEY = "data";
	private Context mContext;
	/**
	 * collect compares this with GatherInfoManager.APP_TYPE and CRASH_TYPE, and send posts it as
	 * the "type" param. Any other value collects nothing but still sends what is stored.
	 */
	private int mType;
	private String mSaveName;
	private String mAppId;
	private boolean isCollect; // 是否收集
	private boolean isSend; // 是否上报

	public GatherInfoTask(Context context, int type, String saveName, String appId,
			boolean isCollect, boolean isSend) {
		this.mContext = context;
		this.mType = type;
		this.mSaveName = saveName;
		this.mAppId = appId;
		this.isCollect = isCollect;
		this.isSend = isSend;
	}

	/**
	 * Collects and sends only once the gather config answers with result 1.
	 */
	public void getConfig() {
		RmobServiceProvider.loadGatherConfig(mContext, new RmobResponse() {
			@Override
			public void onReceive(Object response) {
				// A reply that is not a JsonObject, or whose result is anything but 1, skips both
				// collecting and sending.
				if (response instanceof JsonObject && ((JsonObject) response).getInt("result") == 1) {
					// collect runs before send, so for app type the info written in this same pass
					// is the text that send posts.
					if (isCollect) {
						collect();
					}
					if (isSend) {
						send();
					}
				} else {
					RmobLogUtils.w("gather config failed");
				}
			}
		});
	}

	private void collect() {
		if (mType == GatherInfoManager.APP_TYPE) {
			// This overwrites the stored value, so app info that was never sent is replaced, not
			// added to.
			PreferencesUtils.writeString(mContext, mSaveName, DATA_KEY,
					RmobApplicationUtil.getDeviceAppInfo(mContext));
		} else if (mType == GatherInfoManager.CRASH_TYPE) {
			// The crash is kept first, then handed on, so the app still ends as it would have.
			final Thread.UncaughtExceptionHandler defaultHandler = Thread
					.getDefaultUncaughtExceptionHandler();
			// The new handler replaces the process-wide default. The handler captured above is the
			// one that was current when collect ran.
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					saveCrash(ex);
					if (defaultHandler != null) {
						defaultHandler.uncaughtException(thread, ex);
					}
				}
			});
		}
	}

	/**
	 * synchronized on this task, so two threads crashing together cannot both read the same array
	 * and then each write it back with only their own record.
	 */
	private synchronized void saveCrash(Throwable ex) {
		RRGCrashLogData crash = new RRGCrashLogData();
		crash.setType(ex.getClass().getName());
		crash.setTime(System.currentTimeMillis());
		// The date is built from the same millis as time, so both fields name one instant in the
		// device's default time zone.
		crash.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(crash.getTime())));
		crash.setSystemVersion(Build.VERSION.RELEASE);
		crash.setSdkVersion(RmobSdkInfo.SDK_VERSION);
		crash.setAppVersion(String.valueOf(RmobApplicationUtil.getApplicationVersion(mContext)));
		crash.setAppName(RmobApplicationUtil.getApplicationName(mContext));
		crash.setDevice(Build.MODEL);
		crash.setInfo(Log.getStackTraceString(ex));

		JsonObject record = new JsonObject();
		record.put("type", crash.getType());
		record.put("time", crash.getTime());
		record.put("date", crash.getDate());
		record.put("systemVersion", crash.getSystemVersion());
		record.put("sdkVersion", crash.getSdkVersion());
		record.put("appVersion", crash.getAppVersion());
		record.put("appName", crash.getAppName());
		record.put("device", crash.getDevice());
		record.put("info", crash.getInfo());
		try {
			// When nothing is stored yet, the default "[]" lets the first crash start a new array.
			JSONArray crashes = new JSONArray(PreferencesUtils.getString(mContext, mSaveName,
					DATA_KEY, "[]"));
			// Records accumulate across crashes until a send reply clears them.
			crashes.put(record.getJsonObject());
			PreferencesUtils.writeString(mContext, mSaveName, DATA_KEY, crashes.toString());
		} catch (JSONException e) {
			// If the stored text does not parse as a JSON array, this crash is not written and the
			// stored text stays as it was.
			RmobLogUtils.e(e.getMessage());
		}
	}

	private void send() {
		// The text is empty both when nothing was ever collected and after a successful send has
		// blanked it, and in either case no request is made.
		String data = PreferencesUtils.getString(mContext, mSaveName, DATA_KEY, "");
		if (TextUtils.isEmpty(data)) {
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("appId", mAppId);
		params.put("type", String.valueOf(mType));
		params.put("data", data);
		RmobServiceProvider.sendGatherInfo(mContext, params, new RmobResponse() {
			@Override
			public void onReceive(Object response) {
				// 上报成功后清除已保存的信息；网络失败的应答没有result，信息保留到下次启动
				JsonObject result = (JsonObject) response;
				// Unlike the config reply, where result 1 is required, here only result 0 counts
				// as success.
				if (result.contains("result") && result.getInt("result") == 0) {
					PreferencesUtils.writeString(mContext, mSaveName, DATA_KEY, "");
				}
			}
		});
	}
}
