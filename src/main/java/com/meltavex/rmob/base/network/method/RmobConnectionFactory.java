/*
 * Abstract factory that decides which RmobBaseConnection subclass a caller gets.
 */
package com.meltavex.rmob.base.network.method;

import android.content.Context;

/**
 * factory for rmob connection
 */
public abstract class RmobConnectionFactory {

    abstract public RmobBaseConnection createConnection(Context context);
}
