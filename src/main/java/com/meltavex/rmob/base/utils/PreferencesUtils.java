/*
 * Static wrappers that write and read long, string and int values in named SharedPreferences files
 * opened in private mode, one key per call. Each write opens an editor, puts a single value and
 * commits, so the value is stored before the method returns. Reads return the given default when
 * the key is absent. A key written with one typed method must be read with the getter of the same
 * type.
 */
package com.meltavex.rmob.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @ClassName: PreferencesUtils
 * 
 */
public class PreferencesUtils {
	/**
	 * 保存长整数
	 * 
	 */
	public static void writeLong(Context con, String fileName,
			String dataName, long data) {
		SharedPreferences sp = con.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(dataName, data);
		// commit writes synchronously on the calling thread, and its success flag is discarded
		// here.
		editor.commit();
	}

	/**
	 * 保存字符串
	 * 
	 */
	public static void writeString(Context con, String fileName,
			String dataName, String data) {
		SharedPreferences sp = con.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(dataName, data);
		editor.commit();
	}

	/**
	 * 保存整数
	 * 
	 */
	public static void writeInt(Context con, String fileName, String dataName,
			int data) {
		SharedPreferences sp = con.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(dataName, data);
		editor.commit();
	}

	/**
	 * 获取整数属性值
	 * 
	 * @param con
	 * @param fileName
	 * @param dataName
	 * @param defaultData
	 * @return
	 */
	public static int getInt(Context con, String fileName, String dataName,
			int defaultData) {
		SharedPreferences sp = con.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		return sp.getInt(dataName, defaultData);
	}

	/**
	 * 获取字符串属性值
	 * 
	 */
	public static String getString(Context con, String fileName,
			String dataName, String defaultData) {
		SharedPreferences sp = con.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		return sp.getString(dataName, defaultData);
	}

	/**
	 * 获取长整数属性值
	 * 
	 */
	public static long getLong(Context con, String fileName, String dataName,
			long defaultData) {
		SharedPreferences sp = con.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		return sp.getLong(dataName, defaultData);
	}

}
