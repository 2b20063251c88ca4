/*
 * Opens the shared RmobNativeAd.db file and, when the file is first created, builds the attrs
 * table keyed by position id alongside the download table.
 */
package com.meltavex.rmob.base.database.controls;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meltavex.rmob.base.database.download.DownLoadDBHelper;

/**
 * 数据库帮助类
 */
public class AttributesDbHelper extends SQLiteOpenHelper {
	/**
	 * Must stay equal to the version in DownLoadDBHelper, since both open the same file and
	 * SQLiteOpenHelper by default throws when asked to open a file at a lower version than it
	 * holds.
	 */
	private static final int VERSION = 1;// 第一版

	public static final String ATTR_TABLE_NAME = "attrs";
	
    public static final String CONTROLS_CREATOR = String
			.format("create table  %s(position_id String PRIMARY KEY,data text)",
					ATTR_TABLE_NAME);

	/**
	 * Uses the same file, RmobNativeAd.db, as DownLoadDBHelper; whichever helper opens it first
	 * creates both tables.
	 */
	public AttributesDbHelper(Context context) {
		this(context, DownLoadDBHelper.DB_NAME, null);
	}

	public AttributesDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
		this(context, name, factory, VERSION);
	}

	public AttributesDbHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CONTROLS_CREATOR);
		db.execSQL(DownLoadDBHelper.DOWNLOAD_CREATOR);
	}

	/**
	 * Empty, so a changed CREATE statement only takes effect on a newly created file.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
