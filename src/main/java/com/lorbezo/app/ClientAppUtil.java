/*
 * Builds the client used for file transfers, reads job status lists, zips input directories, and
 * syncs completed job output to local disk. listeningClient registers one backend factory per
 * storage type and may drop every thread count to 1 when a server flag is set. zipInputDir passes
 * each top-level entry to put, which walks the tree with its own stack and names each entry with
 * getZipEntryName. The output sync methods skip jobs that are not COMPLETED. They record each
 * download in a ".rescale" state file, one line per filter, so a repeated sync with the same
 * filter does nothing.
 */
package com.lorbezo.app;

import com.lorbezo.app.util.FileFilter;
import com.lorbezo.platform.client.AuthenticatedMetadataClient;
import com.lorbezo.platform.client.api.model.DjangoFlag;
import com.lorbezo.platform.client.api.model.Job;
import com.lorbezo.platform.client.api.model.JobStatus;
import com.lorbezo.platform.client.api.util.FlagUtils;
import com.lorbezo.platform.client.http.HttpClientFactory;
import com.lorbezo.platform.client.requests.ReadRequest;
import com.lorbezo.platform.proxy.ProxyCredentials;
import com.lorbezo.platform.transfer.StorageClient;
import com.lorbezo.platform.transfer.backend.StorageBackend;
import com.lorbezo.platform.transfer.backend.azure.AzureBackendFactory;
import com.lorbezo.platform.transfer.backend.azure.AzureTransferSettings;
import com.lorbezo.platform.transfer.backend.gcs.GcsBackendFactory;
import com.lorbezo.platform.transfer.backend.gcs.GcsTransferSettings;
import com.lorbezo.platform.transfer.backend.ibm.IbmBackendFactory;
import com.lorbezo.platform.transfer.backend.ibm.IbmTransferSettings;
import com.lorbezo.platform.transfer.backend.s3.S3BackendFactory;
import com.lorbezo.platform.transfer.backend.s3.S3TransferSettings;
import com.lorbezo.platform.transfer.creds.CredentialsRegistry;
import com.lorbezo.platform.transfer.manager.FileTransferManager;
import com.lorbezo.platform.transfer.models.BackendType;
import com.lorbezo.platform.transfer.settings.CompositeTransferSettings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientAppUtil {

    /**
     * Named logger for messages meant for the user's console rather than for class-level
     * diagnostics.
     */
    private final static Logger CONSOLE_LOG = LoggerFactory.getLogger("consoleLogger");

    /**
     * First field of a state-file line when a sync started but the download did not finish; a
     * later sync tries again.
     */
    private static final String INCOMPLETE_STRING = "inclomplete";
    private static final String COMPLETE_STRING   = "complete";

    /**
     * Lives inside each job's output directory and holds one "state, millis, filter" line per
     * filter that has been synced there.
     */
    private static final String SYNC_STATE_FILE = ".rescale";

    private ClientAppUtil() {}

    /**
     * Each backend factory serves as both the transfer listener and the backend factory for its
     * storage type, so S3, Azure, IBM and GCS get the same setup. By default there are 10 upload
     * threads, 2 download threads and 10 transfer threads.
     */
    public static StorageClient listeningClient(CredentialsRegistry credentialsRegistry,
                                                 ProxyCredentials proxyCreds,
                                                 AuthenticatedMetadataClient metadataClient) {
        S3BackendFactory s3BackendFactory =
                new S3BackendFactory(proxyCreds, false, credentialsRegistry.createAwsCredentials());
        AzureBackendFactory azureBackendFactory = new AzureBackendFactory.Builder(proxyCreds, credentialsRegistry.createAzureCredentials()).build();
        IbmBackendFactory ibmBackendFactory = new IbmBackendFactory.Builder()
                                                                   .withProxyCredentials(proxyCreds)
                                                                   .withHttpClient(HttpClientFactory.createAggressiveRetryingClient())
                                                                   .withRescaleApiClient(metadataClient)
                                                                   .build();
        GcsBackendFactory gcsBackendFactory = new GcsBackendFactory.Builder()
                                                                   .withProxyCredentials(proxyCreds)
                                                                   .withHttpClient(HttpClientFactory.createAggressiveRetryingClient())
                                                                   .withRescaleApiClient(metadataClient)
                                                                   .build();
        CompositeTransferSettings transferManagerSettings = new CompositeTransferSettings()
                .withProxyCredentials(proxyCreds)
                .withFileUploadThreads(10)
                .withFileDownloadThreads(2)
                .withTransferThreads(10)
                .withBackendSettings(BackendType.S3, new S3TransferSettings().withTransferListener(s3BackendFactory).withStorageBackendFactory(s3BackendFactory))
                .withBackendSettings(BackendType.AZURE, new AzureTransferSettings().withTransferListener(azureBackendFactory).withStorageBackendFactory(azureBackendFactory))
                .withBackendSettings(BackendType.IBM, new IbmTransferSettings().withTransferListener(ibmBackendFactory).withStorageBackendFactory(ibmBackendFactory))
                .withBackendSettings(BackendType.GCS, new GcsTransferSettings().withTransferListener(gcsBackendFactory).withStorageBackendFactory(gcsBackendFactory));

        // This runs before the backend and FileTransferManager are built from the settings, so
        // they use the final thread counts.
        setSingleThreadedTransfersIfEnabled(transferManagerSettings, metadataClient);

        StorageBackend storageBackend = transferManagerSettings.createBackendClient();
        FileTransferManager tm =
                new FileTransferManager(transferManagerSettings, storageBackend);

        return new StorageClient(tm, storageBackend);
    }

    /**
     * If the flag list cannot be fetched, the flag is read from whatever getFlagsQuietly returns.
     * Every count is set to 1 only when "single-threaded-transfers" is enabled.
     */
    private static void setSingleThreadedTransfersIfEnabled(CompositeTransferSettings transferSettings, AuthenticatedMetadataClient metadataClient) {
        List<DjangoFlag> flags = FlagUtils.getFlagsQuietly(metadataClient);
        if (DjangoFlag.getFlag("single-threaded-transfers", flags).isEnabled()) {
            CONSOLE_LOG.info("single-threaded-transfers flag is enabled");
            transferSettings.withFileUploadThreads(1)
                            .withFileDownloadThreads(1)
                            .withTransferThreads(1);
        }
    }

    /** Simply gets the JobStatus.Code from a list of JobStatuses
     *
     * This method assumes that the order goes from latest to oldest.
     */
    public static JobStatus.Code getLatestStatusCodeFromStatuses(Iterable<JobStatus> statuses) {
        // An empty list gives null, which becomes UNKNOWN instead of an exception.
        JobStatus status = getFullJobStatus(statuses);
        if (status == null) {
            return JobStatus.Code.UNKNOWN;
        }
        return status.getStatus();
    }

    /** Simply gets the JobStatus from a list of JobStatuses
     *
     * This method assumes that the order goes from latest to oldest.
     */
    public static JobStatus getFullJobStatus(Iterable<JobStatus> statuses) {
        // Only the first element is read, so the rest of the iterable is never walked.
        Iterator<JobStatus> iterator = statuses.iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        return iterator.next();
    }

    /** Zips the contents of the input directory provided.
     *
     * @param rootDir   The directory to zip. Entries are named relative to this directory.
     * @param exclude   A list of paths to exclude. A path is excluded when it equals one of these paths.
     * @param tempZip   A temp file to write the zip too as it builds.
     *
     * @throws IOException if the directory can't be listed
     */
    public static void zipInputDir(Path rootDir, List<Path> exclude, Path tempZip) throws IOException {
        // The directory stream is opened before the isDirectory check, so a path that cannot be
        // listed throws IOException from here.
        try(DirectoryStream<Path> files = Files.newDirectoryStream(rootDir)) {
            if(Files.isDirectory(rootDir)) {
                CONSOLE_LOG.info("Creating temporary encrypted zip at {}", tempZip.toAbsolutePath());
                // CREATE_NEW makes the call fail if tempZip already exists. That failure, and any
                // IOException from put, is rethrown as IllegalStateException, not IOException.
                try(OutputStream os = Files.newOutputStream(tempZip, StandardOpenOption.CREATE_NEW);
                        ZipArchiveOutputStream zip = new ZipArchiveOutputStream(new BufferedOutputStream(os))) {
                    // Only top-level entries come from here. put walks into any subdirectories,
                    // and every entry name is built relative to rootDir.
                    for (Path file : files) {
                        put(file, rootDir, zip, exclude);
                    }
                } catch (IOException e) {
                    CONSOLE_LOG.error("Failed to open the temp zip file.", e);
                    throw new IllegalStateException("Failed to setup the zip file for the job.", e);
                }

                finally {
                    CONSOLE_LOG.info("Finished writing encrypted file");
                }
            }
            else {
                CONSOLE_LOG.warn("The specified rootDir ({}) isn't a directory. Doing nothing.", rootDir);
            }
        }
    }

    /** Walks the given path with an explicit stack and writes it into the zip stream.
     *
     * @param pathToPut The file to add to, or if its a directory, all children to the zip.
     * @param workingDir The directory the zip entry names are made relative to.
     * @param zip The zip to write the file to
     * @param exclusions A list of paths to exclude. A path is skipped when it equals one of these paths.
     * @throws IOException If the zip file can't be written to.
     */
    private static void put(Path pathToPut, Path workingDir, ZipArchiveOutputStream zip, List<Path> exclusions) throws IOException {
        // An explicit stack gives a depth-first walk without recursion. Children are popped in the
        // reverse of the order the stream listed them.
        Stack<Path> files = new Stack<>();
        files.push(pathToPut);

        while(!files.isEmpty()) {
            Path f = files.pop();
            // Path.equals decides exclusion, so an excluded path must be built the same way as the
            // walk builds its paths (rootDir resolved with child names). An excluded directory
            // drops its whole subtree, because its children are never pushed.
            if(exclusions.contains(f)) {
                continue;
            }
            String path = getZipEntryName(f, workingDir);
            // isDirectory and isRegularFile follow symbolic links. An entry that is neither, such
            // as a dangling link, is skipped silently.
            if(Files.isDirectory(f)) {
                // A trailing "/" marks the entry as a directory in the archive, so empty
                // directories are kept. A blank name would only come from the working directory
                // itself.
                if(StringUtils.isNotBlank(path)) {
                    zip.putArchiveEntry(zip.createArchiveEntry(f.toFile(), path + "/"));
                    zip.closeArchiveEntry();
                }
                try(DirectoryStream<Path> children = Files.newDirectoryStream(f)) {
                    for(Path child : children) {
                        files.push(child);
                    }
                }
            } else if(Files.isRegularFile(f)) {
                zip.putArchiveEntry(zip.createArchiveEntry(f.toFile(), path));
                // The file bytes are streamed into the open entry. The entry must be closed before
                // the next putArchiveEntry.
                FileUtils.copyFile(f.toFile(), zip);
                zip.closeArchiveEntry();
            }
        }
    }

    /** Constructs a zip entry name from a given file.
     *
     * @param file The file to turn into the zip entry name, relative to the working directory.
     * @param workingDir The working directory which file appears in. This is the /path/to in /path/to/file.ext .
     */
    private static String getZipEntryName(Path file, Path workingDir) {
        // Example: workingDir /w and file /w/a/b.txt give relative "a/b.txt", path "a" and name
        // "b.txt", so the third branch returns "a/b.txt". For /w/c.txt the path part is blank, so
        // "c.txt" is returned.
        Path relativePath = workingDir.relativize(file);
        String path = FilenameUtils.normalize(FilenameUtils.getPathNoEndSeparator(relativePath.toString()), true);
        String name = file.getFileName().toString();

        if(StringUtils.isBlank(path)) {
            // This is a top level entry, so just return the file name as the path entry
            return name;
        } else if(StringUtils.isBlank(name)) {
            // This is a directory
            return path;
        } else {
            return relativePath.normalize().toString();
        }
    }

    /**
     * Syncs the output of every job, stopping after the job with the given id.
     */
    public static void syncAllJobOutputNewerThanJob(ClientApp app, String firstJobId, FileFilter filter, Path outputDir) throws InterruptedException, IOException {
        // Unlike syncJobOutput, each job always gets its own rescale_job_<id> subdirectory,
        // whether or not outputDir was given.
        if(outputDir == null) {
            outputDir = app.mSettings.getWorkingDir();
        }
        // Jobs are synced in the order the API returns them. The loop stops after syncing the job
        // whose id equals firstJobId. If that id never appears, every job is synced.
        for(Job job : app.getClient().get(ReadRequest.forAllJobs())) {
            Path jobOutputDir = createJobOutputDir(outputDir, job.getId());
            syncJobOutputFiles(app, job.getId(), filter, jobOutputDir);
            if(StringUtils.equals(job.getId(), firstJobId)) {
                return;
            }
        }
    }

    public static void syncJobOutput(ClientApp app, String jobId, FileFilter filter, Path outputDir) throws InterruptedException, IOException {
        // A directory the caller supplies is used as it is. The rescale_job_<id> subdirectory is
        // only added under the working-directory default.
        if(outputDir == null) {
            outputDir = createJobOutputDir(app.mSettings.getWorkingDir(), jobId);
        }
        syncJobOutputFiles(app, jobId, filter, outputDir);
    }

    private static void syncJobOutputFiles(ClientApp app, String job, FileFilter filter, Path outputDir) throws InterruptedException, IOException {
        CONSOLE_LOG.info("Syncing output files for job {}", job);
        File stateFile = outputDir.resolve(SYNC_STATE_FILE).toFile();

        String completionState = INCOMPLETE_STRING;
        List<String> state = new ArrayList<>();
        int lineIndex = -1;

        // Jobs that are not completed return before the try, so no state line is written for them.
        if(app.status(job) != JobStatus.Code.COMPLETED) {
            CONSOLE_LOG.info("Job {} has not completed", job);
            return;
        }

        try {
            if (stateFile.exists()) {
                state = FileUtils.readLines(stateFile, Charsets.UTF_8);

                int i = 0;
                for (String line : state) {
                    // The matching line is found by its ending, so the filter's toString() output
                    // must be stable between runs. Example: line "complete, 123, *.png" with
                    // filter text "*.png" sets completionState to "complete" through the comma
                    // regex.
                    if (StringUtils.endsWith(line, filter.toString())) {
                        completionState = line.replaceAll(",.*", "");
                        lineIndex = i;
                        break;
                    }
                    i++;
                }

                if(StringUtils.equals(completionState, COMPLETE_STRING)) {
                    CONSOLE_LOG.info("Job {} is already synced", job);
                    // Returning here still runs the finally block, which rewrites the same line as
                    // complete with a new timestamp.
                    return;
                }
            }

            app.downloadFilesForJob(job, outputDir.toAbsolutePath(), false, filter);
            // This is set only after the download returns. If the download throws, the finally
            // block records the attempt as incomplete.
            completionState = COMPLETE_STRING;
        } finally {
            String stateLineString = String.format("%s, %d, %s", completionState, System.currentTimeMillis(), filter.toString());
            // A filter with no line yet is appended after a line separator. When the file does not
            // exist, the file is created holding only that line.
            if(lineIndex == -1) {
                if(stateFile.exists()) {
                    FileUtils.writeStringToFile(stateFile, System.lineSeparator() + stateLineString, true);
                } else {
                    FileUtils.writeStringToFile(stateFile, stateLineString);
                }
            } else {
                // Only the matched line is replaced. The whole file is then rewritten from the
                // lines read earlier.
                state.set(lineIndex, stateLineString);
                FileUtils.writeStringToFile(stateFile, String.join(System.lineSeparator(), state));
            }
        }
    }

    private static Path createJobOutputDir(Path parent, String job) {
        return parent.resolve(String.format("rescale_job_%s", job));
    }
}
