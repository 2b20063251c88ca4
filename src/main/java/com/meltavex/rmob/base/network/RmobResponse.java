/*
 * Callback that receives the result of a request as an untyped Object.
 */
package com.meltavex.rmob.base.network;

/**
 * 
 * HTTP协议里的RESPONSE结果回调接口
 *
 */
public interface RmobResponse {

	public void onReceive(Object response);

}
