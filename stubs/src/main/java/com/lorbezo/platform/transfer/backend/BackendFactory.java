// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer.backend;

import com.google.common.base.Suppliers;
import com.lorbezo.platform.client.AuthenticatedMetadataClient;
import com.lorbezo.platform.client.http.RetryingHttpClient;
import com.lorbezo.platform.client.requests.ReadRequest;
import com.lorbezo.platform.proxy.ProxyCredentials;

import java.util.function.Supplier;

/** What the storage backend needs for one storage type: token, proxy and retrying client. */
public abstract class BackendFactory {
    private final ProxyCredentials mProxyCredentials;
    private final RetryingHttpClient mHttpClient;
    private final Supplier<String> mToken;

    protected BackendFactory(ProxyCredentials proxyCredentials, RetryingHttpClient httpClient, Supplier<String> token) {
        mProxyCredentials = proxyCredentials;
        mHttpClient = httpClient;
        mToken = token;
    }

    protected BackendFactory(ApiBuilder<?> builder) {
        this(builder.mProxyCredentials, builder.mHttpClient, builder.tokenFromApi());
    }

    public ProxyCredentials getProxyCredentials() { return mProxyCredentials; }

    public RetryingHttpClient getHttpClient() { return mHttpClient; }

    public String getToken() { return mToken.get(); }

    /** Builder of the factories that read the storage token from the platform API (once, when first needed). */
    public abstract static class ApiBuilder<F extends BackendFactory> {
        private ProxyCredentials mProxyCredentials;
        private RetryingHttpClient mHttpClient = new RetryingHttpClient(3);
        private AuthenticatedMetadataClient mApiClient;

        public ApiBuilder<F> withProxyCredentials(ProxyCredentials proxyCredentials) {
            mProxyCredentials = proxyCredentials;
            return this;
        }

        public ApiBuilder<F> withHttpClient(RetryingHttpClient httpClient) {
            mHttpClient = httpClient;
            return this;
        }

        public ApiBuilder<F> withRescaleApiClient(AuthenticatedMetadataClient client) {
            mApiClient = client;
            return this;
        }

        private Supplier<String> tokenFromApi() {
            AuthenticatedMetadataClient client = mApiClient;
            return Suppliers.memoize(() -> client.get(ReadRequest.forStorageCredentials()).getToken());
        }

        public abstract F build();
    }
}
