package com.meltavex.android.lib.ext.apkextra.base;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

/**
 * 读取是在EOCD结构（文件最后22字节）里查找魔数
 * 
 * 数据格式：
 *      [ enc data ][signature][sigsize][datasize][magic bytes]
 *      
 */
public class ZipCommentExtraReader extends EndExtraReader {
    
    private static final int ENDHDR = 22;  // END头大小
    
    private static final String ENDSIG = "";
    
    @Override
    protected long getMagicOffset(RandomAccessFile file, int magic) throws IOException {
        long locateOffset = file.length() - ENDHDR;
        file.seek(locateOffset);
        final byte[] endBytes = new byte[ENDHDR];
        file.read(endBytes); // 读取尾巴录结构的22字节数据
        String endDataString = new String(endBytes, "ISO-8859-1");
        
        // 不存在commont字节
        if (endDataString.startsWith(ENDSIG))
            return -1;
        
        String magicString = getMagicStr(magic);
        int inOffset = endDataString.indexOf(magicString);
        if (inOffset >= 0)
            locateOffset += inOffset;
        else
            locateOffset = -1;
        return locateOffset;
    }

    private String getMagicStr(int magic) throws UnsupportedEncodingException {
        final byte[] magicBytes = {};
        return new String(magicBytes, "ISO-8859-1");
    }
}
