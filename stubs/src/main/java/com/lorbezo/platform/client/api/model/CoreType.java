// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

public class CoreType {
    private String mCode;
    private String mName;
    private int mDisplayOrder;
    private boolean mIsPrimary;
    private boolean mIsDeprecated;

    public String getCode() { return mCode; }

    public String getName() { return mName; }

    public int getDisplayOrder() { return mDisplayOrder; }

    public boolean getIsPrimary() { return mIsPrimary; }

    public boolean isDeprecated() { return mIsDeprecated; }
}
