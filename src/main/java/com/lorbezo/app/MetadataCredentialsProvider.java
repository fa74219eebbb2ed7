/*
 * Contract for one credential source: get reads parsed arguments or environment, addCredsArgument
 * registers any matching option.
 */
package com.lorbezo.app;

import com.lorbezo.platform.client.auth.MetadataCredentials;

import java.util.Map;

import net.sourceforge.argparse4j.inf.MutuallyExclusiveGroup;
import net.sourceforge.argparse4j.inf.Namespace;

public interface MetadataCredentialsProvider {
    MetadataCredentials get(Namespace ns, Map<String, String> environment);
    void addCredsArgument(MutuallyExclusiveGroup group);
}
