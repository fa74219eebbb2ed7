// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

import java.util.List;

public class AnalysisInfo {
    public static class AnalysisVersion {
        private String mVersion;
        private String mVersionCode;
        private List<String> mAllowedCoreTypes;

        public String getVersionCode() { return mVersionCode; }

        public List<String> getAllowedCoreTypes() { return mAllowedCoreTypes; }
    }

    private String mCode;
    private String mName;
    private List<AnalysisVersion> mVersions;

    public List<AnalysisVersion> getVersions() { return mVersions; }
}
