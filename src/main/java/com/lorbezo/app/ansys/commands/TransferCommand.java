/*
 * Moves files between the local working directory and the platform for one job, with the
 * direction, context, file list, exclusions and staging path all taken from RSM_HPC_* entries in
 * the environment. doExecute picks one of three paths. Uploading inputs zips the matching local
 * files, uploads the zip encrypted, registers it as a remote input file and stores its id in the
 * job properties. Downloading fetches either live files from a running cluster or stored output
 * files of the job. An upload in the CANCEL context uploads each matching file, then asks every
 * cluster of the job to pull the files and polls those tasks. Both download paths skip any target
 * that resolves outside the working directory.
 */
package com.lorbezo.app.ansys.commands;

import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.ClientAppUtil;
import com.lorbezo.app.ansys.FileReference;
import com.lorbezo.app.ansys.JobProperties;
import com.lorbezo.app.ansys.StagingPath;
import com.lorbezo.app.ansys.TargetedFiles;
import com.lorbezo.app.util.Authenticator;
import com.lorbezo.app.util.ZipBuilder;
import com.lorbezo.platform.client.AuthenticatedMetadataClient;
import com.lorbezo.platform.client.RescaleApiException;
import com.lorbezo.platform.client.api.model.ClusterReference;
import com.lorbezo.platform.client.api.model.ClusterTaskStatus;
import com.lorbezo.platform.client.api.model.DownloadFileTaskSettings;
import com.lorbezo.platform.client.api.model.InputFile;
import com.lorbezo.platform.client.api.model.JobStatus;
import com.lorbezo.platform.client.api.model.LiveRunFile;
import com.lorbezo.platform.client.api.model.RemoteInputFile;
import com.lorbezo.platform.client.api.model.RemoteObject;
import com.lorbezo.platform.client.api.model.RemoteObjectType;
import com.lorbezo.platform.client.api.model.SavedDownloadFileTaskSettings;
import com.lorbezo.platform.client.api.model.SavedRemoteObject;
import com.lorbezo.platform.client.requests.CreateRequest;
import com.lorbezo.platform.client.requests.ReadRequest;
import com.lorbezo.platform.transfer.BasicTransferStatusCollection;
import com.lorbezo.platform.transfer.StorageClient;
import com.lorbezo.platform.transfer.models.EncryptionKey;
import com.lorbezo.platform.transfer.models.TransferStatus;
import com.lorbezo.platform.transfer.models.UploadKey;
import com.lorbezo.platform.transfer.models.UploadSettings;
import com.lorbezo.platform.transfer.models.UploadedFile;
import com.lorbezo.platform.util.UniqueFilePathGenerator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sourceforge.argparse4j.inf.Namespace;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransferCommand extends AnsysCommand {

    private static final Logger LOG = LoggerFactory.getLogger(TransferCommand.class);

    /**
     * Maps the RSM_HPC_FILEDIRECTION text to a constant, and the match is exact and
     * case-sensitive.
     */
    enum Direction {
        UPLOAD("UPLOAD"),
        DOWNLOAD("DOWNLOAD");

        private final String mValue;

        Direction(String value) {
            mValue = value;
        }

        /**
         * Scans every constant and compares its stored text with the input. A missing variable
         * passes null here, which matches nothing, so the call throws IllegalArgumentException
         * with the message ending in "null".
         */
        public static Direction fromValue(String value) {
            for (Direction direction : values()) {
                if (direction.mValue.equals(value)) {
                    return direction;
                }
            }
            throw new IllegalArgumentException("Unrecognized transfer direction: " +
                    value);
        }
    }

    /**
     * Maps the RSM_HPC_FILECONTEXT text to a constant using the same exact-match rule as
     * Direction.
     */
    enum Context {
        CANCEL("CANCEL"),
        INPUTS("INPUTS"),
        INQUIRE("INQUIRE"),
        OUTPUTS("OUTPUTS");

        private final String mValue;

        Context(String value) {
            mValue = value;
        }

        public static Context fromValue(String value) {
            for (Context context : values()) {
                if (context.mValue.equals(value)) {
                    return context;
                }
            }
            throw new IllegalArgumentException("Unrecognized transfer context: " +
                    value);
        }
    }

    public TransferCommand(Authenticator authenticator, PrintStream output) {
        super(authenticator, output);
    }

    /**
     * The environment supplies every RSM_HPC_* value read in doExecute, and workingDir is the root
     * for all local matching, zipping and downloads.
     */
    public TransferCommand(Authenticator authenticator,
                           PrintStream output,
                           Map<String, String> environment,
                           Path workingDir) {
        super(authenticator, output, environment, workingDir);
    }

    @Override
    public String getName() {
        return "rsm-transfer";
    }

    /**
     * The branches are checked in order. Any DOWNLOAD whose context is not INQUIRE on an
     * unfinished job goes to downloadOutputs, and that includes INPUTS and CANCEL. An UPLOAD with
     * INQUIRE or OUTPUTS reaches the final else and throws.
     */
    @Override
    protected void doExecute(ClientAppSettings settings, Namespace namespace,
                             Authenticator.Clients clients) throws
            IOException, InterruptedException {
        Direction direction = Direction.fromValue(
                mEnvironment.get("RSM_HPC_FILEDIRECTION"));
        Context context = Context.fromValue(mEnvironment.get("RSM_HPC_FILECONTEXT"));
        TargetedFiles targetedFiles = new TargetedFiles(
                mEnvironment.get("RSM_HPC_FILELIST"),
                mEnvironment.get("RSM_HPC_FILEEXCLUDE"));

        // Job properties are read from the working directory. They supply the job id for downloads
        // and cluster uploads, and uploadInputs writes the new input file id into them.
        JobProperties jobProperties = new JobProperties(mWorkingDir);

        if (Direction.UPLOAD == direction && Context.INPUTS == context) {
            uploadInputs(clients.getStorageClient(),
                    clients.getStorageSettings(),
                    clients.getMetadataClient(),
                    jobProperties, targetedFiles);
        } else if (Direction.DOWNLOAD == direction) {
            // Because of short-circuit evaluation, the job status is fetched only when the context
            // is INQUIRE. A completed job falls through to downloading its stored outputs.
            if (Context.INQUIRE == context &&
                    !isJobCompleted(clients.getMetadataClient(),
                            jobProperties.getJobId())) {
                downloadLiveContent(clients.getMetadataClient(),
                        targetedFiles,
                        new StagingPath(mEnvironment.get("RSM_HPC_STAGING")),
                        jobProperties.getJobId());
            } else {
                downloadOutputs(clients.getStorageClient(),
                        clients.getMetadataClient(),
                        targetedFiles,
                        jobProperties.getJobId());
            }
        } else if (Direction.UPLOAD == direction && Context.CANCEL == context) {
            uploadToRunningCluster(clients.getStorageClient(),
                    clients.getStorageSettings(),
                    clients.getMetadataClient(),
                    targetedFiles,
                    new StagingPath(mEnvironment.get("RSM_HPC_STAGING")),
                    jobProperties.getJobId());
        } else {
            throw new IllegalArgumentException(String.format("Unexpected direction: %s, context: %s " +
                    "combo.", direction, context));
        }
    }

    /**
     * Uploads each matching file once, then handles each cluster of the job in turn: it creates
     * one download task per file and waits for those tasks before moving to the next cluster. The
     * worst-case wait is therefore fifteen minutes times the number of clusters.
     */
    private void uploadToRunningCluster(
            StorageClient storageClient,
            UploadSettings storageSettings,
            AuthenticatedMetadataClient metadataClient,
            TargetedFiles targetedFiles,
            StagingPath stagingPath,
            String jobId) throws InterruptedException, IOException {
        Collection<File> filesToUpload = getMatchingLocalFiles(targetedFiles);
        Collection<InputFile> inputFiles = uploadFiles(storageClient,
                storageSettings,
                metadataClient,
                filesToUpload);

        for (ClusterReference cluster :
                metadataClient.get(ReadRequest.forJobClusterReferences(jobId))) {
            Collection<String> taskIds = sendFileToCluster(metadataClient,
                    stagingPath, inputFiles, cluster.getId());
            waitForCompletion(metadataClient, cluster.getId(), taskIds);
        }
    }

    /**
     * Polls the still-running tasks every five seconds until none remain or the deadline passes.
     * Tasks that have not finished by then are only logged as an error, with no exception thrown.
     * The deadline is checked before each refresh, so after the last sleep the loop can end
     * without polling again.
     */
    private void waitForCompletion(
            AuthenticatedMetadataClient metadataClient,
            String clusterId,
            Collection<String> taskIds)
            throws InterruptedException {
        Collection<String> runningTasks = taskIds;
        // 1000 * 60 * 15 = 900000 ms, which is fifteen minutes and fits easily in an int before
        // widening to long.
        long timeout = System.currentTimeMillis() + 1000 * 60 * 15;
        while (System.currentTimeMillis() < timeout) {
            runningTasks = refreshRunningTasks(metadataClient,
                    runningTasks, clusterId);
            if (runningTasks.isEmpty()) {
                break;
            }
            Thread.sleep(5000);
        }
        if (!runningTasks.isEmpty()) {
            mAnsysLogger.error("The following tasks did not complete: %s", runningTasks);
        }
    }

    /**
     * Builds a new list instead of modifying the input. A task whose status comes back terminal is
     * dropped and logged at debug level whatever that status is, so a failed download counts as
     * finished here.
     */
    private Collection<String> refreshRunningTasks(
            AuthenticatedMetadataClient metadataClient,
            Collection<String> runningTasks,
            String clusterId) {
        List<String> activeTasks = new ArrayList<>();
        for (String taskId : runningTasks) {
            ClusterTaskStatus.Status terminalStatus =
                    getTerminalStatus(metadataClient.get(
                            ReadRequest.forClusterTaskStatuses(clusterId, taskId)));
            if (terminalStatus.isTerminal()) {
                mAnsysLogger.debug("Cluster: %s, task: %s reached a" +
                        " terminal state. Status: %s", clusterId, taskId, terminalStatus);
            } else {
                activeTasks.add(taskId);
            }
        }
        return activeTasks;
    }

    /**
     * Starts one cluster download task per uploaded file and returns the task ids in the same
     * order as the files. The destination is the file name mapped into the staging path on the
     * cluster, normalized by FilenameUtils with unixSeparator set to true. That normalization
     * collapses "." and ".." segments and writes forward slashes.
     */
    private Collection<String> sendFileToCluster(
            AuthenticatedMetadataClient metadataClient,
            StagingPath remotePath,
            Collection<InputFile> inputFiles,
            String clusterId) {
        List<String> taskIds = new ArrayList<>();
        for (InputFile inputFile : inputFiles) {
            String destination = FilenameUtils.normalize(
                    remotePath.toClusterPath(
                            Paths.get(inputFile.getFileName())
                    ).toString(), true);
            SavedDownloadFileTaskSettings task =
                    metadataClient.create(CreateRequest.forClusterTask(clusterId,
                            new DownloadFileTaskSettings(inputFile, destination),
                            SavedDownloadFileTaskSettings.class));
            mAnsysLogger.debug("Requesting cluster download. Cluster: %s," +
                            " File: %s, Task: %s, Destination: %s",
                    clusterId, inputFile.getId(), task.getTaskId(), destination);
            taskIds.add(task.getTaskId());
        }
        return taskIds;
    }

    /**
     * Returns the status of the first terminal entry in the task's status history. An empty
     * history, or one with no terminal entry, yields NOT_STARTED, and the caller keeps the task
     * only when the returned status is not terminal.
     */
    private ClusterTaskStatus.Status getTerminalStatus(
            Iterable<ClusterTaskStatus> statuses) {
        for (ClusterTaskStatus status : statuses) {
            if (status.isTerminal()) {
                return status.getStatus();
            }
        }
        return ClusterTaskStatus.Status.NOT_STARTED;
    }

    /**
     * Walks the working directory recursively. visitFile is called for files, not directories, so
     * only files are tested against the filter. Each path is relativized first, so the matcher
     * sees something like "sub/a.dat" rather than an absolute path, and the File is then rebuilt
     * under the working directory.
     */
    private Collection<File> getMatchingLocalFiles(
            final TargetedFiles targetedFiles) throws IOException {
        final List<File> localFiles = new ArrayList<>();

        Files.walkFileTree(mWorkingDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
                Path relativePath = mWorkingDir.relativize(file);
                if (targetedFiles.matches(relativePath)) {
                    localFiles.add(new File(mWorkingDir.toFile(), relativePath.toString()));
                }
                return FileVisitResult.CONTINUE;
            }
        });
        return localFiles;
    }

    /**
     * Each file gets its own fresh encryption key and a unique storage name, while the registered
     * remote object keeps the plain base name from file.getName(). The returned input files follow
     * the iteration order of the given collection.
     */
    private Collection<InputFile> uploadFiles(StorageClient storageClient,
                                              UploadSettings storageSettings,
                                              AuthenticatedMetadataClient metadataClient,
                                              Collection<File> files)
            throws InterruptedException {
        List<InputFile> inputFiles = new ArrayList<>();

        for (File file : files) {
            // The unique name is generated from the whole path string of the file, not just its
            // base name.
            String filename = createUniqueFilename(file.toString());

            EncryptionKey encryptionKey = new EncryptionKey();
            UploadKey destination = storageSettings.makeKey(filename);
            UploadedFile uploadedFile = storageClient.uploadInStorage(file,
                    destination,
                    encryptionKey
            );

            SavedRemoteObject response =
                    metadataClient.create(CreateRequest.forRemoteObject(new RemoteObject()
                            .withFileKey(destination)
                            .withEncryptionKey(encryptionKey.b64Encoded())
                            .withFileName(file.getName())
                            .withType(RemoteObjectType.INPUT_FILE)
                            .withIsUploaded(true)
                            .withFileChecksums(uploadedFile.getCheckSums())
                            .withDecryptedSize(uploadedFile.getDecryptedSize())));

            mAnsysLogger.debug("Uploaded %s. RemoteObject ID: %s",
                    file, response.getId());

            inputFiles.add(RemoteInputFile.fromRemoteObject(response));
        }
        return inputFiles;
    }

    /**
     * Combines the job's status entries through ClientAppUtil.getFullJobStatus, and only COMPLETED
     * counts as finished.
     */
    private boolean isJobCompleted(
            AuthenticatedMetadataClient metadataClient,
            String jobId) {
        JobStatus jobStatus = ClientAppUtil.getFullJobStatus(
                metadataClient.get(ReadRequest.forJobStatuses(jobId)));
        return jobStatus.getStatus() == JobStatus.Code.COMPLETED;
    }

    /**
     * Lists every file of the job, keeps those whose relative output path matches the filter, and
     * starts a download for each into the same relative path under the working directory.
     * waitForCompletionOrThrow then blocks until all the collected transfers end and raises if
     * they fail.
     */
    private void downloadOutputs(
            StorageClient storageClient,
            AuthenticatedMetadataClient metadataClient,
            PathMatcher targetedFiles,
            String jobId) throws InterruptedException {

        BasicTransferStatusCollection transferCollection = new BasicTransferStatusCollection();
        for (RemoteObject obj : metadataClient.get(ReadRequest.forJobFiles(jobId))) {
            Path relativePath = Paths.get(obj.relativeOutputPath(false));
            if (targetedFiles.matches(relativePath)) {
                File localPath = new File(mWorkingDir.toFile(), relativePath.toString());
                // A stored relative path such as "../x" would land outside the working directory,
                // so that entry is skipped with a warning instead of being written.
                if (!isInsideWorkingDir(localPath)) {
                    mAnsysLogger.warn("Skipping completed file %s: %s is outside %s",
                            obj.getKey(), localPath, mWorkingDir);
                    continue;
                }
                mAnsysLogger.debug("Downloading completed file %s to %s",
                        obj.getKey(), localPath);
                TransferStatus transferStatus = storageClient.startDownload(localPath,
                        obj.getKey(),
                        new EncryptionKey(obj.getEncryptionKey()));
                transferCollection.add(transferStatus);
            }
        }
        transferCollection.waitForCompletionOrThrow();
    }

    /**
     * Sends one live-file query per filter. Each cluster path is mapped back through the staging
     * path to a relative local path and re-checked against the full matcher, because a wildcard
     * query returns every file. A file returned by two overlapping filters is downloaded twice,
     * and the second write replaces the first.
     */
    private void downloadLiveContent(
            AuthenticatedMetadataClient metadataClient,
            TargetedFiles targetedFiles,
            StagingPath stagingPath, String jobId) throws IOException {
        for (String filter : getFilters(targetedFiles)) {
            for (LiveRunFile file :
                    metadataClient.get(
                            ReadRequest.forLiveRunFiles(jobId, "1", filter))) {
                Path relativePath = stagingPath.toLocalPath(Paths.get(file.getFilePath()));
                if (targetedFiles.matches(relativePath)) {
                    File localPath = new File(mWorkingDir.toFile(),
                            relativePath.toString());
                    if (!isInsideWorkingDir(localPath)) {
                        mAnsysLogger.warn("Skipping live cluster file %s: %s is outside %s",
                                file.getFilePath(), localPath, mWorkingDir);
                        continue;
                    }
                    mAnsysLogger.debug("Downloading live cluster file %s to %s",
                            file.getFilePath(), localPath);
                    // FileUtils.openOutputStream creates any missing parent directories and
                    // truncates an existing file, so a local copy from an earlier run is
                    // overwritten.
                    try (OutputStream output =
                                 new BufferedOutputStream(
                                         FileUtils.openOutputStream(localPath))) {
                        metadataClient.writeRawGetTo(file.getResourcePath(), output);
                    } catch (RescaleApiException e) {
                        mAnsysLogger.warn("Unable to download %s to %s (%s)",
                                file.getResourceUrl(), localPath, e);
                        // Removes the partly written file so that a failed live download leaves no
                        // truncated copy behind, and the loop then goes on to the next file. An
                        // IOException from opening or writing the file is not caught here and ends
                        // the whole download.
                        localPath.delete();
                    }
                }
            }
        }
    }

    /**
     * Makes both paths absolute and normalized before comparing them. Path.startsWith compares
     * whole name components, so with a base of /work, /work2/a is outside and /work/sub/../../x
     * normalizes to /x, which is also outside. The base directory itself is rejected because a
     * file cannot be written over it. Symbolic links are not resolved by normalize.
     */
    private boolean isInsideWorkingDir(File localPath) {
        Path base = mWorkingDir.toAbsolutePath().normalize();
        Path target = localPath.toPath().toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * A wildcard in any include collapses the queries into a single one with the filter "", which
     * the caller then narrows with matches. Without a wildcard there is one query per include, and
     * no includes means no live queries at all.
     */
    private List<String> getFilters(TargetedFiles targetedFiles) {
        if (targetedFiles.anyIncludeContainsWildcard()) {
            return Arrays.asList("");
        }
        List<String> filters = new ArrayList<>();
        for (FileReference fileReference : targetedFiles.getIncludes()) {
            filters.add(fileReference.toString());
        }
        return filters;
    }

    /**
     * Builds the zip in the working directory under a unique name, uploads it encrypted, registers
     * it as an input file and records its id. The finally block deletes the local zip whether the
     * build, upload or registration succeeded or threw.
     */
    private void uploadInputs(
            StorageClient storageClient,
            UploadSettings storageSettings,
            AuthenticatedMetadataClient metadataClient,
            JobProperties jobProperties,
            PathMatcher targetedFiles) throws IOException, InterruptedException {
        String filename = createUniqueFilename("rsm-input.zip");
        File inputZip = new File(mWorkingDir.toFile(), filename);
        try {
            new ZipBuilder(mWorkingDir).withFilter(
                    targetedFiles).build(inputZip);

            EncryptionKey encryptionKey = new EncryptionKey();
            UploadKey destination = storageSettings.makeKey(filename);
            UploadedFile file = storageClient.uploadInStorage(inputZip,
                    destination,
                    encryptionKey
            );

            SavedRemoteObject response =
                    metadataClient.create(CreateRequest.forRemoteObject(new RemoteObject()
                            .withFileKey(destination)
                            .withEncryptionKey(encryptionKey.b64Encoded())
                            .withFileName(file.getFilename())
                            .withType(RemoteObjectType.INPUT_FILE)
                            .withIsUploaded(true)
                            .withFileChecksums(file.getCheckSums())
                            .withDecryptedSize(file.getDecryptedSize())));

            // The id of the registered zip is stored in the job properties loaded from the working
            // directory.
            jobProperties.setInputFileId(response.getId());
        } finally {
            inputZip.delete();
        }
    }

    private String createUniqueFilename(String filename) {
        return UniqueFilePathGenerator.generate(filename);
    }
}
