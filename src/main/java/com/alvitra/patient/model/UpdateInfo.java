/*
 * Holds the update data read from one JSON object: the latest version string, the whats_new text,
 * a download URL and a force flag.
 */
package com.alvitra.patient.model;

import org.json.JSONObject;

public class UpdateInfo {
    private String latestVersion;
    private String whatsNew;
    private String downloadUrl;
    private boolean forceUpgrade;

    /**
     * Each key is optional: a missing string reads as empty, and a missing force_upgrade reads as
     * false.
     */
    public UpdateInfo(JSONObject jsObj) {
        latestVersion = jsObj.optString("latest_version");
        whatsNew = jsObj.optString("whats_new");
        downloadUrl = jsObj.optString("download_url");
        forceUpgrade = jsObj.optBoolean("force_upgrade");
    }

    /**
     * Leaves all fields null or false until the setters fill them.
     */
    public UpdateInfo() {

    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getWhatsNew() {
        return whatsNew;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isForceUpgrade() {
        return forceUpgrade;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public void setWhatsNew(String whatsNew) {
        this.whatsNew = whatsNew;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setForceUpgrade(boolean forceUpgrade) {
        this.forceUpgrade = forceUpgrade;
    }
}
