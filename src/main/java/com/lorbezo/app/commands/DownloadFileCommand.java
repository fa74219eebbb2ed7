package com.lorbezo.app.commands;

import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.CommonArguments;
import com.lorbezo.app.DownloadFileService;
import com.lorbezo.app.RescaleClientApplicationException;
import com.lorbezo.app.util.Authenticator;
import com.lorbezo.platform.client.AuthenticatedMetadataClient;
import com.lorbezo.platform.client.api.model.Run;
import com.lorbezo.platform.client.requests.ReadRequest;
import com.lorbezo.platform.util.ConditionPoller;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import net.sourceforge.argparse4j.ext.java7.PathArgumentType;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.Namespace;

/** Downloads one file of a running job, or the selected outputs of a completed job; prints the local paths as JSON. */
public class DownloadFileCommand extends CredentialedCommand {
    private final PrintStream mOutput;

    public DownloadFileCommand(Authenticator authenticator, PrintStream output) {
        super(authenticator);
        mOutput = output;
    }

    @Override
    public String getName() {
        return "download-file";
    }

    @Override
    protected void doExecute(ClientAppSettings settings, Namespace ns, Authenticator.Clients clients)
            throws IOException, InterruptedException {
        String jobId = ns.getString("job-id");
        Path output = ns.get("output");
        String remotePath = ns.getString("file-path");
        List<String> downloaded = new ArrayList<>();
        if (remotePath != null) {
            Path destination = output != null ? output : settings.getWorkingDir();
            if (Files.isDirectory(destination)) {
                destination = destination.resolve(Paths.get(remotePath).getFileName());
            }
            new DownloadFileService(clients.getMetadataClient(), clients.getStorageClient(), new ConditionPoller())
                    .downloadFileFromRunningJob(jobId, Optional.of(runId(clients.getMetadataClient(), jobId, ns.getString("run-id"))),
                            remotePath, destination);
            downloaded.add(destination.toAbsolutePath().toString());
        } else {
            Path outputDir = output != null ? output : settings.getWorkingDir();
            for (File f : initializeApp(settings, clients).downloadFilesForJob(jobId, outputDir, true, fileFilter(ns))) {
                downloaded.add(f.getAbsolutePath());
            }
        }
        mOutput.println(toJson(downloaded));
    }

    /** The given run, or the job's only active run; otherwise a message for the user. */
    private static String runId(AuthenticatedMetadataClient client, String jobId, String runId) {
        if (runId != null) {
            return runId;
        }
        Iterator<Run> runs = client.get(ReadRequest.forActiveJobRuns(jobId)).iterator();
        if (!runs.hasNext()) {
            throw new RescaleClientApplicationException("No active run",
                    String.format("Job %s has no active run; --file-path fetches a file of a running job.", jobId));
        }
        Run run = runs.next();
        if (runs.hasNext()) {
            throw new RescaleClientApplicationException("Multiple active runs",
                    String.format("Job %s has more than one active run; choose one with --run-id.", jobId));
        }
        return run.getExternalId();
    }

    @Override
    protected void doConfigureParser(ArgumentParser parser) {
        CommonArguments.jobId(parser).required(true);
        parser.addArgument("-o", "--output-path")
                .dest("output")
                .type(new PathArgumentType())
                .help("Where to download to (default: the working folder)");
        parser.addArgument("--file-path")
                .dest("file-path")
                .help("The path of one file of the running job to download, relative to its work folder");
        parser.addArgument("-r", "--run-id")
                .dest("run-id")
                .help("With --file-path: the run to download from (default: the job's only active run)");
        CommonArguments.fileFilter(parser);
        CommonArguments.fileExclude(parser);
        CommonArguments.fileSearch(parser);
    }
}
