// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.requests;

/** What every request carries: the path under the API root (with its query), the JSON body, the reply type. */
public abstract class ApiRequest<T> {
    private final String mPath;
    private final Object mBody;
    private final Class<T> mReplyType;

    ApiRequest(String path, Object body, Class<T> replyType) {
        mPath = "/api/v2/" + path;
        mBody = body;
        mReplyType = replyType;
    }

    public String getPath() {
        return mPath;
    }

    public Object getBody() {
        return mBody;
    }

    public Class<T> getReplyType() {
        return mReplyType;
    }
}
