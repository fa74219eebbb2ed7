/*
 * Implements rsm-submit, which turns the RSM_HPC_* environment into a new job and starts it.
 * doExecute builds an AnsysCluster from the environment and the checked core count, reads license
 * settings from the same map and takes the input file id from JobProperties in the working
 * directory. createJob then assembles a job with a single analysis. The job is created first, and
 * its returned id drives the submit request. Only after both calls return is the id printed and
 * written back through JobProperties, so if either call throws, setJobId is never reached.
 */
package com.lorbezo.app.ansys.commands;

import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.ansys.AnsysCluster;
import com.lorbezo.app.ansys.JobProperties;
import com.lorbezo.app.ansys.LicenseSettings;
import com.lorbezo.app.util.Authenticator;
import com.lorbezo.platform.api.model.EnvironmentVariableList;
import com.lorbezo.platform.client.api.model.JobPostModel;
import com.lorbezo.platform.client.api.model.RemoteInputFile;
import com.lorbezo.platform.client.api.model.SavedRemoteObject;
import com.lorbezo.platform.client.api.model.UnsavedJobAnalysis;
import com.lorbezo.platform.client.requests.CreateRequest;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.Namespace;

public class SubmitCommand extends AnsysCommand {
    public SubmitCommand(Authenticator authenticator, PrintStream output) {
        super(authenticator, output);
    }

    public SubmitCommand(Authenticator authenticator, PrintStream output, Map<String, String> environment,
                         Path workingDir) {
        super(authenticator, output, environment, workingDir);
    }

    @Override
    public String getName() {
        return "rsm-submit";
    }

    @Override
    protected void doConfigureParser(ArgumentParser parser) {
        // The flag defaults to false, so ns.getBoolean("lowPriority") gives false rather than null
        // when -l is absent.
        parser.addArgument("-l", "--lowpriority")
                .action(Arguments.storeTrue())
                .dest("lowPriority")
                .setDefault(false)
                .help("If set, the job is submitted with low-priority turned on");
        // No default is set, so ns.get("cores") is null when -c is absent, and getCoresPerSlot
        // then skips the check.
        parser.addArgument("-c", "--cores")
                .action(Arguments.store())
                .type(Integer.class)
                .dest("cores")
                .help("Used for validation. If set, the job must be submitted with this number of cores");
    }

    @Override
    protected void doExecute(final ClientAppSettings settings, final Namespace ns, final Authenticator.Clients clients)
            throws IOException, InterruptedException {
        // getCoresPerSlot runs while this builder chain is evaluated, so a core mismatch or an
        // unparsable RSM_HPC_CORES throws before any request is sent.
        AnsysCluster clusterDefinition = new AnsysCluster.Builder()
                .withJobType(mEnvironment.get("RSM_HPC_JOBTYPE"))
                .withVersion(mEnvironment.get("RSM_HPC_VERSION"))
                .withCommand(mEnvironment.get("RSM_HPC_COMMAND"))
                .withStagingDir(mEnvironment.get("RSM_HPC_STAGING"))
                .withCoreType(mEnvironment.get("RSM_HPC_PROTOCOL_OPTION1"))
                .withCoreCount(getCoresPerSlot(ns))
                .build();
        LicenseSettings licenseSettings = new LicenseSettings(mEnvironment);
        JobProperties jobProperties = new JobProperties(mWorkingDir);
        JobPostModel job = createJob(clusterDefinition, licenseSettings,
                new SavedRemoteObject(jobProperties.getInputFileId()),
                ns.getBoolean("lowPriority"));
        String jobId = clients.getMetadataClient().create(CreateRequest.forJob(job)).getId();
        clients.getMetadataClient().create(CreateRequest.toSubmitJob(jobId));
        mAnsysLogger.raw("Job <%s> has been sucessfully submitted.", jobId);
        jobProperties.setJobId(jobId);
    }

    private JobPostModel createJob(AnsysCluster cluster, LicenseSettings license, SavedRemoteObject inputFile, Boolean lowPriority) {
        UnsavedJobAnalysis jobAnalysis = new UnsavedJobAnalysis()
                .withCommand(cluster.getCommand())
                .withAnalysis(cluster.getAnalysis())
                .withHardware(cluster.getHardwareSettings())
                .withEnvironmentVariables(new EnvironmentVariableList(license.environmentVariables()))
                .withUseRescaleLicense(license.useRescaleLicense())
                .withInputFiles(Collections.singletonList(RemoteInputFile.fromRemoteObject(inputFile)));
        // An unset RSM_HPC_JOBNAME falls back to "rsm-job"; an empty value is kept as given.
        String jobName = mEnvironment.get("RSM_HPC_JOBNAME");
        if (jobName == null) {
            jobName = "rsm-job";
        }
        return new JobPostModel()
                .withJobAnalysisSet(Arrays.asList(jobAnalysis))
                .withName(jobName)
                .withLowPriority(lowPriority);
    }

    private int getCoresPerSlot(Namespace ns) {
        // Integer.parseInt throws NumberFormatException when RSM_HPC_CORES is unset or is not a
        // whole number.
        int cores = Integer.parseInt(mEnvironment.get("RSM_HPC_CORES"));
        Integer requiredCores = ns.get("cores");
        // requiredCores is unboxed for the comparison, so the values are compared as numbers. For
        // example, -c 8 with RSM_HPC_CORES=4 logs and throws "The number of cores must be set to
        // 8, was 4".
        if (null != requiredCores && requiredCores != cores) {
            String error = String.format("The number of cores must be set to %s, was %s", requiredCores, cores);
            mAnsysLogger.error(error);
            throw new IllegalArgumentException(error);
        }
        return cores;
    }
}
