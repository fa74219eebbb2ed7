// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer.settings;

import com.lorbezo.platform.proxy.ProxyCredentials;
import com.lorbezo.platform.transfer.backend.BackendFactory;
import com.lorbezo.platform.transfer.backend.StorageBackend;
import com.lorbezo.platform.transfer.models.BackendType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Chained setters fill the proxy credentials, the upload and download thread counts (default 10
 * and 2) and one TransferSettings per BackendType; createBackendClient then hands each type's
 * factory, with the proxy credentials, to a new StorageBackend.
 */
public class CompositeTransferSettings {
    private ProxyCredentials mProxyCredentials;
    private int mFileUploadThreads = 10;
    private int mFileDownloadThreads = 2;
    private final Map<BackendType, TransferSettings> mBackendSettings = new EnumMap<>(BackendType.class);

    public CompositeTransferSettings withProxyCredentials(ProxyCredentials proxyCredentials) {
        mProxyCredentials = proxyCredentials;
        return this;
    }

    public CompositeTransferSettings withFileUploadThreads(int threads) {
        mFileUploadThreads = threads;
        return this;
    }

    public CompositeTransferSettings withFileDownloadThreads(int threads) {
        mFileDownloadThreads = threads;
        return this;
    }

    public CompositeTransferSettings withTransferThreads(int threads) {
        return this;
    }

    public CompositeTransferSettings withBackendSettings(BackendType type, TransferSettings settings) {
        mBackendSettings.put(type, settings);
        return this;
    }

    public int getFileUploadThreads() { return mFileUploadThreads; }

    public int getFileDownloadThreads() { return mFileDownloadThreads; }

    public StorageBackend createBackendClient() {
        Map<BackendType, BackendFactory> factories = new EnumMap<>(BackendType.class);
        mBackendSettings.forEach((type, settings) -> factories.put(type, settings.getStorageBackendFactory()));
        return new StorageBackend(factories, mProxyCredentials);
    }
}
