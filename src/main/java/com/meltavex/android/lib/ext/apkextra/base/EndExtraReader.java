package com.meltavex.android.lib.ext.apkextra.base;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 获取数据在固定的偏移位置上
 * 不适合APK读取
 */
public class EndExtraReader implements IExtraReader {
    
    public void readExtraData(File apkFile, IExtraData extraData) throws Exception {
        if (null == apkFile || null == extraData || !apkFile.exists())
            return;
        RandomAccessFile apkRAF = new RandomAccessFile(apkFile, "r");
        try {
            // 定位魔术字节位置
            long magicByteOffset = getMagicOffset(apkRAF, extraData.getMagic());
            if (magicByteOffset < 0)
                return;
            
            // 读取证书base
            long apkCertCRC = ApkExtraUtils.getApkCertCRC(apkFile.getAbsolutePath());
            extraData.setExSigBaseData(Long.toHexString(apkCertCRC).getBytes());
            
            // 定位数据大小字节
            long dataSizeByteOffset = magicByteOffset - IExtraData.SIZE_BYTES_COUNT;
            if (dataSizeByteOffset < 0)
                throw new FormatErrorException("Extra size offset < 0");
            apkRAF.seek(dataSizeByteOffset);
            
            // 读取数据大小
            int dataSize = apkRAF.readUnsignedShort();
            
            // 定位数据字节开头
            long dataByteOffset = dataSizeByteOffset - dataSize;
            if (dataByteOffset < 0)
                throw new FormatErrorException("Extra data offset < 0");
            
            // 读取所有数据字节
            apkRAF.seek(dataByteOffset);
            byte[] encodedBuf = new byte[dataSize];
            apkRAF.read(encodedBuf, 0, dataSize);
            
            // 调用解码
            extraData.decode(encodedBuf);
        } finally {
            apkRAF.close();
        }
    }
    
    /**
     * 读取魔术字节偏移，未找到返回-1
     * @param file
     * @param magic
     * @return
     * @throws IOException
     */
    protected long getMagicOffset(RandomAccessFile file, int magic) throws IOException {
        long locateOffset = file.length() - IExtraData.MAGIC_BYTES_COUNT;
        if (locateOffset < 0)
            return -1;
        file.seek(locateOffset);
        // 读取魔术字节
        if (magic == file.readInt())
            return locateOffset;
        else
            return -1;
    }
}
