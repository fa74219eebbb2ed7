// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.requests;

public final class UrlSearchParam extends UrlParam {
    public static final UrlSearchParam EMPTY = new UrlSearchParam("");

    public UrlSearchParam(String terms) {
        super("search", terms);
    }
}
