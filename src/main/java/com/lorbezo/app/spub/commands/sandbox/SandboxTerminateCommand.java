/*
 * Sandbox subcommand "terminate": doExecute gets the sandbox app from the inherited app() helper,
 * passing settings, parsed arguments and authenticated clients, and calls its terminate().
 */
package com.lorbezo.app.spub.commands.sandbox;

import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.util.Authenticator;

import net.sourceforge.argparse4j.inf.Namespace;

public class SandboxTerminateCommand extends SandboxCommand {

    public SandboxTerminateCommand(Authenticator authenticator) {
        super(authenticator);
    }

    @Override
    public String getName() {
        return "terminate";
    }

    @Override
    protected void doExecute(ClientAppSettings settings, Namespace ns, Authenticator.Clients clients) throws InterruptedException {
        app(settings, ns, clients).terminate();
    }
}
