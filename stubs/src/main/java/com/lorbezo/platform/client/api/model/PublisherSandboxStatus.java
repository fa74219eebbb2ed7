// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

public class PublisherSandboxStatus {
    public enum Code { CREATED, INSTALLING, INSTALLATION_COMPLETE, PACKAGING, PACKAGE_COMPLETE, SANDBOX_TERMINATED, ERROR }

    private Code mStatus;

    public Code getStatus() { return mStatus; }
}
