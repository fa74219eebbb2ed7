// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer.manager;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lorbezo.platform.transfer.backend.StorageBackend;
import com.lorbezo.platform.transfer.settings.CompositeTransferSettings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The upload and download thread pools (daemon threads), sized by the settings. */
public class FileTransferManager {
    private final ExecutorService mUploadExecutor;
    private final ExecutorService mDownloadExecutor;

    /** The backend is used by the StorageClient; the manager only runs the transfers. */
    public FileTransferManager(CompositeTransferSettings settings, StorageBackend backend) {
        mUploadExecutor = pool(settings.getFileUploadThreads(), "file-upload-%d");
        mDownloadExecutor = pool(settings.getFileDownloadThreads(), "file-download-%d");
    }

    private static ExecutorService pool(int threads, String nameFormat) {
        return Executors.newFixedThreadPool(Math.max(1, threads),
                new ThreadFactoryBuilder().setDaemon(true).setNameFormat(nameFormat).build());
    }

    public ExecutorService getUploadExecutor() { return mUploadExecutor; }

    public ExecutorService getDownloadExecutor() { return mDownloadExecutor; }
}
