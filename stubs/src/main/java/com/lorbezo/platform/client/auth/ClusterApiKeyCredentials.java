// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.auth;

import java.net.HttpURLConnection;

public class ClusterApiKeyCredentials implements MetadataCredentials {
    private final String mKey;

    public ClusterApiKeyCredentials(String key) {
        mKey = key;
    }

    @Override
    public void applyTo(HttpURLConnection connection) {
        connection.setRequestProperty("Authorization", "ClusterToken " + mKey);
    }
}
