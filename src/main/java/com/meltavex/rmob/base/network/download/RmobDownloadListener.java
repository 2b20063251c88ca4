/*
 * Callbacks for one download: onStart once, onProgress for each chunk read, and onSuccess or
 * onFailed for each try.
 */
package com.meltavex.rmob.base.network.download;

import com.meltavex.rmob.base.network.download.model.AppDownloadInfo;

public interface RmobDownloadListener {

    void onStart(AppDownloadInfo item);

    void onSuccess(AppDownloadInfo item);

    void onFailed(AppDownloadInfo item);

    void onProgress(AppDownloadInfo item);

}
