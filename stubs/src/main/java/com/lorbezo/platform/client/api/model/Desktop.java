// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

public class Desktop {
    private String mId;
    private String mCoreType;
    private Integer mHours;
    private String mStatus;

    public Desktop withCoreType(String coreType) { mCoreType = coreType; return this; }

    public Desktop withHours(Integer hours) { mHours = hours; return this; }

    public String getId() { return mId; }
}
