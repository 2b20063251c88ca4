/*
 * Implements the base connection's request hook with Apache HttpClient. GET appends the data as a
 * query string through buildUrl, and POST sends it as a UTF-8 form body. Both return the entity
 * stream whatever the status code, and they rethrow IOException so the base retry loop counts the
 * failure. Any other method type returns null.
 */
package com.meltavex.rmob.base.network.method;

import android.content.Context;

import com.meltavex.rmob.base.network.RmobHttpManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * Rmob http client
 */
public class RmobHttpClient extends RmobBaseConnection {

    private DefaultHttpClient mHttpClient;

    public RmobHttpClient(Context context) {
        super(context);
        // This first client exists only to lend its default params and scheme registry to the
        // client built next.
        mHttpClient = new DefaultHttpClient();
        // the pool's threads share this client, so its connections come from a thread-safe manager
        HttpParams params = mHttpClient.getParams();
        mHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
                mHttpClient.getConnectionManager().getSchemeRegistry()), params);
        // Set on the params the replacement client shares: 3 seconds each for socket reads and for
        // connecting.
        mHttpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, TIME_OUT);
        mHttpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, TIME_OUT);
    }

    @Override
    protected InputStream request(String url, int methodType, Map<String, String> data) throws IOException {
        InputStream in = null;
        if (methodType == RmobHttpManager.GET) {
            in = httpClientGet(url, data);
        } else if (methodType == RmobHttpManager.POST) {
            in = httpClientPost(url, data);
        }
        return in;
    }

    private InputStream httpClientGet(String url, Map<String, String> data) throws IOException {
        InputStream in = null;
        String fullUrl = buildUrl(url, data);
        HttpGet httpGet = new HttpGet(fullUrl);
        try {
            // A non-200 response's body is returned like any other and passed on to the parsers.
            HttpResponse response = mHttpClient.execute(httpGet);
            in = response.getEntity().getContent();
        } catch (IOException e) {
            e.printStackTrace();
            // a failed try is retried, as the url connection's is
            throw e;
        }
        return in;
    }


    private InputStream httpClientPost(String url, Map<String, String> data) throws IOException {
        InputStream in = null;
        HttpPost httpPost = new HttpPost(url);
        // data must not be null; its entries become form pairs in map iteration order.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>(data.size());
        Iterator<Map.Entry<String, String>> ite = data.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, String> entry = ite.next();
            pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        try {
            // UTF-8 is always supported on Java, so the catch below is not expected to run.
            httpPost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            HttpResponse response = mHttpClient.execute(httpPost);
            in = response.getEntity().getContent();
        } catch (IOException e) {
            e.printStackTrace();
            // a failed try is retried, as the url connection's is
            throw e;
        }
        return in;
    }
}
