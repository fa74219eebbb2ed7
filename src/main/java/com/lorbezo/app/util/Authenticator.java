/*
 * authenticate turns the parsed arguments and the environment into credentials through a composite
 * provider built from the profile. It then opens the metadata client and reads the user's storage
 * settings and storage credentials with two platform calls. It returns these, together with a
 * storage client, in a Clients value. proxyCredentials reads JVM system properties, and its result
 * is shared by both clients.
 */
package com.lorbezo.app.util;

import com.google.common.base.Strings;
import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.ClientAppUtil;
import com.lorbezo.app.CompositeMetadataCredentialsProvider;
import com.lorbezo.app.MetadataCredentialsNotFoundException;
import com.lorbezo.app.MetadataCredentialsProvider;
import com.lorbezo.app.RescaleClientProfile;
import com.lorbezo.platform.client.AuthenticatedMetadataClient;
import com.lorbezo.platform.client.auth.MetadataCredentials;
import com.lorbezo.platform.client.requests.ReadRequest;
import com.lorbezo.platform.proxy.ProxyCredentials;
import com.lorbezo.platform.proxy.ProxyPasswordProvider;
import com.lorbezo.platform.transfer.StorageClient;
import com.lorbezo.platform.transfer.creds.CredentialsRegistry;
import com.lorbezo.platform.transfer.models.UploadSettings;

import java.util.Map;

import net.sourceforge.argparse4j.inf.Namespace;

/** Finds the user's credentials and builds the platform and storage clients for a command. */
public class Authenticator {
    private final Map<String, String> mEnvironment;
    private final MetadataCredentialsProvider mCredentialsProvider;

    public Authenticator(Map<String, String> environment, RescaleClientProfile profile) {
        mEnvironment = environment;
        mCredentialsProvider = CompositeMetadataCredentialsProvider.create(profile);
    }

    public MetadataCredentialsProvider credentialsProvider() {
        return mCredentialsProvider;
    }

    public Clients authenticate(ClientAppSettings settings, Namespace ns) {
        // A null result means no source supplied credentials; it becomes
        // MetadataCredentialsNotFoundException before any network call is made.
        MetadataCredentials credentials = mCredentialsProvider.get(ns, mEnvironment);
        if (credentials == null) {
            throw new MetadataCredentialsNotFoundException();
        }
        ProxyCredentials proxyCredentials = proxyCredentials();
        AuthenticatedMetadataClient client = new AuthenticatedMetadataClient(settings.getBaseUrl(), credentials,
                proxyCredentials, Boolean.TRUE.equals(ns.getBoolean("no-ssl-verify")));
        // Storage settings are read before the credentials registry; if either call fails, the
        // failure propagates out of authenticate and no Clients is built.
        UploadSettings storageSettings = client.get(ReadRequest.forUserStorageSettings());
        CredentialsRegistry registry = new CredentialsRegistry(client.get(ReadRequest.forStorageCredentials()));
        return new Clients(client, ClientAppUtil.listeningClient(registry, proxyCredentials, client), storageSettings);
    }

    /** The JVM's proxy settings, https.* before http.*; null when no proxy is set. */
    static ProxyCredentials proxyCredentials() {
        for (String scheme : new String[] {"https", "http"}) {
            String host = System.getProperty(scheme + ".proxyHost");
            String port = System.getProperty(scheme + ".proxyPort");
            // A scheme counts only when both host and port are non-empty; for example,
            // https.proxyHost without https.proxyPort falls through to the http.* pair.
            if (Strings.isNullOrEmpty(host) || Strings.isNullOrEmpty(port)) {
                continue;
            }
            String passwordProperty = scheme + ".proxyPassword";
            // Only whether the password property exists decides the provider: if it is set to any
            // value, the property is read; if it is absent, the console provider is used.
            ProxyPasswordProvider passwords = System.getProperty(passwordProperty) != null
                    ? new SystemPropertyPasswordProvider(passwordProperty)
                    : new ConsoleProxyPasswordProvider();
            // The port is trimmed before parsing, so " 8080 " gives 8080, but a non-numeric port
            // throws NumberFormatException; the user property may be null.
            return new ProxyCredentials(host, Integer.parseInt(port.trim()), System.getProperty(scheme + ".proxyUser"), passwords);
        }
        return null;
    }

    /**
     * Holder for the three results of authenticate, which the commands shown receive in doExecute.
     */
    public static class Clients {
        private final AuthenticatedMetadataClient mMetadataClient;
        private final StorageClient mStorageClient;
        private final UploadSettings mStorageSettings;

        public Clients(AuthenticatedMetadataClient metadataClient, StorageClient storageClient, UploadSettings storageSettings) {
            mMetadataClient = metadataClient;
            mStorageClient = storageClient;
            mStorageSettings = storageSettings;
        }

        public AuthenticatedMetadataClient getMetadataClient() {
            return mMetadataClient;
        }

        public StorageClient getStorageClient() {
            return mStorageClient;
        }

        public UploadSettings getStorageSettings() {
            return mStorageSettings;
        }
    }
}
