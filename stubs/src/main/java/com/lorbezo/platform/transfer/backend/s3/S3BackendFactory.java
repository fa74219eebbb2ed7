// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer.backend.s3;

import com.lorbezo.platform.client.http.RetryingHttpClient;
import com.lorbezo.platform.proxy.ProxyCredentials;
import com.lorbezo.platform.transfer.backend.BackendFactory;
import com.lorbezo.platform.transfer.creds.StorageCredentials;

public class S3BackendFactory extends BackendFactory {
    /** The flag is not used by the single HTTP storage backend. */
    public S3BackendFactory(ProxyCredentials proxyCredentials, boolean unusedFlag, StorageCredentials credentials) {
        super(proxyCredentials, new RetryingHttpClient(3), credentials::getToken);
    }
}
