// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

public class ConnectionDetails {
    private String mHost;
    private Integer mPort;
    private String mUsername;
}
