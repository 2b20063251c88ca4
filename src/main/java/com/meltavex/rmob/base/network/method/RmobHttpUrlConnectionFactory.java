/*
 * Factory for the HttpURLConnection connection; each call returns a new instance with its own
 * three-thread pool.
 */
package com.meltavex.rmob.base.network.method;

import android.content.Context;

/**url connection factory*/
public class RmobHttpUrlConnectionFactory extends RmobConnectionFactory{

    @Override
    public RmobBaseConnection createConnection(Context context) {
        return new RmobHttpUrlConnection(context);
    }
}
