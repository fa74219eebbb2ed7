// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.api.model;

public class EnvironmentVariable {
    private String mName;
    private String mValue;

    protected EnvironmentVariable() {}

    public EnvironmentVariable(String name, String value) {
        mName = name;
        mValue = value;
    }
}
