/*
 * Loads the app's configuration once at startup and exposes it through static getters. init stores
 * the Application and reads, in order, a JSON asset named appcfg, JSON data attached to the
 * installed package file, and the package version name. Each step catches its own failure, so a
 * missing source leaves its fields at their defaults: fromId 0, version empty, configs null.
 */
package com.meltavex.breakpassword;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.meltavex.android.lib.ext.apkextra.base.ApkExtraUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public final class AppConfig {
	private static Application appContext = null;
	private static int fromId;
	private static String version = "";
	private static JSONObject innerConfig = null;
	private static JSONObject extraConfig = null;
	private static final String fromIdKey ="fromId"; 
	
	public static int getFromId() {
		return fromId;
	}
	
	public static Boolean isDebug(){
	    return BuildConfig.DEBUG;
	}

	public static String getBuildInfo() {
	    return "";
	}
	
	public static String getVersion()
	{
		return version;
	}
	
	public static JSONObject getInnerConfig()
	{
		return innerConfig;
	}
	
	public static JSONObject getExtraConfig() {
		return extraConfig;
	}
	
	/**
	 * Must run before the getters return anything useful; BreakpasswordApplication calls it from
	 * onCreate.
	 */
	static void init(Application application) {
		appContext = application;
		initConfigData();
	}
	
	private static void initConfigData() {
		//get app config from asset
		try {
			innerConfig = new JSONObject(loadAsset("appcfg"));
			fromId = innerConfig.getInt(fromIdKey);
		}catch(Exception ignore){
		}
		
		// extra config appended to the apk overrides the asset one
		try {
			// If this JSON exists, its fromId overrides the asset's value; if it has no fromId
			// entry, getInt throws, extraConfig stays set and fromId keeps the asset value.
			extraConfig = ApkExtraUtils.getApkExtraData(appContext.getPackageResourcePath());
			if (extraConfig != null) {
				fromId = extraConfig.getInt(fromIdKey);
			}
		} catch (Exception ignore) {
		}
		
		//get version name 
		try {
			PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			version = packageInfo.versionName;	
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
	
	/**
	 * Reads the whole asset in 1024-byte chunks until read returns -1, closes the stream even if
	 * reading fails, and decodes the bytes as UTF-8.
	 */
	private static String loadAsset(String filename) throws IOException{
		byte[] buffer = new byte[1024];
		InputStream inputStream = appContext.getAssets().open(filename);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
		int readlen = 0;
		try {
			while(true){
				readlen = inputStream.read(buffer);
				if(readlen<0)
					break;
				byteArrayOutputStream.write(buffer,0,readlen);
			}
		} finally {
			inputStream.close();
		}
		return new String(byteArrayOutputStream.toByteArray(), "UTF-8");
	}
}
