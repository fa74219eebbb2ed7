// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

import com.lorbezo.platform.transfer.models.FileChecksum;
import com.lorbezo.platform.transfer.models.StorageSettings;
import com.lorbezo.platform.transfer.models.StorageSettingsId;
import com.lorbezo.platform.transfer.models.UploadKey;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoteObject {
    private static final Pattern OUTPUT_PATH = Pattern.compile("(?:.*?/)?jobs/[^/]+/runs/([^/]+)/output/(.+)");

    private String mId;
    private String mFileName;
    private String mPath;
    private StorageSettings mStorage;
    private StorageSettingsId mStorageSettingsId;
    private String mEncryptionKey;
    private RemoteObjectType mTypeId;
    private Boolean mIsUploaded;
    private List<FileChecksum> mFileChecksums;
    private Long mDecryptedSize;

    public RemoteObject() {}

    protected RemoteObject(String id) { mId = id; }

    public RemoteObject withFileKey(UploadKey key) {
        mStorage = key.getStorageSettings();
        mPath = key.getPath();
        mStorageSettingsId = mStorage == null ? null : new StorageSettingsId(mStorage.getId());
        return this;
    }

    public RemoteObject withEncryptionKey(String encryptionKey) { mEncryptionKey = encryptionKey; return this; }

    public RemoteObject withFileName(String fileName) { mFileName = fileName; return this; }

    public RemoteObject withType(RemoteObjectType type) { mTypeId = type; return this; }

    public RemoteObject withIsUploaded(boolean isUploaded) { mIsUploaded = isUploaded; return this; }

    public RemoteObject withFileChecksums(List<FileChecksum> fileChecksums) { mFileChecksums = fileChecksums; return this; }

    public RemoteObject withDecryptedSize(long decryptedSize) { mDecryptedSize = decryptedSize; return this; }

    public String getId() { return mId; }

    public String getFileName() { return mFileName; }

    public String getEncryptionKey() { return mEncryptionKey; }

    public long getDecryptedSize() { return mDecryptedSize == null ? 0L : mDecryptedSize; }

    public UploadKey getKey() { return new UploadKey(mStorage, mPath); }

    public String relativeOutputPath(boolean useRunSubdirectories) {
        return relativeOutputPath(mPath, mFileName, useRunSubdirectories);
    }

    static String relativeOutputPath(String path, String fileName, boolean useRunSubdirectories) {
        Matcher m = path == null ? null : OUTPUT_PATH.matcher(path);
        if (m == null || !m.matches()) {
            return fileName;
        }
        return useRunSubdirectories ? "run" + m.group(1) + "/" + m.group(2) : m.group(2);
    }
}
