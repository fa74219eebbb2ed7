// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer.settings;

import com.lorbezo.platform.transfer.backend.BackendFactory;

/** Settings of one storage type: the factory that gives its token and proxy. */
public abstract class TransferSettings {
    private BackendFactory mStorageBackendFactory;

    /** Transfer events are not reported to the backend factories here; kept for the callers' setup. */
    public TransferSettings withTransferListener(BackendFactory listener) { return this; }

    public TransferSettings withStorageBackendFactory(BackendFactory factory) {
        mStorageBackendFactory = factory;
        return this;
    }

    public BackendFactory getStorageBackendFactory() { return mStorageBackendFactory; }
}
