/*
 * Implements the base connection's request hook with HttpURLConnection. GET puts the data into the
 * query string, and POST writes it as a JSON object body. A status other than 200 or a socket
 * timeout becomes an IOException, so the base class retries, and on success the body stream is
 * returned.
 */
package com.meltavex.rmob.base.network.method;

import android.content.Context;

import com.meltavex.rmob.base.network.RmobHttpManager;
import com.meltavex.rmob.base.utils.RmobLogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**httpUrlConnection implements*/
public class RmobHttpUrlConnection extends RmobBaseConnection {



    public RmobHttpUrlConnection(Context context) {
        super(context);
    }

    @Override
    public InputStream request(String url, int methodType, Map<String, String> data) throws IOException {
        if (methodType == RmobHttpManager.GET) {
            url = buildUrl(url, data);
            RmobLogUtils.d("request: " + url);
        }
        URL httpUrl = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) httpUrl.openConnection();
        // The same 3 second limit as the HttpClient version, applied to connecting and to reads.
        urlConnection.setConnectTimeout(TIME_OUT);
        urlConnection.setReadTimeout(TIME_OUT);
        urlConnection.setRequestProperty("accept", "*/*");
        urlConnection.setRequestProperty("connection", "Keep-Alive");
        urlConnection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1");
        // Any other method type leaves HttpURLConnection's default GET with no body.
        if (methodType == RmobHttpManager.GET) {
            urlConnection.setRequestMethod("GET");
        } else if(methodType == RmobHttpManager.POST) {
            urlConnection.setRequestMethod("POST");
            // The body must be written before getResponseCode, because that call sends the
            // request.
            addPostBody(urlConnection, data);
        }

        int rc = 0;
        try {
            // Sending the request and reading the status happen here, so a timeout surfaces in
            // this call.
            rc = urlConnection.getResponseCode();
            if (rc != HttpURLConnection.HTTP_OK) {
                throw new IOException("could not retrieve response code from HttpUrlConnction");
            }
        } catch (SocketTimeoutException e) {
            throw new IOException("socket time out");
        }
        return urlConnection.getInputStream();
    }



    private void addPostBody(HttpURLConnection conn, Map<String, String> data) throws IOException {
        conn.setDoOutput(true);
        conn.setDoInput(true);
        // Map entries become string fields, so {a: "1"} is sent as {"a":"1"}; getBytes uses the
        // platform default charset.
        JSONObject object= new JSONObject(data);
        byte[] bytes =  object.toString().getBytes();
        OutputStream outputStream = conn.getOutputStream();
        outputStream.write(bytes);
    }

}
