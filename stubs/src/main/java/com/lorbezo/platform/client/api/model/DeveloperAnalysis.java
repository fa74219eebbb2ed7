// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

public class DeveloperAnalysis {
    private String mId;
    private String mCode;
    private String mName;
    private String mDescription;
    private Boolean mIsInteractive;
    private String mPngThumbnail;

    public DeveloperAnalysis withId(String id) { mId = id; return this; }

    public DeveloperAnalysis withCode(String code) { mCode = code; return this; }

    public DeveloperAnalysis withName(String name) { mName = name; return this; }

    public DeveloperAnalysis withDescription(String description) { mDescription = description; return this; }

    public DeveloperAnalysis withIsInteractive(Boolean isInteractive) { mIsInteractive = isInteractive; return this; }

    public DeveloperAnalysis withPngThumbnail(String pngThumbnail) { mPngThumbnail = pngThumbnail; return this; }

    public String getId() { return mId; }
}
