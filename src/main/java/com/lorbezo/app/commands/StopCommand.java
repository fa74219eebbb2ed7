/*
 * Implements "stop": it asks the app to stop the named job and logs that the stop was requested.
 */
package com.lorbezo.app.commands;

import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.CommonArguments;
import com.lorbezo.app.logging.ConsoleLog;
import com.lorbezo.app.util.Authenticator;

import java.io.IOException;

import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.Namespace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StopCommand extends CredentialedCommand {
    private static final Logger CONSOLE_LOG = LoggerFactory.getLogger(ConsoleLog.NAME);

    public StopCommand(Authenticator authenticator) {
        super(authenticator);
    }

    @Override
    public String getName() {
        return "stop";
    }

    @Override
    protected void doExecute(ClientAppSettings settings, Namespace ns, Authenticator.Clients clients)
            throws IOException, InterruptedException {
        String jobId = ns.getString("job-id");
        // Uses an app with no input file from CredentialedCommand.initializeApp.
        initializeApp(settings, clients).stop(jobId);
        // Logged only after stop returns without throwing. It records the request, not that the
        // job has stopped.
        CONSOLE_LOG.info("Job {}: Stop requested", jobId);
    }

    @Override
    protected void doConfigureParser(ArgumentParser parser) {
        CommonArguments.jobId(parser).required(true);
    }
}
