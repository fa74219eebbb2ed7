/*
 * Implements "list-info": it prints the platform's core types and/or analyses as one JSON object.
 * Each list that is asked for costs one read through the metadata client.
 */
package com.lorbezo.app.commands;

import com.google.common.collect.Lists;
import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.util.Authenticator;
import com.lorbezo.platform.client.AuthenticatedMetadataClient;
import com.lorbezo.platform.client.requests.ReadRequest;

import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.Namespace;

/** Prints the platform's core types and/or analyses (both when no flag is given) as one JSON object. */
public class ListStaticInfoCommand extends CredentialedCommand {
    private final PrintStream mOutput;

    public ListStaticInfoCommand(Authenticator authenticator, PrintStream output) {
        super(authenticator);
        mOutput = output;
    }

    @Override
    public String getName() {
        return "list-info";
    }

    @Override
    protected void doExecute(ClientAppSettings settings, Namespace ns, Authenticator.Clients clients)
            throws IOException, InterruptedException {
        // Both flags use storeTrue, so when a flag is absent its value is false, not null.
        boolean coreTypes = ns.getBoolean("core-types");
        boolean analyses = ns.getBoolean("analyses");
        // When neither flag is given, both lists are shown; when both are given, the result is the
        // same.
        boolean all = !coreTypes && !analyses;
        AuthenticatedMetadataClient client = clients.getMetadataClient();
        // A LinkedHashMap keeps "coreTypes" ahead of "analyses" in the output.
        Map<String, Object> info = new LinkedHashMap<>();
        if (coreTypes || all) {
            // The returned Iterable is copied into a list so it is written as a JSON array under
            // its key.
            info.put("coreTypes", Lists.newArrayList(client.get(ReadRequest.forCoreTypes())));
        }
        if (analyses || all) {
            info.put("analyses", Lists.newArrayList(client.get(ReadRequest.forAnalyses())));
        }
        mOutput.println(toJson(info));
    }

    @Override
    protected void doConfigureParser(ArgumentParser parser) {
        parser.addArgument("-c", "--core-types")
                .dest("core-types")
                .action(Arguments.storeTrue())
                .help("List the core types");
        parser.addArgument("-a", "--analyses")
                .dest("analyses")
                .action(Arguments.storeTrue())
                .help("List the analyses");
    }
}
