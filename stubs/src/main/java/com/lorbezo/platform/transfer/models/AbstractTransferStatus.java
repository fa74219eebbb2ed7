// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer.models;

public abstract class AbstractTransferStatus {
    public enum State { Queued, InProgress, Completed, Failed }

    private volatile State mState = State.Queued;

    /** The state's name, e.g. "Failed". */
    public String getState() { return mState.toString(); }

    protected void setState(State state) { mState = state; }

    public boolean isDone() { return mState == State.Completed || mState == State.Failed; }
}
