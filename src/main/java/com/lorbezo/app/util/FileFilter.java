/*
 * Bundles the two query parameters sent to the server for a file search with a wildcard filter
 * applied locally to File objects, so callers pass one value through download and search code.
 * getUrlParams feeds the server request, while accept checks each local file against the glob.
 */
package com.lorbezo.app.util;

import com.google.common.collect.ImmutableList;
import com.lorbezo.platform.client.requests.UrlExcludeParam;
import com.lorbezo.platform.client.requests.UrlParam;
import com.lorbezo.platform.client.requests.UrlSearchParam;

import java.io.File;
import java.util.Collection;
import java.util.Objects;

import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * Groups together CLI parameters to support download and search operations
 *
 */
public class FileFilter {

    private final UrlSearchParam mSearchParam;
    private final UrlExcludeParam mExcludeParam;
    private final WildcardFileFilter mGlobFilter;

    /**
     * All three parts are required; a null argument fails here with NullPointerException instead
     * of later, during a request or a match.
     */
    public FileFilter(UrlSearchParam searchParam, UrlExcludeParam exclusionSearchParam, WildcardFileFilter globFilter) {
        mSearchParam = Objects.requireNonNull(searchParam);
        mExcludeParam = Objects.requireNonNull(exclusionSearchParam);
        mGlobFilter = Objects.requireNonNull(globFilter);
    }

    public Collection<UrlParam> getUrlParams() {
        // Builds a new immutable list in fixed order, search first and then exclude, so callers
        // cannot add or remove parameters through it.
        return ImmutableList.<UrlParam>of(mSearchParam, mExcludeParam);
    }

    public boolean accept(File file) {
        return mGlobFilter.accept(file);
    }

    @Override
    public String toString() {
        return "FileFilter{" +
                "mSearchParam=" + mSearchParam +
                ", mExcludeParam=" + mExcludeParam +
                ", mGlobFilter=" + mGlobFilter +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileFilter)) return false;
        FileFilter that = (FileFilter) o;
        // Equality and hashCode both use all three fields, so two filters are equal only when each
        // of their components reports equal.
        return Objects.equals(mSearchParam, that.mSearchParam) &&
                Objects.equals(mExcludeParam, that.mExcludeParam) &&
                Objects.equals(mGlobFilter, that.mGlobFilter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mSearchParam, mExcludeParam, mGlobFilter);
    }
}
