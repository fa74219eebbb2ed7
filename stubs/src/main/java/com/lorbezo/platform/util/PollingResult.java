// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.util;

/** One try of a poll: done with a result, or still pending. */
public final class PollingResult<T> {
    private static final PollingResult<?> PENDING = new PollingResult<>(false, null);

    private final boolean mDone;
    private final T mResult;

    private PollingResult(boolean done, T result) {
        mDone = done;
        mResult = result;
    }

    public static <T> PollingResult<T> of(T result) {
        return new PollingResult<>(true, result);
    }

    @SuppressWarnings("unchecked")
    public static <T> PollingResult<T> pending() {
        return (PollingResult<T>) PENDING;
    }

    public boolean isDone() {
        return mDone;
    }

    public T getResult() {
        return mResult;
    }
}
