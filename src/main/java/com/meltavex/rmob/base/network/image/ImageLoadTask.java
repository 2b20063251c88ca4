/*
 * Downloads one image URL on a background thread and hands the response stream to
 * ImageCache.store, which caches it and returns the decoded bitmap. On API 9 and newer
 * HttpURLConnection is used, on older versions Apache HttpClient. onPostExecute then runs on the
 * main thread and either shows the bitmap in the view or reports to the listener. Each constructor
 * sets either the view or the listener, and the view takes precedence.
 */
package com.meltavex.rmob.base.network.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * image load
 */
public class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {
	
    private Context mContext;
    private ImageView mImageView;
    private ImageCache mImageCache;
    private ImageLoadListener mListener;

    public ImageLoadTask(Context context, ImageView imageView, ImageCache imageCache) {
        mContext = context;
        mImageView = imageView;
        mImageCache = imageCache;
    }
    
    public ImageLoadTask(Context context, ImageCache imageCache, ImageLoadListener listener) {
    	mContext = context;
    	mListener = listener;
    	mImageCache = imageCache;
	}
    

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap;
        // Only the first argument is used, so execute must be given at least one URL.
        String url = params[0];

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            bitmap = doHttpUrlConnection(url);
        } else {
            bitmap = doHttpClient(url);
        }
        return bitmap;
    }


    private Bitmap doHttpUrlConnection(String url) {
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoInput(true);
            conn.connect();

            in = conn.getInputStream();
            // store reads the whole stream; the finally block closes it afterwards.
            bitmap = mImageCache.store(url, in);
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    private Bitmap doHttpClient(String url) {
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        Bitmap bitmap = null;
        try {
            HttpResponse response = client.execute(get);
            // Any status other than 200 gives null without the body being read.
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                InputStream in = entity.getContent();
                // the cache consumes the stream and returns the decoded bitmap
                bitmap = mImageCache.store(url, in);
            }
        } catch (IOException e) {

        }
        return bitmap;
    }


    @Override
    protected void onPostExecute(Bitmap result) {
    	// With a view set the listener is never called, and a null result leaves the view
    	// unchanged.
    	if (mImageView != null) {
    		if (result != null) {
                mImageView.setImageBitmap(result);
            }
		} else if (mListener != null) {
			if (result == null) {
				// The listener gets a fixed message and no detail of the cause.
				mListener.loadFailed("图片获取失败");
			} else {
				mListener.loadSuccess(result);
			}
		}
    }
}
