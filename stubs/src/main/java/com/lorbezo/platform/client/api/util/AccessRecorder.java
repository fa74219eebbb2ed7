// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.util;

import com.lorbezo.platform.client.AuthenticatedMetadataClient;
import com.lorbezo.platform.client.api.model.TransferDirection;
import com.lorbezo.platform.client.requests.CreateRequest;

import java.io.Closeable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Sums the bytes of a transfer and posts one access record on close; a failed post is only logged. */
public class AccessRecorder implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(AccessRecorder.class);

    private final AuthenticatedMetadataClient mClient;
    private final TransferDirection mDirection;
    private final String mName;
    private final String mUserAgent;
    private final AtomicLong mBytes = new AtomicLong();
    private final AtomicBoolean mClosed = new AtomicBoolean();

    public AccessRecorder(AuthenticatedMetadataClient client, TransferDirection direction, String name, String userAgent) {
        mClient = client;
        mDirection = direction;
        mName = name;
        mUserAgent = userAgent;
    }

    public void addTransferSize(long bytes) {
        mBytes.addAndGet(bytes);
    }

    @Override
    public void close() {
        if (!mClosed.compareAndSet(false, true)) {
            return;
        }
        try {
            mClient.create(CreateRequest.forAccessRecord(mDirection, mName, mBytes.get(), mUserAgent));
        } catch (RuntimeException e) {
            LOG.warn("Could not record the transfer {}", mName, e);
        }
    }
}
