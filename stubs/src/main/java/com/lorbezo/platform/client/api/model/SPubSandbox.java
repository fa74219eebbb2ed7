// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

public class SPubSandbox extends SPubSandboxPostModel {
    private String mId;
    private String mInstallationId;

    public String getId() { return mId; }

    public String getInstallationId() { return mInstallationId; }
}
