// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.cli;

import com.lorbezo.platform.client.api.model.SavedRemoteObject;

import java.util.Date;
import java.util.List;

public class DetailedTransferResult extends TimedCliResult {
    private final List<SavedRemoteObject> mFiles;

    public DetailedTransferResult(List<SavedRemoteObject> files, boolean success, Date startTime, Date endTime) {
        super(success, startTime, endTime);
        mFiles = files;
    }
}
