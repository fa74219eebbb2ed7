/*
 * Runs the program's real entry point in a child JVM for each check, against the platform server
 * that StandInTestBase starts, and asserts on merged stdout/stderr and the exit code. setUp gives
 * every test fresh working and class-path folders. The class-path folder comes first, so
 * cli.properties and the version resource written there are found before any of the same name
 * later on the path. java() is the only way into the program, and it leaves the exit code in mExit
 * for the assertion that follows. forward() relays requests for the proxy and HTTPS tests, which
 * sit in front of the same server.
 */
package com.lorbezo.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Before;
import org.junit.Test;
import org.slf4j.MDC;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The program's global options and check-for-update, from its main in a new JVM against the stand-in. */
public class GlobalOptionsTest extends StandInTestBase {
    /**
     * Text that submit output must contain exactly when use_compliant_fips_encryption is true.
     */
    private static final String FIPS_NOTE = "FIPS 140-2 validated";
    private Path mWork;
    private Path mClassDir;
    /**
     * Exit code of the latest java() run; it is meaningful only after that call returns.
     */
    private int mExit;

    /** The program's main, with the MDC values that error reports must leave out. */
    public static class Main {
        public static void main(String[] args) throws Exception {
            MDC.put("apikey", KEY);
            MDC.put("clusterapikey", KEY);
            RescaleClientApp.main(args);
        }
    }

    @Before
    public void setUp() throws Exception {
        mWork = mTemp.newFolder("work").toPath();
        mClassDir = mTemp.newFolder("cp").toPath();
        // By default FIPS is off and the update check points at the server's /updates.xml; tests
        // that need something else rewrite the file.
        cliProperties(false, sServer.getBaseUrl() + "/updates.xml");
    }

    private void cliProperties(boolean fips, String updatesUrl) throws IOException {
        Files.writeString(mClassDir.resolve("cli.properties"), "use_compliant_fips_encryption=" + fips
                + "\ninstall4j_application_id=3573-2118-3874-7360\ninstall4j_updater_application_id=236\ninstall4j_updates_xml_url=" + updatesUrl + "\n");
    }

    private void version(String major, String minor) throws IOException {
        // Patch is always 0, so version("7", "3") makes --version print 7.3.0.
        Files.writeString(mClassDir.resolve("rescale-platform-app-sge-version.properties"), "major=" + major + "\nminor=" + minor + "\npatch=0\n");
    }

    private Map<String, String> env(String apiKey) {
        Map<String, String> env = new HashMap<>();
        env.put("RESCALE_CONFIG_FILE", mTemp.getRoot().toPath().resolve("apiconfig").toString());
        // Passing null leaves RESCALE_API_KEY unset; RESCALE_CONFIG_FILE always names apiconfig
        // under the temp root, which only the profile test writes.
        if (apiKey != null) env.put("RESCALE_API_KEY", apiKey);
        return env;
    }

    /** Runs the program in mWork with mClassDir first on the class path; "-D" arguments go to the JVM. */
    private String java(Map<String, String> env, String stdin, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
        List<String> rest = new ArrayList<>(List.of("-cp", mClassDir + File.pathSeparator + System.getProperty("java.class.path"), Main.class.getName()));
        // JVM options must precede -cp and the main class, so -D arguments go into cmd and the
        // rest follow; for example, ("-Dx=1", "-X", url) becomes java -Dx=1 -cp ... Main -X url.
        for (String arg : args) (arg.startsWith("-D") ? cmd : rest).add(arg);
        cmd.addAll(rest);
        ProcessBuilder builder = new ProcessBuilder(cmd).directory(mWork.toFile()).redirectErrorStream(true);
        // RESCALE_* variables inherited from the test process are dropped, so only the map passed
        // in supplies them.
        builder.environment().keySet().removeIf(k -> k.startsWith("RESCALE_"));
        builder.environment().putAll(env);
        Process process = builder.start();
        // Stdin is closed after writing, so a prompt that reads past the supplied answers gets end
        // of input instead of waiting.
        try (OutputStream in = process.getOutputStream()) {
            in.write(stdin.getBytes(UTF_8));
        }
        // Reading all output before waitFor drains the single merged pipe, so the child cannot
        // block on a full buffer.
        String out = new String(process.getInputStream().readAllBytes(), UTF_8);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        mExit = process.exitValue();
        return out;
    }

    private static void forward(HttpExchange ex, String url) throws IOException {
        // NO_PROXY makes the relay connect straight to the target, ignoring any proxy properties
        // of the test JVM.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        c.setRequestMethod(ex.getRequestMethod());
        ex.getRequestHeaders().forEach((name, values) -> c.setRequestProperty(name, values.get(0)));
        int status = c.getResponseCode();
        // For status 400 and above, getInputStream throws, so the error stream is read and error
        // bodies still pass through.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            byte[] reply = in.readAllBytes();
            // A length of -1 tells HttpExchange there is no body, whereas 0 would mean chunked
            // encoding.
            ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            ex.getResponseBody().write(reply);
        }
        ex.close();
    }

    private static void assertMessage(String expected, String out) {
        assertTrue(out, out.contains(expected));
        // A line containing a tab followed by "at " marks a printed stack trace, so errors must
        // reach the user as plain messages only.
        assertFalse(out, out.contains("\tat "));
    }

    @Test
    public void helpListsVisibleCommandsAndVersionComesFromResource() throws Exception {
        String help = java(env(null), "", "-h");
        assertEquals(0, mExit);
        // Help must show exactly this subcommand list in this order, and must not mention
        // rsm-submit, no-ssl-verify or desktop.
        assertTrue(help, help.contains("{status,stop,delete,submit,sync,upload,list-info,list-files,download-file,check-for-update,spub}"));
        assertFalse(help, help.contains("rsm-submit") || help.contains("no-ssl-verify") || help.contains("desktop"));
        // The version resource is written only after the help run, so this --version reads 7.3
        // from the class-path folder.
        version("7", "3");
        assertEquals("7.3.0", java(env(null), "", "--version").trim());
        assertEquals(0, mExit);
    }

    @Test
    public void credentialsAreTakenInOrder() throws Exception {
        String base = sServer.getBaseUrl();
        // A -p value or --cluster-token carrying KEY beats a wrong RESCALE_API_KEY, while a wrong
        // --job-token beats a correct environment key and fails with exit code 1.
        assertTrue(java(env("wrong"), "", "-X", base, "--no-prompt", "list-info", "-c", "-p", KEY).contains("\"coreTypes\""));
        assertTrue(java(env("wrong"), "", "-X", base, "--no-prompt", "list-info", "-c", "--cluster-token", KEY).contains("\"coreTypes\""));
        assertMessage("Invalid API key.", java(env(KEY), "", "-X", base, "--no-prompt", "list-info", "-c", "--job-token", "wrong"));
        assertEquals(1, mExit);
        assertMessage(new MetadataCredentialsNotFoundException().getUserMessage(),
                java(env(null), "", "-X", base, "--no-prompt", "list-info", "-c"));
        assertEquals(1, mExit);
    }

    @Test
    public void profileGivesKeyAndUrlBelowFlagsAndEnvironment() throws Exception {
        // The [default] profile holds a wrong key and the server URL, and [other] holds the right
        // key and a port-1 URL; the run with --profile other succeeds only because -X overrides
        // its URL.
        Files.writeString(mTemp.getRoot().toPath().resolve("apiconfig"), "[default]\napikey = wrong\napibaseurl = " + sServer.getBaseUrl()
                + "\n[other]\napikey = " + KEY + "\napibaseurl = http://127.0.0.1:1\n");
        assertTrue(java(env(null), "", "--profile", "other", "-X", sServer.getBaseUrl(), "--no-prompt", "list-info", "-c").contains("\"coreTypes\""));
        // With no flags, RESCALE_API_KEY beats the default profile's wrong key, while the URL
        // still comes from that profile.
        assertTrue(java(env(KEY), "", "--no-prompt", "list-info", "-c").contains("\"coreTypes\""));
        assertMessage("Invalid URL: not a url", java(env(KEY), "", "-X", "not a url", "--no-prompt", "list-info", "-c"));
        assertEquals(1, mExit);
    }

    @Test
    public void quietSilencesConsole() throws Exception {
        int reports = sServer.getCollection("error-reports").size();
        // Under -q a failing status prints nothing at all, and the y on stdin sends no report,
        // since the count stays the same.
        assertEquals("", java(env(KEY), "y\n", "-X", sServer.getBaseUrl(), "-q", "status", "-j", "missing"));
        assertEquals(1, mExit);
        assertEquals(reports, sServer.getCollection("error-reports").size());
        Files.writeString(mWork.resolve("run.sh"), "#RESCALE_ANALYSIS=custom\ncat run.sh\n");
        String id = java(env(KEY), "", "-X", sServer.getBaseUrl(), "-q", "submit", "-i", "run.sh").trim();
        // The job is still inside the server's one-minute run, so even under -q the status with
        // --server-load prints the Executing line and a JSON array with cpu data.
        String out = java(env(KEY), "", "-X", sServer.getBaseUrl(), "-q", "status", "-j", id, "--server-load", "1");
        assertTrue(out, out.startsWith("Job " + id + ": Status - Executing\n[") && out.contains("\"cpu\""));
    }

    @Test
    public void errorReportsFollowConsent() throws Exception {
        String base = sServer.getBaseUrl();
        int reports = sServer.getCollection("error-reports").size();
        // Neither --enableErrorTracking false nor --no-prompt sends a report, even with y on
        // stdin.
        java(env(KEY), "y\n", "-X", base, "--enableErrorTracking", "false", "status", "-j", "missing");
        java(env(KEY), "y\n", "-X", base, "--no-prompt", "status", "-j", "missing");
        assertEquals(reports, sServer.getCollection("error-reports").size());
        java(env(KEY), "", "-X", base, "--enableErrorTracking", "true", "status", "-j", "missing");
        assertEquals(reports + 1, sServer.getCollection("error-reports").size());
        JsonNode report = sServer.getCollection("error-reports").get(0);
        assertTrue(report.toString(), report.path("throwable").asText().contains("Not found."));
        assertTrue(report.path("mdc").has("cliId"));
        assertFalse(report.path("mdc").has("apikey") || report.path("mdc").has("clusterapikey"));
        // Without a tracking flag the prompt appears exactly once; split with limit -1 gives one
        // more piece than there are matches, so one prompt yields 2 pieces, and the y answer adds
        // the second report.
        String out = java(env(KEY), "y\n", "-X", base, "status", "-j", "missing");
        assertEquals(out, 1, out.split("send an error report", -1).length - 1);
        assertEquals(reports + 2, sServer.getCollection("error-reports").size());
        // With empty stdin no report is sent, and logback's debug status must show no appender
        // failure.
        out = java(env(KEY), "", "-Dlogback.debug=true", "-X", base, "status", "-j", "missing");
        assertFalse(out, out.contains("failed to append"));
        assertEquals(reports + 2, sServer.getCollection("error-reports").size());
    }

    @Test
    public void transfersRoundTripWithAndWithoutFips() throws Exception {
        Files.writeString(mWork.resolve("run.sh"), "#RESCALE_NAME=fips\n#RESCALE_ANALYSIS=custom\ncat input.txt\n");
        // Each pass rewrites cli.properties, so the first submit runs with FIPS on and the second
        // with it off.
        for (boolean fips : new boolean[] {true, false}) {
            cliProperties(fips, "unused");
            byte[] data = new byte[100_003];
            new Random().nextBytes(data);
            Files.write(mWork.resolve("input.txt"), data);
            String out = java(env(KEY), "", "-X", sServer.getBaseUrl(), "--no-prompt", "submit", "-i", "run.sh");
            assertEquals(out, fips, out.contains(FIPS_NOTE));
            Matcher job = Pattern.compile("Job (\\S+): Saved").matcher(out);
            assertTrue(out, job.find());
            // completeJob ends the job at once instead of after a minute, so sync can fetch its
            // files.
            sServer.completeJob(job.group(1));
            out = java(env(KEY), "", "-X", sServer.getBaseUrl(), "--no-prompt", "sync", "-j", job.group(1), "-f", "input.txt");
            // sync stores files under rescale_job_<id> in the working folder, and the downloaded
            // input must equal the uploaded bytes.
            assertArrayEquals(out, data, Files.readAllBytes(mWork.resolve("rescale_job_" + job.group(1)).resolve("input.txt")));
        }
    }

    @Test
    public void callsGoThroughTheProxyWithItsCredentials() throws Exception {
        String auth = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(UTF_8));
        List<String> seen = new CopyOnWriteArrayList<>();
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            // Requests without the matching Basic header get 407, so a successful run shows the
            // child sent user:secret from the proxy properties.
            if (auth.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                seen.add(ex.getRequestURI().toString());
                forward(ex, ex.getRequestURI().toString());
            } else {
                ex.sendResponseHeaders(407, -1);
                ex.close();
            }
        });
        proxy.start();
        try {
            // Only http.* properties are set, so Authenticator.proxyCredentials skips https and
            // builds credentials from the http pair, with the password taken from its property.
            String out = java(env(KEY), "", "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + proxy.getAddress().getPort(),
                    "-Dhttp.proxyUser=user", "-Dhttp.proxyPassword=secret", "-X", sServer.getBaseUrl(), "--no-prompt", "list-info", "-c");
            assertTrue(out, out.contains("\"coreTypes\""));
            assertTrue(seen.toString(), seen.contains(sServer.getBaseUrl() + "/api/v2/coretypes/"));
        } finally {
            proxy.stop(0);
        }
    }

    @Test
    public void noSslVerifyAcceptsAnUnknownCertificate() throws Exception {
        Path store = mTemp.getRoot().toPath().resolve("tls.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "tls", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Every path is relayed to the plain-HTTP server, so only TLS trust differs between the
        // two runs below.
        https.createContext("/", ex -> forward(ex, sServer.getBaseUrl() + ex.getRequestURI()));
        https.start();
        cliProperties(true, "unused");
        try {
            String url = "https://127.0.0.1:" + https.getAddress().getPort();
            String out = java(env(KEY), "", "-X", url, "--no-prompt", "--no-ssl-verify", "list-info", "-c");
            assertTrue(out, out.contains("\"coreTypes\""));
            // Without --no-ssl-verify the same call fails with a PKIX message and exit code 1.
            assertMessage("PKIX path building failed", java(env(KEY), "", "-X", url, "--no-prompt", "list-info", "-c"));
            assertEquals(1, mExit);
        } finally {
            https.stop(0);
        }
    }

    @Test
    public void checkForUpdateComparesWithTheUpdatesXml() throws Exception {
        String base = sServer.getBaseUrl();
        // Before any version file is written, the program reports 1.0.0 and the server offers
        // 1.1.0; the notice still prints under -q, and the exit code is 0.
        assertEquals("A newer version of the Rescale CLI is available: 1.1.0 (this is 1.0.0). Get it from " + base + "/downloads/cli-1.1.0.jar\n",
                java(env(null), "", "-q", "check-for-update"));
        assertEquals(0, mExit);
        version("1", "1");
        String out = java(env(null), "", "check-for-update");
        assertEquals(out, 1, out.split(Pattern.quote("The Rescale CLI is up to date (version 1.1.0)."), -1).length - 1);
        // An updates URL that the server lacks gives a plain read error and exit code 1.
        cliProperties(false, base + "/missing.xml");
        assertMessage("Could not read the update information from " + base + "/missing.xml", java(env(null), "", "check-for-update"));
        assertEquals(1, mExit);
    }
}
