/*
 * Lists a job's result files from the metadata service and turns each returned record into a
 * StoredFile that carries its full storage settings. list sends one job-results read request and
 * wraps the response in a lazy view. Storage settings are resolved per element during iteration,
 * through a map cache shared by every list made by the same instance.
 */
package com.lorbezo.app.util;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.lorbezo.platform.client.AuthenticatedMetadataClient;
import com.lorbezo.platform.client.api.model.ReducedPayloadRemoteObject;
import com.lorbezo.platform.client.api.model.StoredFile;
import com.lorbezo.platform.client.requests.ReadRequest;
import com.lorbezo.platform.client.requests.UrlParam;
import com.lorbezo.platform.transfer.models.StorageSettings;
import com.lorbezo.platform.transfer.models.StorageSettingsId;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Thin client above {@link com.lorbezo.platform.client.AuthenticatedMetadataClient} which exposes
 * simplified access to files for a specific job.
 */
public class JobResultsFetcher {

    private final AuthenticatedMetadataClient mMetadataClient;
    /**
     * Grows for the lifetime of the instance and is never cleared, so the settings for an id are
     * requested only once per instance.
     */
    private final Map<StorageSettingsId, StorageSettings> mStorageSettings;

    public JobResultsFetcher(AuthenticatedMetadataClient metadataClient) {
        mMetadataClient = metadataClient;
        mStorageSettings = new HashMap<>();
    }

    /**
     * Requests a list of {@link StoredFile StoredFiles} using the provided query parameters
     */
    public Iterable<StoredFile> list(String jobId, Collection<UrlParam> urlParams) {
        // Iterables.transform is lazy: the conversion below runs each time an element is read, so
        // iterating the result twice converts twice, though the cache avoids a second settings
        // request.
        return Iterables.transform(
                mMetadataClient.get(ReadRequest.forJobResults(jobId, urlParams)),
                new Function<ReducedPayloadRemoteObject, StoredFile>() {
                    @Override
                    public StoredFile apply(ReducedPayloadRemoteObject input) {
                        return new StoredFile(
                                getStorageSettings(input.getStorageSettingsId()),
                                input.getRemotePath(),
                                input.getFileName(),
                                input.getEncryptionKey());
                    }
                });
    }

    /*
    Storage settings are fetched once per id and cached
     */
    private StorageSettings getStorageSettings(StorageSettingsId id) {
        // Example: three files on the same storage id cause one settings request, and a file on a
        // second id adds one more.
        if (!mStorageSettings.containsKey(id)) {
            mStorageSettings.put(id, mMetadataClient.get(ReadRequest.forStorageSettings(id)));
        }
        return mStorageSettings.get(id);
    }
}
