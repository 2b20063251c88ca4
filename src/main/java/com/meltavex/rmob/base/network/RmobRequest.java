/*
 * Holds one HTTP call as a mutable object: the URL, the parameter map, the GET/POST code from
 * RmobHttpManager, a JSON/XML resource code, the ad type and the result callback.
 * RmobServiceProvider fills it in before queuing it.
 */
package com.meltavex.rmob.base.network;

import com.meltavex.rmob.base.utils.RmobSdkInfo;

import java.util.Map;

/**
 * 
 * HTTP协议里的REQUEST请求基类.
 *
 */
public class RmobRequest {
	/**
	 * Resource-type codes that tell the connection how to treat the body, kept apart from the
	 * GET/POST values 10/11.
	 */
	public static final int JSON = 101;
	public static final int XML = 102;

	private RmobResponse mResponse;
	private String mUrl;
	private Map<String, String> mData;
	private int mRequestType;
	private int mResourceType;
	private RmobSdkInfo.RmobAdType mAdType;

	public RmobResponse getResponse() {
		return mResponse;
	}

	public void setResponse(RmobResponse response) {
		this.mResponse = response;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public Map<String, String> getData() {
		return mData;
	}

	public void setData(Map<String, String> data) {
		this.mData = data;
	}

	/**
	 * Holds RmobHttpManager.GET or POST, and 0 if it was never set.
	 */
	public int getRequestType() {
		return mRequestType;
	}

	public void setRequestType(int requestType) {
		this.mRequestType = requestType;
	}

	public void setResourceType(int resourceype) {
		this.mResourceType = resourceype;
	}

	public int getResourceType() {
		return mResourceType;
	}
	
	public void setAdType(RmobSdkInfo.RmobAdType adType) {
		this.mAdType = adType;
	}
	
	public RmobSdkInfo.RmobAdType getAdType() {
		return mAdType;
	}
}
