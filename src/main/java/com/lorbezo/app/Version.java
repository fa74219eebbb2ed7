/*
 * Exposes the client's version string and a user-agent derived from it. The version properties are
 * loaded once, during class initialization, from a bundled resource; if that fails, a fixed zero
 * version is used.
 */
package com.lorbezo.app;

import com.lorbezo.platform.util.VersionProperties;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Version {

    private static final Logger LOG = LoggerFactory.getLogger(Version.class);

    /**
     * Loaded once when the class initializes, so every later call reuses the same value.
     */
    private static final VersionProperties VERSION = loadVersionProperties();

    private Version() {}

    public static String userAgent() {
        // The user agent is "cli/" followed by the full version string.
        return String.format("cli/%s", displayVersion());
    }

    public static String displayVersion() {
        return VERSION.getFullVersion();
    }

    private static VersionProperties loadVersionProperties() {
        try {
            return VersionProperties.fromResource("/rescale-platform-app-sge-version.properties");
        } catch (IOException | NumberFormatException e) {
            LOG.warn("Unable to load version.properties file. Using default", e);
        }
        return new VersionProperties(0, 0, 0, "unknown", "unknown", "20000101_000000Z");
    }
}
