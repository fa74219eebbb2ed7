// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.http;

public final class HttpClientFactory {
    private HttpClientFactory() {}

    public static RetryingHttpClient createAggressiveRetryingClient() { return new RetryingHttpClient(5); }
}
