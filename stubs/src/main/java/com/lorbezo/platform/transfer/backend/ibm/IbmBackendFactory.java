// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer.backend.ibm;

import com.lorbezo.platform.transfer.backend.BackendFactory;

public class IbmBackendFactory extends BackendFactory {
    private IbmBackendFactory(Builder builder) {
        super(builder);
    }

    public static class Builder extends BackendFactory.ApiBuilder<IbmBackendFactory> {
        @Override
        public IbmBackendFactory build() { return new IbmBackendFactory(this); }
    }
}
