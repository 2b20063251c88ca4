package com.meltavex.android.lib.ext.apkextra.base;

/**
 * 额外数据接口
 * 
 * 数据格式：
 * [EncodedData][EncodedDataSizeBytes][MagicBytes]
 */
public interface IExtraData<T> {
    
    /**
     * 数据最大长度：65535
     */
    public static final int MAX_DATA_SIZE = 0xFFFF;
    
    /**
     * 魔数标识的字节数：神奇的4个字节
     */
    public static final byte MAGIC_BYTES_COUNT = 4; // 神奇的4个字节
    /**
     * 大小数据的字节数：存储存储数据大小的字节数
     */
    public static final byte SIZE_BYTES_COUNT = 2;  // 存储存储数据大小的字节数
    
    /**
     * 获取数据
     * 
     * @return
     */
    public T getData();
    
    /**
     * 设置数据，需要是编码和解码兼容的格式
     * 
     * @param obj
     */
    public void setData(T obj);
    
    /**
     * 编码数据
     * 
     * @return
     * @throws Exception
     */
    public byte[] encode() throws Exception;
    
    /**
     * 解码数据
     * 
     * @param encodeBytes
     * @throws Exception
     */
    public void decode(byte[] encodeBytes) throws Exception;
    
    /**
     * 获取魔数
     * 
     * @return
     */
    public int getMagic();
    
    /**
     * 设置签名的基础数据，可以是证书，也可以为null
     * 
     * @param data
     */
    public void setExSigBaseData(byte[] data);
}
