/*
 * Reduces a user-supplied URL string to its lower-cased scheme and authority, and rejects input
 * that cannot be parsed or lacks either part with an application exception carrying the offending
 * text.
 */
package com.lorbezo.app.util;

import com.lorbezo.app.RescaleClientApplicationException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Locale;

/**
 * Validation utility methods for reuse across client applications
 *
 */
public final class ClientAppValidationUtil {

    private ClientAppValidationUtil() {
    }

    /**
     * <p>Normalizes the provided URL:  we only care about the scheme and authority (so,
     * protocol and host), so that's all we return.  If the rules for what we need in a
     * URI change, this method is the place to fix it.</p>
     *
     * @param rawUri our input
     * @return the URI's scheme and authority, lower-cased, as a new URL
     */
    public static URL normalizeUrl(String rawUri) {
        URI uri;
        try {
            uri = URI.create(rawUri);
        } catch (IllegalArgumentException e) {
            throw complainAboutUrl(rawUri);
        }

        String scheme = uri.getScheme();
        String authority = uri.getAuthority();

        // A string without a scheme, such as "host/path", or an opaque form like "mailto:x" with
        // no authority, yields null here and is rejected.
        if (scheme == null || authority == null) {
            throw complainAboutUrl(rawUri);
        }
        try {
            // Path, query and fragment are dropped; the authority keeps any port and user info,
            // and both parts are lower-cased with a fixed locale so the result does not vary with
            // the default locale.
            return new URL(String.format("%s://%s", scheme.toLowerCase(Locale.ENGLISH), authority.toLowerCase(Locale.ENGLISH)));
        } catch (MalformedURLException e) {
            // a scheme with no protocol handler, such as "foo://host"
            throw complainAboutUrl(rawUri);
        }
    }

    private static RescaleClientApplicationException complainAboutUrl(String url) {
        String message = "Invalid URL: " + url;
        return new RescaleClientApplicationException(message, message);
    }
}
