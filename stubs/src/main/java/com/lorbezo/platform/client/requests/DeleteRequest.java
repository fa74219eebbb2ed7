// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.requests;

public final class DeleteRequest extends ApiRequest<Void> {
    private DeleteRequest(String path) {
        super(path, null, Void.class);
    }

    public static DeleteRequest forJob(String jobId) {
        return new DeleteRequest("jobs/" + jobId + "/");
    }
}
