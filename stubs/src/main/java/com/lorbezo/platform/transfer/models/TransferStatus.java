// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer.models;

import com.lorbezo.platform.transfer.ProgressListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** Progress of one file transfer; listeners hear of progress at most every 200 ms and at completion. */
public class TransferStatus extends AbstractTransferStatus {
    private static final long NOTIFY_INTERVAL_MS = 200;

    private final String mLocalPath;
    private final List<ProgressListener> mListeners = new CopyOnWriteArrayList<>();
    private final CountDownLatch mDone = new CountDownLatch(1);
    private volatile long mBytesTransferred;
    private volatile long mTotalBytes = -1;
    private volatile String mErrorMessage;
    private long mLastNotified;

    public TransferStatus(String localPath) { mLocalPath = localPath; }

    public String getLocalPath() { return mLocalPath; }

    public String getErrorMessage() { return mErrorMessage; }

    public long getBytesTransferred() { return mBytesTransferred; }

    public long getTotalBytes() { return mTotalBytes; }

    /** A listener added after the transfer ended is told of its end at once. */
    public synchronized void addListener(ProgressListener listener) {
        mListeners.add(listener);
        if (isDone()) {
            listener.progressChanged(this);
        }
    }

    public void waitForCompletion() throws InterruptedException { mDone.await(); }

    public synchronized void setProgress(long transferred, long total) {
        mBytesTransferred = transferred;
        mTotalBytes = total;
        setState(State.InProgress);
        long now = System.currentTimeMillis();
        if (now - mLastNotified >= NOTIFY_INTERVAL_MS) {
            mLastNotified = now;
            notifyListeners();
        }
    }

    public synchronized void complete() {
        setState(State.Completed);
        notifyListeners();
        mDone.countDown();
    }

    public synchronized void fail(String message) {
        mErrorMessage = message;
        setState(State.Failed);
        mDone.countDown();
    }

    private void notifyListeners() {
        for (ProgressListener listener : mListeners) {
            listener.progressChanged(this);
        }
    }
}
