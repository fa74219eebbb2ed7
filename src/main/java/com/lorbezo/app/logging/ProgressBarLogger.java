/*
 * Holds the logger name used for progress bars; it cannot be instantiated.
 */
package com.lorbezo.app.logging;

public final class ProgressBarLogger {
    public static final String NAME = "progressBarLogger";

    private ProgressBarLogger() {}
}
