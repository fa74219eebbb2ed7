// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client;

/** A failed platform request; the status code is 0 when no HTTP reply was read. */
public class RescaleApiException extends RuntimeException {
    private final int mStatusCode;

    public RescaleApiException(String message) {
        this(0, message);
    }

    public RescaleApiException(int statusCode, String message) {
        super(message);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
