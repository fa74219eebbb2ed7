// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.proxy;

/** Supplies the proxy password (null when none). */
public interface ProxyPasswordProvider {
    String get();
}
