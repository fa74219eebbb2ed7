// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

public class UploadRemoteObjectTaskSettings {
    private String mTaskType = "upload-remote-object";
    private String mTaskId;
    private RunReference mRunReference;
    private String mFilePath;
    private String mRemoteObjectName;

    protected UploadRemoteObjectTaskSettings() {}

    public UploadRemoteObjectTaskSettings(RunReference runReference, String filePath, String remoteObjectName) {
        mRunReference = runReference;
        mFilePath = filePath;
        mRemoteObjectName = remoteObjectName;
    }

    public String getTaskId() { return mTaskId; }
}
