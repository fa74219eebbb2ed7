// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

public class RunReference {
    private String mJobId;
    private String mRunId;

    protected RunReference() {}

    public RunReference(String jobId, String runId) {
        mJobId = jobId;
        mRunId = runId;
    }
}
