package com.meltavex.android.lib.ext.apkextra.base;

import java.io.File;

public interface IExtraReader {

    /**
     * 读取一个Apk的专属数据
     * 
     * @param apkFile
     * @param extraData
     * @throws Exception
     */
    public void readExtraData(File apkFile, IExtraData extraData) throws Exception;
    
}
