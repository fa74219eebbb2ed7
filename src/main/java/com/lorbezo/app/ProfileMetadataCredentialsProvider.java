package com.lorbezo.app;

import com.lorbezo.platform.client.auth.ApiTokenCredentials;
import com.lorbezo.platform.client.auth.MetadataCredentials;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.sourceforge.argparse4j.inf.MutuallyExclusiveGroup;
import net.sourceforge.argparse4j.inf.Namespace;

/**
 * A credentials provider that utilizes the given profile from the
 * CLI configuration file in order to provide an API token to the CLI application.
 */
public class ProfileMetadataCredentialsProvider implements MetadataCredentialsProvider {
    private final RescaleClientProfile mProfile;

    public ProfileMetadataCredentialsProvider(RescaleClientProfile profile) {
        this.mProfile = Objects.requireNonNull(profile);
    }

    @Override
    public MetadataCredentials get(Namespace ns, Map<String, String> environment) {
        final Optional<String> apiKey = mProfile.getApiKey();
        return apiKey.map(ApiTokenCredentials::new).orElse(null);
    }

    @Override
    public void addCredsArgument(MutuallyExclusiveGroup group) {}
}
