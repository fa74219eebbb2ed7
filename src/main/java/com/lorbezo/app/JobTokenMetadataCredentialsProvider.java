/*
 * Supplies job-encryption-key credentials from a hidden `--job-token` command-line option,
 * ignoring the environment map. The option is added to the shared mutually exclusive credentials
 * group, so it cannot be combined with other credential options in that group.
 */
package com.lorbezo.app;

import com.lorbezo.platform.client.auth.JobEncryptionKeyCredentials;
import com.lorbezo.platform.client.auth.MetadataCredentials;

import java.util.Map;

import net.sourceforge.argparse4j.inf.FeatureControl;
import net.sourceforge.argparse4j.inf.MutuallyExclusiveGroup;
import net.sourceforge.argparse4j.inf.Namespace;

public class JobTokenMetadataCredentialsProvider implements MetadataCredentialsProvider {

    @Override
    public MetadataCredentials get(Namespace ns, Map<String, String> environment) {
        // The key matches the dest set in addCredsArgument; if the option was not given, null
        // means this source has nothing to offer.
        String jobToken = ns.get("job-token");
        if (jobToken == null) return null;

        return new JobEncryptionKeyCredentials(jobToken);
    }

    @Override
    public void addCredsArgument(MutuallyExclusiveGroup group) {
        // hidden option to pass in job encryption key
        group.addArgument("--job-token")
            .dest("job-token")
            .help(FeatureControl.SUPPRESS);
    }
}
