/*
 * Thrown when no credential source yields credentials; it pairs an internal code with a user
 * message listing the three accepted sources.
 */
package com.lorbezo.app;

public class MetadataCredentialsNotFoundException extends RescaleClientApplicationException {

    private static final long serialVersionUID = 1L;

    private static final String USER_MESSAGE
            = "Unable to locate API credentials. Please provide the api key command line argument, "
            + "set the RESCALE_API_KEY environment variable, or specify a valid configuration profile to use.";

    public MetadataCredentialsNotFoundException() {
        // The first argument becomes the exception message; USER_MESSAGE is what getUserMessage
        // later returns.
        super("CredsNotFound", USER_MESSAGE);
    }
}
