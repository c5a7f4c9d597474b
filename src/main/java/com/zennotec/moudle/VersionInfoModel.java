/*
 * Carries the latest-version details as four strings: the version, an update time and two URLs. It
 * offers plain getters and setters and no version comparison or URL checks.
 */
package com.zennotec.moudle;

public class VersionInfoModel {
    /**
     * The version and time are plain text, so any comparison with the running version must parse
     * them elsewhere.
     */
    public String latestVersion;
    public String updateTime;
    public String updateURL;
    public String updatePackageURL;

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getUpdatePackageURL() {
        return updatePackageURL;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getUpdateURL() {
        return updateURL;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public void setUpdatePackageURL(String updatePackageURL) {
        this.updatePackageURL = updatePackageURL;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setUpdateURL(String updateURL) {
        this.updateURL = updateURL;
    }
}
