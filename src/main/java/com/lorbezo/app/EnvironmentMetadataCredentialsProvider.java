/*
 * Supplies API token credentials from the API key environment variable, ignoring the parsed
 * arguments. It returns null when that variable is unset and registers no command-line option,
 * since the environment alone carries the key.
 */
package com.lorbezo.app;

import com.lorbezo.platform.client.auth.ApiTokenCredentials;
import com.lorbezo.platform.client.auth.MetadataCredentials;

import java.util.Map;

import net.sourceforge.argparse4j.inf.MutuallyExclusiveGroup;
import net.sourceforge.argparse4j.inf.Namespace;

public class EnvironmentMetadataCredentialsProvider implements MetadataCredentialsProvider {

    @Override
    public MetadataCredentials get(Namespace ns, Map<String, String> environment) {
        String apiKey = environment.get("RESCALE_API_KEY");
        // A missing variable yields null rather than an error, so the caller can treat this source
        // as simply absent.
        if (apiKey == null) return null;

        return new ApiTokenCredentials(apiKey);
    }

    /** No args to add as we use environment variables */
    @Override
    public void addCredsArgument(MutuallyExclusiveGroup group) {}
}
