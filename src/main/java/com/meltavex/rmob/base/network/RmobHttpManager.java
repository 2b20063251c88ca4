/*
 * Sends HTTP requests through one shared gateway that picks a connection implementation by Android
 * version. getInstance builds that single instance with double-checked locking. addRequest checks
 * connectivity first and either shows a toast or hands the request to the shared connection.
 * stopAllRequest cancels tasks on that same connection.
 */
package com.meltavex.rmob.base.network;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.meltavex.rmob.base.network.method.RmobBaseConnection;
import com.meltavex.rmob.base.network.method.RmobConnectionFactory;
import com.meltavex.rmob.base.network.method.RmobHttpClientFactory;
import com.meltavex.rmob.base.network.method.RmobHttpUrlConnectionFactory;
import com.meltavex.rmob.base.utils.Methods;

/**
 * 
 * 驱动 HTTP 协议的工具类.
 *
 */
public class RmobHttpManager {
	/**
	 * volatile so that the double-checked lock in getInstance hands other threads a fully built
	 * instance.
	 */
	private static volatile RmobHttpManager sInstance;
	/**
	 * Method codes stored in RmobRequest's request type; they do not overlap the JSON/XML resource
	 * codes 101/102.
	 */
	public static final int GET = 10;
	public static final int POST = 11;
	private RmobConnectionFactory mRmobFactory;
	private RmobBaseConnection mRmobConnection;
	private Context mContext;

	private RmobHttpManager(Context c) {
		this.mContext = c;
		// API levels up to and including GINGERBREAD use the HttpClient-based factory, and every
		// later level uses the HttpURLConnection factory.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
			mRmobFactory = new RmobHttpClientFactory();
		} else {
			mRmobFactory = new RmobHttpUrlConnectionFactory();
		}
		// One connection is created here and reused for every request and for stopAllRequest.
		mRmobConnection = mRmobFactory.createConnection(mContext);
	}

	/**
	 * 获取单例
	 * 
	 * @param c
	 * @return
	 */
	public static RmobHttpManager getInstance(Context c) {
		// The context from the first call is kept, and later callers get that same instance
		// whatever context they pass.
		if (sInstance == null) {
			synchronized (RmobHttpManager.class) {
				if (sInstance == null) {
					sInstance = new RmobHttpManager(c);
				}
			}
		}
		return sInstance;
	}

	/**
	 * * 添加HTTP请求中的方法The method is add the request.
	 * 
	 * @param httpRequest
	 */
	public void addRequest(RmobRequest httpRequest) {
		// A null request is ignored without any message.
		if (httpRequest != null) {
			// When offline, the request is dropped rather than queued, so its response callback is
			// never called.
			if (!Methods.isNetworkAvailable(mContext)) {
				Toast.makeText(mContext, "无法连接网络，请检查你的手机网络设置",
						Toast.LENGTH_LONG).show();
			} else {
				mRmobConnection.request(httpRequest);
			}
		}
	}

	/**
	 * * 停止Http请求中的方法The method is stop all of the request.
	 * 
	 * @param mayCancelIfRunning
	 */
	public void stopAllRequest(boolean mayCancelIfRunning) {
		if (mRmobConnection != null) {
			mRmobConnection.stopAllTask(mayCancelIfRunning);
		}
	}
}
