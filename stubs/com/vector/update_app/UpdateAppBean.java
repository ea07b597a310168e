/*
 * Holds the update values as plain fields with no checks. The md5 set here is never read, so the
 * dialog stub cannot tell that an apk is already downloaded and always downloads again; the
 * library compares the md5 with the downloaded file first.
 */
package com.vector.update_app;

import java.io.Serializable;

/**
 * Stand-in for com.vector.update_app.UpdateAppBean (the library is not served): what the update
 * dialog shows and where it downloads the new version.
 */
public class UpdateAppBean implements Serializable {

    private String update;
    private String newVersion;
    private String apkFileUrl;
    private String updateLog;
    private String targetSize;
    private String newMd5;
    private String targetPath;
    private boolean constraint;
    private boolean showIgnoreVersion;
    private HttpManager httpManager;

    public void setUpdate(String update) {
        this.update = update;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public String getApkFileUrl() {
        return apkFileUrl;
    }

    public void setApkFileUrl(String apkFileUrl) {
        this.apkFileUrl = apkFileUrl;
    }

    public String getUpdateLog() {
        return updateLog;
    }

    public void setUpdateLog(String updateLog) {
        this.updateLog = updateLog;
    }

    public String getTargetSize() {
        return targetSize;
    }

    public void setTargetSize(String targetSize) {
        this.targetSize = targetSize;
    }

    public void setNewMd5(String newMd5) {
        this.newMd5 = newMd5;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public boolean isConstraint() {
        return constraint;
    }

    /**
     * A forced update: the dialog cannot be closed or the version ignored.
     */
    public void setConstraint(boolean constraint) {
        this.constraint = constraint;
    }

    public boolean isShowIgnoreVersion() {
        return showIgnoreVersion;
    }

    public void showIgnoreVersion(boolean showIgnoreVersion) {
        this.showIgnoreVersion = showIgnoreVersion;
    }

    public HttpManager getHttpManager() {
        return httpManager;
    }

    public void setHttpManager(HttpManager httpManager) {
        this.httpManager = httpManager;
    }
}
