/*
 * Implements rsm-status. It reads the job id from RSM_HPC_JOBID, fetches the job's statuses
 * through the metadata client and reduces them with ClientAppUtil.getFullJobStatus. It then prints
 * a STATUS line followed by a single scheduler-style status word.
 */
package com.lorbezo.app.ansys.commands;

import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.ClientAppUtil;
import com.lorbezo.app.util.Authenticator;
import com.lorbezo.platform.client.api.model.JobStatus;
import com.lorbezo.platform.client.requests.ReadRequest;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Map;

import net.sourceforge.argparse4j.inf.Namespace;

public class StatusCommand extends AnsysCommand {
    public StatusCommand(Authenticator authenticator, PrintStream output) {
        super(authenticator, output);
    }

    public StatusCommand(Authenticator authenticator, PrintStream output, Map<String, String> environment,
                         Path workingDir) {
        super(authenticator, output, environment, workingDir);
    }

    @Override
    public String getName() {
        return "rsm-status";
    }

    @Override
    protected void doExecute(final ClientAppSettings settings, final Namespace ns, final Authenticator.Clients clients)
            throws IOException, InterruptedException {
        String jobId = mEnvironment.get("RSM_HPC_JOBID");
        JobStatus jobStatus = ClientAppUtil.getFullJobStatus(clients.getMetadataClient().get(ReadRequest.forJobStatuses(jobId)));
        mAnsysLogger.raw("STATUS");
        mAnsysLogger.raw(toLSFStatus(jobStatus));
    }

    /**
     * Maps a status to DONE, EXIT, RUN, PEND or UNKNOWN. Null and UNKNOWN give UNKNOWN, EXECUTING
     * and STOPPING both give RUN, and any code not tested here falls through to PEND.
     */
    private String toLSFStatus(JobStatus status) {
        if (status == null) {
            return "UNKNOWN";
        }
        if (status.getStatus() == JobStatus.Code.UNKNOWN) {
            return "UNKNOWN";
        }
        if (status.getStatus() == JobStatus.Code.COMPLETED) {
            // A completed job counts as DONE only when its reason is SUCCESS; for example,
            // COMPLETED with any other reason prints EXIT.
            return status.getStatusReason() == JobStatus.Reason.SUCCESS ? "DONE" : "EXIT";
        }
        if (status.getStatus() == JobStatus.Code.EXECUTING) {
            return "RUN";
        }
        if (status.getStatus() == JobStatus.Code.STOPPING) {
            return "RUN";
        }
        return "PEND";
    }
}
