// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

import java.util.Date;
import java.util.Locale;

public class JobStatus {
    public enum Code {
        UNKNOWN, CREATED, VALIDATED, PENDING, QUEUED, STARTED, EXECUTING, STOPPING, COMPLETED;

        public String getStatus() { return name().charAt(0) + name().substring(1).toLowerCase(Locale.ROOT); }
    }

    public enum Reason { SUCCESS, FAILURE, USER_TERMINATED }

    private Code mStatus;
    private Reason mStatusReason;
    private Date mStatusDate;

    public Code getStatus() { return mStatus; }

    public Reason getStatusReason() { return mStatusReason; }
}
