/*
 * Writes messages to the given stream as single formatted lines, tagged with debug, warning or
 * error prefixes, plus a variable-definition line of the form name=value.
 */
package com.lorbezo.app.logging;

import java.io.PrintStream;

public class AnsysRSMLogger {

    private final PrintStream mOutput;

    public AnsysRSMLogger(PrintStream output) {
        mOutput = output;
    }

    public void debug(String message, Object... args) {
        raw("RSM_HPC_DEBUG=" + message, args);
    }

    public void warn(String message, Object... args) {
        raw("RSM_HPC_WARN=" + message, args);
    }

    public void error(String message, Object... args) {
        raw("RSM_HPC_ERROR=" + message, args);
    }

    public void writeOutputVariable(String name, String value) {
        raw("!RSM_DEFINE %s=%s", name, value);
    }

    /**
     * The message is used as a format string, so any percent sign in text passed to debug, warn or
     * error is read by String.format.
     */
    public void raw(String message, Object... args) {
        mOutput.println(String.format(message, args));
    }
}
