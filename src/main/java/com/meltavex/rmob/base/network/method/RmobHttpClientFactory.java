/*
 * Factory for the Apache HttpClient connection; each call builds a new instance with its own
 * thread pool.
 */
package com.meltavex.rmob.base.network.method;

import android.content.Context;

/**httpClient factory*/
public class RmobHttpClientFactory extends RmobConnectionFactory {

    @Override
    public RmobBaseConnection createConnection(Context context) {
        return new RmobHttpClient(context);
    }
}
