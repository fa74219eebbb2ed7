// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.proxy;

/** An HTTP proxy; the password is asked of the provider once, when first needed. */
public class ProxyCredentials {
    private final String mHost;
    private final int mPort;
    private final String mUser;
    private final ProxyPasswordProvider mPasswords;
    private String mPassword;
    private boolean mPasswordRead;

    public ProxyCredentials(String host, int port, String user, ProxyPasswordProvider passwords) {
        mHost = host;
        mPort = port;
        mUser = user;
        mPasswords = passwords;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public String getUser() {
        return mUser;
    }

    public synchronized String getPassword() {
        if (!mPasswordRead) {
            mPassword = mPasswords == null ? null : mPasswords.get();
            mPasswordRead = true;
        }
        return mPassword;
    }
}
