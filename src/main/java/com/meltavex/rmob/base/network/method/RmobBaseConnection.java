/*
 * Runs RmobRequest objects on a fixed pool of three threads, and subclasses supply the HTTP call
 * itself through the abstract request method. Each submitted UrlRequest makes up to MAX_RETRY_TIME
 * attempts and then either parses the stream as JSON, falling back to Base64 and DES decryption,
 * or passes an XML pull parser to the request's response callback. When every attempt fails, the
 * callback gets a JSON error with error_code -99. Futures are kept through weak references so that
 * stopAllTask can cancel work that is queued or running.
 */
package com.meltavex.rmob.base.network.method;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.meltavex.rmob.base.data.JsonObject;
import com.meltavex.rmob.base.network.RmobRequest;
import com.meltavex.rmob.base.utils.RmobSdkInfo;
import com.meltavex.rmob.base.utils.RmobSecureKits;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * base class for httpclient and httpurlconnection
 * provide a fixed thread pool
 */
public abstract class RmobBaseConnection {

    protected Context mContext;
    /**
     * Three seconds in milliseconds; both subclasses use it for the connect and read timeouts.
     */
    protected final int TIME_OUT = 3 * 1000;

    /**固定线程池*/
    protected final int MAX_THREAD_COUNT = 3;
    /**
     * Each connection object owns its own pool, so every factory call creates three more threads.
     */
    protected ExecutorService mService;
    protected final int MAX_RETRY_TIME = 2;

    /**
     * Weak references let finished futures be collected, and only stopAllTask empties the list;
     * all access is synchronized on the list itself.
     */
    protected List<WeakReference<Future<?>>> mRequestThreadList = new LinkedList<WeakReference<Future<?>>>();

    public RmobBaseConnection(Context context){
    	mService = Executors.newFixedThreadPool(MAX_THREAD_COUNT);
        mContext = context;
    }

    /**
     * get http request
     */
    public void request(RmobRequest request) {
    	UrlRequest urlRequest = new UrlRequest(request);
        Future<?> future = mService.submit(urlRequest);
        if (future != null) {
	        WeakReference<Future<?>> reference	= new WeakReference<Future<?>>(future);
	        synchronized (mRequestThreadList) {
	        	mRequestThreadList.add(reference);
	        }
        }
    }
    
    /**
     * stop running thread in threadPool
     * @param force whether stop the task which is running or not;
     * 	if true ,stop the process of running task;if false, will wait until finish the running task
     */
    public void stopAllTask(boolean force) {
    	synchronized (mRequestThreadList) {
    		int size = mRequestThreadList.size();
    		for (int i = 0; i < size; i ++) {
    			WeakReference<Future<?>> reference = mRequestThreadList.get(i);
    			Future<?> future = reference.get();
    			if (future != null) {
    				// cancel(false) only stops tasks that have not started; cancel(true) also
    				// interrupts running ones, which doRequest notices once its network call
    				// returns.
    				future.cancel(force);
				}
			}
    		// Cleared after cancelling, so references don't pile up between stops.
    		mRequestThreadList.clear();
		}
    }

    /**
     * Returns the response body stream or throws IOException; the retry loop counts a throw as a
     * failed attempt.
     */
    protected abstract InputStream request(String url, int methodType, final Map<String, String> data) throws IOException;

    private class UrlRequest implements Runnable {
        private RmobRequest mRequest;
        /**
         * Counts failed attempts for this request only; each submission gets a fresh instance.
         */
        private int retryTimes = 0;

        public UrlRequest(RmobRequest request) {
            mRequest = request;
        }

        @Override
        public void run() {
            // With MAX_RETRY_TIME at 2: the first attempt throws, so retryTimes becomes 1; if the
            // second also throws it reaches 2, and the loop ends with the error result.
            while (retryTimes < MAX_RETRY_TIME) {
                boolean res = false;
                try {
                    res = doRequest();
                } catch (IOException e) {
                }
                if (res) {
                    break;
                }
                retryTimes++;
            }
            // Reached only when no attempt succeeded; a successful attempt leaves the loop with
            // retryTimes at 0 or 1.
            if (retryTimes == MAX_RETRY_TIME) {
            	String errorMsg = "网络连接超时";
                JsonObject result = new JsonObject();
                result.put("error_code", -99);
                result.put("error_msg", errorMsg);
                mRequest.getResponse().onReceive(result);
            }
        }

        private boolean doRequest() throws IOException {
            InputStream in = request(mRequest.getUrl(), mRequest.getRequestType(), mRequest.getData());
            // A task interrupted through stopAllTask(true) counts as done: no callback and no
            // retry.
            if (Thread.currentThread().isInterrupted()) {
                return true;
            }
            // For any other resource type the stream is left unread and no callback is made.
            switch (mRequest.getResourceType()) {
                //Json资源
                case RmobRequest.JSON: {
                    buildJsonResponse(in);
                    break;
                }
                //xml资源类型
                case RmobRequest.XML: {
                    buildXmlResponse(in);
                    break;
                }
                default: {
                    break;
                }
            }
            return true;
        }

        /** build response */
        private void buildJsonResponse(InputStream in) {
            StringBuilder jsonString = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String json = "";
            
            try {
				// Lines are joined without their line breaks, which JSON parsing doesn't need.
				while ((json = reader.readLine()) != null) {
					jsonString.append(json);
				}
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
            
            JsonObject result = new JsonObject();
			// An empty body delivers an empty JsonObject rather than an error.
			if (!TextUtils.isEmpty(jsonString.toString())) {
				try {
					result = new JsonObject(jsonString.toString());
				} catch (JSONException e) { //解密成字符串
					// A body that isn't JSON is taken as Base64 text, DES-decrypted with the bytes
					// of RmobSdkInfo.key and parsed again; if that also fails, the empty result is
					// delivered.
					byte[] data = RmobSecureKits.DES.decrypt(RmobSecureKits.Base64.decode(jsonString.toString()),
							RmobSdkInfo.key.getBytes());
					try {
						result = new JsonObject(new String(data));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
			mRequest.getResponse().onReceive(result);
        }

        private void buildXmlResponse(InputStream in) {
            XmlPullParser parser = Xml.newPullParser();
            try {
                parser.setInput(in, "UTF-8");
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
            // The parser is passed before any parsing, so the callback pulls the events itself on
            // the pool thread.
            mRequest.getResponse().onReceive(parser);
        }
    }

    /**
     * to build full url
     * esp. for get method
     */
    protected String buildUrl(String url, Map<String, String> paramsMap) {
        String fullUrl = url + "?";
        Iterator<Map.Entry<String, String>> ite = paramsMap.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, String> entry = ite.next();
            fullUrl += String.format("%s=%s&", entry.getKey(), URLEncoder.encode(entry.getValue()));
        }
        fullUrl = fullUrl.substring(0, fullUrl.length() - 1);
        return fullUrl;
    }

}
