// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.requests;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/** A query parameter: a name and a comma-joined list of terms. One without terms adds nothing. */
public abstract class UrlParam {
    private final String mName;
    private final List<String> mTerms;

    protected UrlParam(String name, String terms) {
        mName = name;
        mTerms = terms == null ? List.of() : Arrays.stream(terms.split(","))
                .map(String::trim).filter(t -> !t.isEmpty()).collect(Collectors.toUnmodifiableList());
    }

    private String getValue() {
        return String.join(",", mTerms);
    }

    private boolean isEmpty() {
        return mTerms.isEmpty();
    }

    /** Appends the non-empty params to the path as a query string. */
    static String appendTo(String path, Collection<? extends UrlParam> params) {
        StringBuilder sb = new StringBuilder(path);
        for (UrlParam p : params) {
            if (p != null && !p.isEmpty()) {
                sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(p.mName).append('=')
                  .append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass()
                && mName.equals(((UrlParam) o).mName) && mTerms.equals(((UrlParam) o).mTerms);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mName, mTerms);
    }

    @Override
    public String toString() {
        return mName + "=" + getValue();
    }
}
