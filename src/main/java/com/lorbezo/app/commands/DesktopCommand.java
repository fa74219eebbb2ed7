/*
 * Implements "desktop". It creates a desktop with the given options, then fetches connection
 * details for the id of the created desktop. It prints both as one JSON object.
 */
package com.lorbezo.app.commands;

import com.lorbezo.app.ClientApp;
import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.util.Authenticator;
import com.lorbezo.platform.client.api.model.Desktop;

import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.Namespace;

/** Creates a desktop and prints it with its connection details as JSON. */
public class DesktopCommand extends CredentialedCommand {
    private final PrintStream mOutput;

    public DesktopCommand(Authenticator authenticator, PrintStream output) {
        super(authenticator);
        mOutput = output;
    }

    @Override
    public String getName() {
        return "desktop";
    }

    @Override
    protected void doExecute(ClientAppSettings settings, Namespace ns, Authenticator.Clients clients)
            throws IOException, InterruptedException {
        ClientApp app = initializeApp(settings, clients);
        // Both options are optional. When they are absent, getString and getInt return null, and
        // that null is passed to the model unchanged.
        Desktop desktop = app.desktop(new Desktop()
                .withCoreType(ns.getString("core-type"))
                .withHours(ns.getInt("hours")));
        // A LinkedHashMap keeps "desktop" ahead of "connectionDetails" in the printed JSON.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("desktop", desktop);
        // The details are requested only after creation, because they need the id the platform
        // gave the desktop.
        result.put("connectionDetails", app.connectionDetails(desktop.getId()));
        mOutput.println(toJson(result));
    }

    @Override
    protected void doConfigureParser(ArgumentParser parser) {
        parser.addArgument("--core-type")
                .dest("core-type")
                .help("The desktop's core type");
        parser.addArgument("--hours")
                .dest("hours")
                .type(Integer.class)
                .help("How many hours the desktop runs");
    }
}
