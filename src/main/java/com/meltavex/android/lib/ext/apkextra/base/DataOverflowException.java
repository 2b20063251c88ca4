package com.meltavex.android.lib.ext.apkextra.base;

import java.io.IOException;

/**
 * 数据太长异常
 */
public class DataOverflowException extends IOException {

    public DataOverflowException() {
        
    }
    
    public DataOverflowException(String msg) {
        super(msg);
    }
}
