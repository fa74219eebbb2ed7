// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.cli;

import java.util.Date;

public abstract class TimedCliResult {
    private final boolean mSuccess;
    private final Date mStartTime;
    private final Date mEndTime;

    protected TimedCliResult(boolean success, Date startTime, Date endTime) {
        mSuccess = success;
        mStartTime = startTime;
        mEndTime = endTime;
    }
}
