// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.util;

import java.util.concurrent.ThreadLocalRandom;

public final class UniqueFilePathGenerator {
    private UniqueFilePathGenerator() {}

    /** "a/b/input.zip" -> "a/b/input-<8 hex digits>.zip"; the random part goes at the end when there is no extension. */
    public static String generate(String name) {
        String random = String.format("-%08x", ThreadLocalRandom.current().nextInt());
        int nameStart = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1;
        int dot = name.lastIndexOf('.');
        if (dot <= nameStart) {
            return name + random;
        }
        return name.substring(0, dot) + random + name.substring(dot);
    }
}
