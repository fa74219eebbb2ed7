/*
 * Implements "status". It prints one line with the job's status, then, if --server-load is given,
 * the job's server load as JSON.
 */
package com.lorbezo.app.commands;

import com.lorbezo.app.ClientApp;
import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.CommonArguments;
import com.lorbezo.app.util.Authenticator;
import com.lorbezo.platform.client.api.model.JobStatus;

import java.io.IOException;
import java.io.PrintStream;

import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.Namespace;

public class StatusCommand extends CredentialedCommand {
    private final PrintStream mOutput;

    public StatusCommand(Authenticator authenticator, PrintStream output) {
        super(authenticator);
        mOutput = output;
    }

    @Override
    public String getName() {
        return "status";
    }

    @Override
    protected void doExecute(ClientAppSettings settings, Namespace ns, Authenticator.Clients clients)
            throws IOException, InterruptedException {
        ClientApp app = initializeApp(settings, clients);
        String jobId = ns.getString("job-id");
        // One full-status read gives both the status and its optional reason.
        JobStatus status = app.fullStatus(jobId);
        // The reason is added in parentheses only when it is not null; for example, "Job X: Status
        // - S (R)" instead of "Job X: Status - S".
        if (status.getStatusReason() == null) {
            mOutput.println(String.format("Job %s: Status - %s", jobId, status.getStatus().getStatus()));
        } else {
            mOutput.println(String.format("Job %s: Status - %s (%s)", jobId, status.getStatus().getStatus(), status.getStatusReason()));
        }

        // getInt returns null when --server-load is absent, which skips the second output. With
        // 24, for example, serverLoad(jobId, 24) is printed after the status line.
        Integer hours = ns.getInt("server-load");
        if (hours != null) {
            mOutput.println(toJson(app.serverLoad(jobId, hours)));
        }
    }

    @Override
    protected void doConfigureParser(ArgumentParser parser) {
        CommonArguments.jobId(parser).required(true);
        parser.addArgument("--server-load")
                .dest("server-load")
                .type(Integer.class)
                .help("Also show the job's server load over this many hours");
    }
}
