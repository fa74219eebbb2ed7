/*
 * Sandbox subcommand "upload-file": it adds the file arguments to the inherited sandbox options,
 * then builds an SPubClientApp around the sandbox read from the arguments and uploads the listed
 * local files and file ids into it.
 */
package com.lorbezo.app.spub.commands.sandbox;

import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.spub.SPubClientApp;
import com.lorbezo.app.util.Authenticator;

import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.Namespace;

public class SandboxUploadFileCommand extends SandboxCommand {

    public SandboxUploadFileCommand(Authenticator authenticator) {
        super(authenticator);
    }

    @Override
    public String getName() {
        return "upload-file";
    }

    @Override
    protected void doConfigureParser(ArgumentParser parser) {
        super.doConfigureParser(parser);
        addFileArguments(parser, true);
    }

    @Override
    protected void doExecute(ClientAppSettings settings, Namespace ns, Authenticator.Clients clients) throws InterruptedException {
        // The "files" and "file-ids" keys must match the dest names that addFileArguments
        // registers, or the lists read here come back null.
        new SPubClientApp(clients.getMetadataClient(), readSandbox(ns, clients), ns.getList("files"), ns.getList("file-ids"),
                settings, clients.getStorageClient(), clients.getStorageSettings()).uploadFilesToSandbox();
    }
}
