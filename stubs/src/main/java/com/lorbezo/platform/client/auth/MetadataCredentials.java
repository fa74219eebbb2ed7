// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.auth;

import java.net.HttpURLConnection;

/** Adds the platform credentials to a request. */
public interface MetadataCredentials {
    void applyTo(HttpURLConnection connection);
}
