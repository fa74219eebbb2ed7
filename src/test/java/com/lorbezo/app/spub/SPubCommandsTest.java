package com.lorbezo.app.spub;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorbezo.app.StandInTestBase;
import com.lorbezo.platform.Serializer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SPubCommandsTest extends StandInTestBase {
    private static final String FULL = "{'software':{'code':'greeter','name':'Greeter','description':'d','version':{'version':'1',"
            + "'versionCode':'1_0','mountBase':'/p','stdCommand':'greet','env':[]}},'sandbox':{'cores':2,'walltime':4,'osFamily':'linux',"
            + "'distro':'ubuntu','mpi':'none'},'install':{'command':'make','volumeSize':5,'mountPoint':'/p'},'package':{'name':'pkg'}}";

    private Path file(String name, String text) throws Exception {
        return Files.writeString(mTemp.getRoot().toPath().resolve(name), text.replace('\'', '"'));
    }

    private String spub(String answers, String... args) throws Exception {
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream(answers.getBytes()));
        try {
            List<String> all = new ArrayList<>(Arrays.asList("spub"));
            all.addAll(Arrays.asList(args));
            return run(mTemp.getRoot().toPath(), all.toArray(new String[0]));
        } finally {
            System.setIn(in);
        }
    }

    // the JSON the command printed (the stand-in's request lines are printed too)
    private static JsonNode json(String out) throws Exception {
        return Serializer.INSTANCE.readTree(out.substring(Math.max(out.lastIndexOf("\n{"), out.lastIndexOf("\n["))));
    }

    private static JsonNode newest(String collection) {
        return sServer.getCollection(collection).get(0);
    }

    private static JsonNode version(JsonNode sandbox) {
        String id = sandbox.get("analysisVersionId").asText();
        return sServer.getCollection("developer/analysis-versions").stream().filter(v -> v.get("id").asText().equals(id)).findFirst().get();
    }

    private String sandbox() throws Exception {
        spub("", "tile", "create", "-s", file("full.json", FULL).toString());
        return newest("spub/sandboxes").get("id").asText();
    }

    private List<String> logs(String id) {
        List<String> lines = new ArrayList<>();
        sServer.getCollection("spub/sandboxes/" + id + "/logs").forEach(l -> lines.add(l.asText().replaceFirst("^\\S+ ", "")));
        return lines;
    }

    @Test
    public void tileCreateAsksForWhatTheSettingsLackAndSubmitsTheSandbox() throws Exception {
        Path settings = file("part.json", "{'software':{'code':'partial','name':'Partial','description':'d','version':{'version':'1',"
                + "'versionCode':'1','mountBase':'/p'}},'sandbox':{'cores':2,'osFamily':'linux','distro':'ubuntu'},"
                + "'install':{'volumeSize':5,'mountPoint':'/p'}}");
        String out = spub("run it\n1\nP_HOME\n/p\n\n3\n\n\n", "tile", "create", "-s", settings.toString(), "-f", file("in.txt", "hi").toString());
        assertEquals(2, out.split("Please enter the sandbox walltime:").length - 1);
        JsonNode printed = json(out);
        JsonNode sandbox = newest("spub/sandboxes"), version = version(sandbox);
        assertEquals(sandbox.get("id"), printed.get("id"));
        assertEquals("run it", version.get("stdCommand").asText());
        assertEquals("{\"variable\":\"P_HOME\",\"value\":\"/p\"}", version.get("environmentVariables").get(0).toString());
        assertEquals("partial", newest("developer/analyses").get("code").asText());
        assertEquals("", sandbox.get("installCommand").asText());
        assertEquals(3, sandbox.at("/jobAnalysisSet/0/hardware/walltime").asInt());
        assertEquals("private", sandbox.get("publishingVisibility").asText());
        List<String> names = new ArrayList<>();
        sandbox.at("/jobAnalysisSet/0/inputFiles").forEach(f -> names.add(f.get("fileName").asText()));
        names.sort(null);
        assertEquals(Arrays.asList("in.txt", "settings.json"), names);
        assertEquals("EXECUTING", newest("jobs/" + sandbox.get("id").asText() + "/statuses").get("status").asText());
    }

    @Test
    public void tileCreateAutomaticPackagesAndPublishesInTheProject() throws Exception {
        spub("", "tile", "create", "-s", file("full.json", FULL).toString(), "--automatic", "--visibility", "public", "--project", "Demo Project");
        JsonNode sandbox = newest("spub/sandboxes"), pkg = newest("spub/packages");
        assertEquals("pr1", newest("jobs").get("projectId").asText());
        assertEquals(sandbox.get("installationId"), pkg.get("installationId"));
        assertEquals("pkg", pkg.at("/tags/name").asText());
        assertEquals("public", version(sandbox).get("visibility").asText());
    }

    @Test
    public void tilePublishAsksForThePackageName() throws Exception {
        String id = sandbox();
        String out = spub("my-pkg\n", "tile", "publish", "--sandbox-id", id);
        assertTrue(out.contains("Please enter the package name:"));
        assertTrue(out, out.contains("Published software version 1_0 | id: " + version(newest("spub/sandboxes")).get("id").asText()));
        assertEquals("my-pkg", newest("spub/packages").at("/tags/name").asText());
        assertEquals("private", version(newest("spub/sandboxes")).get("visibility").asText());
    }

    @Test
    public void sandboxConnectPrintsTheConnectionDetails() throws Exception {
        String id = sandbox();
        JsonNode details = json(spub("", "sandbox", "connect", "--sandbox-id", id));
        assertEquals("user-" + id, details.get("username").asText());
    }

    @Test
    public void sandboxListPrintsTheSandboxes() throws Exception {
        String id = sandbox();
        JsonNode list = json(spub("", "sandbox", "list"));
        assertEquals(id, list.get(0).get("id").asText());
        assertEquals(sServer.getCollection("spub/sandboxes").size(), list.size());
    }

    @Test
    public void sandboxLogsPrintsTheLog() throws Exception {
        String id = sandbox();
        assertTrue(spub("", "sandbox", "logs", "--sandbox-id", id).contains("Sandbox status INSTALLATION_COMPLETE\n"));
    }

    @Test
    public void sandboxSuspendSuspendsTheCluster() throws Exception {
        String id = sandbox();
        spub("", "sandbox", "suspend", "--sandbox-id", id);
        assertEquals("Cluster SUSPENDED", logs(id).get(logs(id).size() - 1));
    }

    @Test
    public void sandboxResumeResumesTheCluster() throws Exception {
        String id = sandbox();
        spub("", "sandbox", "resume", "--sandbox-id", id);
        assertEquals("Cluster NOT_SUSPENDED", logs(id).get(logs(id).size() - 1));
    }

    @Test
    public void sandboxTerminateStopsIt() throws Exception {
        String id = sandbox();
        spub("", "sandbox", "terminate", "--sandbox-id", id);
        assertEquals("USER_TERMINATED", newest("jobs/" + id + "/statuses").get("statusReason").asText());
        assertEquals("SANDBOX_TERMINATED", newest("spub/sandboxes/" + id + "/statuses").get("status").asText());
    }

    @Test
    public void sandboxUploadFileAttachesNewAndExistingFiles() throws Exception {
        String id = sandbox();
        spub("", "sandbox", "upload-file", "--sandbox-id", id, "-f", file("more.txt", "x").toString(), "--file-ids", "old1");
        JsonNode uploaded = newest("files");
        assertEquals("more.txt", uploaded.get("fileName").asText());
        assertEquals("[\"" + uploaded.get("id").asText() + "\",\"old1\"]", newest("spub/sandboxes").get("attachedFileIds").toString());
    }

    @Test
    public void tileCreateNeedsAKnownProjectWhereTheWorkspaceRequiresOne() throws Exception {
        String settings = file("full.json", FULL).toString();
        int sandboxes = sServer.getCollection("spub/sandboxes").size();
        sServer.setProjectRequired(true);
        try {
            spub("", "tile", "create", "-s", settings);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Your current workspace [Default Workspace] requires the sandbox to be assigned to a project."
                    + " Please provide a project: '--project PROJECTNAME'", e.getMessage());
        } finally {
            sServer.setProjectRequired(false);
        }
        try {
            spub("", "tile", "create", "-s", settings, "--project", "Nope");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Project [Nope] could not be found in current workspace [Default Workspace]", e.getMessage());
        }
        assertEquals(sandboxes, sServer.getCollection("spub/sandboxes").size());
    }
}
