// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer;

import com.lorbezo.platform.transfer.models.AbstractTransferStatus;
import com.lorbezo.platform.transfer.models.TransferStatus;

import java.util.ArrayList;
import java.util.List;

public class BasicTransferStatusCollection {
    private final List<TransferStatus> mStatuses = new ArrayList<>();

    public void add(TransferStatus status) { mStatuses.add(status); }

    /** Waits for every transfer, then throws naming the files that failed, if any. */
    public void waitForCompletionOrThrow() throws InterruptedException {
        List<String> failed = new ArrayList<>();
        for (TransferStatus status : mStatuses) {
            status.waitForCompletion();
            if (AbstractTransferStatus.State.Failed.toString().equals(status.getState())) {
                failed.add(status.getLocalPath() + " (" + status.getErrorMessage() + ")");
            }
        }
        if (!failed.isEmpty()) {
            throw new TransferException("Failed to transfer: " + String.join(", ", failed));
        }
    }
}
