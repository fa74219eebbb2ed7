/*
 * Implements "logs": it copies the raw response of the sandbox logs endpoint straight to the
 * output stream, without parsing it.
 */
package com.lorbezo.app.spub.commands.sandbox;

import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.util.Authenticator;

import java.io.IOException;
import java.io.PrintStream;

import net.sourceforge.argparse4j.inf.Namespace;

public class SandboxLogsCommand extends SandboxCommand {

    private final PrintStream mOutput;

    public SandboxLogsCommand(Authenticator authenticator, PrintStream output) {
        super(authenticator);
        mOutput = output;
    }

    @Override
    public String getName() {
        return "logs";
    }

    @Override
    protected void doExecute(ClientAppSettings settings, Namespace ns, Authenticator.Clients clients) throws IOException {
        // The sandbox id is joined into the path as given, between "/sandboxes/" and "/logs/".
        clients.getMetadataClient().writeRawGetTo("/api/v2/spub/sandboxes/" + ns.getString("sandbox-id") + "/logs/", mOutput);
        // Flushing makes the written bytes reach the stream before the command returns.
        mOutput.flush();
    }
}
