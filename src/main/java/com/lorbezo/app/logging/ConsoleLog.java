/*
 * Holds the logger name used for console output; it cannot be instantiated.
 */
package com.lorbezo.app.logging;

public final class ConsoleLog {
    public static final String NAME = "consoleLogger";

    private ConsoleLog() {}
}
