// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer.creds;

/** The bearer token the storage accepts. */
public class StorageCredentials {
    private String mToken;

    protected StorageCredentials() {}

    public String getToken() { return mToken; }
}
