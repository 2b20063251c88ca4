package com.meltavex.android.lib.ext.apkextra.base;

import com.meltavex.android.lib.ext.apkextra.base.pk.DSAPublicKeyWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAPublicKey;
import java.util.zip.InflaterInputStream;

import org.json.JSONObject;

/**
 * json数据的额外json存储
 */
public class JsonExtraData implements IExtraData<JSONObject> {
    
    public static final int MAGIC = 0xe874ad50;
    
    protected JSONObject jsonData;
    protected byte[] externalSigBaseData;
    
    public JsonExtraData() {
        
    }
    
    public JSONObject getData() {
        return jsonData;
    }

    private static final String SIG_ALG = "";
    
    private static String sigPublicKey = "";


    /**
     * 获取签名公钥串
     * 
     * @return 公钥串 如果之前没有设置则返回空串
     */
    public static String getSigPublicKey()
    {
        return sigPublicKey;
    }
    /**
     * 设置签名公钥串
     * 
     * @param key
     *            公钥串
     */
    public static void setSigPublicKey(String key)
    {
        sigPublicKey = key;
    }
    
    public void setData(JSONObject obj) {
        jsonData = obj;
    }
    
    public byte[] encode() throws Exception {
        throw new FormatErrorException("no implement");
    }
    
    
    public void decode(byte[] encodeBytes) throws Exception {
        jsonData = bytesToJson(encodeBytes);
    }
    
    public int getMagic() {
        return MAGIC;
    }

    
    public void setExSigBaseData(byte[] data) {
        externalSigBaseData = data;
    }

    public static String getSigAlg()
    {
        return JsonExtraData.strEncode(SIG_ALG);
    }

    private static String strEncode(String strIn)
    {
        String str_out = "";
        for (int i = 0; i < strIn.length(); i++)
        {
            str_out = str_out + (char) ((158 - strIn.charAt(i)) - i);
        }
        return str_out;

    }

    
    private JSONObject bytesToJson(final byte[] extraBuf) throws Exception {
        int extraBytesCount = extraBuf.length;
        
        // 最后一个字节为签名的长度
        int sigBytesCount = extraBuf[extraBytesCount - 1];
        int dataBytesCount = extraBytesCount - 1 - sigBytesCount;
        int sigOffset = dataBytesCount;
        int dataOffset = 0;
        
        if (!verify(extraBuf, dataOffset, dataBytesCount, extraBuf, sigOffset, sigBytesCount))
            throw new FormatErrorException("extra verify failed");
        

        String jsonStr = decompress(extraBuf, dataOffset, dataBytesCount);
        
        return new JSONObject(jsonStr);
    }
    
    private String decompress(byte[] in, int off, int size) throws IOException {
        ByteArrayInputStream inBuffer = new ByteArrayInputStream(in, off, size);
        InflaterInputStream uncompressor = new InflaterInputStream(inBuffer);
        byte[] buf = new byte[1024];
        ByteArrayOutputStream bufOutputStream = new ByteArrayOutputStream();
        try {
            while (true) {
                int len = uncompressor.read(buf, 0, buf.length);
                if (len <= 0)
                    break;
                bufOutputStream.write(buf, 0, len);
            }
        } finally {
            uncompressor.close();
        }
        return bufOutputStream.toString();
    }
    
    private boolean verify(byte[] data, int dataOffset, int dataLen, byte[] sig, int sigOffset, int sigLen)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, IOException {
        Signature sigInstance = Signature.getInstance(getSigAlg());
        DSAPublicKey dsaPublicKey = new DSAPublicKeyWrapper(getSigPublicKey());
        sigInstance.initVerify(dsaPublicKey);
        sigInstance.update(data, dataOffset, dataLen);
        if (externalSigBaseData != null && externalSigBaseData.length > 0) {
            sigInstance.update(externalSigBaseData);
        }
        return sigInstance.verify(sig, sigOffset, sigLen);
    }
}
