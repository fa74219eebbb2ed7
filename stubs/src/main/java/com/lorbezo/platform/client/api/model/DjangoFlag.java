// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

public class DjangoFlag {
    private String mName;
    private boolean mEnabled;

    protected DjangoFlag() {}

    public DjangoFlag(String name, boolean enabled) {
        mName = name;
        mEnabled = enabled;
    }

    public String getName() { return mName; }

    public boolean isEnabled() { return mEnabled; }

    public static DjangoFlag getFlag(String name, Iterable<DjangoFlag> flags) {
        if (flags != null) {
            for (DjangoFlag flag : flags) {
                if (name.equals(flag.getName())) {
                    return flag;
                }
            }
        }
        return new DjangoFlag(name, false);
    }
}
