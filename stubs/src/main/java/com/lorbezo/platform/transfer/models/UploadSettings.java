// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer.models;

public class UploadSettings extends StorageSettings {

    public UploadKey makeKey(String path) {
        String prefix = getPathPrefix();
        return new UploadKey(this, prefix == null || prefix.isEmpty() ? path : prefix + "/" + path);
    }

    public String getUploadPathPrefix() { return getPathPrefix(); }
}
