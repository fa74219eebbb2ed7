// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer;

import com.lorbezo.platform.transfer.backend.StorageBackend;
import com.lorbezo.platform.transfer.manager.FileTransferManager;
import com.lorbezo.platform.transfer.models.AbstractTransferStatus;
import com.lorbezo.platform.transfer.models.EncryptionKey;
import com.lorbezo.platform.transfer.models.FileChecksum;
import com.lorbezo.platform.transfer.models.TransferStatus;
import com.lorbezo.platform.transfer.models.UploadKey;
import com.lorbezo.platform.transfer.models.UploadedFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;

/** Encrypts and uploads files, and downloads and decrypts them, on the manager's thread pools. */
public class StorageClient {
    private static final String HASH_FUNCTION = "SHA-512";

    private final FileTransferManager mManager;
    private final StorageBackend mBackend;

    public StorageClient(FileTransferManager manager, StorageBackend backend) {
        mManager = manager;
        mBackend = backend;
    }

    public UploadedFile uploadInStorage(File file, UploadKey key, EncryptionKey ek) throws InterruptedException {
        return uploadInStorage(file, key, ek, null);
    }

    public UploadedFile uploadInStorage(File file, UploadKey key, EncryptionKey ek, ProgressListener listener)
            throws InterruptedException {
        TransferStatus status = new TransferStatus(file.getPath());
        if (listener != null) {
            status.addListener(listener);
        }
        Future<UploadedFile> upload = mManager.getUploadExecutor().submit(() -> upload(file, key, ek, status));
        try {
            return upload.get();
        } catch (InterruptedException e) {
            upload.cancel(true);
            throw e;
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof TransferException ? (TransferException) cause
                    : new TransferException("Failed to upload " + file + ": " + cause.getMessage(), cause);
        }
    }

    private UploadedFile upload(File file, UploadKey key, EncryptionKey ek, TransferStatus status) throws Exception {
        File encrypted = File.createTempFile("transfer", ".enc");
        try {
            MessageDigest digest = MessageDigest.getInstance(HASH_FUNCTION);
            try (InputStream in = new DigestInputStream(new BufferedInputStream(new FileInputStream(file)), digest);
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(encrypted))) {
                FileCrypto.encrypt(in, out, ek);
            }
            mBackend.put(key, encrypted, status);
            status.complete();
            FileChecksum checksum = new FileChecksum(HASH_FUNCTION, HexFormat.of().formatHex(digest.digest()));
            return new UploadedFile(file.getName(), Collections.singletonList(checksum), file.length());
        } catch (Exception e) {
            status.fail(String.valueOf(e.getMessage()));
            throw e;
        } finally {
            encrypted.delete();
        }
    }

    /** Starts the download on the manager's download threads and returns at once. */
    public TransferStatus startDownload(File local, UploadKey key, EncryptionKey ek) {
        TransferStatus status = new TransferStatus(local.getPath());
        mManager.getDownloadExecutor().execute(() -> download(local, key, ek, status));
        return status;
    }

    public void download(File local, UploadKey key, EncryptionKey ek, ProgressListener listener)
            throws InterruptedException {
        TransferStatus status = new TransferStatus(local.getPath());
        status.addListener(listener);
        mManager.getDownloadExecutor().execute(() -> download(local, key, ek, status));
        status.waitForCompletion();
        if (AbstractTransferStatus.State.Failed.toString().equals(status.getState())) {
            throw new TransferException("Failed to download " + local + ": " + status.getErrorMessage());
        }
    }

    private void download(File local, UploadKey key, EncryptionKey ek, TransferStatus status) {
        File encrypted = null;
        try {
            encrypted = File.createTempFile("transfer", ".enc");
            mBackend.get(key, encrypted, status);
            FileUtils.forceMkdirParent(local);
            try (InputStream in = new BufferedInputStream(new FileInputStream(encrypted));
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(local))) {
                FileCrypto.decrypt(in, out, ek);
            } catch (IOException | RuntimeException e) {
                local.delete(); // no partial file that a later run would take as downloaded
                throw e;
            }
            status.complete();
        } catch (InterruptedException e) {
            status.fail("Interrupted");
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            status.fail(String.valueOf(e.getMessage()));
        } finally {
            if (encrypted != null) {
                encrypted.delete();
            }
        }
    }
}
