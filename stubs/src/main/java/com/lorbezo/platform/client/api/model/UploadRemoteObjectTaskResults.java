// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

public final class UploadRemoteObjectTaskResults {
    private UploadRemoteObjectTaskResults() {}

    public static class Read {
        private SavedRemoteObject mRemoteObject;

        public SavedRemoteObject getRemoteObject() { return mRemoteObject; }
    }
}
