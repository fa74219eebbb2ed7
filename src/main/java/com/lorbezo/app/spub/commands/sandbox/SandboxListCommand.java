/*
 * Implements "list": it prints every sandbox returned by the metadata client as JSON. It extends
 * CredentialedCommand directly, so it takes no --sandbox-id.
 */
package com.lorbezo.app.spub.commands.sandbox;

import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.commands.CredentialedCommand;
import com.lorbezo.app.util.Authenticator;
import com.lorbezo.platform.client.requests.ReadRequest;

import java.io.IOException;
import java.io.PrintStream;

import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.Namespace;

public class SandboxListCommand extends CredentialedCommand {

    private final PrintStream mOutput;

    public SandboxListCommand(Authenticator authenticator, PrintStream output) {
        super(authenticator);
        mOutput = output;
    }

    @Override
    public String getName() {
        return "list";
    }

    @Override
    protected void doConfigureParser(ArgumentParser parser) {
    }

    @Override
    protected void doExecute(ClientAppSettings settings, Namespace ns, Authenticator.Clients clients) throws IOException {
        // If the client returns an Iterable that is not a Collection, toJson copies it into a list
        // before serializing.
        mOutput.println(toJson(clients.getMetadataClient().get(ReadRequest.forSPubSandboxes())));
    }
}
