// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.util;

@FunctionalInterface
public interface Sleeper {
    void sleep(long millis) throws InterruptedException;
}
