/*
 * Defines the download_info table, which keeps a total and a completed size per URL, and opens the
 * RmobNativeAd.db file it shares with AttributesDbHelper.
 */
package com.meltavex.rmob.base.database.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meltavex.rmob.base.database.controls.AttributesDbHelper;

/**
 * 数据库帮助类
 */
public class DownLoadDBHelper extends SQLiteOpenHelper {
	private static final int DEFAULT_VERSION = 1;// 第一版
	public static final String DB_NAME = "RmobNativeAd.db";

	public static final String TABLE_NAME = "download_info";
	/**
	 * id is an autoincrement key and url has no uniqueness constraint, so several rows may hold
	 * the same URL.
	 */
	public static final String DOWNLOAD_CREATOR = String
			.format("create table %s(id integer PRIMARY KEY AUTOINCREMENT,total_size integer,complete_size integer,url text)",
					TABLE_NAME);

	public DownLoadDBHelper(Context context) {
		this(context, DB_NAME, null);
	}

	public DownLoadDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
		this(context, name, factory, DEFAULT_VERSION);
	}

	public DownLoadDBHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The other helper's onCreate never runs once the file exists, so both tables must be
		// created here.
		db.execSQL(DOWNLOAD_CREATOR);
		db.execSQL(AttributesDbHelper.CONTROLS_CREATOR);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
