// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

public class ClusterSuspensionStatus {
    public enum Status { SUSPENDED, NOT_SUSPENDED, SUSPENDING, RESUMING }

    private Status mStatus;

    public Status getStatus() { return mStatus; }
}
