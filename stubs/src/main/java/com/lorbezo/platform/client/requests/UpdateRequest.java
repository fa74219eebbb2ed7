// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.requests;

import com.lorbezo.platform.client.api.model.DeveloperAnalysis;
import com.lorbezo.platform.client.api.model.DeveloperAnalysisVersion;

import java.util.List;
import java.util.Map;

/** Sent as PUT by client.update and as PATCH by client.partialUpdate. */
public final class UpdateRequest<T> extends ApiRequest<T> {
    private UpdateRequest(String path, Object body, Class<T> replyType) {
        super(path, body, replyType);
    }

    public static UpdateRequest<DeveloperAnalysis> forDeveloperAnalysis(DeveloperAnalysis analysis) {
        return new UpdateRequest<>("developer/analyses/" + analysis.getId() + "/", analysis, DeveloperAnalysis.class);
    }

    public static UpdateRequest<DeveloperAnalysisVersion> forDeveloperAnalysisVersion(DeveloperAnalysisVersion version) {
        return new UpdateRequest<>("developer/analysis-versions/" + version.getId() + "/", version, DeveloperAnalysisVersion.class);
    }

    /** The body carries the version's "visibility". */
    public static UpdateRequest<DeveloperAnalysisVersion> toPublishDeveloperAnalysisVersion(DeveloperAnalysisVersion version) {
        return new UpdateRequest<>("developer/analysis-versions/" + version.getId() + "/publish/", version, DeveloperAnalysisVersion.class);
    }

    public static UpdateRequest<Void> toAttachDesktopFiles(String sandboxId, List<String> fileIds) {
        return new UpdateRequest<>("spub/sandboxes/" + sandboxId + "/files/", Map.of("fileIds", fileIds), Void.class);
    }
}
