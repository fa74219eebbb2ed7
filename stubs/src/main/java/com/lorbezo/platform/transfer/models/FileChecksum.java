// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer.models;

public class FileChecksum {
    private String mHashFunction;
    private String mFileHash;

    protected FileChecksum() {}

    public FileChecksum(String hashFunction, String fileHash) {
        mHashFunction = hashFunction;
        mFileHash = fileHash;
    }
}
