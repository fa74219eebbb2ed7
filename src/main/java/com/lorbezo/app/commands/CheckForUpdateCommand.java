/*
 * Implements "check-for-update", which needs no credentials, so it implements Command directly. It
 * reads the update-descriptor URL and application id from the CliProperties singleton. It then
 * asks install4j's UpdateChecker for an entry newer than the running display version and prints
 * one line either way.
 */
package com.lorbezo.app.commands;

import com.install4j.api.update.UpdateChecker;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.RescaleClientApplicationException;
import com.lorbezo.app.Version;
import com.lorbezo.app.util.CliProperties;

import java.io.IOException;
import java.io.PrintStream;

import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.Namespace;

/** Tells whether a newer version of the program is out, from the updates.xml that cli.properties names. */
public class CheckForUpdateCommand implements Command {
    /**
     * The stream that receives the single result line.
     */
    private final PrintStream mOutput;

    public CheckForUpdateCommand(PrintStream output) {
        mOutput = output;
    }

    @Override
    public String getName() {
        return "check-for-update";
    }

    @Override
    public void configureParser(ArgumentParser parser) {
        // The command takes no options of its own.
        parser.description("Check whether a newer version of the Rescale CLI is available");
    }

    @Override
    public void execute(ClientAppSettings settings, Namespace ns) throws IOException, InterruptedException {
        CliProperties properties = CliProperties.getInstance();
        String url = properties.getProperty(CliProperties.Prop.INSTALL4J_UPDATES_XML_URL);
        String currentVersion = Version.displayVersion();
        UpdateDescriptorEntry entry;
        try {
            // The same currentVersion is compared here and shown in both messages. A null entry
            // from getPossibleUpdateEntry is treated as up to date.
            entry = UpdateChecker.getUpdateDescriptor(url,
                    properties.getProperty(CliProperties.Prop.INSTALL4J_APPLICATION_ID), currentVersion)
                    .getPossibleUpdateEntry();
        } catch (IOException e) {
            // A network or read failure becomes an application error that shows the URL.
            // Exceptions of other types pass through.
            throw new RescaleClientApplicationException(e.toString(),
                    String.format("Could not read the update information from %s: %s", url, e.getMessage()));
        }
        if (entry == null) {
            mOutput.println(String.format("The Rescale CLI is up to date (version %s).", currentVersion));
        } else {
            mOutput.println(String.format("A newer version of the Rescale CLI is available: %s (this is %s). Get it from %s",
                    entry.getNewVersion(), currentVersion, entry.getURL()));
        }
    }
}
