/*
 * Supplies cluster-token credentials for the command-line credential chain and registers the
 * hidden flag they come from. When the flag is absent, get returns null so that a chain can fall
 * through to its next source.
 */
package com.lorbezo.app;

import com.lorbezo.platform.client.auth.ClusterApiKeyCredentials;
import com.lorbezo.platform.client.auth.MetadataCredentials;

import java.util.Map;

import net.sourceforge.argparse4j.inf.FeatureControl;
import net.sourceforge.argparse4j.inf.MutuallyExclusiveGroup;
import net.sourceforge.argparse4j.inf.Namespace;

public class ClusterTokenMetadataCredentialsProvider implements MetadataCredentialsProvider {

    @Override
    public MetadataCredentials get(Namespace ns, Map<String, String> environment) {
        String clusterToken = ns.get("cluster-token");
        // Null means "no credentials from this source", not an error.
        if (clusterToken == null) {
            return null;
        }
        return new ClusterApiKeyCredentials(clusterToken);
    }

    @Override
    public void addCredsArgument(MutuallyExclusiveGroup group) {
        group.addArgument("--cluster-token")
             .dest("cluster-token")
             .help(FeatureControl.SUPPRESS);
    }
}
