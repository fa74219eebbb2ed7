// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

import com.lorbezo.platform.transfer.models.StorageSettingsId;

public class ReducedPayloadRemoteObject {
    private StorageSettingsId mStorageSettingsId;
    private String mPath;
    private String mFileName;
    private String mEncryptionKey;

    public StorageSettingsId getStorageSettingsId() { return mStorageSettingsId; }

    public String getRemotePath() { return mPath; }

    public String getFileName() { return mFileName; }

    public String getEncryptionKey() { return mEncryptionKey; }
}
