// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer.models;

import java.util.List;

public class UploadedFile {
    private final String mFilename;
    private final List<FileChecksum> mCheckSums;
    private final long mDecryptedSize;

    public UploadedFile(String filename, List<FileChecksum> checkSums, long decryptedSize) {
        mFilename = filename;
        mCheckSums = checkSums;
        mDecryptedSize = decryptedSize;
    }

    public String getFilename() { return mFilename; }

    public List<FileChecksum> getCheckSums() { return mCheckSums; }

    public long getDecryptedSize() { return mDecryptedSize; }
}
