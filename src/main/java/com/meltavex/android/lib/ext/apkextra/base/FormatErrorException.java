package com.meltavex.android.lib.ext.apkextra.base;

import java.io.IOException;

public class FormatErrorException extends IOException {

    public FormatErrorException() {
    }
    
    public FormatErrorException(String msg) {
        super(msg);
    }
}
