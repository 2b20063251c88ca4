/*
 * Plain data holder for one ad response: public mutable fields, no logic, unset fields keep Java
 * defaults.
 */
package com.meltavex.rmob.base.data;

public class BaseAdModel {

	public long deliverTime;
	public String requestId;
	public String appName;
	public String appId;
	public int cookie;
	public int slotId;
	public int result;
	public int dataType;
	public String adId;
	public String clickUrl;
	public int clickType;
	public String adData;

}
