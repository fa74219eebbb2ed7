// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer.backend.azure;

import com.lorbezo.platform.client.http.RetryingHttpClient;
import com.lorbezo.platform.proxy.ProxyCredentials;
import com.lorbezo.platform.transfer.backend.BackendFactory;
import com.lorbezo.platform.transfer.creds.StorageCredentials;

/**
 * Builder keeps proxy and storage credentials for build, which gives the base a
 * RetryingHttpClient(3) and credentials::getToken.
 */
public class AzureBackendFactory extends BackendFactory {
    private AzureBackendFactory(ProxyCredentials proxyCredentials, StorageCredentials credentials) {
        super(proxyCredentials, new RetryingHttpClient(3), credentials::getToken);
    }

    public static class Builder {
        private final ProxyCredentials mProxyCredentials;
        private final StorageCredentials mCredentials;

        public Builder(ProxyCredentials proxyCredentials, StorageCredentials credentials) {
            mProxyCredentials = proxyCredentials;
            mCredentials = credentials;
        }

        public AzureBackendFactory build() { return new AzureBackendFactory(mProxyCredentials, mCredentials); }
    }
}
