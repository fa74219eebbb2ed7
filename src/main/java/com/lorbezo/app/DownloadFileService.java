/*
 * Fetches a file from a running job in stages. It finds the job's only cluster, creates a cluster
 * task that uploads the file to remote storage under a fresh timestamped name, and polls that task
 * until its status is terminal. On success it reads the stored object's key and encryption key
 * from the task results and downloads it through the storage client with a progress logger. The
 * clock is injectable, so the remote object name can be predicted.
 */
package com.lorbezo.app;

import com.google.common.base.Supplier;
import com.lorbezo.app.logging.TransferProgressListener;
import com.lorbezo.platform.client.AuthenticatedMetadataClient;
import com.lorbezo.platform.client.RescaleApiException;
import com.lorbezo.platform.client.api.model.ClusterReference;
import com.lorbezo.platform.client.api.model.ClusterTaskStatus;
import com.lorbezo.platform.client.api.model.Run;
import com.lorbezo.platform.client.api.model.RunReference;
import com.lorbezo.platform.client.api.model.SavedRemoteObject;
import com.lorbezo.platform.client.api.model.UploadRemoteObjectTaskResults;
import com.lorbezo.platform.client.api.model.UploadRemoteObjectTaskSettings;
import com.lorbezo.platform.client.requests.CreateRequest;
import com.lorbezo.platform.client.requests.ReadRequest;
import com.lorbezo.platform.transfer.StorageClient;
import com.lorbezo.platform.transfer.models.EncryptionKey;
import com.lorbezo.platform.util.ConditionPoller;
import com.lorbezo.platform.util.InterruptibleSupplier;
import com.lorbezo.platform.util.PollingResult;

import java.io.File;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service layer to support various download operations.
 */
public class DownloadFileService {

    private static final Logger LOG = LoggerFactory.getLogger(DownloadFileService.class);

    /**
     * Named logger that receives transfer progress updates.
     */
    private static final Logger PROGRESS_LOG = LoggerFactory.getLogger("progressBarLogger");

    private final AuthenticatedMetadataClient mMetadataClient;

    private final StorageClient mStorageClient;

    private final ConditionPoller mConditionPoller;

    private final Supplier<Long> mClock;

    public DownloadFileService(AuthenticatedMetadataClient metadataClient, StorageClient storageClient,
                               ConditionPoller conditionPoller) {
        // Defaults to wall-clock time for naming remote objects.
        this(metadataClient, storageClient, conditionPoller, SYSTEM_CLOCK);
    }

    private static final Supplier<Long> SYSTEM_CLOCK = new Supplier<Long>() {
        @Override
        public Long get() {
            return System.currentTimeMillis();
        }
    };

    public DownloadFileService(AuthenticatedMetadataClient metadataClient, StorageClient storageClient,
                               ConditionPoller conditionPoller, Supplier<Long> clock) {
        mMetadataClient = Objects.requireNonNull(metadataClient);
        mStorageClient = Objects.requireNonNull(storageClient);
        mConditionPoller = Objects.requireNonNull(conditionPoller);
        mClock = Objects.requireNonNull(clock);
    }

    public void downloadFileFromRunningJob(String jobId,
                                           Optional<String> runId,
                                           String filePathToDownload,
                                           Path destination) throws InterruptedException {
        // Each stage depends on the one before it: the cluster id scopes task creation, polling
        // and the results lookup, and the results supply the storage key and encryption key.
        String clusterId = getSingleClusterForJob(jobId);
        String remoteObjectName = chooseRemoteObjectName(filePathToDownload);
        UploadRemoteObjectTaskSettings task = mMetadataClient.create(CreateRequest.forClusterTask(
            clusterId, new UploadRemoteObjectTaskSettings(getRunReference(jobId, runId), filePathToDownload, remoteObjectName),
            UploadRemoteObjectTaskSettings.class
        ));
        ClusterTaskStatus status = waitForClusterTask(clusterId, task);
        // Only ERROR is treated as a failure here. Any other terminal status goes on to read the
        // task results.
        if (status.getStatus().equals(ClusterTaskStatus.Status.ERROR)) {
            String userMessage =
                "Failed to upload the file from the cluster to remote storage" +
                    (StringUtils.isBlank(status.getDetails()) ? "." : ": " + status.getDetails());
            throw new RescaleClientApplicationException(
                status.toString(),
                userMessage);
        }
        UploadRemoteObjectTaskResults.Read results = mMetadataClient.get(ReadRequest.forClusterTaskResults(
            clusterId, task.getTaskId(), UploadRemoteObjectTaskResults.Read.class
        ));
        SavedRemoteObject createdObject = results.getRemoteObject();
        mStorageClient.download(
            destination.toFile(),
            createdObject.getKey(),
            new EncryptionKey(createdObject.getEncryptionKey()),
            TransferProgressListener.downloadListener(PROGRESS_LOG, filePathToDownload)
        );
    }

    private String getSingleClusterForJob(String jobId) {
        Iterator<ClusterReference> clusterRefs;
        try {
            // A 404 becomes a user-facing "does not exist" message. Every other API error is
            // rethrown unchanged.
            clusterRefs = mMetadataClient.get(ReadRequest.forJobClusterReferences(jobId)).iterator();
        } catch (RescaleApiException e) {
            if (e.getStatusCode() == 404) {
                throw new RescaleClientApplicationException(
                    e.getMessage(),
                    String.format("Job %s does not exist.", jobId)
                );
            }
            throw e;
        }
        if (!clusterRefs.hasNext()) {
            throw new RescaleClientApplicationException(
                String.format("Job %s has no cluster", jobId),
                String.format("Job %s has no cluster yet; try again once it is running.", jobId)
            );
        }
        String clusterId = clusterRefs.next().getId();
        // Jobs with more than one cluster are rejected, because the task must target a single
        // cluster.
        if (clusterRefs.hasNext()) {
            throw new RuntimeException("Not supported for jobs with more than one cluster");
        }
        return clusterId;
    }

    private RunReference getRunReference(String jobId, Optional<String> runIdParam) {
        String runId;
        // An explicit run id is used as given, without checking it. Without one, the job must have
        // exactly one active run.
        if (runIdParam.isPresent()) {
            runId = runIdParam.get();
        } else {
            Iterator<Run> runs = mMetadataClient.get(ReadRequest.forActiveJobRuns(jobId)).iterator();
            if (!runs.hasNext()) {
                throw new RuntimeException(String.format("Job (%s) has no run", jobId));
            }
            Run onlyRun = runs.next();
            if (runs.hasNext()) {
                throw new RuntimeException(String.format("Job (%s) has more than one run", jobId));
            }
            runId = onlyRun.getExternalId();
        }
        return new RunReference(jobId, runId);
    }

    /**
     * Example: "/work/out.log" becomes "download_<UTC yyyyMMdd_HHmmss>_out.log". UTC and
     * Locale.ROOT keep the timestamp independent of the machine's zone and locale. A new
     * SimpleDateFormat is made on each call because the class is not thread-safe.
     */
    private String chooseRemoteObjectName(String filePathToDownload) {
        Date now = new Date(mClock.get());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timestamp = dateFormat.format(now);
        String filename = new File(filePathToDownload).getName();
        return String.format("download_%s_%s", timestamp, filename);
    }

    private ClusterTaskStatus waitForClusterTask(final String clusterId, final UploadRemoteObjectTaskSettings task) throws InterruptedException {
        return mConditionPoller.waitForResult(
            new InterruptibleSupplier<PollingResult<ClusterTaskStatus>>() {
                @Override
                public PollingResult<ClusterTaskStatus> get() throws InterruptedException {
                    ReadRequest.Many<ClusterTaskStatus> request = ReadRequest.forClusterTaskStatuses(clusterId, task.getTaskId());
                    // Each poll re-reads every status for the task and returns the first terminal
                    // one. If none is terminal, it reports pending so the poller tries again.
                    for (ClusterTaskStatus status : mMetadataClient.get(request)) {
                        if (status.isTerminal()) {
                            return PollingResult.of(status);
                        }
                    }
                    return PollingResult.pending();
                }
            },
            mConditionPoller.baseLoggingMessages()
        );
    }

}
