/*
 * Implements rsm-cancel: it takes the job id from the RSM_HPC_JOBID entry of the command's
 * environment, logs it at debug level and sends a stop-job create request through the metadata
 * client. It adds no arguments to the parser and prints nothing else.
 */
package com.lorbezo.app.ansys.commands;

import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.util.Authenticator;
import com.lorbezo.platform.client.requests.CreateRequest;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Map;

import net.sourceforge.argparse4j.inf.Namespace;

public class CancelCommand extends AnsysCommand {
    public CancelCommand(Authenticator authenticator, PrintStream output) {
        super(authenticator, output);
    }

    public CancelCommand(Authenticator authenticator, PrintStream output, Map<String, String> environment,
                         Path workingDir) {
        super(authenticator, output, environment, workingDir);
    }

    @Override
    public String getName() {
        return "rsm-cancel";
    }

    @Override
    protected void doExecute(final ClientAppSettings settings, final Namespace ns, final Authenticator.Clients clients)
            throws IOException, InterruptedException {
        // The id comes only from the environment map, so a missing entry yields null, which is
        // passed on to the stop request as it is.
        String jobId = mEnvironment.get("RSM_HPC_JOBID");
        mAnsysLogger.debug("Issuing stop request for job id: %s", jobId);
        clients.getMetadataClient().create(CreateRequest.toStopJob(jobId));
    }
}
