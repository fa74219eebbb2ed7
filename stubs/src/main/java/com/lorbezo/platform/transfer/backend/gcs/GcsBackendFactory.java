// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer.backend.gcs;

import com.lorbezo.platform.transfer.backend.BackendFactory;

public class GcsBackendFactory extends BackendFactory {
    private GcsBackendFactory(Builder builder) {
        super(builder);
    }

    public static class Builder extends BackendFactory.ApiBuilder<GcsBackendFactory> {
        @Override
        public GcsBackendFactory build() { return new GcsBackendFactory(this); }
    }
}
