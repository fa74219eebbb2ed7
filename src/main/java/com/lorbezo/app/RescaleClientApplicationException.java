/*
 * Unchecked base exception for the client that carries an optional message meant for end users.
 * getUserMessage falls back to a generic text when no usable user message was supplied, so run can
 * always print something readable.
 */
package com.lorbezo.app;

import org.apache.commons.lang.StringUtils;

public class RescaleClientApplicationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_USER_MESSAGE
            = "An error occurred with the Rescale client application.";

    private final String mUserMessage;

    public RescaleClientApplicationException(String message) {
        super(message);
        // This constructor has no user message, so getUserMessage always returns the default text.
        mUserMessage = null;
    }

    public RescaleClientApplicationException(String message,
                                             String userMessage) {
        super(message);
        mUserMessage = userMessage;
    }

    public String getUserMessage() {
        // Null, empty and whitespace-only messages all count as blank; a user message of "  "
        // yields the default.
        return StringUtils.isBlank(mUserMessage) ? DEFAULT_USER_MESSAGE : mUserMessage;
    }
}
