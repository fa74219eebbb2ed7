// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer.models;

public class UploadKey {
    private final StorageSettings mStorageSettings;
    private final String mPath;

    public UploadKey(StorageSettings settings, String path) {
        mStorageSettings = settings;
        mPath = path;
    }

    public StorageSettings getStorageSettings() { return mStorageSettings; }

    public String getPath() { return mPath; }

    @Override
    public String toString() { return mStorageSettings.getStorageUrl() + "/" + mPath; }
}
