/*
 * Defines the contract for each subcommand: a name, a hook that adds its arguments to the parser,
 * and execution with the parsed Namespace and the shared settings.
 */
package com.lorbezo.app.commands;

import com.lorbezo.app.ClientAppSettings;

import java.io.IOException;

import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.Namespace;

public interface Command {
    String getName();

    void configureParser(ArgumentParser parser);

    void execute(ClientAppSettings settings, Namespace ns) throws IOException, InterruptedException;
}
