/*
 * Reads and writes the total and completed sizes of downloads, keyed by URL, in download_info
 * through one shared instance. Every method opens the database for a single statement and closes
 * it again. All four are synchronized, so those open-close cycles do not overlap on this instance.
 */
package com.meltavex.rmob.base.database.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.meltavex.rmob.base.network.download.model.AppDownloadInfo;
import com.meltavex.rmob.base.utils.RmobLogUtils;

/**
 * 下载数据Dao类
 */
public class DownloadDao {

	private static DownloadDao sInstance;
	private DownLoadDBHelper mDatabaseHelper;

	/**
	 * Returns null for a null context, so callers must check the result; otherwise the first
	 * non-null context builds the helper and later ones are ignored.
	 */
	public static DownloadDao getInstance(Context context) {
		if (context == null) {
			RmobLogUtils.d("传入context为空");
			return null;
		}

		if (sInstance == null) {
			synchronized (DownloadDao.class) {
				if (sInstance == null) {
					sInstance = new DownloadDao(context);
				}
			}
		}
		return sInstance;
	}

	private DownloadDao(Context context) {
		this.mDatabaseHelper = new DownLoadDBHelper(context);
	}

	public synchronized void insert(AppDownloadInfo model) {
		if (model == null)
			return;

		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		try {
			String replaceItem = "replace into %s(total_size, complete_size, url) values(?,?,?)";
			String format = String.format(replaceItem, DownLoadDBHelper.TABLE_NAME);
			db.execSQL(format, new Object[] { model.appTotalSize,
					model.completedSize, model.downloadUrl });
		} catch (Exception e) {
			// Failures are printed and swallowed, so the caller cannot tell whether the row was
			// written.
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	public synchronized void update(AppDownloadInfo model) {
		if (model == null)
			return;

		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		try {
			// Changes every row whose url matches; if none matches, nothing is written and no
			// error is raised.
			String format = String.format(
					"update %s set total_size=?, complete_size=? where url=?",
					DownLoadDBHelper.TABLE_NAME);
			db.execSQL(format, new Object[] { model.appTotalSize,
					model.completedSize, model.downloadUrl });
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
	}

	public synchronized void delete(String url) {
		if (!TextUtils.isEmpty(url)) {
			SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
			try {
				db.delete(DownLoadDBHelper.TABLE_NAME, "url=?",
						new String[] { url });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Starts from a fresh AppDownloadInfo, so an empty or unknown url still returns a non-null
	 * object holding whatever values its constructor sets.
	 */
	public synchronized AppDownloadInfo query(String url) {
		AppDownloadInfo modelInfo = new AppDownloadInfo();
		if (!TextUtils.isEmpty(url)) {
			SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			String format = String.format(
					"select total_size, complete_size from %s where url=?",
					DownLoadDBHelper.TABLE_NAME);
			Cursor cursor = db.rawQuery(format, new String[] { url });
			// Only the first matching row is read, and downloadUrl is not filled in from the
			// query.
			if (cursor.moveToFirst()) {
				int totalSize = cursor.getInt(cursor
						.getColumnIndex("total_size"));
				int completeSize = cursor.getInt(cursor
						.getColumnIndex("complete_size"));
				modelInfo.appTotalSize = totalSize;
				modelInfo.completedSize = completeSize;
			}
			cursor.close();
			db.close();
		}
		return modelInfo;
	}

}
