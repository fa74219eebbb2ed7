/*
 * Provides the shared base for sandbox subcommands: the required --sandbox-id argument, a sandbox
 * read, and a helper that builds a SPubClientApp from that sandbox. It also exposes the file
 * arguments that other spub commands reuse.
 */
package com.lorbezo.app.spub.commands.sandbox;

import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.commands.CredentialedCommand;
import com.lorbezo.app.spub.SPubClientApp;
import com.lorbezo.app.util.Authenticator;
import com.lorbezo.platform.client.api.model.SPubSandbox;
import com.lorbezo.platform.client.requests.ReadRequest;

import net.sourceforge.argparse4j.ext.java7.PathArgumentType;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.Namespace;

// A spub command acting on the sandbox named by --sandbox-id.
public abstract class SandboxCommand extends CredentialedCommand {

    protected SandboxCommand(Authenticator authenticator) {
        super(authenticator);
    }

    @Override
    protected void doConfigureParser(ArgumentParser parser) {
        // This replaces the subclass hook in CredentialedCommand. A subclass that overrides it
        // must call super to keep --sandbox-id.
        parser.addArgument("--sandbox-id")
                .dest("sandbox-id")
                .required(true)
                .help("The sandbox id");
    }

    protected static SPubSandbox readSandbox(Namespace ns, Authenticator.Clients clients) {
        // Each call does a fresh read of the sandbox through the metadata client.
        return clients.getMetadataClient().get(ReadRequest.forSPubSandbox(ns.getString("sandbox-id")));
    }

    protected static SPubClientApp app(ClientAppSettings settings, Namespace ns, Authenticator.Clients clients) {
        // Each call reads the sandbox again through readSandbox before it builds the app.
        return new SPubClientApp(clients.getMetadataClient(), readSandbox(ns, clients), settings);
    }

    // -f/--files (dest "files") and --file-ids (dest "file-ids"), shared with "spub tile create".
    public static void addFileArguments(ArgumentParser parser, boolean filesRequired) {
        // With nargs "+", each option takes at least one value when given. Only -f can be made
        // mandatory, through filesRequired. Every -f path is checked during parsing to exist as a
        // readable file.
        parser.addArgument("-f", "--files")
                .dest("files")
                .type(new PathArgumentType().verifyExists().verifyIsFile().verifyCanRead())
                .nargs("+")
                .required(filesRequired)
                .help("The paths of the files to upload to the sandbox");
        parser.addArgument("--file-ids")
                .dest("file-ids")
                .nargs("+")
                .help("The ids of files already on the platform to add to the sandbox");
    }
}
