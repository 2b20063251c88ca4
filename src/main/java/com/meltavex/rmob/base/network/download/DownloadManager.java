/*
 * Runs APK downloads as tasks submitted through AdManager, one at a time per ad id. download
 * records the ad id in mRequestIdList and queues a task that calls onStart. The task then tries
 * downloadProcess up to three times, pausing one second after each failed try. Each try opens a
 * GET connection, streams the body into the file ApkFileHolder names, and reports every chunk
 * before ending in onSuccess or onFailed. After a success the task reads the package name from the
 * saved APK and reports it through AppStatusReport; the ad id always leaves the list when the task
 * ends.
 */
package com.meltavex.rmob.base.network.download;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.meltavex.rmob.base.manager.AdManager;
import com.meltavex.rmob.base.monitor.report.AppStatusReport;
import com.meltavex.rmob.base.network.download.model.AppDownloadInfo;
import com.meltavex.rmob.base.service.ServiceTaskExecutor;
import com.meltavex.rmob.base.utils.RmobLogUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadManager {

    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 10000;

    private static final int BUFFER_SIZE = 4096; // 4kb
    /**
     * Size of the output stream's buffer: four read buffers, 16,384 bytes.
     */
    private static final int FILE_SIZE = BUFFER_SIZE * 4;

    private static final int DOWNLOAD_TRY_TIMES = 3;
    private static final int TRYING_INTERVAL = 1000;
    /**
     * Created once by getInstance; later calls get this first instance whatever context they pass.
     */
    private static DownloadManager sInstance;

    private Context mContext;
    private ApkFileHolder mApkHolder;
    private List<String> mRequestIdList;

    private DownloadManager(Context context) {
        mContext = context;
        // the pool's downloads remove their ids while callers add theirs
        mRequestIdList = Collections.synchronizedList(new ArrayList<String>());
        mApkHolder = new ApkFileHolder(context);
    }

    /**
     * Returns null for a null context without creating anything, so callers must check the result.
     */
    public static DownloadManager getInstance(Context context) {
        if (context == null) {
            RmobLogUtils.d("context为空");
            return null;
        }
        if (sInstance == null) {
            synchronized (DownloadManager.class) {
                if(sInstance == null) {
                     sInstance = new DownloadManager(context);
                }
            }
        }
        return sInstance;
    }

    public void download(final AppDownloadInfo item, RmobDownloadListener listener) {
        // A second request for an ad id still in the list is dropped, and its listener gets no
        // callbacks.
        if (mRequestIdList.contains(item.adId)) {
            RmobLogUtils.d("正在下载");
            return ;
        }

        RmobLogUtils.d("mRequestIdList.add(item.adId) " + item.adId);

        mRequestIdList.add(item.adId);
        // each download tells its own listener, however many run at once
        startDownload(item, listener);
    }

    private void startDownload(final AppDownloadInfo item, final RmobDownloadListener listener) {
        ServiceTaskExecutor executor = new ServiceTaskExecutor() {
            @Override
            public void execTask() {
                listener.onStart(item);
                // Each try starts over from an empty file. A failed try has already called
                // onFailed, so the listener can see up to three failures before a success.
                for (int i = 0; i < DOWNLOAD_TRY_TIMES; i++) {
                    if (downloadProcess(item, listener)) {

                        RmobLogUtils.d("----- download Success ----- ");
                        RmobLogUtils
                                .d("adManager.getInstance(mContext).getAd_positionId() : "
                                        + AdManager.getInstance(mContext).getAdPositionId());
                        String filePath = String.format("%s/%s.apk", item.downloadPath,
                                item.appSavedName);
                        String pkgName;

                        // Reads the package name from the APK on disk; if the file cannot be
                        // parsed, the app name is reported instead.
                        PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(
                                filePath, PackageManager.GET_ACTIVITIES);
                        if (info != null) {
                            pkgName = info.applicationInfo.packageName;
                            RmobLogUtils.d("Download PackageName is ->" + pkgName);
                        } else {
                            RmobLogUtils.d("pkgName = item.appName");
                            pkgName = item.appName;
                        }

                        AppStatusReport.getInstance(mContext).reportDownload(
                                AdManager.getInstance(mContext).getAdPositionId(), item.adId,
                                item.appId, pkgName);
                        break;

                    } else {
                        try {
                            Thread.sleep(TRYING_INTERVAL);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }

                RmobLogUtils.d("-----------Download adId------------ " + item.adId);
                // Also reached after three failed tries. The failure paths in downloadProcess may
                // already have removed the id, and removing an absent id leaves the list
                // unchanged.
                mRequestIdList.remove(item.adId);

            }
        };

        AdManager.getInstance(mContext).submitTask(executor);
    }


    private boolean downloadProcess(AppDownloadInfo item, RmobDownloadListener listener) {
        // each download has its own connection
        HttpURLConnection connection = null;
        InputStream ins = null;
        BufferedOutputStream bus = null;
        long completeSize = 0;
        long totalSize = item.appTotalSize;
        boolean success = false;
        try {
            URL url = new URL(item.downloadUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("GET");

            // A size not known in advance is taken from the response and written back to the item,
            // so later tries and onProgress use it. It can be -1 when the server sends no length.
            if (totalSize <= 0) {
                totalSize = connection.getContentLength();
                item.appTotalSize = totalSize;
                RmobLogUtils.d("AppDownloadInfo.appTotalSize " + item.appTotalSize);
            }

        } catch (Exception e) {
            RmobLogUtils.d("DownloadProcess Connection Exception ");
            if (connection != null) {
                connection.disconnect();
            }

            listener.onFailed(item);
            mRequestIdList.remove(item.adId);
            return success;
        }

        // Any file left by an earlier try is removed before the file is opened for appending, so
        // new bytes never follow a stale copy.
        File tempFile = mApkHolder.getApkFile(item);

        // 存在去删除
        if (tempFile.exists()) {
            tempFile.delete();
        }

        try {
            ins = connection.getInputStream();
            FileOutputStream fos = new FileOutputStream(tempFile, true);
            bus = new BufferedOutputStream(fos, FILE_SIZE);

            byte[] buff = new byte[BUFFER_SIZE];
            int len = 0;
            // completedSize is written to the item before every onProgress call, so listeners
            // compute progress from the item alone.
            while ((len = ins.read(buff)) != -1) {
                fos.write(buff, 0, len);
                completeSize += len;
                item.completedSize = completeSize;
                listener.onProgress(item);
            }
        } catch (IOException e) {
            // A read failure ends this try with onFailed; the finally block still closes the
            // connection and both streams.
            RmobLogUtils.d("------ DownloadProcess() IOException ------ ");
            listener.onFailed(item);
            mRequestIdList.remove(item.adId);
            return success;
        } finally {
            if (connection != null) {
                connection.disconnect();

                connection = null;
            }
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bus != null) {
                try {
                    bus.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // a server that gives no length (-1) sends the whole file before the stream ends
        if (item.appTotalSize == item.completedSize || item.appTotalSize == -1) {
            // Storing the directory here lets onSuccess and the package lookup in startDownload
            // rebuild the APK path from the item.
            item.downloadPath = mApkHolder.getDownloadPath();
            listener.onSuccess(item);
            success = true;
        } else {
            RmobLogUtils.d("Download Apk Failed --------- item.appTotalSize != item.completedSize");
            mRequestIdList.remove(item.adId);
            listener.onFailed(item);
        }

        return success;
    }


}
