// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

public class LiveRunFile {
    private String mFilePath;
    private String mResourcePath;
    private String mResourceUrl;
    private Long mFileSize;

    public String getFilePath() { return mFilePath; }

    public String getResourcePath() { return mResourcePath; }

    public String getResourceUrl() { return mResourceUrl; }
}
