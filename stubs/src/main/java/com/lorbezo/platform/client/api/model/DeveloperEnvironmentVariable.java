// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

public class DeveloperEnvironmentVariable {
    private String mVariable;
    private String mValue;

    public DeveloperEnvironmentVariable withVariable(String variable) { mVariable = variable; return this; }

    public DeveloperEnvironmentVariable withValue(String value) { mValue = value; return this; }
}
