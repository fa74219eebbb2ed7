// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorbezo.platform.Serializer;
import com.lorbezo.platform.client.auth.MetadataCredentials;
import com.lorbezo.platform.client.requests.CreateRequest;
import com.lorbezo.platform.client.requests.DeleteRequest;
import com.lorbezo.platform.client.requests.ReadRequest;
import com.lorbezo.platform.client.requests.UpdateRequest;
import com.lorbezo.platform.proxy.ProxyCredentials;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** JSON client of the platform API over HttpURLConnection (java.net.http fails with the FIPS provider first). */
public class AuthenticatedMetadataClient {
    private static final String USER_AGENT = "platform-client/1.0";
    private static final int CONNECT_TIMEOUT_MILLIS = 30_000;
    private static final int READ_TIMEOUT_MILLIS = 300_000;

    private final String mBaseUrl;
    private final MetadataCredentials mCredentials;
    private final ProxyCredentials mProxy;
    private final SSLSocketFactory mTrustAllSocketFactory;

    public AuthenticatedMetadataClient(String baseUrl, MetadataCredentials credentials,
                                       ProxyCredentials proxyOrNull, boolean noSslVerify) {
        mBaseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        mCredentials = credentials;
        mProxy = proxyOrNull;
        mTrustAllSocketFactory = noSslVerify ? trustAllSocketFactory() : null;
    }

    public <T> T get(ReadRequest<T> request) {
        return call("GET", request.getPath(), null, request.getReplyType());
    }

    /** Reads every page, following "next". */
    public <T> Results<T> get(ReadRequest.Many<T> request) {
        List<T> items = new ArrayList<>();
        long count = -1;
        String next = request.getPath();
        while (next != null) {
            JsonNode page = call("GET", next, null, JsonNode.class);
            if (page == null) {
                break;
            }
            if (count < 0 && page.hasNonNull("count")) {
                count = page.get("count").asLong();
            }
            for (JsonNode item : page.isArray() ? page : page.path("results")) {
                items.add(Serializer.INSTANCE.convertValue(item, request.getReplyType()));
            }
            JsonNode nextNode = page.get("next");
            next = nextNode == null || nextNode.isNull() || nextNode.asText().isEmpty() ? null : nextNode.asText();
        }
        return new Results<>(items, count < 0 ? items.size() : count);
    }

    public <T> T create(CreateRequest<T> request) {
        return call("POST", request.getPath(), bodyOf(request.getBody()), request.getReplyType());
    }

    public <T> T update(UpdateRequest<T> request) {
        return call("PUT", request.getPath(), bodyOf(request.getBody()), request.getReplyType());
    }

    public <T> T partialUpdate(UpdateRequest<T> request) {
        return call("PATCH", request.getPath(), bodyOf(request.getBody()), request.getReplyType());
    }

    public void delete(DeleteRequest request) {
        call("DELETE", request.getPath(), null, Void.class);
    }

    /** Copies the raw reply of GET {base}{resourcePath} to out. */
    public void writeRawGetTo(String resourcePath, OutputStream out) {
        try (InputStream in = send("GET", resourcePath, null).getInputStream()) {
            in.transferTo(out);
        } catch (IOException e) {
            throw failure(resourcePath, e);
        }
    }

    private static Object bodyOf(Object body) {
        return body == null ? Map.of() : body;
    }

    private <T> T call(String method, String pathOrUrl, Object body, Class<T> replyType) {
        try {
            String text;
            try (InputStream in = send(method, pathOrUrl, body).getInputStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (replyType == Void.class || text.isBlank()) {
                return null;
            }
            return Serializer.INSTANCE.readValue(text, replyType);
        } catch (IOException e) {
            throw failure(pathOrUrl, e);
        }
    }

    /** Opens and sends the request; a non-2xx reply throws RescaleApiException with the "detail" of the body. */
    private HttpURLConnection send(String method, String pathOrUrl, Object body) throws IOException {
        URL url = new URL(urlOf(pathOrUrl));
        HttpURLConnection connection = mProxy == null ? (HttpURLConnection) url.openConnection() : mProxy.open(url);
        if (mTrustAllSocketFactory != null && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(mTrustAllSocketFactory);
            ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
        }
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        if (mCredentials != null) {
            mCredentials.applyTo(connection);
        }
        if ("PATCH".equals(method)) {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        } else {
            connection.setRequestMethod(method);
        }
        if (body != null) {
            byte[] bytes = Serializer.INSTANCE.writeValueAsBytes(body);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
        }
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            String text = "";
            try (InputStream err = connection.getErrorStream()) {
                if (err != null) {
                    text = new String(err.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            throw new RescaleApiException(status, detailOf(text, status));
        }
        return connection;
    }

    private static String detailOf(String text, int status) {
        try {
            JsonNode node = Serializer.INSTANCE.readTree(text);
            if (node != null && node.hasNonNull("detail")) {
                return node.get("detail").asText();
            }
        } catch (IOException e) {
            // not JSON: use the text
        }
        return text.isBlank() ? "HTTP status " + status : text.trim();
    }

    private String urlOf(String pathOrUrl) {
        return pathOrUrl.startsWith("/") ? mBaseUrl + pathOrUrl : pathOrUrl;
    }

    private RescaleApiException failure(String pathOrUrl, IOException e) {
        RescaleApiException failure = new RescaleApiException("Request to " + urlOf(pathOrUrl) + " failed: " + e);
        failure.initCause(e);
        return failure;
    }

    /** TLS from the SunJSSE provider, trusting every certificate (--no-ssl-verify). */
    private static SSLSocketFactory trustAllSocketFactory() {
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(null, new TrustManager[] {trustAll}, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot set up TLS without certificate checks", e);
        }
    }
}
