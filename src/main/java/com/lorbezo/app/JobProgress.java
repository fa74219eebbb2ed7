package com.lorbezo.app;

import com.google.common.base.Strings;
import com.lorbezo.platform.client.AuthenticatedMetadataClient;
import com.lorbezo.platform.client.api.model.JobForPersistentCluster;
import com.lorbezo.platform.client.requests.CreateRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of the current status of a job being submitted. Allows jobs to be stopped.
 *
 */
public final class JobProgress {

    private static final Logger CONSOLE_LOG = LoggerFactory.getLogger("consoleLogger");

    private final AuthenticatedMetadataClient mClient;

    private final Object mLock = new Object();

    private boolean mStopRequested;

    private String mJobId;

    private final String mClusterId;

    private JobProgress(AuthenticatedMetadataClient client, String clusterId) {
        super();
        mClient = client;
        mStopRequested = false;
        mJobId = null;
        this.mClusterId = Strings.nullToEmpty(clusterId);
    }

    private JobProgress(AuthenticatedMetadataClient client) {
        this(client, "");
    }

    public static JobProgress createJobProgressForPersistentCluster(AuthenticatedMetadataClient client, String clusterId) {
        return new JobProgress(client, clusterId);
    }

    public static JobProgress createForStandaloneJob(AuthenticatedMetadataClient client) {
        return new JobProgress(client);
    }

    /**
     * Stops the job if it is running. It is safe to call this method
     * multiple times.
     */
    public void stop() {
        synchronized (this.mLock) {
            if (this.mJobId != null && !this.mStopRequested) {
                this.mClient.create(CreateRequest.toStopJob(mJobId));
                CONSOLE_LOG.info("Stop request for job {} was submitted successfully.", mJobId);
            }

            this.mStopRequested = true;
        }
    }

    void submit(String jobId, boolean waiveSLA) {
        synchronized (this.mLock) {
            if (hasJobBeenSubmitted()) {
                throw new IllegalStateException("Job has already been submitted");
            }

            if (!this.mStopRequested) {
                this.mClient.create(CreateRequest.toSubmitJob(jobId, waiveSLA));
                this.mJobId = jobId;
            }
        }
    }

    void submitToPersistentCluster(String jobId) {
        synchronized (this.mLock) {
            if (hasJobBeenSubmitted()) {
                throw new IllegalStateException("Job has already been submitted");
            }

            if (!this.mStopRequested) {

                final JobForPersistentCluster persistentClusterJob = new JobForPersistentCluster(jobId, mClusterId)
                        .withSubmit(true);

                this.mClient.create(CreateRequest.toSubmitJobToCluster(persistentClusterJob));
                this.mJobId = jobId;
            }
        }
    }

    /**
     * Should be called when the job does not need to be tracked any longer.
     * This ensures that we have a clean state after the job is completed.
     */
    void setFinished() {
        synchronized (this.mLock) {
            this.mJobId = null;
        }
    }

    /**
     * Throws an exception if the job has been stopped.
     */
    void throwIfStopped() {
        synchronized (this.mLock) {
            if (this.mStopRequested) {
                throw new StopRequestedException("Job was stopped.");
            }
        }
    }

    boolean hasClusterId() {
        return !mClusterId.isEmpty();
    }
    boolean hasJobBeenSubmitted() {
        return this.mJobId != null;
    }

}
