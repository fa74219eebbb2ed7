// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

public class DownloadFileTaskSettings {
    private String mTaskType = "download-file";
    private InputFile mInputFile;
    private String mDestination;

    protected DownloadFileTaskSettings() {}

    public DownloadFileTaskSettings(InputFile inputFile, String destination) {
        mInputFile = inputFile;
        mDestination = destination;
    }
}
