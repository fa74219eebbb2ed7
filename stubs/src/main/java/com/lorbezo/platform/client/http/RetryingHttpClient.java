// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.http;

import java.io.IOException;

/** Runs a request again, after a growing pause, when it fails with an I/O error. */
public class RetryingHttpClient {
    public interface Request<T> {
        T run() throws IOException;
    }

    private final int mAttempts;

    public RetryingHttpClient(int attempts) { mAttempts = attempts; }

    public <T> T execute(Request<T> request) throws IOException, InterruptedException {
        for (int attempt = 1; ; attempt++) {
            try {
                return request.run();
            } catch (IOException e) {
                if (attempt >= mAttempts) {
                    throw e;
                }
                Thread.sleep(1000L * attempt);
            }
        }
    }
}
