// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

import java.util.List;

public class DeveloperAnalysisVersion {
    private String mId;
    private String mVersion;
    private String mVersionCode;
    private String mMountBase;
    private String mStdCommand;
    private String mMpiCommand;
    private String mSmpCommand;
    private List<DeveloperEnvironmentVariable> mEnvironmentVariables;
    private String mVisibility;

    public DeveloperAnalysisVersion withId(String id) { mId = id; return this; }

    public DeveloperAnalysisVersion withVersion(String version) { mVersion = version; return this; }

    public DeveloperAnalysisVersion withVersionCode(String versionCode) { mVersionCode = versionCode; return this; }

    public DeveloperAnalysisVersion withMountBase(String mountBase) { mMountBase = mountBase; return this; }

    public DeveloperAnalysisVersion withStdCommand(String stdCommand) { mStdCommand = stdCommand; return this; }

    public DeveloperAnalysisVersion withMpiCommand(String mpiCommand) { mMpiCommand = mpiCommand; return this; }

    public DeveloperAnalysisVersion withSmpCommand(String smpCommand) { mSmpCommand = smpCommand; return this; }

    public DeveloperAnalysisVersion withEnvironmentVariables(List<DeveloperEnvironmentVariable> variables) {
        mEnvironmentVariables = variables;
        return this;
    }

    public DeveloperAnalysisVersion withVisibility(String visibility) { mVisibility = visibility; return this; }

    public String getId() { return mId; }

    public String getVersionCode() { return mVersionCode; }
}
