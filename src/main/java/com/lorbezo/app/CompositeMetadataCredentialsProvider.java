/*
 * Chains credential sources in a fixed priority and returns the first one that yields credentials.
 * create sets the order: job token, cluster token, API token, environment, then the saved profile.
 * Each provider also adds its own flag to one mutually exclusive argparse group, so a user can
 * pass at most one credential flag.
 */
package com.lorbezo.app;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.lorbezo.platform.client.auth.MetadataCredentials;

import java.util.Map;

import net.sourceforge.argparse4j.inf.MutuallyExclusiveGroup;
import net.sourceforge.argparse4j.inf.Namespace;

public class CompositeMetadataCredentialsProvider implements MetadataCredentialsProvider {

    /**
     * Order is significant: earlier providers win. Copying into an ImmutableList keeps the chain
     * from being reordered or changed after construction.
     */
    private final ImmutableList<MetadataCredentialsProvider> mProviders;

    public static CompositeMetadataCredentialsProvider create(RescaleClientProfile profile) {
        return new CompositeMetadataCredentialsProvider(
            new JobTokenMetadataCredentialsProvider(),
            new ClusterTokenMetadataCredentialsProvider(),
            new ApiTokenMetadataCredentialsProvider(),
            new EnvironmentMetadataCredentialsProvider(),
            new ProfileMetadataCredentialsProvider(profile)
        );
    }

    /**
     * Package-private so that tests can supply their own chain. Production code goes through
     * create.
     */
    @VisibleForTesting
    CompositeMetadataCredentialsProvider(MetadataCredentialsProvider... providerChain) {
        mProviders = ImmutableList.copyOf(providerChain);
    }

    @Override
    public MetadataCredentials get(Namespace ns, Map<String, String> environment) {
        // Stops at the first non-null result, so a later source such as the profile is only
        // consulted when no flag or environment credentials are found.
        for (MetadataCredentialsProvider provider : mProviders) {
            MetadataCredentials creds = provider.get(ns, environment);
            if (creds != null) {
                return creds;
            }
        }
        // Null when no source in the chain supplies credentials.
        return null;
    }

    @Override
    public void addCredsArgument(MutuallyExclusiveGroup group) {
        // Every provider adds its flag to the same group, which is what makes the flags mutually
        // exclusive.
        for (MetadataCredentialsProvider provider : mProviders) {
            provider.addCredsArgument(group);
        }
    }
}
