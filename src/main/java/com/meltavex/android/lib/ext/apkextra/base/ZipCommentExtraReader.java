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
    
    private static final String ENDSIG = "PK\005\006";  // END头签名 0x06054b50
    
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
        // 与EndExtraReader用readInt读取的顺序一致（高位在前）
        final byte[] magicBytes = {(byte) (magic >>> 24), (byte) (magic >>> 16), (byte) (magic >>> 8), (byte) magic};
        return new String(magicBytes, "ISO-8859-1");
    }
}
