// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

public class InputFile {
    private String mId;
    private String mFileName;

    protected InputFile() {}

    public InputFile(String id, String fileName) {
        mId = id;
        mFileName = fileName;
    }

    public String getId() { return mId; }

    public String getFileName() { return mFileName; }
}
