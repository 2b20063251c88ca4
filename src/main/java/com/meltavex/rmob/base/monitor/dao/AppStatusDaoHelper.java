/*
 * Opens the "report_info" SQLite database and creates its two tables, app status and pending
 * reports, the first time the file is created. Both tables are keyed by app_id. The overridden
 * getters take one extra database reference per call, so each caller can close its own handle.
 */
package com.meltavex.rmob.base.monitor.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppStatusDaoHelper extends SQLiteOpenHelper {

	/** 数据库名 */
	public static final String DATABASE_NAME = "report_info";
	
	private static final int DEFAULT_VERSION = 1;
	
	/** 应用状态表名 */
	public static final String RMOB_APP_TABLE = "RmobAppStatus";
	
	/** 上报表 */
	public static final String REPORT_TABLE_NAME = "ReportList";
	
	/**
	 * app_id is the primary key, so each app id has at most one status row, and a plain insert of
	 * an existing id fails.
	 */
	private final String APP_CENTER_TABLE = "create table " + RMOB_APP_TABLE +
	      "(app_id varchar(50) primary key," +
	      "packagename varchar(50)," +
	      "ad_id varchar(50)," +
	      "position_id varchar(10)," +
	      "dev_mode varchar(5)," +
	      "appstatus integer" +
	      ");";
	
	private final String REPORT_NOT_SEND_TABLE  = "create table " 
		                                  + REPORT_TABLE_NAME
		    	                          + "(app_id varchar(50) primary key,"
		    	                          + "reporttype integer,"
		    	                          + "ad_id varchar(50),"
		    	                          + "position_id varchar(10),"
		    	                          + "dev_mode varchar(5),"
		    	                          + "report_times integer);"; 

	
	public static final int APP_DOWNLOAD = 1001;
	
	public static final int APP_INSTALL = 1002;
	
	public static final int APP_ACTIVITY = 1003;
	
	
	public AppStatusDaoHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	public AppStatusDaoHelper(Context context, String name, int version) {
		this(context, name, null, version);
	}

	/**
	 * Uses version 1, so onUpgrade runs only if a caller passes a higher version.
	 */
	public AppStatusDaoHelper(Context context, String name){
		this(context, name, DEFAULT_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet, so a later change to these table
		// definitions does not reach existing installs.
		db.execSQL(APP_CENTER_TABLE);
		db.execSQL(REPORT_NOT_SEND_TABLE);
	}

	/**
	 * Empty, so raising the version leaves the old schema and data unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	/**
	 * Report tasks on several threads share this database and each closes it when done, so each
	 * gets a reference of its own: one task's close no longer closes it under another.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = super.getWritableDatabase();
		// Every handle returned here needs exactly one close(); a missed close keeps the database
		// open.
		db.acquireReference();
		return db;
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = super.getReadableDatabase();
		db.acquireReference();
		return db;
	}

}
