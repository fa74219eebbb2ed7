/*
 * Command "publish" reads an existing sandbox through the inherited SandboxCommand arguments, then
 * packages and publishes it. Its --visibility option is the same one TileCreateCommand uses and
 * defaults to private.
 */
package com.lorbezo.app.spub.commands.tile;

import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.spub.SPubClientApp;
import com.lorbezo.app.spub.commands.sandbox.SandboxCommand;
import com.lorbezo.app.util.Authenticator;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Scanner;

import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.Namespace;

public class TilePublishCommand extends SandboxCommand {

    // The output is unused: SPubClientApp logs the publication to the console.
    public TilePublishCommand(Authenticator authenticator, PrintStream output) {
        super(authenticator);
    }

    @Override
    public String getName() {
        return "publish";
    }

    @Override
    protected void doConfigureParser(ArgumentParser parser) {
        super.doConfigureParser(parser);
        TileCreateCommand.addVisibilityArgument(parser);
    }

    @Override
    protected void doExecute(ClientAppSettings settings, Namespace ns, Authenticator.Clients clients) throws IOException, InterruptedException {
        // This constructor gets only the metadata client, the sandbox, the settings and a
        // standard-input Scanner. It gets no files and no storage client, unlike the create and
        // upload paths.
        SPubClientApp app = new SPubClientApp(clients.getMetadataClient(), readSandbox(ns, clients), settings, new Scanner(System.in));
        app.packageAndPublish(ns.getString("visibility"));
    }
}
