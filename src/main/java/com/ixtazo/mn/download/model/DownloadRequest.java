package com.ixtazo.mn.download.model;

/**
 * 一次安装包下载：版本名、说明、地址、大小
 */
public class DownloadRequest {
    private String versionName;
    private String description;
    private String downloadUrl;
    private long size;

    public DownloadRequest(String versionName, String description, String downloadUrl, long size) {
        this.versionName = versionName;
        this.description = description;
        this.downloadUrl = downloadUrl;
        this.size = size;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
