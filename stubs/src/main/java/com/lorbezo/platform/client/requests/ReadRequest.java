// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.requests;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorbezo.platform.client.api.model.AnalysisInfo;
import com.lorbezo.platform.client.api.model.ClusterReference;
import com.lorbezo.platform.client.api.model.ClusterSuspensionStatus;
import com.lorbezo.platform.client.api.model.ClusterTaskStatus;
import com.lorbezo.platform.client.api.model.ConnectionDetails;
import com.lorbezo.platform.client.api.model.CoreType;
import com.lorbezo.platform.client.api.model.DeveloperAnalysis;
import com.lorbezo.platform.client.api.model.DeveloperAnalysisVersion;
import com.lorbezo.platform.client.api.model.DjangoFlag;
import com.lorbezo.platform.client.api.model.Job;
import com.lorbezo.platform.client.api.model.JobStatus;
import com.lorbezo.platform.client.api.model.LiveRunFile;
import com.lorbezo.platform.client.api.model.PublisherSandboxStatus;
import com.lorbezo.platform.client.api.model.ReducedPayloadRemoteObject;
import com.lorbezo.platform.client.api.model.RemoteObject;
import com.lorbezo.platform.client.api.model.Run;
import com.lorbezo.platform.client.api.model.SPubIBTAnalysisMap;
import com.lorbezo.platform.client.api.model.SPubSandbox;
import com.lorbezo.platform.client.api.model.ServerLoadRequest;
import com.lorbezo.platform.client.api.model.UserProfile;
import com.lorbezo.platform.transfer.creds.StorageCredentials;
import com.lorbezo.platform.transfer.models.StorageSettings;
import com.lorbezo.platform.transfer.models.StorageSettingsId;
import com.lorbezo.platform.transfer.models.UploadSettings;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

/** A GET of one object. Lists are read with {@link Many}. */
public final class ReadRequest<T> extends ApiRequest<T> {

    private ReadRequest(String path, Class<T> replyType) {
        super(path, null, replyType);
    }

    /** A GET of a paged list; the reply type is the element type. */
    public static final class Many<T> extends ApiRequest<T> {
        private Many(String path, Class<T> elementType) {
            super(path, null, elementType);
        }
    }

    private static String withParam(String path, String name, String value) {
        return value == null || value.isEmpty() ? path : path + "?" + name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public static ReadRequest<UserProfile> forAuthenticatedUser() {
        return new ReadRequest<>("users/me/", UserProfile.class);
    }

    public static ReadRequest<UploadSettings> forUserStorageSettings() {
        return new ReadRequest<>("users/me/storage-settings/", UploadSettings.class);
    }

    public static ReadRequest<StorageCredentials> forStorageCredentials() {
        return new ReadRequest<>("users/me/storage-credentials/", StorageCredentials.class);
    }

    public static ReadRequest<StorageSettings> forStorageSettings(StorageSettingsId id) {
        return new ReadRequest<>("storage-settings/" + id.getId() + "/", StorageSettings.class);
    }

    public static Many<CoreType> forCoreTypes() {
        return new Many<>("coretypes/", CoreType.class);
    }

    public static Many<AnalysisInfo> forAnalyses() {
        return new Many<>("analyses/", AnalysisInfo.class);
    }

    public static Many<AnalysisInfo> forAnalysis(String code) {
        return new Many<>(withParam("analyses/", "code", code), AnalysisInfo.class);
    }

    public static Many<DjangoFlag> forFlags() {
        return new Many<>("flags/", DjangoFlag.class);
    }

    public static Many<Job> forAllJobs() {
        return new Many<>("jobs/", Job.class);
    }

    public static Many<JobStatus> forJobStatuses(String jobId) {
        return new Many<>("jobs/" + jobId + "/statuses/", JobStatus.class);
    }

    public static Many<Run> forJobRuns(String jobId) {
        return new Many<>("jobs/" + jobId + "/runs/", Run.class);
    }

    public static Many<Run> forActiveJobRuns(String jobId) {
        return new Many<>("jobs/" + jobId + "/runs/active/", Run.class);
    }

    public static Many<LiveRunFile> forLiveRunFiles(String jobId, String runId) {
        return forLiveRunFiles(jobId, runId, null);
    }

    /** An empty or null filter lists every file. */
    public static Many<LiveRunFile> forLiveRunFiles(String jobId, String runId, String filter) {
        return new Many<>(withParam("jobs/" + jobId + "/runs/" + runId + "/files/", "search", filter), LiveRunFile.class);
    }

    public static Many<ReducedPayloadRemoteObject> forJobResults(String jobId, Collection<UrlParam> params) {
        return new Many<>(UrlParam.appendTo("jobs/" + jobId + "/results/", params), ReducedPayloadRemoteObject.class);
    }

    public static Many<RemoteObject> forJobFiles(String jobId) {
        return new Many<>("jobs/" + jobId + "/files/", RemoteObject.class);
    }

    public static Many<ClusterReference> forJobClusterReferences(String jobId) {
        return new Many<>("jobs/" + jobId + "/clusters/", ClusterReference.class);
    }

    public static ReadRequest<ConnectionDetails> forJobConnectionDetails(String id) {
        return new ReadRequest<>("jobs/" + id + "/connection-details/", ConnectionDetails.class);
    }

    public static ReadRequest<ServerLoadRequest> forServerLoad(String jobId, int page, int hours) {
        return new ReadRequest<>("jobs/" + jobId + "/server-load/?page=" + page + "&hours=" + hours, ServerLoadRequest.class);
    }

    /** {"status": "PENDING"|"DONE", "result": ...} */
    public static ReadRequest<JsonNode> forTask(String token) {
        return new ReadRequest<>("tasks/" + token + "/", JsonNode.class);
    }

    public static Many<ClusterTaskStatus> forClusterTaskStatuses(String clusterId, String taskId) {
        return new Many<>("clusters/" + clusterId + "/tasks/" + taskId + "/statuses/", ClusterTaskStatus.class);
    }

    public static <T> ReadRequest<T> forClusterTaskResults(String clusterId, String taskId, Class<T> resultType) {
        return new ReadRequest<>("clusters/" + clusterId + "/tasks/" + taskId + "/results/", resultType);
    }

    public static Many<ClusterSuspensionStatus> forClusterSuspensionStatuses(String clusterId) {
        return new Many<>("clusters/" + clusterId + "/suspension-statuses/", ClusterSuspensionStatus.class);
    }

    public static ReadRequest<SPubIBTAnalysisMap> forSPubIBTAnalysesMap() {
        return new ReadRequest<>("spub/ibt-analyses/", SPubIBTAnalysisMap.class);
    }

    public static Many<DeveloperAnalysis> forDeveloperAnalysisByCode(String code) {
        return new Many<>(withParam("developer/analyses/", "code", code), DeveloperAnalysis.class);
    }

    public static Many<DeveloperAnalysisVersion> forDeveloperAnalysisVersions(String analysisId) {
        return new Many<>("developer/analyses/" + analysisId + "/versions/", DeveloperAnalysisVersion.class);
    }

    public static Many<SPubSandbox> forSPubSandboxes() {
        return new Many<>("spub/sandboxes/", SPubSandbox.class);
    }

    public static ReadRequest<SPubSandbox> forSPubSandbox(String id) {
        return new ReadRequest<>("spub/sandboxes/" + id + "/", SPubSandbox.class);
    }

    public static Many<PublisherSandboxStatus> forPublisherSandboxStatuses(String id) {
        return new Many<>("spub/sandboxes/" + id + "/statuses/", PublisherSandboxStatus.class);
    }
}
