// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The build's version, read from a properties resource (keys major, minor, patch). */
public class VersionProperties {
    private final int mMajor;
    private final int mMinor;
    private final int mPatch;

    public VersionProperties(int major, int minor, int patch, String build, String commit, String buildTime) {
        mMajor = major;
        mMinor = minor;
        mPatch = patch;
    }

    /** A missing or non-numeric major/minor/patch throws NumberFormatException. */
    public static VersionProperties fromResource(String resourcePath) throws IOException {
        Properties props = new Properties();
        try (InputStream in = VersionProperties.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new IOException("Resource not found: " + resourcePath);
            }
            props.load(in);
        }
        return new VersionProperties(
                Integer.parseInt(props.getProperty("major")),
                Integer.parseInt(props.getProperty("minor")),
                Integer.parseInt(props.getProperty("patch")), null, null, null);
    }

    public String getFullVersion() {
        return mMajor + "." + mMinor + "." + mPatch;
    }
}
