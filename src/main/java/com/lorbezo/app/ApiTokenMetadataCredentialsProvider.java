/*
 * Supplies API-token credentials from parsed command-line arguments. addCredsArgument registers
 * -p/--api-token in a mutually exclusive group, and get reads the value back under the same dest
 * key, returning null when the option was not given.
 */
package com.lorbezo.app;

import com.lorbezo.platform.client.auth.ApiTokenCredentials;
import com.lorbezo.platform.client.auth.MetadataCredentials;

import java.util.Map;

import net.sourceforge.argparse4j.inf.MutuallyExclusiveGroup;
import net.sourceforge.argparse4j.inf.Namespace;

public class ApiTokenMetadataCredentialsProvider implements MetadataCredentialsProvider {
  @Override
  public MetadataCredentials get(Namespace ns, Map<String, String> environment) {
    String apiToken = ns.get("api-token");
    if (apiToken == null) {
        return null;
    }
    return new ApiTokenCredentials(apiToken);
  }

  @Override
  public void addCredsArgument(MutuallyExclusiveGroup group) {
    // The dest name must stay equal to the key read in get, or get always returns null.
    group.addArgument("-p", "--api-token")
      .dest("api-token")
      .help("The Rescale API token to use for authentication");
  }
}
