/*
 * Holds one crash record as plain mutable fields, each with a setter and getter that do no checks.
 * The values stay whatever callers set, so any formatting of versions, date or info is done
 * elsewhere.
 */
package com.meltavex.rmob.base.crash;

public class RRGCrashLogData {
	private String mType;
	/**
	 * Numeric time kept separately from the mDate string; nothing in this class keeps the two
	 * consistent.
	 */
	private long mTime;
	private String mSystemVersion;
	private String mSdkVersion;
	private String mAppVersion;
	private String mDate;
	private String mInfo;
	private String mDevice; // 手机型号
	private String mAppName;

	/**
	 * Leaves every string null and mTime 0 until the setters are called.
	 */
	public RRGCrashLogData() {
	}

	public void setType(String type) {
		mType = type;
	}
	
	public String getType() {
		return mType;
	}

	public void setTime(long time) {
		mTime = time;
	}
	
	public long getTime() {
		return mTime;
	}

	public void setSystemVersion(String systemVersion) {
		mSystemVersion = systemVersion;
	}
	public String getSystemVersion() {
		return mSystemVersion;
	}
	
	public void setSdkVersion(String sdkVersion) {
		mSdkVersion = sdkVersion;
	}
	public String getSdkVersion() {
		return mSdkVersion;
	}

	public void setAppVersion(String appVersion) {
		mAppVersion = appVersion;
	}
	public String getAppVersion() {
		return mAppVersion;
	}
	
	public void setInfo(String info) {
		mInfo = info;
	}
	public String getInfo() {
		return mInfo;
	}

	public void setDevice(String device) {
		mDevice = device;
	}
	public String getDevice() {
		return mDevice;
	}

	public void setDate(String date) {
		mDate = date;
	}
	public String getDate() {
		return mDate;
	}
	
	public void setAppName(String appName) {
		mAppName = appName;
	}
	public String getAppName() {
		return mAppName;
	}
}
