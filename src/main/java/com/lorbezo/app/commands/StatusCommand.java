package com.lorbezo.app.commands;

import com.lorbezo.app.ClientApp;
import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.CommonArguments;
import com.lorbezo.app.logging.ConsoleLog;
import com.lorbezo.app.util.Authenticator;
import com.lorbezo.platform.client.api.model.JobStatus;

import java.io.IOException;

import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.Namespace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusCommand extends CredentialedCommand {
    private static final Logger CONSOLE_LOG = LoggerFactory.getLogger(ConsoleLog.NAME);

    public StatusCommand(Authenticator authenticator) {
        super(authenticator);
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
        JobStatus status = app.fullStatus(jobId);
        if (status.getStatusReason() == null) {
            CONSOLE_LOG.info("Job {}: Status - {}", jobId, status.getStatus().getStatus());
        } else {
            CONSOLE_LOG.info("Job {}: Status - {} ({})", jobId, status.getStatus().getStatus(), status.getStatusReason());
        }

        Integer hours = ns.getInt("server-load");
        if (hours != null) {
            CONSOLE_LOG.info(toJson(app.serverLoad(jobId, hours)));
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
