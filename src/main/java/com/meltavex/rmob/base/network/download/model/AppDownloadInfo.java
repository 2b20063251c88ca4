/*
 * Mutable holder for one app download: ad and position ids, app identity, source URL, save
 * location, and total and completed byte counts.
 */
package com.meltavex.rmob.base.network.download.model;

public class AppDownloadInfo {
    public String packageName;
    public String adId;
    public String positionId;
    public String downloadUrl;
    public String appId;
    public String appName;
    public String downloadPath;
    public long appTotalSize;
    public String appSavedName;
    public long completedSize;
}
