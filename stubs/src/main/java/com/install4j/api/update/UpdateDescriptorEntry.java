// Small replacement of install4j's update API (install4j's runtime is not served by Maven Central): just the calls check-for-update makes.
package com.install4j.api.update;

public class UpdateDescriptorEntry {
    private final String mNewVersion;
    private final String mUrl;

    UpdateDescriptorEntry(String newVersion, String url) {
        mNewVersion = newVersion;
        mUrl = url;
    }

    public String getNewVersion() {
        return mNewVersion;
    }

    public String getURL() {
        return mUrl;
    }
}
