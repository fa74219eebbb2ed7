// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

public class StorageSettingsId {
    private final String mId;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public StorageSettingsId(String id) { mId = id; }

    @JsonValue
    public String getId() { return mId; }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageSettingsId && Objects.equals(mId, ((StorageSettingsId) o).mId);
    }

    @Override
    public int hashCode() { return Objects.hashCode(mId); }
}
