// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.requests;

public final class UrlExcludeParam extends UrlParam {
    public static final UrlExcludeParam EMPTY = new UrlExcludeParam("");

    public UrlExcludeParam(String terms) {
        super("exclude", terms);
    }
}
