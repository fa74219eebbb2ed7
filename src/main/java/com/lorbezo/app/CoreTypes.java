/*
 * Indexes a list of core types for lookup by code or name and for picking a default. The
 * constructor keeps every core type and, separately, the primary non-deprecated ones sorted by
 * ascending display order.
 */
package com.lorbezo.app;

import com.lorbezo.platform.client.api.model.CoreType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CoreTypes {

    private final List<CoreType> mAllCores = new ArrayList<>();
    private final List<CoreType> mPrimaryCores = new ArrayList<>();

    public CoreTypes(Iterable<CoreType> coreTypes) {
        for(CoreType coreType : coreTypes) {
            mAllCores.add(coreType);
            // A deprecated type is never chosen as the default, even when it is marked primary.
            if(coreType.getIsPrimary() && !coreType.isDeprecated()) {
                mPrimaryCores.add(coreType);
            }
        }

        Collections.sort(mPrimaryCores, new Comparator<CoreType>() {
            @Override
            public int compare(CoreType o1, CoreType o2) {
                return o1.getDisplayOrder() - o2.getDisplayOrder();
            }
        });
    }

    /**
     * Matches either the code or the display name and returns the first match in input order.
     * Returns null when nothing matches.
     */
    public CoreType get(String nameOrCode) {
        for(CoreType coreType : mAllCores) {
            if(StringUtils.equals(coreType.getCode(), nameOrCode) ||
               StringUtils.equals(coreType.getName(), nameOrCode)) {
                return coreType;
            }
        }
        return null;
    }

    public CoreType getDefault() {
        // Returns the primary type with the lowest display order. Throws IndexOutOfBoundsException
        // when there is no primary, non-deprecated type.
        return mPrimaryCores.get(0);
    }

}
