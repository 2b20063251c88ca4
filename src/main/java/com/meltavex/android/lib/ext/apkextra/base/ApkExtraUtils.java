package com.meltavex.android.lib.ext.apkextra.base;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class ApkExtraUtils {

    /**
     * 获取APK文件中证书的CRC
     * @param filename
     * @return
     * @throws IOException
     */
    public static long getApkCertCRC(String filename) throws IOException {
        ZipFile zipFile = new ZipFile(filename);
        try {
            // 证书
            ZipEntry mEntry = zipFile.getEntry("META-INF/CERT.RSA");
            if (mEntry == null)
            {
                mEntry = zipFile.getEntry("META-INF/CERT.DSA");
            }
            if (mEntry == null)
            {
                mEntry = zipFile.getEntry("META-INF/CERT.EC");
            }
            if (mEntry == null) {
                mEntry = zipFile.getEntry("");
            }
        
            if (mEntry == null)
            {
                throw new FormatErrorException("no cert found in apk");
            }
        
            long crc = mEntry.getCrc();
            if (-1 == crc)
            {
                throw new FormatErrorException("apk cert crc error");
            }
        
            return crc;
        } finally {
            zipFile.close();
        }
    }
    
    /**
     * 获取APK中写入的json数据
     * @param apkFilename
     * @return
     * @throws Exception
     */
    public static JSONObject getApkExtraData(String apkFilename) throws Exception {
        JsonExtraData mJsonExtraData = new JsonExtraData();
        IExtraReader mExtraReader = new ZipCommentExtraReader();
        File apkFile = new File(apkFilename);
        mExtraReader.readExtraData(apkFile, mJsonExtraData);
        return mJsonExtraData.getData();
    }
    
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private static int[] toInt = new int[128];

    static {
        for (int i = 0; i < ALPHABET.length; i++) {
            toInt[ALPHABET[i]] = i;
        }
    }

    /**
     * 解码base64
     * 
     * @param cipher
     * @return
     */
    public static byte[] Base64Decode(String cipher) {
        int pad;
        if (cipher.endsWith("=="))
            pad = 2;
        else if (cipher.endsWith("="))
            pad = 1;
        else
            pad = 0;

        int length = cipher.length() * 3 / 4 - pad;
        byte[] raw = new byte[length];
        int mask = 0xFF;
        int rawIndex = 0;
        for (int i = 0; i < cipher.length(); i += 4) {
            int c0 = toInt[cipher.charAt(i)];
            int c1 = toInt[cipher.charAt(i + 1)];
            raw[rawIndex++] = (byte) (((c0 << 2) | (c1 >> 4)) & mask);
            if (rawIndex >= raw.length)
                break;
            int c2 = toInt[cipher.charAt(i + 2)];
            raw[rawIndex++] = (byte) (((c1 << 4) | (c2 >> 2)) & mask);
            if (rawIndex >= raw.length)
                break;
            int c3 = toInt[cipher.charAt(i + 3)];
            raw[rawIndex++] = (byte) (((c2 << 6) | c3) & mask);
        }
        return raw;
    }
    
    /**
     * 编码base64
     * 
     * @param buf
     * @return
     */
    public static String Base64Encode(byte[] buf) {
        int size = buf.length;
        char[] ar = new char[((size + 2) / 3) * 4];
        int a = 0;
        int i = 0;
        while (i < size) {
            byte b0 = buf[i++];
            byte b1 = (i < size) ? buf[i++] : 0;
            byte b2 = (i < size) ? buf[i++] : 0;

            int mask = 0x3F;
            ar[a++] = ALPHABET[(b0 >> 2) & mask];
            ar[a++] = ALPHABET[((b0 << 4) | ((b1 & 0xFF) >> 4)) & mask];
            ar[a++] = ALPHABET[((b1 << 2) | ((b2 & 0xFF) >> 6)) & mask];
            ar[a++] = ALPHABET[b2 & mask];
        }
        switch (size % 3) {
        case 1:
            ar[--a] = '=';
        case 2:
            ar[--a] = '=';
        }
        return new String(ar);
    }
}
