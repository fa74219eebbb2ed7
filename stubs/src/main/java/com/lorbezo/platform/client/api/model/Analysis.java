// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

public class Analysis {
    private String mCode;
    private String mVersion;

    public Analysis withCode(String code) { mCode = code; return this; }

    public Analysis withVersion(String version) { mVersion = version; return this; }

    public String getCode() { return mCode; }

    public String getVersion() { return mVersion; }
}
