// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

public class RemoteInputFile extends InputFile {

    public RemoteInputFile(String id) { super(id, null); }

    private RemoteInputFile(String id, String fileName) { super(id, fileName); }

    public static RemoteInputFile fromRemoteObject(SavedRemoteObject remoteObject) {
        return new RemoteInputFile(remoteObject.getId(), remoteObject.getFileName());
    }
}
