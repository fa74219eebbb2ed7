// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer.models;

public class StorageSettings {
    private String mId;
    private BackendType mBackendType;
    private String mStorageUrl;
    private String mPathPrefix;

    protected StorageSettings() {}

    public String getId() { return mId; }

    public BackendType getBackendType() { return mBackendType; }

    public String getStorageUrl() { return mStorageUrl; }

    public String getPathPrefix() { return mPathPrefix; }
}
