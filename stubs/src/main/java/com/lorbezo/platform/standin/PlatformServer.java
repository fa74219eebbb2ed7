// Stand-in for the platform server (the maker's service that runs jobs on clusters of other machines; it is not rebuilt):
// a small in-memory HTTP server on 127.0.0.1 that answers the paths the client library replacement calls, for runs and tests.
package com.lorbezo.platform.standin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lorbezo.platform.Serializer;
import com.lorbezo.platform.transfer.FileCrypto;
import com.lorbezo.platform.transfer.models.EncryptionKey;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PlatformServer {
    private static final ObjectMapper JSON = Serializer.INSTANCE;
    private static final int PAGE_SIZE = 20;
    // seed key -> the API path (below /api/v2/) that serves it
    private static final Map<String, String> SEED_PATHS = Map.of("user", "users/me",
            "storageSettings", "users/me/storage-settings", "storageCredentials", "users/me/storage-credentials",
            "coreTypes", "coretypes", "analyses", "analyses", "flags", "flags");
    private static final List<String> COLLECTIONS = List.of("jobs", "files", "desktops", "tasks", "access-records",
            "error-reports", "spub/sandboxes", "spub/packages", "developer/analyses", "developer/analysis-versions");

    private final HttpServer mServer;
    private final String mApiKey;
    private final int mRunSeconds;
    private final String mBaseUrl;
    private final String mUpdatesXml;
    // API path without /api/v2/ and the last "/" -> a collection (ArrayNode, newest first) or a single object
    private final Map<String, JsonNode> mData = new HashMap<>();
    private final Map<String, byte[]> mBlobs = new HashMap<>();       // storage path -> encrypted bytes
    private final Map<String, Path> mWorkDirs = new HashMap<>();      // job id -> work folder of its run
    private final Map<String, Long> mEndTimes = new HashMap<>();      // executing job id -> end of its run (ms)
    private final Map<String, String> mClusterJobs = new HashMap<>(); // cluster id -> job id
    private int mNextPort = 22000;

    public static void main(String[] args) throws IOException {
        Map<String, String> a = new HashMap<>();
        List<String> flags = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--enable-flag")) flags.add(args[i + 1]); else a.put(args[i], args[i + 1]);
        }
        if (!a.containsKey("--api-key")) {
            System.err.println("usage: PlatformServer --port N --api-key KEY --run-seconds S [--enable-flag NAME]");
            System.exit(2);
        }
        PlatformServer server = start(Integer.parseInt(a.getOrDefault("--port", "8089")), a.get("--api-key"),
                Integer.parseInt(a.getOrDefault("--run-seconds", "30")));
        flags.forEach(f -> server.setFlag(f, true));
        System.out.println("Stand-in platform server listening on " + server.getBaseUrl());
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port) whose jobs run for runSeconds (0: they complete at the next request). */
    public static PlatformServer start(int port, String apiKey, int runSeconds) throws IOException {
        return new PlatformServer(port, apiKey, runSeconds);
    }

    private PlatformServer(int port, String apiKey, int runSeconds) throws IOException {
        mApiKey = apiKey;
        mRunSeconds = runSeconds;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mBaseUrl = "http://127.0.0.1:" + getPort();
        try (InputStream in = PlatformServer.class.getResourceAsStream("/standin-seed.json")) {
            JsonNode seed = JSON.readTree(new String(in.readAllBytes(), UTF_8).replace("{base}", mBaseUrl));
            SEED_PATHS.forEach((key, path) -> mData.put(path, seed.get(key)));
            mData.put("spub/ibt-analyses", JSON.createObjectNode().set("map", seed.get("ibtAnalyses")));
            mData.put("storage-settings/" + seed.at("/storageSettings/id").asText(), seed.get("storageSettings"));
            mUpdatesXml = seed.path("updatesXml").asText();
        }
        COLLECTIONS.forEach(this::list);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0); // not under the lock: stop waits for the handler thread
        synchronized (this) {
            mWorkDirs.values().forEach(d -> FileUtils.deleteQuietly(d.toFile()));
        }
    }

    public synchronized void setFlag(String name, boolean enabled) {
        ObjectNode flag = find(list("flags"), "name", name);
        (flag != null ? flag : list("flags").addObject().put("name", name)).put("enabled", enabled);
    }

    /** Whether the user's workspace requires a project for each job and sandbox (the seed's is false). */
    public synchronized void setProjectRequired(boolean required) {
        ((ObjectNode) mData.get("users/me").get("workspace")).put("isProjectRequired", required);
    }

    /** What was posted to (or is kept in) a collection, newest first, e.g. "access-records", "error-reports", "jobs". */
    public synchronized List<JsonNode> getCollection(String name) {
        List<JsonNode> items = new ArrayList<>();
        list(name).forEach(items::add);
        return items;
    }

    /** Completes an executing job at once (with its outputs), as if its run time had passed. */
    public synchronized void completeJob(String jobId) throws Exception {
        if (mWorkDirs.containsKey(jobId) && running(jobId)) finish(jobId, "SUCCESS");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        if ("PATCH".equalsIgnoreCase(ex.getRequestHeaders().getFirst("X-HTTP-Method-Override"))) method = "PATCH";
        int status = 200;
        String type = "application/json";
        byte[] out;
        try {
            Object reply = route(ex, method, path);
            if (reply instanceof byte[]) {
                out = (byte[]) reply;
                type = "application/octet-stream";
            } else if (reply instanceof String) {
                out = ((String) reply).getBytes(UTF_8);
                type = path.endsWith(".xml") ? "text/xml" : "text/plain";
            } else {
                out = JSON.writeValueAsBytes(reply);
            }
        } catch (Exception e) {
            status = e instanceof ApiError ? ((ApiError) e).mStatus : e instanceof JsonProcessingException ? 400 : 500;
            type = "application/json";
            out = JSON.writeValueAsBytes(JSON.createObjectNode().put("detail", e instanceof ApiError ? e.getMessage() : e.toString()));
        }
        System.out.println(method + " " + path + " " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(HttpExchange ex, String method, String path) throws Exception {
        Headers h = ex.getRequestHeaders();
        if (path.equals("/updates.xml")) return mUpdatesXml;
        if (path.startsWith("/storage/")) {
            if (!("Bearer " + mData.get("users/me/storage-credentials").path("token").asText()).equals(h.getFirst("Authorization"))) {
                throw new ApiError(401, "Invalid storage token.");
            }
            String key = path.substring("/storage/".length());
            if (!method.equals("PUT")) return Optional.ofNullable(mBlobs.get(key)).orElseThrow(PlatformServer::notFound);
            mBlobs.put(key, ex.getRequestBody().readAllBytes());
            return new byte[0];
        }
        if (!path.startsWith("/api/v2/")) throw notFound();
        String auth = h.getFirst("Authorization");
        if (!mApiKey.equals(h.getFirst("X-Job-Token")) && !("Token " + mApiKey).equals(auth) && !("ClusterToken " + mApiKey).equals(auth)) {
            throw new ApiError(401, "Invalid API key.");
        }
        advance();
        Map<String, String> q = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String kv : query.split("&")) {
                String[] s = kv.split("=", 2);
                q.put(URLDecoder.decode(s[0], UTF_8), s.length > 1 ? URLDecoder.decode(s[1], UTF_8) : "");
            }
        }
        JsonNode b = method.equals("GET") || method.equals("DELETE") ? null : JSON.readTree(ex.getRequestBody());
        ObjectNode body = b instanceof ObjectNode ? (ObjectNode) b : JSON.createObjectNode();
        return api(method, path.substring("/api/v2/".length()).replaceAll("/$", ""), q, body, path);
    }

    // p: the API path below /api/v2/ without its last "/"
    private Object api(String method, String p, Map<String, String> q, ObjectNode body, String path) throws Exception {
        String[] g;
        if (method.equals("GET")) {
            if ((g = match(p, "jobs/([^/]+)/runs/([^/]+)/files(?:/contents/(.+))?")) != null) return liveFiles(g[1], g[2], g[3], q, path);
            if ((g = match(p, "jobs/([^/]+)/server-load")) != null) return serverLoad(g[1], q);
            if ((g = match(p, "spub/sandboxes/([^/]+)/logs")) != null) {
                item("spub/sandboxes/" + g[1]);
                StringBuilder text = new StringBuilder();
                list(p).forEach(line -> text.append(line.asText()).append('\n'));
                return text.toString();
            }
            if ((g = match(p, "jobs/([^/]+)/runs/active")) != null) {
                p = "jobs/" + g[1] + "/runs";
                q.put("active", "true");
            }
            p = p.replaceFirst("^(jobs/[^/]+)/results$", "$1/files");
            JsonNode n = mData.get(p);
            return n instanceof ArrayNode ? page((ArrayNode) n, q, path) : n != null ? n : item(p);
        }
        if (method.equals("POST")) {
            if ((g = match(p, "jobs/([^/]+)/(submit|stop|suspend|resume)")) != null) return action(g[1], g[2], null);
            if ((g = match(p, "clusters/([^/]+)/jobs")) != null) return action(body.path("jobId").asText(), "submit", g[1]);
            if ((g = match(p, "clusters/([^/]+)/tasks")) != null) return task(g[1], body);
            if ((g = match(p, "companies/([^/]+)/jobs/([^/]+)/project-assignment")) != null) return assign(g[1], g[2], body);
            if ((g = match(p, "developer/analyses/([^/]+)/versions")) != null) {
                item("developer/analyses/" + g[1]);
                list("developer/analysis-versions").insert(0, save(p, body)); // the same object, for PUT and publish by id
                return body;
            }
            ObjectNode sandbox = p.equals("spub/packages") ? find(list("spub/sandboxes"), "installationId", body.path("installationId").asText()) : null;
            if (p.equals("spub/packages") && sandbox == null) throw notFound();
            String id = save(p, body).get("id").asText();
            if (sandbox != null) {
                sandboxStatus(sandbox.get("id").asText(), "PACKAGING");
                sandboxStatus(sandbox.get("id").asText(), "PACKAGE_COMPLETE");
            }
            if (p.equals("desktops")) {
                body.put("status", "RUNNING");
                connection(id);
            }
            if (p.equals("developer/analyses")) list(p + "/" + id + "/versions");
            if (p.equals("spub/sandboxes")) {
                body.put("installationId", newId()); // in the reply, as SPubClientApp packages --automatic with it
                save("jobs", body); // a sandbox is also a job with the same id
                sandboxStatus(id, "CREATED");
            }
            if (p.equals("jobs") || p.equals("spub/sandboxes")) {
                List.of("runs", "clusters", "files").forEach(s -> mData.put("jobs/" + id + "/" + s, JSON.createArrayNode()));
                status(id, "CREATED", null);
            }
            return body;
        }
        if (method.equals("PATCH") && (g = match(p, "spub/sandboxes/([^/]+)/files")) != null) {
            ArrayNode ids = item("spub/sandboxes/" + g[1]).withArrayProperty("attachedFileIds");
            body.path("fileIds").forEach(ids::add);
            log(g[1], "Files attached: " + body.path("fileIds"));
            return JSON.createObjectNode();
        }
        ObjectNode it = item(p.replaceFirst("/publish$", ""));
        switch (method) {
            case "PATCH":
                return it.setAll(body);
            case "PUT":
                String id = it.get("id").asText();
                it.removeAll().setAll(body);
                return it.put("id", id);
            case "DELETE":
                String parentPath = p.substring(0, p.lastIndexOf('/')), itemId = it.get("id").asText();
                ArrayNode parent = (ArrayNode) mData.get(parentPath);
                for (int i = 0; i < parent.size(); i++) {
                    if (parent.get(i) == it) parent.remove(i--);
                }
                mData.keySet().removeIf(k -> k.startsWith(parentPath + "/" + itemId + "/"));
                mEndTimes.remove(itemId);
                Optional.ofNullable(mWorkDirs.remove(itemId)).ifPresent(d -> FileUtils.deleteQuietly(d.toFile()));
                return JSON.createObjectNode();
            default:
                throw new ApiError(405, "Method not allowed.");
        }
    }

    // submit (also to a persistent cluster), stop, suspend, resume
    private JsonNode action(String id, String action, String clusterId) throws Exception {
        ObjectNode job = item("jobs/" + id);
        String jp = "jobs/" + id;
        if (action.equals("submit")) {
            if (!list(jp + "/runs").isEmpty()) throw new ApiError(400, "Job " + id + " has already been submitted.");
            Path dir = Files.createTempDirectory("standin-job-" + id);
            mWorkDirs.put(id, dir);
            for (JsonNode analysis : job.path("jobAnalysisSet")) {
                for (JsonNode f : analysis.path("inputFiles")) unpack(item("files/" + f.path("id").asText()), dir);
            }
            Files.writeString(dir.resolve("process_output.log"), job.at("/jobAnalysisSet/0/command").asText() + "\n");
            String cid = clusterId != null ? clusterId : newId();
            mClusterJobs.put(cid, id);
            list(jp + "/runs").addObject().put("externalId", "1").put("active", true);
            list(jp + "/clusters").addObject().put("id", cid);
            list("clusters/" + cid + "/suspension-statuses");
            status(id, "EXECUTING", null);
            connection(id);
            if (!job.at("/jobAnalysisSet/0/runForever").asBoolean()) mEndTimes.put(id, System.currentTimeMillis() + mRunSeconds * 1000L);
            if (isSandbox(id)) {
                sandboxStatus(id, "INSTALLING");
                sandboxStatus(id, "INSTALLATION_COMPLETE");
            }
        } else if (action.equals("stop")) {
            if (running(id)) finish(id, "USER_TERMINATED");
        } else {
            if (!running(id)) throw new ApiError(400, "Job " + id + " is not running.");
            String state = action.equals("suspend") ? "SUSPENDED" : "NOT_SUSPENDED";
            String cid = list(jp + "/clusters").get(0).get("id").asText();
            list("clusters/" + cid + "/suspension-statuses").insert(0, JSON.createObjectNode().put("status", state).put("statusDate", now()));
            log(id, "Cluster " + state);
        }
        return JSON.createObjectNode();
    }

    // the end of a run: each file of the work folder is stored as an output file
    private void finish(String id, String reason) throws Exception {
        mEndTimes.remove(id);
        list("jobs/" + id + "/runs").forEach(run -> ((ObjectNode) run).put("active", false));
        mData.remove("jobs/" + id + "/connection-details");
        Path dir = mWorkDirs.get(id);
        for (Path f : files(dir)) {
            String name = f.getFileName().toString(), output = "jobs/" + id + "/runs/1/output/" + relative(dir, f);
            list("jobs/" + id + "/files").add(storeObject(f, output, name));
        }
        if (!reason.equals("SUCCESS")) status(id, "STOPPING", null);
        status(id, "COMPLETED", reason);
        if (isSandbox(id)) sandboxStatus(id, "SANDBOX_TERMINATED");
    }

    private void advance() throws Exception {
        long now = System.currentTimeMillis();
        for (String id : new ArrayList<>(mEndTimes.keySet())) {
            if (mEndTimes.get(id) <= now) finish(id, "SUCCESS");
        }
    }

    private JsonNode task(String clusterId, ObjectNode task) {
        String jobId = Optional.ofNullable(mClusterJobs.get(clusterId)).orElseThrow(PlatformServer::notFound);
        String taskId = newId(), tp = "clusters/" + clusterId + "/tasks/" + taskId;
        task.put("taskId", taskId);
        ObjectNode status = JSON.createObjectNode().put("status", "COMPLETED");
        try {
            Path dir = mWorkDirs.get(jobId);
            String type = task.path("taskType").asText();
            if (type.equals("upload-remote-object")) {
                Path f = inside(dir, task.path("filePath").asText());
                if (!Files.isRegularFile(f)) throw new IOException("No such file: " + task.path("filePath").asText());
                String name = task.path("remoteObjectName").asText(f.getFileName().toString());
                ObjectNode ro = storeObject(f, "jobs/" + jobId + "/runs/1/tasks/" + taskId + "/" + name, name);
                mData.put(tp + "/results", JSON.createObjectNode().set("remoteObject", ro));
            } else if (type.equals("download-file")) {
                Path t = inside(dir, task.path("destination").asText());
                Files.createDirectories(t.getParent());
                Files.write(t, decrypt(item("files/" + task.at("/inputFile/id").asText())));
            } else {
                throw new IllegalArgumentException("Unknown task type: " + type);
            }
        } catch (Exception e) {
            status.put("status", "ERROR").put("details", e.getMessage());
        }
        list(tp + "/statuses").add(status);
        return task;
    }

    private JsonNode assign(String companyCode, String jobId, ObjectNode body) {
        ObjectNode job = item("jobs/" + jobId), user = (ObjectNode) mData.get("users/me");
        String projectId = body.path("projectId").asText();
        if (!companyCode.equals(user.at("/company/code").asText()) || find(user.at("/workspace/projects"), "id", projectId) == null) {
            throw notFound();
        }
        job.put("projectId", projectId);
        return JSON.createObjectNode();
    }

    // a task token per page of 24 hours; the task's result holds hourly load entries of the job's run
    private JsonNode serverLoad(String jobId, Map<String, String> q) {
        item("jobs/" + jobId);
        int hours = Integer.parseInt(q.getOrDefault("hours", "0")), page = Integer.parseInt(q.getOrDefault("page", "0"));
        ObjectNode task = JSON.createObjectNode().put("status", "DONE");
        ArrayNode result = task.putArray("result");
        for (int hour = page * 24; hour < Math.min(hours, page * 24 + 24) && !list("jobs/" + jobId + "/runs").isEmpty(); hour++) {
            result.addObject().put("runId", "1").put("time", Instant.now().minus(hour, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString())
                    .put("cpu", 50.0).put("memory", 1024);
        }
        return JSON.createObjectNode().put("token", save("tasks", task).get("id").asText()).put("totalPages", Math.max(1, (hours + 23) / 24));
    }

    private Object liveFiles(String jobId, String runId, String filePath, Map<String, String> q, String path) throws Exception {
        item("jobs/" + jobId);
        Path dir = mWorkDirs.get(jobId);
        if (!runId.equals("1") || dir == null) throw notFound();
        if (filePath != null) {
            Path f = inside(dir, filePath);
            if (!running(jobId) || !Files.isRegularFile(f)) throw notFound();
            return Files.readAllBytes(f);
        }
        ArrayNode live = JSON.createArrayNode();
        for (Path f : running(jobId) ? files(dir) : List.<Path>of()) {
            String rel = relative(dir, f);
            String resource = new URI(null, null, "/api/v2/jobs/" + jobId + "/runs/1/files/contents/" + rel, null).getRawPath();
            live.addObject().put("filePath", rel).put("resourcePath", resource).put("resourceUrl", mBaseUrl + resource).put("fileSize", Files.size(f));
        }
        return page(live, q, path);
    }

    // input files: a zip is unpacked into the work folder, any other file copied as it is
    private void unpack(ObjectNode remoteObject, Path dir) throws Exception {
        byte[] plain = decrypt(remoteObject);
        String name = remoteObject.path("fileName").asText();
        if (!name.toLowerCase().endsWith(".zip")) {
            Files.write(inside(dir, name), plain);
            return;
        }
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(plain))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path t = inside(dir, e.getName());
                Files.createDirectories(e.isDirectory() ? t : t.getParent());
                if (!e.isDirectory()) Files.copy(zip, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private byte[] decrypt(ObjectNode remoteObject) throws Exception {
        byte[] stored = mBlobs.get(remoteObject.path("path").asText());
        if (stored == null) throw new ApiError(400, "File " + remoteObject.path("id").asText() + " has no stored content.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileCrypto.decrypt(new ByteArrayInputStream(stored), out, new EncryptionKey(remoteObject.path("encryptionKey").asText()));
        return out.toByteArray();
    }

    // encrypts a file with a fresh key into storage under {pathPrefix}/{path} and saves its remote object
    private ObjectNode storeObject(Path file, String path, String fileName) throws Exception {
        ObjectNode settings = (ObjectNode) mData.get("users/me/storage-settings");
        EncryptionKey key = new EncryptionKey();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = Files.newInputStream(file)) {
            FileCrypto.encrypt(in, out, key);
        }
        String storagePath = settings.path("pathPrefix").asText() + "/" + path;
        mBlobs.put(storagePath, out.toByteArray());
        ObjectNode ro = JSON.createObjectNode().put("fileName", fileName).put("path", storagePath)
                .put("storageSettingsId", settings.path("id").asText()).put("encryptionKey", key.b64Encoded())
                .put("typeId", "OUTPUT_FILE").put("isUploaded", true).put("decryptedSize", Files.size(file));
        ro.set("storage", settings.deepCopy());
        return save("files", ro);
    }

    private void status(String jobId, String code, String reason) {
        list("jobs/" + jobId + "/statuses").insert(0, JSON.createObjectNode().put("status", code).put("statusReason", reason).put("statusDate", now()));
    }

    private void sandboxStatus(String id, String code) {
        list("spub/sandboxes/" + id + "/statuses").insert(0, JSON.createObjectNode().put("status", code).put("statusDate", now()));
        log(id, "Sandbox status " + code);
    }

    private void log(String id, String line) {
        if (isSandbox(id)) list("spub/sandboxes/" + id + "/logs").add(now() + " " + line);
    }

    private boolean isSandbox(String id) {
        return mData.containsKey("spub/sandboxes/" + id + "/statuses");
    }

    private boolean running(String jobId) {
        return list("jobs/" + jobId + "/runs").path(0).path("active").asBoolean();
    }

    private void connection(String id) {
        mData.put("jobs/" + id + "/connection-details",
                JSON.createObjectNode().put("host", "127.0.0.1").put("port", mNextPort++).put("username", "user-" + id));
    }

    private ObjectNode save(String collection, ObjectNode item) {
        if (!item.hasNonNull("id")) item.put("id", newId());
        list(collection).insert(0, item);
        return item;
    }

    private ArrayNode list(String key) {
        return (ArrayNode) mData.computeIfAbsent(key, k -> JSON.createArrayNode());
    }

    // the object with id {last segment} in the collection {the path before it}, else 404
    private ObjectNode item(String p) {
        int slash = p.lastIndexOf('/');
        JsonNode collection = slash < 0 ? null : mData.get(p.substring(0, slash));
        ObjectNode found = collection instanceof ArrayNode ? find(collection, "id", p.substring(slash + 1)) : null;
        if (found == null) throw notFound();
        return found;
    }

    private static ObjectNode find(JsonNode items, String field, String value) {
        for (JsonNode n : items) {
            if (n.hasNonNull(field) && n.get(field).asText().equals(value)) return (ObjectNode) n;
        }
        return null;
    }

    // a page {count, next, results}; "search"/"exclude" pick by file name (comma-separated terms), other params by equal fields
    private ObjectNode page(ArrayNode all, Map<String, String> q, String path) {
        List<JsonNode> items = new ArrayList<>();
        all.forEach(n -> { if (keep(n, q)) items.add(n); });
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        int from = Math.min(items.size(), (page - 1) * PAGE_SIZE), to = Math.min(items.size(), from + PAGE_SIZE);
        q.put("page", String.valueOf(page + 1));
        String next = mBaseUrl + path + "?" + q.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), UTF_8) + "=" + URLEncoder.encode(e.getValue(), UTF_8)).collect(Collectors.joining("&"));
        ObjectNode result = JSON.createObjectNode().put("count", items.size()).put("next", to < items.size() ? next : null);
        result.putArray("results").addAll(items.subList(from, to));
        return result;
    }

    private static boolean keep(JsonNode n, Map<String, String> q) {
        String name = n.has("fileName") ? n.path("fileName").asText() : n.path("filePath").asText();
        for (Map.Entry<String, String> e : q.entrySet()) {
            List<String> terms = Arrays.stream(e.getValue().split(",")).map(String::trim).filter(t -> !t.isEmpty()).collect(Collectors.toList());
            boolean hit = terms.stream().anyMatch(name::contains);
            boolean drop = e.getKey().equals("search") ? !terms.isEmpty() && !hit
                    : e.getKey().equals("exclude") ? hit
                    : n.has(e.getKey()) && !n.get(e.getKey()).asText().equals(e.getValue());
            if (drop) return false;
        }
        return true;
    }

    private static List<Path> files(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    private static String relative(Path dir, Path f) {
        return dir.relativize(f).toString().replace(File.separatorChar, '/');
    }

    // a path inside the work folder, never outside it
    private static Path inside(Path dir, String rel) {
        if (dir == null) throw new ApiError(400, "The job has no run.");
        Path t = dir.resolve(rel.replaceFirst("^/+", "")).normalize();
        if (!t.startsWith(dir) || t.equals(dir)) throw new ApiError(400, "Path outside the work folder: " + rel);
        return t;
    }

    private static String[] match(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        if (!m.matches()) return null;
        String[] groups = new String[m.groupCount() + 1];
        for (int i = 0; i < groups.length; i++) groups[i] = m.group(i);
        return groups;
    }

    private static String newId() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    private static ApiError notFound() {
        return new ApiError(404, "Not found.");
    }

    private static class ApiError extends RuntimeException {
        private final int mStatus;

        ApiError(int status, String detail) {
            super(detail);
            mStatus = status;
        }
    }
}
