// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer;

import com.lorbezo.platform.transfer.models.TransferStatus;

public interface ProgressListener {
    void progressChanged(TransferStatus status);
}
