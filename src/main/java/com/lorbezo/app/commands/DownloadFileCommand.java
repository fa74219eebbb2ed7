/*
 * Implements "download-file", which works in one of two modes chosen by --file-path. With a path,
 * one file is copied from a running job through DownloadFileService. Without one, the completed
 * job's outputs that pass the file filter are downloaded through the app. Either way, the local
 * absolute paths are printed as a JSON array.
 */
package com.lorbezo.app.commands;

import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.CommonArguments;
import com.lorbezo.app.DownloadFileService;
import com.lorbezo.app.util.Authenticator;
import com.lorbezo.platform.util.ConditionPoller;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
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
        // With no -o, files go to the working folder from the settings.
        Path output = ns.get("output") != null ? ns.get("output") : settings.getWorkingDir();
        String remotePath = ns.getString("file-path");
        List<String> downloaded = new ArrayList<>();
        // The glob, exclude and search options are ignored in the single-file mode.
        if (remotePath != null) {
            // If the output is an existing folder, the file keeps its remote base name; for
            // example, "out" and "logs/run.log" give "out/run.log". Otherwise the output path is
            // used as the file's path, even if it does not exist yet.
            Path destination = Files.isDirectory(output) ? output.resolve(Paths.get(remotePath).getFileName()) : output;
            // Without --run-id an empty Optional is passed, and the service picks the run.
            new DownloadFileService(clients.getMetadataClient(), clients.getStorageClient(), new ConditionPoller())
                    .downloadFileFromRunningJob(jobId, Optional.ofNullable(ns.getString("run-id")), remotePath, destination);
            // The destination path is recorded as computed here, not as reported by the service.
            downloaded.add(destination.toAbsolutePath().toString());
        } else {
            // Each file the app returns is listed with its absolute path, in the order returned.
            for (File f : initializeApp(settings, clients).downloadFilesForJob(jobId, output, true, fileFilter(ns))) {
                downloaded.add(f.getAbsolutePath());
            }
        }
        // Prints "[]" when nothing was downloaded.
        mOutput.println(toJson(downloaded));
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
