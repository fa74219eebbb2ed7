// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

public class SavedDownloadFileTaskSettings extends DownloadFileTaskSettings {
    private String mTaskId;

    protected SavedDownloadFileTaskSettings() {}

    public String getTaskId() { return mTaskId; }
}
