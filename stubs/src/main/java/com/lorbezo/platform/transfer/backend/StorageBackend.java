// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer.backend;

import com.lorbezo.platform.proxy.ProxyCredentials;
import com.lorbezo.platform.transfer.TransferException;
import com.lorbezo.platform.transfer.models.BackendType;
import com.lorbezo.platform.transfer.models.TransferStatus;
import com.lorbezo.platform.transfer.models.UploadKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Stores encrypted files with HTTP PUT / GET at {storageUrl}/{path}, authorised by the storage token of the key's type. */
public class StorageBackend {
    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final int READ_TIMEOUT_MS = 300_000;

    private final Map<BackendType, BackendFactory> mFactories;
    private final ProxyCredentials mProxyCredentials;

    public StorageBackend(Map<BackendType, BackendFactory> factories,
                          ProxyCredentials proxyCredentials) {
        mFactories = factories;
        mProxyCredentials = proxyCredentials;
    }

    public void put(UploadKey key, File encrypted, TransferStatus status) throws IOException, InterruptedException {
        BackendFactory factory = factoryFor(key);
        factory.getHttpClient().execute(() -> {
            HttpURLConnection connection = open(factory, key, "PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setFixedLengthStreamingMode(encrypted.length());
            try (InputStream in = new FileInputStream(encrypted); OutputStream out = connection.getOutputStream()) {
                copy(in, out, encrypted.length(), status);
            }
            check(connection, key);
            return null;
        });
    }

    public void get(UploadKey key, File encryptedTarget, TransferStatus status) throws IOException, InterruptedException {
        BackendFactory factory = factoryFor(key);
        factory.getHttpClient().execute(() -> {
            HttpURLConnection connection = open(factory, key, "GET");
            check(connection, key);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(encryptedTarget)) {
                copy(in, out, connection.getContentLengthLong(), status);
            }
            return null;
        });
    }

    private BackendFactory factoryFor(UploadKey key) {
        BackendFactory factory = mFactories.get(key.getStorageSettings().getBackendType());
        if (factory == null) {
            throw new TransferException("No storage backend for type " + key.getStorageSettings().getBackendType());
        }
        return factory;
    }

    private HttpURLConnection open(BackendFactory factory, UploadKey key, String method) throws IOException {
        StringBuilder path = new StringBuilder();
        for (String segment : key.getPath().split("/", -1)) {
            path.append('/').append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        URL url = new URL(key.getStorageSettings().getStorageUrl() + path);
        ProxyCredentials proxy = factory.getProxyCredentials() != null ? factory.getProxyCredentials() : mProxyCredentials;
        HttpURLConnection connection = proxy == null ? (HttpURLConnection) url.openConnection() : proxy.open(url);
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("Authorization", "Bearer " + factory.getToken());
        return connection;
    }

    private static void check(HttpURLConnection connection, UploadKey key) throws IOException {
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
            InputStream error = connection.getErrorStream();
            String body = error == null ? "" : new String(error.readAllBytes(), StandardCharsets.UTF_8);
            throw new TransferException(String.format("Storage %s %s failed with status %d: %s",
                    connection.getRequestMethod(), key, code, body));
        }
    }

    private static void copy(InputStream in, OutputStream out, long total, TransferStatus status) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long done = 0;
        int n;
        status.setProgress(0, total);
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            done += n;
            status.setProgress(done, total);
        }
    }
}
