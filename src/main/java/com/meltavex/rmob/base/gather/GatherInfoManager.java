/*
 * Picks a save name for collection type 2 or 3, then builds a GatherInfoTask with the stored
 * context and app id and calls its getConfig.
 */
package com.meltavex.rmob.base.gather;

import android.content.Context;

import com.meltavex.rmob.base.utils.RmobLogUtils;

/**
 * 管理类
 */
public class GatherInfoManager {

	public static final int APP_TYPE = 2;
	public static final int CRASH_TYPE = 3;
	private final String APP_SAVE_NAME = "saveapp";
	private final String CRASH_SAVE_NAME = "savecrash";
	private String mAppId;
	private Context mContext;
	private static GatherInfoManager sInstance = null;

	public GatherInfoManager(Context context, String appId) {
		this.mContext = context;
		this.mAppId = appId;
	}

	/**
	 * 单例
	 * 
	 * @param con
	 * @param appId
	 */
	public static GatherInfoManager getInstance(Context con, String appId) {
		// The context and app id of the first call are kept and later arguments are ignored,
		// though the public constructor can still make separate instances.
		if (sInstance == null) {
			synchronized (GatherInfoManager.class) {
				if (sInstance == null) {
					sInstance = new GatherInfoManager(con, appId);
				}
			}
		}
		return sInstance;
	}

	public void start(int type) {
		switch (type) {
		case APP_TYPE:
			RmobLogUtils.d("启动app列表信息收集");
			new GatherInfoTask(mContext, type, APP_SAVE_NAME, mAppId, true,
					true).getConfig();
			break;
		case CRASH_TYPE:
			RmobLogUtils.d("启动崩溃信息收集");
			new GatherInfoTask(mContext, type, CRASH_SAVE_NAME, mAppId, true,
					true).getConfig();
			break;
		// Any other type is ignored without a log or error.
		default:
			break;
		}

	}

}
