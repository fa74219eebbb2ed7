// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

import java.util.List;

public class JobPostModel {
    private String mName;
    private List<UnsavedJobAnalysis> mJobAnalysisSet;
    private Boolean mIsLowPriority;

    public JobPostModel withName(String name) { mName = name; return this; }

    public JobPostModel withJobAnalysisSet(List<UnsavedJobAnalysis> jobAnalysisSet) { mJobAnalysisSet = jobAnalysisSet; return this; }

    public JobPostModel withLowPriority(Boolean isLowPriority) { mIsLowPriority = isLowPriority; return this; }

    public List<UnsavedJobAnalysis> getJobAnalysisSet() { return mJobAnalysisSet; }
}
