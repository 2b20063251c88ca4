/*
 * Turns ad-level calls into queued RmobRequests: config, banner and interstitial fetches, click
 * and close reports, and gather config and upload. Each public method builds a parameter map,
 * usually from device info, and passes it to a load helper. The load helper lazily gets the shared
 * RmobHttpManager and then calls doRequest. doRequest replaces the map with a sid plus a
 * DES-encrypted, Base64-encoded JSON of the parameters, while doRequestNoEncrypt sends the map
 * unchanged. Images skip this path and go to SyncImageLoader.
 */
package com.meltavex.rmob.base.network;

import android.content.Context;
import android.widget.ImageView;

import com.meltavex.rmob.base.data.JsonObject;
import com.meltavex.rmob.base.network.image.ImageLoadListener;
import com.meltavex.rmob.base.network.image.SyncImageLoader;
import com.meltavex.rmob.base.utils.RmobDeviceInfo;
import com.meltavex.rmob.base.utils.RmobLogUtils;
import com.meltavex.rmob.base.utils.RmobSdkInfo;
import com.meltavex.rmob.base.utils.RmobSecureKits;

import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求接口，获取广告配置信息、普通广告（横幅、插屏）、第三方上报、广告点击上报、广告关闭上报
 *
 */
public class RmobServiceProvider {
	/**
	 * Set lazily by the load helpers; doRequest assumes one of them has already run, since it
	 * calls addRequest on this field.
	 */
	private static RmobHttpManager mHttpManager = null;
	/**
	 * 普通广告配置信息URL
	 */
	private static final String CONFIG_URL = "http://adserver.example/prime/conf";
	/**
	 * 横幅广告URL
	 */
	private static final String BANNER_AD_URL = "http://adserver.example/prime/getBanner";
	/**
	 * 插屏广告URL
	 */
	private static final String INTERSTITIAL_AD_URL = "http://adserver.example/prime/getFull";
	/**
	 * 广告点击上报URL
	 */
	private static final String REPORT_URL = "http://adserver.example/prime/active";
	/**
	 * 广告关闭上报URL
	 */
	private static final String CLOSE_REPORT_URL = "http://adserver.example/prime/close";

	/**
	 * 第三方数据采集配置信息URL
	 */
	private static final String GATHER_URL = "http://adserver.example/prime/gather";

	/**
	 * 请求横幅广告配置信息
	 */
	public static void requestBannerConfig(Context context, String adId,
			RmobResponse response) {
		Map<String, String> data = RmobDeviceInfo.buildBaseDeviceInfo(context,
				adId);
		// Banner and interstitial config use the same URL and the same parameters, and differ only
		// in the callback.
		loadJsonByGet(context, CONFIG_URL, data, response);
	}

	/**
	 * 请求插屏广告配置信息
	 */
	public static void requestInterstitialConfig(Context context, String adId,
			RmobResponse response) {
		Map<String, String> data = RmobDeviceInfo.buildBaseDeviceInfo(context,
				adId);
		loadJsonByGet(context, CONFIG_URL, data, response);
	}

	/**
	 * 请求横幅广告
	 * 
	 * @param context
	 * @param adId
	 * @param response
	 */
	public static void requestBannerAd(Context context, String adId,
			RmobResponse response) {
		Map<String, String> data = RmobDeviceInfo.buildBaseDeviceInfo(context,
				adId);
		loadJsonByGet(context, BANNER_AD_URL, data, response);
	}

	/**
	 * 请求插屏广告
	 * 
	 * @param context
	 * @param adId
	 * @param response
	 */
	public static void requestInterstitisalAd(Context context, String adId,
			RmobResponse response) {
		Map<String, String> data = RmobDeviceInfo.buildBaseDeviceInfo(context,
				adId);
		loadJsonByGet(context, INTERSTITIAL_AD_URL, data, response);
	}

	/**
	 * 广告关闭上报接口
	 * 
	 * @param context
	 * @param positionId
	 * @param response
	 */
	public static void reportAdClose(final Context context,
			final String positionId, RmobResponse response) {
		Map<String, String> data = RmobDeviceInfo.buildBaseDeviceInfo(context,
				positionId);
		loadJsonByGet(context, CLOSE_REPORT_URL, data, response);
	}

	/**
	 * 广告关闭上报接口，可选择是否加密
	 * 
	 * @param context
	 * @param positionId
	 * @param isEncrypt
	 * @param response
	 */

	public static void reportAdClose(final Context context,
			final String positionId, boolean isEncrypt, RmobResponse response) {
		// Reads the static app id as it stands at call time; this overload builds close-report
		// parameters instead of base device info.
		String id = RmobDeviceInfo.mAppId;
		Map<String, String> data = RmobDeviceInfo.buildCloseReportParams(
				context, positionId, id);
		// true takes the same encrypted GET path as the two-argument overload.
		if (isEncrypt) {
			loadJsonByGet(context, CLOSE_REPORT_URL, data, response);
		} else {
			loadJsonByGetNoEncrypt(context, CLOSE_REPORT_URL, data, response);
		}
	}

	/**
	 * 广告点击上报接口
	 * 
	 * @param context
	 * @param appId
	 * @param adId
	 */
	public static void applicationReport(final Context context,
			final String appId, final String adId, int reportType,
			final String positionId, final String mode,
			RmobResponse response) {
		Map<String, String> data = RmobDeviceInfo.buildReportParams(context,
				mode, reportType, positionId, appId, adId);
		loadJsonByGet(context, REPORT_URL, data, response);
	}

	/**
	 * 第三方数据采集配置信息
	 * 
	 * @param context
	 * @param response
	 */
	public static void loadGatherConfig(Context context, RmobResponse response) {
		// Even an empty map still produces a request carrying sid and an encrypted data field.
		Map<String, String> data = new HashMap<String, String>();
		loadJsonByGet(context, GATHER_URL, data, response);
	}

	/**
	 * 第三方数据采集信息上报
	 * 
	 * @param context
	 * @param params
	 * @param response
	 */
	public static void sendGatherInfo(Context context,
			Map<String, String> params, RmobResponse response) {
		// The caller's map is encrypted before posting; a null map fails at doRequest's log line.
		loadJsonByPost(context, GATHER_URL, params, response);
	}

	/**
	 * 广告获取XML解析
	 * 
	 * @param context
	 * @param url
	 * @param response
	 */
	public static void loadXmlByGet(Context context, String url,
			Map<String, String> data, RmobResponse response) {
		// Every load helper repeats this lazy setup, and whichever runs first sets the field
		// shared by all.
		if (mHttpManager == null) {
			mHttpManager = RmobHttpManager.getInstance(context);
		}
		doRequest(url, data, RmobRequest.XML, RmobHttpManager.GET, response);
	}

	/**
	 * 用POST XML解析
	 * 
	 * @param context
	 * @param url
	 * @param data
	 * @param response
	 */
	public static void loadXmlByPost(Context context, String url,
			Map<String, String> data, RmobResponse response) {
		if (mHttpManager == null) {
			mHttpManager = RmobHttpManager.getInstance(context);
		}
		doRequest(url, data, RmobRequest.XML, RmobHttpManager.POST, response);
	}

	/**
	 * 用Get请求Json
	 * 
	 * @param context
	 * @param response
	 */
	private static void loadJsonByGet(Context context, String url,
			Map<String, String> params, RmobResponse response) {
		if (mHttpManager == null) {
			mHttpManager = RmobHttpManager.getInstance(context);
		}
		doRequest(url, params, RmobRequest.JSON, RmobHttpManager.GET, response);
	}

	/**
	 * 用Get请求Json，参数不加密
	 * 
	 * @param context
	 * @param response
	 */
	private static void loadJsonByGetNoEncrypt(Context context, String url,
			Map<String, String> params, RmobResponse response) {
		if (mHttpManager == null) {
			mHttpManager = RmobHttpManager.getInstance(context);
		}
		doRequestNoEncrypt(url, params, RmobRequest.JSON, RmobHttpManager.GET,
				response);
	}

	/**
	 * 用Post请求Json
	 * 
	 * @param context
	 * @param response
	 */
	private static void loadJsonByPost(Context context, String url,
			Map<String, String> data, RmobResponse response) {
		if (mHttpManager == null) {
			mHttpManager = RmobHttpManager.getInstance(context);
		}
		doRequest(url, data, RmobRequest.JSON, RmobHttpManager.POST, response);
	}

	/**
	 * Image loading does not go through RmobHttpManager or the parameter encryption.
	 */
	public static void loadImage(Context context, String url,
			ImageView imageView) {
		SyncImageLoader.getInstance(context).loadImage(url, imageView);
	}

	public static void loadImage(Context context, String url,
			ImageLoadListener listener) {
		SyncImageLoader.getInstance(context).loadImage(url, listener);
	}

	private static void doRequest(String url, Map<String, String> data,
			int resourceType, int httpMethod, RmobResponse response) {

		// data must not be null, because toString is called on it before anything else.
		RmobLogUtils.d("doRequest params: " + data.toString());

		RmobRequest httpRequest = new RmobRequest();
		httpRequest.setUrl(url);
		httpRequest.setResponse(response);
		// The caller's map is not sent as is; the server receives just the sid and data keys.
		Map<String, String> params = buildRequestParams(data);
		httpRequest.setData(params);
		httpRequest.setResourceType(resourceType);
		httpRequest.setRequestType(httpMethod);
		// The request can still be dropped here if the device is offline.
		mHttpManager.addRequest(httpRequest);
	}

	private static Map<String, String> buildRequestParams(
			Map<String, String> data) {
		Map<String, String> requestparam = new HashMap<String, String>();
		// sid is read from the static RmobSdkInfo value at the moment each request is built.
		requestparam.put("sid", RmobSdkInfo.sid);
		// The order is: serialize the map to JSON, DES-encrypt the bytes (getBytes uses the
		// platform default charset), then Base64 the binary result so it fits in a text parameter.
		JsonObject jobj = new JsonObject(data);
		// 先加密
		byte[] encrypt_data = RmobSecureKits.DES.encrypt(jobj.toString()
				.getBytes());
		// 再Base64
		String encryptStr = RmobSecureKits.Base64.encode(encrypt_data);
		requestparam.put("data", encryptStr);
		return requestparam;
	}

	/**
	 * 参数不加密，直接发送请求
	 * 
	 * @param url
	 * @param data
	 * @param resourceType
	 * @param httpMethod
	 * @param response
	 */
	private static void doRequestNoEncrypt(String url, Map<String, String> data,
			int resourceType, int httpMethod, RmobResponse response) {

		RmobLogUtils.d("doRequest params: " + data.toString());

		RmobRequest httpRequest = new RmobRequest();
		httpRequest.setUrl(url);
		httpRequest.setResponse(response);
		// The map is stored by reference, so changes the caller makes after this call can appear
		// in the request.
		httpRequest.setData(data);
		httpRequest.setResourceType(resourceType);
		httpRequest.setRequestType(httpMethod);
		mHttpManager.addRequest(httpRequest);
	}
}
