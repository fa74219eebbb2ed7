// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.proxy;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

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
        // Basic is off for https tunnels (CONNECT) by default; the proxy's user needs it.
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
    }

    /** Opens a connection to url through this proxy, signed in as its user: preemptively for http, on the proxy's challenge for an https tunnel. */
    public HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress(mHost, mPort)));
        if (mUser != null) {
            String password = getPassword() == null ? "" : getPassword();
            connection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (mUser + ":" + password).getBytes(StandardCharsets.UTF_8)));
            connection.setAuthenticator(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return getRequestorType() == RequestorType.PROXY
                            ? new PasswordAuthentication(mUser, password.toCharArray()) : null;
                }
            });
        }
        return connection;
    }

    public synchronized String getPassword() {
        if (!mPasswordRead) {
            mPassword = mPasswords == null ? null : mPasswords.get();
            mPasswordRead = true;
        }
        return mPassword;
    }
}
