/*
 * Picks one directory for downloaded APKs when constructed and builds file paths inside it. It
 * uses app-specific external storage when the card is mounted read-write, and the internal cache
 * directory otherwise. getApkFile names a download's file after its appSavedName plus ".apk".
 * getDownloadPath hands the same directory to callers that rebuild that path later, and
 * createApkFile replaces any existing file with a new, optionally pre-sized one.
 */
package com.meltavex.rmob.base.network.download;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.meltavex.rmob.base.network.download.model.AppDownloadInfo;
import com.meltavex.rmob.base.utils.RmobLogUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ApkFileHolder {

    /**
     * Compared with Build.VERSION.SDK_INT; getExternalFilesDir is only called at this API level or
     * above.
     */
    private static final int MIN_VERSION = 8;

    private Context mContext;
    private File mDownloadPath;

    public ApkFileHolder(Context context) {
        mContext = context;

        if (isSdCardUsable()) {
            storeExternal();
        } else {
            storeInterior();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts as usable, so a read-only card also falls back to internal
     * storage.
     */
    private boolean isSdCardUsable() {
        boolean state = false;
        String state_flag = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state_flag)) { // sd卡已挂载 且可读写
            state = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state_flag)) { // sd卡只读
            RmobLogUtils.d("sd卡只读");
        } else { // sd卡未知错误
            RmobLogUtils.d("sd卡未知错误");
        }

        return state;
    }

    private void storeExternal() {
        if (Build.VERSION.SDK_INT >= MIN_VERSION) {
            mDownloadPath = mContext.getExternalFilesDir(null);
        } else {
            mDownloadPath = new File(Environment.getExternalStorageDirectory()
                    , "/Android/data/" + mContext.getPackageName() + "/cache/");
        }
    }

    private void storeInterior() {
        mDownloadPath = mContext.getCacheDir();
    }

    /**
     * For appSavedName "game" this gives <download dir>/game.apk; a null item yields null rather
     * than a file.
     */
    public File getApkFile(AppDownloadInfo item) {
        return item == null ? null : getTempFile(item.appSavedName);
    }

    private File getTempFile(String fileName) {
        return new File(mDownloadPath, fileName + ".apk");
    }

    /**
     * Returns false when createNewFile fails. A positive fileSize sets the file to that length up
     * front, while zero or a negative size leaves it empty.
     */
    public boolean createApkFile(File file, long fileSize) throws IOException{

        boolean success = true;

        // 存在去删除
        if (file.exists()) {
            deleteApk(file);
        }

        if (file.createNewFile()) {

            if (fileSize > 0L) {
                RandomAccessFile accessFile = new RandomAccessFile(file, "rwd");
                try {
                    accessFile.setLength(fileSize);
                } finally {
                    accessFile.close();
                }
            }
        } else {
            success = false;
        }

        return success;
    }

    private void deleteApk(File file) {
        if (null != file) {
            file.delete();
        }
    }
    
    public String getDownloadPath(){
    	return mDownloadPath.getAbsolutePath();
    }


}
