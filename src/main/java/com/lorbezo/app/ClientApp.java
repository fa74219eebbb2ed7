/*
 * Takes a job from local input files to downloaded results. run asks the subclass for the job
 * model and gathers files: either each visible regular file in the working directory, or one zip
 * of it. It uploads them under a per-instance key prefix, attaches them to every analysis, then
 * saves and submits the job. It can also poll until completion and download outputs. mFiles and
 * mUniqueId are shared instance state, so every file added by addFile or by run is uploaded
 * together under the same Job-<id> prefix. The other public methods query status, list live run
 * files, gather server load through paged tasks, stop jobs and create desktops.
 */
package com.lorbezo.app;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lorbezo.app.logging.TransferProgressListener;
import com.lorbezo.app.util.FileFilter;
import com.lorbezo.app.util.JobResultsFetcher;
import com.lorbezo.platform.client.AuthenticatedMetadataClient;
import com.lorbezo.platform.client.RescaleApiException;
import com.lorbezo.platform.client.TaskPoller;
import com.lorbezo.platform.client.api.model.ConnectionDetails;
import com.lorbezo.platform.client.api.model.Desktop;
import com.lorbezo.platform.client.api.model.InputFile;
import com.lorbezo.platform.client.api.model.Job;
import com.lorbezo.platform.client.api.model.JobPostModel;
import com.lorbezo.platform.client.api.model.JobStatus;
import com.lorbezo.platform.client.api.model.LiveRunFile;
import com.lorbezo.platform.client.api.model.RemoteInputFile;
import com.lorbezo.platform.client.api.model.RemoteObject;
import com.lorbezo.platform.client.api.model.RemoteObjectType;
import com.lorbezo.platform.client.api.model.Run;
import com.lorbezo.platform.client.api.model.SavedRemoteObject;
import com.lorbezo.platform.client.api.model.ServerLoadRequest;
import com.lorbezo.platform.client.api.model.StoredFile;
import com.lorbezo.platform.client.api.model.TransferDirection;
import com.lorbezo.platform.client.api.model.UnsavedJobAnalysis;
import com.lorbezo.platform.client.api.util.AccessRecorder;
import com.lorbezo.platform.client.requests.CreateRequest;
import com.lorbezo.platform.client.requests.ReadRequest;
import com.lorbezo.platform.transfer.ProgressListener;
import com.lorbezo.platform.transfer.StorageClient;
import com.lorbezo.platform.transfer.TransferException;
import com.lorbezo.platform.transfer.models.AbstractTransferStatus;
import com.lorbezo.platform.transfer.models.EncryptionKey;
import com.lorbezo.platform.transfer.models.TransferStatus;
import com.lorbezo.platform.transfer.models.UploadKey;
import com.lorbezo.platform.transfer.models.UploadSettings;
import com.lorbezo.platform.transfer.models.UploadedFile;
import com.lorbezo.platform.transfer.utils.FilenameSanitizer;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ClientApp {
  private static final Logger LOG = LoggerFactory.getLogger(ClientApp.class);
  private static final Logger CONSOLE_LOG = LoggerFactory.getLogger("consoleLogger");
  private static final Logger PROGRESS_LOG = LoggerFactory.getLogger("progressBarLogger");
  /**
   * 1000 * 60 = 60 000 ms, so end-to-end polling checks status once a minute.
   */
  private static final int JOB_STATUS_POLL_INTERVAL = 1000 * 60;
  /**
   * 1000 * 60 * 5 = 300 000 ms, the five-minute limit serverLoad gives its tasks.
   */
  private static final long TASK_COMPLETION_TIMEOUT = 1000L * 60L * 5L;
  /**
   * The archive is written into the settings' temp dir under this name, not into the working dir.
   */
  private static final String ARCHIVE_FILE_NAME = "input.zip";
  /**
   * Resolved against the working dir, so end-to-end outputs land in <workingDir>/output/.
   */
  private static final String JOB_OUTPUT_DIR = "output/";


  private final AuthenticatedMetadataClient mClient;
  private final JobResultsFetcher mResultsEnumerator;
  private Path mInputFile;
  private List<Path> mFiles;
  /**
   * A random UUID made once per instance, so every upload from this instance shares one key
   * prefix.
   */
  private String mUniqueId;
  protected StorageClient mStorageClient;
  protected UploadSettings mStorageSettings;
  protected ClientAppSettings mSettings;
  /**
   * When true, run uploads the loose files found by findFiles instead of a single zip archive.
   */
  protected boolean mFilesOnly = false;

  public ClientApp(
      AuthenticatedMetadataClient client,
      JobResultsFetcher resultsEnumerator,
      Path inputFile,
      ClientAppSettings settings,
      StorageClient storageClient,
      UploadSettings storageSettings){

    // Kept absolute so that findFiles can compare it with the entries it lists from the working
    // directory.
    if (inputFile != null) {
      mInputFile = inputFile.toAbsolutePath();
    }
    mSettings = settings;
    mClient = client;
    mResultsEnumerator = resultsEnumerator;
    mFiles = new ArrayList<>();
    mStorageClient = storageClient;
    mStorageSettings = storageSettings;
    mUniqueId = UUID.randomUUID().toString();
  }

  protected List<Path> getFiles() {
    return mFiles;
  }

  protected Path getInputFile() {
    return mInputFile;
  }

  protected void addFile(Path file) {
    mFiles.add(file);
  }

  /**
   * Example: fileName input.zip with uniqueId abc gives the path Job-abc/input.zip, which
   * mStorageSettings turns into the key.
   */
  protected UploadKey getRemoteKey(String fileName, String uniqueId) {
      return mStorageSettings.makeKey(String.format("Job-%s/%s", uniqueId, fileName));
  }

  public void setFilesOnly(boolean filesOnly) {
      mFilesOnly = filesOnly;
  }

  public AuthenticatedMetadataClient getClient() {
    return mClient;
  }

  /**
   * Uploads mFiles in list order and registers one remote input-file object per upload. Each
   * object carries the key, the base64 encryption key, the checksums and the decrypted size. The
   * returned references keep the same order as the files.
   */
  private List<InputFile> uploadFiles(JobProgress status) throws InterruptedException {
    // One key is generated for the whole batch, so every object registered in this call records
    // the same encoded key.
    EncryptionKey ek = new EncryptionKey();
    List<InputFile> ids = new ArrayList<>();
    AccessRecorder recorder = new AccessRecorder(mClient, TransferDirection.UPLOAD, String.format("uploadFiles-%s", mFiles.size()), Version.userAgent());
    try {
      for (Path f : mFiles) {
        File file = f.toFile();
        // Checked before each file, so a stop request aborts between uploads; objects created for
        // earlier files have already been registered by then.
        status.throwIfStopped();
        UploadKey remoteKey = getRemoteKey(file.getName(), mUniqueId);
        CONSOLE_LOG.info("Uploading: {}", f);
        ProgressListener progressListener =
            TransferProgressListener.uploadListener(PROGRESS_LOG, file.getName());
        UploadedFile uploadedFile = mStorageClient.uploadInStorage(file, remoteKey, ek, progressListener);
        // The recorded size is the local file length, added only after that file's upload
        // returned.
        recorder.addTransferSize(file.length());
        SavedRemoteObject response =
            mClient.create(CreateRequest.forRemoteObject(new RemoteObject()
                .withFileKey(remoteKey)
                .withEncryptionKey(ek.b64Encoded())
                .withFileName(file.getName())
                .withType(RemoteObjectType.INPUT_FILE)
                .withIsUploaded(true)
                .withFileChecksums(uploadedFile.getCheckSums())
                .withDecryptedSize(uploadedFile.getDecryptedSize())));
        ids.add(RemoteInputFile.fromRemoteObject(response));
      }
    } finally {
      // In finally, so the recorder is closed even when an upload or registration throws.
      IOUtils.closeQuietly(recorder);
    }

    return ids;
  }

  /**
   * Steps run in this order: parse, collect files, upload, attach inputs, save, submit. Without
   * end-to-end it returns right after submission; with it, it blocks polling and then downloads
   * into output/ with overwrite on.
   */
  public final Job run(JobProgress status, FileFilter filter) throws IOException, InterruptedException {
    CONSOLE_LOG.info("Parsing Input Files");
    JobPostModel job = parseJobToJson();
    if (mFilesOnly) {
      mFiles.addAll(findFiles());
    }
    else {
      // Create zip file with input files to create a single input file.
      Path archivePath = mSettings.getTempDir().resolve(ARCHIVE_FILE_NAME);
      CONSOLE_LOG.info("Zipping Files");
      ClientAppUtil.zipInputDir(mSettings.getWorkingDir(), Arrays.asList(mInputFile, archivePath), archivePath);
      mFiles.add(archivePath);
      // Removal is deferred to JVM exit, so the archive stays in the temp dir for the rest of the
      // process.
      archivePath.toFile().deleteOnExit();
    }

    CONSOLE_LOG.info("Uploading Files");
    List<InputFile> inputFiles = uploadFiles(status);
    // Every analysis gets the same full list of uploaded files.
    for(UnsavedJobAnalysis ja : job.getJobAnalysisSet()) {
      ja.addInputFiles(inputFiles);
    }
    CONSOLE_LOG.info("Job: Saving Job");

    Job savedJob = mClient.create(CreateRequest.forJob(job));
    CONSOLE_LOG.info("Job {}: Saved", savedJob.getId());
    // The subclass receives the id as soon as the job is saved, before submission or any stop
    // check.
    saveJobId(savedJob.getId());

    // A stop request at this point leaves the job saved but not submitted.
    status.throwIfStopped();

    CONSOLE_LOG.info("Job {}: Submitting", savedJob.getId());
    // The waive-SLA setting is passed only on the normal submit path; cluster submission does not
    // take it.
    if (status.hasClusterId()) {
      status.submitToPersistentCluster(savedJob.getId());
    } else {
      status.submit(savedJob.getId(), mSettings.getWaiveSLA());
    }

    if (!mSettings.getEndToEnd()) {
      CONSOLE_LOG.info("Job {}: --end-to-end flag not set, polling should be done manually.", savedJob.getId());
      return savedJob;
    }
    CONSOLE_LOG.info("Job {}: Starting polling cycle", savedJob.getId());

    JobStatus.Code jobStatus;
    // The sleep comes first, so the first check happens a full interval after submission. The loop
    // exits only when the latest status is COMPLETED.
    do {
      Thread.sleep(JOB_STATUS_POLL_INTERVAL);
      jobStatus = status(savedJob.getId());
      CONSOLE_LOG.info("Job {}: Status - {}", savedJob.getId(), jobStatus.getStatus());
    } while (jobStatus != JobStatus.Code.COMPLETED);

    status.setFinished();
    CONSOLE_LOG.info("Job {}: Finished...", savedJob.getId());

    Path outputDirPath = mSettings.getWorkingDir().resolve(JOB_OUTPUT_DIR);

    downloadFilesForJob(savedJob.getId(), outputDirPath, true, filter);
    CONSOLE_LOG.info("Finished downloading files.");

    return savedJob;
  }

  protected abstract void saveJobId(String jobId);

  /**
   * Without an explicit run id, the job must have exactly one active run, or getOnlyRunId throws.
   */
  public Iterable<LiveRunFile> listFilesForJob(String jobId, Optional<String> runIdParam) {
    String runId = (runIdParam.isPresent()) ? runIdParam.get() : getOnlyRunId(jobId);
    return mClient.get(ReadRequest.forLiveRunFiles(jobId, runId));
  }

  /**
   * Thrown by getOnlyRunId when the job has no active run.
   */
  public static final class NoActiveRunException extends RuntimeException {
    private NoActiveRunException() {
      super();
    }
  }

  /**
   * Thrown by getOnlyRunId when the job has more than one active run.
   */
  public static final class MultipleActiveRunsException extends RuntimeException {
    private MultipleActiveRunsException() {
      super();
    }
  }

  /**
   * A 404 while reading active runs becomes an application exception that names the job, and other
   * API errors propagate unchanged. Exactly one run yields its external id; zero runs or two or
   * more raise the matching exception.
   */
  private String getOnlyRunId(String jobId) {
    Iterator<Run> runs;
    try {
      runs = mClient.get(ReadRequest.forActiveJobRuns(jobId)).iterator();
    } catch (RescaleApiException e) {
      if (e.getStatusCode() == 404) {
        throw new RescaleClientApplicationException(e.getMessage(), String.format("Job (%s) not found", jobId));
      } else {
        throw e;
      }
    }
    if (!runs.hasNext()) {
      throw new NoActiveRunException();
    }
    Run run = runs.next();
    if (runs.hasNext()) {
      throw new MultipleActiveRunsException();
    }
    return run.getExternalId();
  }
  
  /**
   * Downloads file associated with a given job id to the specified output directory
   * @param jobId - the ID of the job to fetch results for
   * @param outputDir - The directory to save outputs to
   * @param overwrite - Should we overwrite existing files
   * @param filter - Selects which files are downloaded
   */
  public List<File> downloadFilesForJob(String jobId, Path outputDir, boolean overwrite, FileFilter filter) throws InterruptedException, IOException {
    logOutputLocation(jobId, outputDir);
    // Per-run subdirectories are used only when the job has more than one run, so single-run
    // outputs sit directly under outputDir.
    boolean useRunSubdirectories = mClient.get(ReadRequest.forJobRuns(jobId)).count() > 1;
    List<TransferStatus> transferStatuses = new ArrayList<>();
    // Every download is started inside this loop and awaited afterwards in waitForDownloads, so
    // transfers can overlap.
    for (StoredFile ro : mResultsEnumerator.list(jobId, filter.getUrlParams())) {
        String relativeOutputPath = ro.relativeOutputPath(useRunSubdirectories);
        // Replace Windows unsupported ':' with '_' in path
        if (SystemUtils.IS_OS_WINDOWS) relativeOutputPath = relativeOutputPath.replaceAll(":", "_");
        File f = FilenameSanitizer.sanitize(outputDir.resolve(relativeOutputPath).toFile());

        // If the file exists and we don't want to overwrite existing files.
        if (!overwrite && f.exists()) {
          CONSOLE_LOG.info("Ignoring {}. It already exists", f);
          continue;
        }

        // Besides the URL params handed to the listing, the filter is also checked against the
        // local destination file; a rejected file is never started.
        if (!filter.accept(f)) {
          continue;
        }

        CONSOLE_LOG.info("Downloading {}", f);
        // Each download uses the encryption key recorded on its own stored object.
        TransferStatus transferStatus = mStorageClient.startDownload(f, ro.getKey(), new EncryptionKey(ro.getEncryptionKey()));
        transferStatus.addListener(
            TransferProgressListener.downloadListener(PROGRESS_LOG, ro.getFileName()));
        transferStatuses.add(transferStatus);
      }
      return waitForDownloads(jobId, transferStatuses);
  }

  /**
   * Waits for transfers in list order. A failure is logged and flagged rather than thrown at once,
   * so every transfer is awaited before one TransferException is raised. In that case the list of
   * successful files is not returned.
   */
  private List<File> waitForDownloads(String jobId, Collection<TransferStatus> transferStatuses)
      throws InterruptedException, IOException {
    boolean hasFailure = false;
    try (AccessRecorder recorder = new AccessRecorder(mClient, TransferDirection.DOWNLOAD,
        String.format("downloadFilesForJob-%s", jobId),
        Version.userAgent())) {
      List<File> files = new ArrayList<>(transferStatuses.size());
      for (TransferStatus status : transferStatuses) {
        status.waitForCompletion();
        if (wasSuccessful(status)) {
          File localFile = new File(status.getLocalPath());
          files.add(localFile);
          // Only successful downloads add to the recorded size, measured from the file on disk.
          recorder.addTransferSize(localFile.length());
        } else {
          CONSOLE_LOG.info("Failed to download {} ({})", status.getLocalPath(), status.getErrorMessage());
          hasFailure = true;
        }
      }
      if (hasFailure) {
        throw new TransferException("Failed to download some file(s).");
      }
      return files;
    }
  }

  /**
   * Any state except Failed counts as success, compared through the enum's string name.
   */
  private static boolean wasSuccessful(TransferStatus status) {
    return !AbstractTransferStatus.State.Failed.toString().equals(status.getState());
  }

  /**
   * Fetches every status record of the job and reduces them to the latest code.
   */
  public JobStatus.Code status(String jobId) {
    return ClientAppUtil.getLatestStatusCodeFromStatuses(mClient.get(ReadRequest.forJobStatuses(jobId)));
  }

  public JobStatus fullStatus(String jobId) {
    return ClientAppUtil.getFullJobStatus(mClient.get(ReadRequest.forJobStatuses(jobId)));
  }

  public ConnectionDetails connectionDetails(String jobId) {
    return mClient.get(ReadRequest.forJobConnectionDetails(jobId));
  }

  /**
   * A zero or negative hours value returns an empty list without any request. Otherwise one task
   * is requested per page, all are awaited within five minutes, and each task's node array is
   * flattened in page order.
   */
  public List<ObjectNode> serverLoad(String jobId, final int hours) throws InterruptedException {
    if (hours <= 0) {
      return Collections.emptyList();
    }

    List<String> taskIds = requestServerLoads(jobId, hours);

    TaskPoller poller = new TaskPoller(mClient);
    List<ObjectNode[]> taskResults = poller.waitForCompletion(taskIds, TASK_COMPLETION_TIMEOUT, ObjectNode[].class);

    List<ObjectNode> flattened = new ArrayList<>();
    for (ObjectNode[] page : taskResults) {
      flattened.addAll(Arrays.asList(page));
    }
    return flattened;
  }

  /**
   * The do-while always requests page 0 and re-reads the page count from each response. Example:
   * totalPages 3 requests pages 0, 1 and 2 and collects three tokens; totalPages 0 still yields
   * one token.
   */
  private List<String> requestServerLoads(String jobId, int hours) {
    List<String> taskIds = new ArrayList<>();

    ServerLoadRequest request = null;
    int page = 0;
    do {
      request = mClient.get(ReadRequest.forServerLoad(jobId, page, hours));
      taskIds.add(request.getToken());
      page++;
    } while (page < request.getTotalPages());

    return taskIds;
  }

  public void stop(String jobId) {
    mClient.create(CreateRequest.toStopJob(jobId));
  }

  public Desktop desktop(Desktop desktop) {
    return mClient.create(CreateRequest.forDesktop(desktop));
  }

  /**
   * Find all non hidden files in the current directory, excluding the supplied properties file
   * path.
   *
   * @return list of all useable files.
   */
  protected List<Path> findFiles() {
    Path cwd = mSettings.getWorkingDir();

    // Only regular files in the top level are kept, so subdirectories are skipped rather than
    // walked; the job input file and hidden files are left out. Order is whatever the directory
    // stream yields.
    try (DirectoryStream<Path> files = Files.newDirectoryStream(cwd,
        file -> Files.isRegularFile(file) && !file.equals(mInputFile) && !Files.isHidden(file))) {
      return StreamSupport
          .stream(files.spliterator(), false)
          .collect(Collectors.toList());
    } catch (IOException e) {
      // The IO error is rethrown unchecked, and since run calls this before uploading, nothing is
      // uploaded.
      CONSOLE_LOG.error("Failed to read the supporting job files.", e);
      throw new IllegalStateException("Can't read files for upload.", e);
    }
  }

  /**
   * run calls this first, before any file is collected or uploaded.
   */
  protected abstract JobPostModel parseJobToJson();

  /**
   * toAbsolutePath can throw SecurityException; it is only logged, and the download goes on.
   */
  private void logOutputLocation(String jobId, Path outputDir) {
    try {
      String outputDirFullPath = outputDir.toAbsolutePath().toString();
      CONSOLE_LOG.info("Job {}: Downloading files to {}", jobId, outputDirFullPath);
    } catch (SecurityException e) {
      LOG.warn("Unable to determine absolute path for: " + outputDir, e);
    }
  }

}
