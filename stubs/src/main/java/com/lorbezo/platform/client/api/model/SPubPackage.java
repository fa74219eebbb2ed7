// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

import java.util.Map;

public class SPubPackage {
    private String mId;
    private String mInstallationId;
    private Map<String, String> mTags;

    public SPubPackage withInstallationId(String installationId) { mInstallationId = installationId; return this; }

    public SPubPackage withTags(Map<String, String> tags) { mTags = tags; return this; }

    public String getId() { return mId; }
}
