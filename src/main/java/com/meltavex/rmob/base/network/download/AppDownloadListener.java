/*
 * Shows a download's state in one status-bar notification and hands the finished APK to
 * Methods.installApplication. The same Notification object is updated and re-posted under an id
 * taken from the download URL's hash code. That id is set in onStart, so onStart must run before
 * the other callbacks for them to reach that notification. onProgress posts only when the whole
 * percent has risen, and onFailed resets that mark so the next try can post again.
 */
package com.meltavex.rmob.base.network.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.meltavex.rmob.base.network.download.model.AppDownloadInfo;
import com.meltavex.rmob.base.utils.Methods;
import com.meltavex.rmob.base.utils.RmobLogUtils;

public class AppDownloadListener implements RmobDownloadListener {

    private Context mContext;

    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private PendingIntent mIntent;
    private int mNotificationId;
    private int mLastPercent = 0;

    public AppDownloadListener(Context context) {

        mContext = context;
        // An empty Intent serves as the content intent that every update passes to
        // setLatestEventInfo.
        mIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
        mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotification = new Notification();
        mNotification.tickerText = "开始下载";
        mNotification.defaults = Notification.DEFAULT_LIGHTS;
        mNotification.icon = android.R.drawable.stat_sys_download;
    }


    @Override
    public void onStart(AppDownloadInfo item) {
        mNotificationId = item.downloadUrl.hashCode();
        mNotification.setLatestEventInfo(mContext, item.appName, "开始下载", mIntent);
        mNotificationManager.notify(mNotificationId, mNotification);

    }

    @Override
    public void onProgress(AppDownloadInfo item) {
        // Example: 2,500,000 of 10,000,000 bytes gives 25. An unknown total of -1 makes the value
        // negative, so the check below never posts.
        int percent = (int) ((float) item.completedSize / (float) item.appTotalSize * 100 );

        // Throttles updates to one per whole percent point, so a try posts at most about a hundred
        // times however many chunks arrive.
        if (percent - mLastPercent >= 1) {

            if (percent > 100) {
                RmobLogUtils.d("Why AppDownloadInfo onProgress percent > 100  =。= " + percent);
            } else {
                mNotification.setLatestEventInfo(mContext, item.appName, String.format("已完成%d%%",
                            percent), mIntent);
                mNotificationManager.notify(mNotificationId, mNotification);

                mLastPercent = percent;
                if(mLastPercent == 100){
                	RmobLogUtils.d("Download onProgress() = 100 ");
                }
            }
        }

    }

    @Override
    public void onSuccess(AppDownloadInfo item) {
        mNotificationManager.cancel(mNotificationId);

        // Rebuilds the same path DownloadManager used, from the directory it stored in
        // item.downloadPath.
        String filePath = String.format("%s/%s.apk", item.downloadPath, item.appSavedName);
        RmobLogUtils.d("Download onSuccess() filePath: " + filePath);
        
        Methods.installApplication(mContext, filePath);
    }

    @Override
    public void onFailed(AppDownloadInfo item) {
        RmobLogUtils.d("");
        // a retry counts its progress from the start again
        mLastPercent = 0;
        mNotification.setLatestEventInfo(mContext, item.appName, "下载失败", mIntent);
        mNotificationManager.notify(mNotificationId, mNotification);

    }

}
