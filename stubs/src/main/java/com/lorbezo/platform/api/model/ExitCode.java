// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.api.model;

public enum ExitCode {
    SUCCESSFUL(0),
    FAILED_CLEANLY(1);

    private final int mCode;

    ExitCode(int code) { mCode = code; }

    public int toInt() { return mCode; }
}
