// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer.utils;

import java.io.File;

public final class FilenameSanitizer {
    private FilenameSanitizer() {}

    /** Replaces the characters a local file name can't hold (<>:"|?* and control characters) in the name with '_'. */
    public static File sanitize(File file) {
        String name = file.getName();
        String clean = name.replaceAll("[<>:\"|?*\\x00-\\x1F]", "_");
        return clean.equals(name) ? file : new File(file.getParentFile(), clean);
    }
}
