/*
 * Registers the rsm-cleanup command name with the same two constructors as the other rsm-*
 * commands. Its execution step has an empty body, so running it sends no request through the
 * clients and writes nothing to the output.
 */
package com.lorbezo.app.ansys.commands;

import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.util.Authenticator;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Map;

import net.sourceforge.argparse4j.inf.Namespace;

public class CleanupCommand extends AnsysCommand {
    public CleanupCommand(Authenticator authenticator, PrintStream output) {
        super(authenticator, output);
    }

    public CleanupCommand(Authenticator authenticator, PrintStream output, Map<String, String> environment,
                          Path workingDir) {
        super(authenticator, output, environment, workingDir);
    }

    @Override
    public String getName() {
        return "rsm-cleanup";
    }

    @Override
    protected void doExecute(final ClientAppSettings settings, final Namespace ns, final Authenticator.Clients clients)
            throws IOException, InterruptedException {

    }
}
