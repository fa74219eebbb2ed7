// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

import com.lorbezo.platform.transfer.models.StorageSettings;
import com.lorbezo.platform.transfer.models.UploadKey;

public class StoredFile {
    private final StorageSettings mStorageSettings;
    private final String mRemotePath;
    private final String mFileName;
    private final String mEncryptionKey;

    public StoredFile(StorageSettings storageSettings, String remotePath, String fileName, String encryptionKey) {
        mStorageSettings = storageSettings;
        mRemotePath = remotePath;
        mFileName = fileName;
        mEncryptionKey = encryptionKey;
    }

    public UploadKey getKey() { return new UploadKey(mStorageSettings, mRemotePath); }

    public String getEncryptionKey() { return mEncryptionKey; }

    public String getFileName() { return mFileName; }

    public String relativeOutputPath(boolean useRunSubdirectories) {
        return RemoteObject.relativeOutputPath(mRemotePath, mFileName, useRunSubdirectories);
    }
}
