/*
 * Implements "submit". It copies the flags onto the settings and builds a ScriptClientApp from the
 * job script. It then chooses progress tracking for either a standalone job or a persistent
 * cluster, and runs the app with the file filter. A JVM shutdown hook that stops the job is
 * registered only while the app runs.
 */
package com.lorbezo.app.commands;

import com.google.common.base.Strings;
import com.lorbezo.app.ClientApp;
import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.CommonArguments;
import com.lorbezo.app.JobProgress;
import com.lorbezo.app.ScriptClientApp;
import com.lorbezo.app.util.Authenticator;
import com.lorbezo.platform.client.AuthenticatedMetadataClient;

import java.io.IOException;
import java.io.PrintStream;

import net.sourceforge.argparse4j.ext.java7.PathArgumentType;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.Namespace;

public class SubmitCommand extends CredentialedCommand {
    private final PrintStream mOutput;

    public SubmitCommand(Authenticator authenticator, PrintStream output) {
        super(authenticator);
        mOutput = output;
    }

    @Override
    public String getName() {
        return "submit";
    }

    @Override
    protected void doExecute(ClientAppSettings settings, Namespace ns, Authenticator.Clients clients)
            throws IOException, InterruptedException {
        // These flags are set on the shared settings object before the app is built from it.
        settings.setEndToEnd(ns.getBoolean("end-to-end"));
        settings.setWaiveSLA(ns.getBoolean("waive-sla"));
        AuthenticatedMetadataClient client = clients.getMetadataClient();
        // The app prints the job id to this command's stream, unlike apps from initializeApp,
        // which use System.out.
        ClientApp app = new ScriptClientApp(client, ns.get("input-file"), settings,
                clients.getStorageClient(), clients.getStorageSettings(), mOutput);
        app.setFilesOnly(ns.getBoolean("files-only"));

        String clusterId = ns.getString("cluster-id");
        // A missing or empty --cluster-id means a standalone job.
        JobProgress progress = Strings.isNullOrEmpty(clusterId)
                ? JobProgress.createForStandaloneJob(client)
                : JobProgress.createJobProgressForPersistentCluster(client, clusterId);
        // Ctrl-C while the job is being submitted or polled stops the job.
        Thread stopOnExit = new Thread(progress::stop);
        // Registered before run so that a shutdown during submission or polling reaches
        // progress.stop.
        Runtime.getRuntime().addShutdownHook(stopOnExit);
        try {
            app.run(progress, fileFilter(ns));
        } finally {
            try {
                Runtime.getRuntime().removeShutdownHook(stopOnExit);
            } catch (IllegalStateException e) {
                // The JVM is already shutting down; the hook runs.
            }
        }
    }

    @Override
    protected void doConfigureParser(ArgumentParser parser) {
        // The file is checked during parsing to exist, to be a regular file and to be readable,
        // before any authentication happens.
        parser.addArgument("-i", "--input-file")
                .dest("input-file")
                .required(true)
                .type(new PathArgumentType().verifyExists().verifyIsFile().verifyCanRead())
                .help("The job script: #RESCALE_ lines set the job, the other lines are its command");
        parser.addArgument("-E", "--end-to-end")
                .dest("end-to-end")
                .action(Arguments.storeTrue())
                .help("Wait for the job to complete and download its outputs into output/");
        parser.addArgument("--waive-sla")
                .dest("waive-sla")
                .action(Arguments.storeTrue())
                .help("Waive the service level agreement of the submission");
        parser.addArgument("--files-only")
                .dest("files-only")
                .action(Arguments.storeTrue())
                .help("Upload the working folder's files one by one instead of as one zip");
        parser.addArgument("--cluster-id")
                .dest("cluster-id")
                .help("Submit the job to this persistent cluster");
        // These three calls register the dests that fileFilter(ns) reads when the command runs.
        CommonArguments.fileFilter(parser);
        CommonArguments.fileExclude(parser);
        CommonArguments.fileSearch(parser);
    }
}
