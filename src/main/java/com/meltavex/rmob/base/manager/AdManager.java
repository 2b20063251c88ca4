/*
 * Holds the SDK's shared state in one instance per process: the developer and app ids, the
 * test-mode flag and the ad position id. It passes work on to the singleton service, download and
 * status-report managers it takes at construction. Call one of the init overloads before the ids
 * are used, because until then both ids are empty strings and test mode is on.
 */
package com.meltavex.rmob.base.manager;

import android.content.Context;

import com.meltavex.rmob.base.monitor.report.AppStatusReport;
import com.meltavex.rmob.base.network.download.DownloadManager;
import com.meltavex.rmob.base.service.ServiceManager;
import com.meltavex.rmob.base.service.ServiceTaskExecutor;
import com.meltavex.rmob.base.utils.Methods;
import com.meltavex.rmob.base.utils.RmobLogUtils;

/**
 * 广告管理类
 *
 */
public class AdManager {

	/**
	 * Set once, by the first getInstance call, and reused by every later call.
	 */
	private static AdManager sInstance = null;
	
	private Context mContext;
	
	private ServiceManager mServiceManager = null;
	
	private DownloadManager mDownloadManager = null;
	
	private AppStatusReport mAppStatusReport = null;
	
	private String adAppId = "";
	
	private String adAppPid = "";
	
	/**
	 * Stays true until an init overload sets it, so uninitialised use counts as test mode.
	 */
	private boolean isTestMode = true;
	
	private String adPositionId = "";
	
	private static final String APP_ID_KEY = "rmob_id"; /** 应用id，即开发者id */

	private static final String APP_PID_KEY = "rmob_appid";/** 应用id */
	
	
	
	private AdManager(Context context) {
		mContext = context;
		
		mServiceManager = ServiceManager.getInstance(mContext);
		
		mDownloadManager = DownloadManager.getInstance(mContext);
		
		mAppStatusReport = AppStatusReport.getInstance(mContext);
	}
	
	/**
	 * Only the first caller's context is kept, and later calls ignore their argument. The second
	 * null check inside the lock stops two threads that both saw null from building two instances.
	 */
	public static AdManager getInstance(Context context){
		if(sInstance == null){
			synchronized(AdManager.class){
				if(sInstance == null){
					sInstance = new AdManager(context);
				}
			}
		}
		return sInstance;
	}
	
	/**
	 * 
	 * @param appId 开发者id
	 * @param appPid 应用id
	 * @param debugMode 是否是测试模式
	 */
	public void init(String appId, String appPid, boolean debugMode){
		this.adAppId = appId;
		this.adAppPid = appPid;
		this.isTestMode = debugMode;
	}
	
	/**
	 * 
	 * @param testMode 是否是测试模式
	 */
	public void init(boolean testMode){
		// Reads both ids from the application's meta-data under APP_ID_KEY and APP_PID_KEY,
		// replacing any values set by the other init overload or by setAdAppId.
		this.adAppId = Methods.getAppLicationMetaData(mContext, APP_ID_KEY);
		this.adAppPid = Methods.getAppLicationMetaData(mContext, APP_PID_KEY);
		this.isTestMode = testMode;
	}
	
	public void close(){
		RmobLogUtils.d("------------------- adManager close() ---------------- ");
		mServiceManager.close();
	}
	
	public void submitTask(ServiceTaskExecutor executor){
		// While the service binder is null, the executor is dropped after a log line and the
		// caller gets no signal, so a task submitted before binding never runs.
		if(mServiceManager.isBinderNull()){
			RmobLogUtils.d("-----------AdManager mServiceManager.isBinderNull() ------------- ");
			return;
		}
		mServiceManager.submitTask(executor);
	}
	
	public void startTimerTask(int type, Runnable runnable){
		mServiceManager.startTimerTask(type, runnable);
	}
	
	public void setAdPositionId(String positionId){
		this.adPositionId = positionId;
	}
	
	public String getAdPositionId(){
		return adPositionId;
	}
	
	/**
	 * Changes only the developer id; the app id and test mode keep their values.
	 */
	public void setAdAppId(String adId){
		this.adAppId = adId;
	}
	
	public String getAdAppId(){
		return adAppId;
	}
	
	public void reportState(){
		mAppStatusReport.reportAcitivity2();
	}
	
}
