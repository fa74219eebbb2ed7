// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

public class JobForPersistentCluster {
    private String mJobId;
    private String mClusterId;
    private Boolean mSubmit;

    public JobForPersistentCluster(String jobId, String clusterId) {
        mJobId = jobId;
        mClusterId = clusterId;
    }

    public JobForPersistentCluster withSubmit(boolean submit) { mSubmit = submit; return this; }

    public String getClusterId() { return mClusterId; }
}
