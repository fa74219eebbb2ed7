/*
 * Implements "connect": it reads the sandbox named by --sandbox-id, builds a SPubClientApp around
 * it, and prints that app's connection details as JSON.
 */
package com.lorbezo.app.spub.commands.sandbox;

import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.util.Authenticator;

import java.io.IOException;
import java.io.PrintStream;

import net.sourceforge.argparse4j.inf.Namespace;

public class SandboxConnectCommand extends SandboxCommand {

    private final PrintStream mOutput;

    public SandboxConnectCommand(Authenticator authenticator, PrintStream output) {
        super(authenticator);
        mOutput = output;
    }

    @Override
    public String getName() {
        return "connect";
    }

    @Override
    protected void doExecute(ClientAppSettings settings, Namespace ns, Authenticator.Clients clients) throws IOException {
        // The sandbox read inside app() happens before the details are requested.
        mOutput.println(toJson(app(settings, ns, clients).connectionDetails()));
    }
}
