/*
 * Command "create" reads a JSON settings file and builds an SPubClientApp from it, the metadata
 * and storage clients, any attached files and an optional project name. It runs the app to get a
 * sandbox and prints the sandbox as JSON. With --automatic, the same app then packages and
 * publishes the software at the chosen visibility. addVisibilityArgument is shared with
 * TilePublishCommand, so both commands accept the same --visibility option.
 */
package com.lorbezo.app.spub.commands.tile;

import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.commands.CredentialedCommand;
import com.lorbezo.app.spub.SPubClientApp;
import com.lorbezo.app.spub.commands.sandbox.SandboxCommand;
import com.lorbezo.app.util.Authenticator;
import com.lorbezo.platform.client.api.model.SPubSandbox;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Scanner;

import net.sourceforge.argparse4j.ext.java7.PathArgumentType;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.Namespace;

public class TileCreateCommand extends CredentialedCommand {

    private final PrintStream mOutput;

    public TileCreateCommand(Authenticator authenticator, PrintStream output) {
        super(authenticator);
        mOutput = output;
    }

    @Override
    public String getName() {
        return "create";
    }

    @Override
    protected void doConfigureParser(ArgumentParser parser) {
        // The path type rejects a settings path at parse time if it is missing, not a regular file
        // or unreadable, so doExecute passes ns.get("settings") on without further checks.
        parser.addArgument("-s", "--settings")
                .dest("settings")
                .required(true)
                .type(new PathArgumentType().verifyExists().verifyIsFile().verifyCanRead())
                .help("The JSON settings file of the software to publish");
        SandboxCommand.addFileArguments(parser, false);
        parser.addArgument("--project")
                .dest("project")
                .help("The name of the project to assign the sandbox to");
        parser.addArgument("--automatic")
                .dest("automatic")
                .action(Arguments.storeTrue())
                .help("Package and publish the software once it is installed");
        addVisibilityArgument(parser);
    }

    @Override
    protected void doExecute(ClientAppSettings settings, Namespace ns, Authenticator.Clients clients) throws IOException, InterruptedException {
        // storeTrue sets automatic to false when the flag is absent, so getBoolean returns a
        // non-null value to unbox.
        boolean automatic = ns.getBoolean("automatic");
        String visibility = ns.getString("visibility");
        SPubClientApp app = new SPubClientApp(clients.getMetadataClient(), ns.get("settings"),
                ns.getList("files"), ns.getList("file-ids"), settings, new Scanner(System.in),
                clients.getStorageClient(), clients.getStorageSettings())
                .withProjectName(ns.getString("project"));

        SPubSandbox sandbox = app.run(automatic, visibility);
        // The sandbox JSON is printed before packaging starts, so it is still output when
        // packageAndPublish later throws.
        mOutput.println(toJson(sandbox));
        if (automatic) {
            app.packageAndPublish(visibility);
        }
    }

    /**
     * Package-private so TilePublishCommand can register the identical option; when it is not
     * given, it reads as "private".
     */
    static void addVisibilityArgument(ArgumentParser parser) {
        parser.addArgument("--visibility")
                .dest("visibility")
                .setDefault("private")
                .help("The visibility of the published software version (default: private)");
    }
}
