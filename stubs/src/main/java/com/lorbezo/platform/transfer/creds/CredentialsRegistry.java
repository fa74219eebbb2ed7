// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer.creds;

/** One storage token serves every backend type here. */
public class CredentialsRegistry {
    private final StorageCredentials mCredentials;

    public CredentialsRegistry(StorageCredentials credentials) { mCredentials = credentials; }

    public StorageCredentials createAwsCredentials() { return mCredentials; }

    public StorageCredentials createAzureCredentials() { return mCredentials; }
}
