// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

public class ClusterTaskStatus {
    public enum Status {
        NOT_STARTED, RUNNING, COMPLETED, ERROR, CANCELLED;

        public boolean isTerminal() { return this == COMPLETED || this == ERROR || this == CANCELLED; }
    }

    private Status mStatus;
    private String mDetails;

    public Status getStatus() { return mStatus; }

    public String getDetails() { return mDetails; }

    public boolean isTerminal() { return mStatus != null && mStatus.isTerminal(); }

    @Override
    public String toString() { return "ClusterTaskStatus " + mStatus + (mDetails == null ? "" : ": " + mDetails); }
}
