// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

import java.util.List;

public class SPubSandboxPostModel extends JobPostModel {
    private String mInstallCommand;
    private Integer mVolumeSize;
    private String mMountPoint;
    private String mAnalysisVersionId;
    private Boolean mIsAutomatedPackage;
    private String mPublishingVisibility;

    @Override
    public SPubSandboxPostModel withName(String name) { super.withName(name); return this; }

    @Override
    public SPubSandboxPostModel withJobAnalysisSet(List<UnsavedJobAnalysis> jobAnalysisSet) {
        super.withJobAnalysisSet(jobAnalysisSet);
        return this;
    }

    public SPubSandboxPostModel withInstallCommand(String installCommand) { mInstallCommand = installCommand; return this; }

    public SPubSandboxPostModel withVolumeSize(Integer volumeSize) { mVolumeSize = volumeSize; return this; }

    public SPubSandboxPostModel withMountPoint(String mountPoint) { mMountPoint = mountPoint; return this; }

    public SPubSandboxPostModel withAnalysisVersionId(String analysisVersionId) { mAnalysisVersionId = analysisVersionId; return this; }

    public SPubSandboxPostModel withIsAutomatedPackage(boolean isAutomatedPackage) { mIsAutomatedPackage = isAutomatedPackage; return this; }

    public SPubSandboxPostModel withPublishingVisibility(String visibility) { mPublishingVisibility = visibility; return this; }

    public String getAnalysisVersionId() { return mAnalysisVersionId; }
}
