// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.requests;

import com.lorbezo.platform.client.api.model.DeveloperAnalysis;
import com.lorbezo.platform.client.api.model.DeveloperAnalysisVersion;
import com.lorbezo.platform.client.api.model.Desktop;
import com.lorbezo.platform.client.api.model.Job;
import com.lorbezo.platform.client.api.model.JobForPersistentCluster;
import com.lorbezo.platform.client.api.model.JobPostModel;
import com.lorbezo.platform.client.api.model.RemoteObject;
import com.lorbezo.platform.client.api.model.SPubPackage;
import com.lorbezo.platform.client.api.model.SPubSandbox;
import com.lorbezo.platform.client.api.model.SPubSandboxPostModel;
import com.lorbezo.platform.client.api.model.SavedRemoteObject;
import com.lorbezo.platform.client.api.model.TransferDirection;

import java.util.HashMap;
import java.util.Map;

/** A POST; Void replies give null. */
public final class CreateRequest<T> extends ApiRequest<T> {
    private CreateRequest(String path, Object body, Class<T> replyType) {
        super(path, body, replyType);
    }

    public static CreateRequest<SavedRemoteObject> forRemoteObject(RemoteObject remoteObject) {
        return new CreateRequest<>("files/", remoteObject, SavedRemoteObject.class);
    }

    public static CreateRequest<Job> forJob(JobPostModel job) {
        return new CreateRequest<>("jobs/", job, Job.class);
    }

    public static CreateRequest<Void> toSubmitJob(String jobId) {
        return toSubmitJob(jobId, false);
    }

    public static CreateRequest<Void> toSubmitJob(String jobId, boolean waiveSla) {
        return new CreateRequest<>("jobs/" + jobId + "/submit/", Map.of("waiveSla", waiveSla), Void.class);
    }

    public static CreateRequest<Void> toSubmitJobToCluster(JobForPersistentCluster job) {
        return new CreateRequest<>("clusters/" + job.getClusterId() + "/jobs/", job, Void.class);
    }

    public static CreateRequest<Void> toStopJob(String jobId) {
        return new CreateRequest<>("jobs/" + jobId + "/stop/", null, Void.class);
    }

    public static CreateRequest<Void> toSuspendJob(String jobId) {
        return new CreateRequest<>("jobs/" + jobId + "/suspend/", null, Void.class);
    }

    public static CreateRequest<Void> toResumeJob(String jobId) {
        return new CreateRequest<>("jobs/" + jobId + "/resume/", null, Void.class);
    }

    public static CreateRequest<Desktop> forDesktop(Desktop desktop) {
        return new CreateRequest<>("desktops/", desktop, Desktop.class);
    }

    /** The reply is the settings echoed back with their "taskId". */
    public static <S> CreateRequest<S> forClusterTask(String clusterId, Object settings, Class<S> replyType) {
        return new CreateRequest<>("clusters/" + clusterId + "/tasks/", settings, replyType);
    }

    public static CreateRequest<DeveloperAnalysis> forDeveloperAnalysis(DeveloperAnalysis analysis) {
        return new CreateRequest<>("developer/analyses/", analysis, DeveloperAnalysis.class);
    }

    public static CreateRequest<DeveloperAnalysisVersion> forDeveloperAnalysisVersion(String analysisId, DeveloperAnalysisVersion version) {
        return new CreateRequest<>("developer/analyses/" + analysisId + "/versions/", version, DeveloperAnalysisVersion.class);
    }

    public static CreateRequest<SPubSandbox> forSPubSandbox(SPubSandboxPostModel sandbox) {
        return new CreateRequest<>("spub/sandboxes/", sandbox, SPubSandbox.class);
    }

    public static CreateRequest<SPubPackage> forPackage(SPubPackage sPubPackage) {
        return new CreateRequest<>("spub/packages/", sPubPackage, SPubPackage.class);
    }

    public static CreateRequest<Void> toJobProjectAssignment(String companyCode, String jobId, String projectId) {
        return new CreateRequest<>("companies/" + companyCode + "/jobs/" + jobId + "/project-assignment/",
                Map.of("projectId", projectId), Void.class);
    }

    public static CreateRequest<Void> forAccessRecord(TransferDirection direction, String name, long bytes, String userAgent) {
        Map<String, Object> body = new HashMap<>();
        body.put("direction", direction);
        body.put("name", name);
        body.put("bytes", bytes);
        body.put("userAgent", userAgent);
        return new CreateRequest<>("access-records/", body, Void.class);
    }

    public static CreateRequest<Void> forErrorReport(String message, String logger, String throwable, Map<String, String> mdc) {
        Map<String, Object> body = new HashMap<>();
        body.put("message", message);
        body.put("logger", logger);
        body.put("throwable", throwable);
        body.put("mdc", mdc);
        return new CreateRequest<>("error-reports/", body, Void.class);
    }
}
