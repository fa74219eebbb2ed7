// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.api.model;

import java.util.ArrayList;
import java.util.Collection;

public class EnvironmentVariableList extends ArrayList<EnvironmentVariable> {
    public EnvironmentVariableList() {}

    public EnvironmentVariableList(Collection<? extends EnvironmentVariable> variables) { super(variables); }
}
