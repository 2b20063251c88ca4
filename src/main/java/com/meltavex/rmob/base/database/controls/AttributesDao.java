/*
 * Stores and reads ad position ids with their data in the attrs table through one process-wide
 * instance. Each method opens the database, does its work and closes it. All three are
 * synchronized, so one call's close cannot cut off another call's work on this instance.
 */
package com.meltavex.rmob.base.database.controls;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meltavex.rmob.base.data.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * 数据Dao类
 */
public class AttributesDao {

	private static volatile AttributesDao sInstance;
	private AttributesDbHelper mDbHelper;

	/**
	 * The context given on the first call builds the helper; contexts passed later are ignored.
	 */
	public static AttributesDao getInstance(Context context) {
		if (sInstance == null) {
			synchronized (AttributesDao.class) {
				if (sInstance == null) {
					sInstance = new AttributesDao(context);
				}
			}
		}
		return sInstance;
	}

	private AttributesDao(Context context) {
		mDbHelper = new AttributesDbHelper(context);
	}

	public synchronized void insert(Map<String, JsonObject> map) {
		if (map != null && map.size() > 0) {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			Iterator<Map.Entry<String, JsonObject>> iterator = map.entrySet().iterator();
			try {
				while (iterator.hasNext()) {
					Map.Entry<String, JsonObject> entry = iterator.next();
					String format = String.format(
							"insert into %s(position_id, data) values(?, ?)",
							AttributesDbHelper.ATTR_TABLE_NAME);
					// position_id is the primary key, so an id already in the table makes this
					// insert throw; with no transaction, entries written before it stay, and the
					// finally only closes the database.
					db.execSQL(format, new Object[] { entry.getKey(), entry.getValue() });
				}
			} finally {
				db.close();
			}
		}
	}

	/**
	 * 清空表格
	 */
	public synchronized void clear() {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.delete(AttributesDbHelper.ATTR_TABLE_NAME, "", null);
		db.close();
	}

	/**
	 * 查询所有广告位id
	 * @return 广告位id列表
	 */
	public synchronized ArrayList<String> select() {
		// Ids come back in cursor order; an empty table gives an empty list, never null.
		ArrayList<String> poisitionIdList = new ArrayList<String>();
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		String sql = String.format("select position_id from %s",
				AttributesDbHelper.ATTR_TABLE_NAME);
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			String adPositionId = cursor.getString(cursor
					.getColumnIndex("position_id"));
			poisitionIdList.add(adPositionId);
		}
		cursor.close();
		db.close();
		return poisitionIdList;
	}

}
