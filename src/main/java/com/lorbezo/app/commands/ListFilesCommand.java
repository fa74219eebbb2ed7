/*
 * Implements "list-files". It prints as JSON the files of one run of a job, either the run given
 * by --run-id or the one the app picks. It turns the app's two run-selection failures into
 * messages telling the user what to do.
 */
package com.lorbezo.app.commands;

import com.lorbezo.app.ClientApp;
import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.CommonArguments;
import com.lorbezo.app.RescaleClientApplicationException;
import com.lorbezo.app.util.Authenticator;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Optional;

import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.Namespace;

/** Prints the files of a running job's run as JSON. */
public class ListFilesCommand extends CredentialedCommand {
    private final PrintStream mOutput;

    public ListFilesCommand(Authenticator authenticator, PrintStream output) {
        super(authenticator);
        mOutput = output;
    }

    @Override
    public String getName() {
        return "list-files";
    }

    @Override
    protected void doExecute(ClientAppSettings settings, Namespace ns, Authenticator.Clients clients)
            throws IOException, InterruptedException {
        ClientApp app = initializeApp(settings, clients);
        String jobId = ns.getString("job-id");
        try {
            // With no --run-id an empty Optional is passed, and the app must settle on a single
            // active run.
            mOutput.println(toJson(app.listFilesForJob(jobId, Optional.ofNullable(ns.getString("run-id")))));
        } catch (ClientApp.NoActiveRunException e) {
            throw new RescaleClientApplicationException("No active run",
                    String.format("Job %s has no active run, so it has no live files to list.", jobId));
        } catch (ClientApp.MultipleActiveRunsException e) {
            throw new RescaleClientApplicationException("Multiple active runs",
                    String.format("Job %s has more than one active run; choose one with --run-id.", jobId));
        }
    }

    @Override
    protected void doConfigureParser(ArgumentParser parser) {
        CommonArguments.jobId(parser).required(true);
        parser.addArgument("-r", "--run-id")
                .dest("run-id")
                .help("The run whose files to list (default: the job's only active run)");
    }
}
