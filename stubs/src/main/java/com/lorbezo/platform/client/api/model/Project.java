// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

public class Project {
    private String mId;
    private String mName;

    public String getId() { return mId; }

    public String getName() { return mName; }
}
