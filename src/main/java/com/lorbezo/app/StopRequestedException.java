package com.lorbezo.app;

/**
 * Exception that is raised when a file transfer, command, etc.
 * was stopped while executing.
 *
 */
public class StopRequestedException extends RescaleClientApplicationException {

    private static final long serialVersionUID = 1L;

    public StopRequestedException(String message) {
        super(message);
    }

}
