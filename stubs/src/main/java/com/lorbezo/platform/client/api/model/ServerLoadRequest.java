// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

public class ServerLoadRequest {
    private String mToken;
    private int mTotalPages;

    public String getToken() { return mToken; }

    public int getTotalPages() { return mTotalPages; }
}
