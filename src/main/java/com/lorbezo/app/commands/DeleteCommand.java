/*
 * Implements "delete": it removes the job named by the required job id. The confirmation goes to
 * the console logger, not to a standard-output stream.
 */
package com.lorbezo.app.commands;

import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.CommonArguments;
import com.lorbezo.app.logging.ConsoleLog;
import com.lorbezo.app.util.Authenticator;
import com.lorbezo.platform.client.requests.DeleteRequest;

import java.io.IOException;

import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.Namespace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteCommand extends CredentialedCommand {
    /**
     * Messages are logged under the name ConsoleLog.NAME.
     */
    private static final Logger CONSOLE_LOG = LoggerFactory.getLogger(ConsoleLog.NAME);

    public DeleteCommand(Authenticator authenticator) {
        super(authenticator);
    }

    @Override
    public String getName() {
        return "delete";
    }

    @Override
    protected void doExecute(ClientAppSettings settings, Namespace ns, Authenticator.Clients clients)
            throws IOException, InterruptedException {
        String jobId = ns.getString("job-id");
        // A platform error here surfaces through CredentialedCommand.execute, which turns it into
        // an application error.
        clients.getMetadataClient().delete(DeleteRequest.forJob(jobId));
        // Reached only if the delete call returned without throwing.
        CONSOLE_LOG.info("Job {}: Deleted", jobId);
    }

    @Override
    protected void doConfigureParser(ArgumentParser parser) {
        CommonArguments.jobId(parser).required(true);
    }
}
