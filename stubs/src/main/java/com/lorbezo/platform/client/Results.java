// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Every element of a paged list, read eagerly; count() is the total the platform reported. */
public final class Results<T> implements Iterable<T> {
    private final List<T> mItems;
    private final long mCount;

    Results(List<T> items, long count) {
        mItems = Collections.unmodifiableList(items);
        mCount = count;
    }

    public long count() {
        return mCount;
    }

    @Override
    public Iterator<T> iterator() {
        return mItems.iterator();
    }
}
