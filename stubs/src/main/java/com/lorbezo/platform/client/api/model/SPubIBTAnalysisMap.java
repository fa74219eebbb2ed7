// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

import java.util.List;
import java.util.Map;

public class SPubIBTAnalysisMap {
    public static class SPubIBTAnalysis {
        private String mAnalysisCode;
        private String mAnalysisVersion;
        private String mAnalysisVersionCode;

        public String getAnalysisCode() { return mAnalysisCode; }

        public String getAnalysisVersion() { return mAnalysisVersion; }

        public String getAnalysisVersionCode() { return mAnalysisVersionCode; }
    }

    private Map<String, Map<String, Map<String, List<SPubIBTAnalysis>>>> mMap;

    public Map<String, Map<String, Map<String, List<SPubIBTAnalysis>>>> getMap() { return mMap; }
}
