/*
 * Supplies a proxy password by reading a JVM system property whose name is fixed at construction.
 */
package com.lorbezo.app.util;

import com.lorbezo.platform.proxy.ProxyPasswordProvider;

public class SystemPropertyPasswordProvider implements ProxyPasswordProvider {

    private final String mPropertyName;

    public SystemPropertyPasswordProvider(String propertyName) {
        mPropertyName = propertyName;
    }

    @Override
    public String get() {
        // Read on every call, so a property set after construction is seen; null if the property
        // is unset.
        return System.getProperty(mPropertyName);
    }
}
