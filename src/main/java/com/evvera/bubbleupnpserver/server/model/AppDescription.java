/*
 * Holds update information read from a HashMap (version string, numeric version code, changelog
 * and download URL) behind getters marked @CalculatedField, rewriting the download URL once in the
 * constructor.
 */
package com.evvera.bubbleupnpserver.server.model;

import java.util.HashMap;

import org.platform.util.PlatformUtils;

public class AppDescription {
    private String _version;
    private int _versionCode;
    private String _changelog;
    private String _downloadURL;

    public AppDescription() {

    }

    /**
     * A missing or null versionCode entry throws NullPointerException on unboxing. When
     * PlatformUtils.isDistribAvailable() is true a URL "base" becomes "base-distrib.zip";
     * otherwise getDownloadURL returns null.
     */
    public AppDescription(HashMap description) {
        _version = (String) description.get("version");
        _versionCode = (Integer) description.get("versionCode");
        _changelog = (String) description.get("changelog");
        _downloadURL = (String) description.get("downloadURL");

        if (PlatformUtils.isDistribAvailable()) {
            _downloadURL += "-distrib.zip";
        } else {
            _downloadURL = null;
        }
    }

    @CalculatedField
    public String getVersion() {
        return _version;
    }

    @CalculatedField
    public int getVersionCode() {
        return _versionCode;
    }

    @CalculatedField
    public String getChangelog() {
        return _changelog;
    }

    @CalculatedField
    public String getDownloadURL() {
        return _downloadURL;
    }
}
