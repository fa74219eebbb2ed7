package com.lorbezo.app.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorbezo.app.MetadataCredentialsNotFoundException;
import com.lorbezo.app.RescaleClientApplicationException;
import com.lorbezo.app.StandInTestBase;
import com.lorbezo.platform.Serializer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class JobCommandsTest extends StandInTestBase {
    private Path mDir;
    private String mOut;

    /** Submits a job script (with data.txt beside it) from a new working folder; returns the saved job. */
    private JsonNode submit(String... script) throws Exception {
        mDir = mTemp.newFolder().toPath();
        Files.writeString(mDir.resolve("data.txt"), "input data");
        Files.write(mDir.resolve("job.sh"), Arrays.asList(script));
        mOut = run(mDir, "submit", "-i", mDir.resolve("job.sh").toString());
        return sServer.getCollection("jobs").get(0);
    }

    private String runningJob() throws Exception {
        return submit("#RESCALE_ANALYSIS=custom", "cat data.txt").path("id").asText();
    }

    private String userMessage(Path dir, String... args) throws Exception {
        return userMessage(environment(), dir, args);
    }

    private String userMessage(Map<String, String> env, Path dir, String... args) throws Exception {
        try {
            run(env, dir, args);
        } catch (RescaleClientApplicationException e) {
            return e.getUserMessage();
        }
        fail("no error");
        return null;
    }

    // the JSON the command printed last, after the in-process stand-in's request lines
    private static JsonNode json(String out) throws Exception {
        return Serializer.INSTANCE.readTree(out.substring(out.lines().takeWhile(l -> !l.matches("[\\[{].*"))
                .mapToInt(l -> l.length() + 1).sum()));
    }

    @Test
    public void submitSavesAndSubmitsTheScriptJob() throws Exception {
        JsonNode job = submit("#!/bin/bash", "#RESCALE_NAME=demo", "#RESCALE_ANALYSIS=openfoam", "#RESCALE_ANALYSIS_VERSION=v2306",
                "#RESCALE_CORES=Onyx", "#RESCALE_CORES_PER_SLOT=2", "#RESCALE_WALLTIME=3", "cat data.txt > out.txt");
        JsonNode ja = job.at("/jobAnalysisSet/0");
        assertTrue(mOut, mOut.lines().anyMatch(job.path("id").asText()::equals));
        assertEquals("demo", job.path("name").asText());
        assertEquals("openfoam", ja.at("/analysis/code").asText());
        assertEquals("v2306", ja.at("/analysis/version").asText());
        assertEquals("onyx", ja.at("/hardware/coreType").asText());
        assertEquals(2, ja.at("/hardware/coresPerSlot").asInt());
        assertEquals(3, ja.at("/hardware/walltime").asInt());
        assertEquals("cat data.txt > out.txt", ja.path("command").asText());
        assertEquals("input.zip", ja.at("/inputFiles/0/fileName").asText());
        assertEquals(1, sServer.getCollection("jobs/" + job.path("id").asText() + "/runs").size());
    }

    @Test
    public void submitFilesOnlyAndClusterId() throws Exception {
        runningJob();
        String script = mDir.resolve("job.sh").toString();
        run(mDir, "submit", "-i", script, "--files-only", "--cluster-id", "c7");
        JsonNode job = sServer.getCollection("jobs").get(0);
        assertEquals("data.txt", job.at("/jobAnalysisSet/0/inputFiles/0/fileName").asText());
        assertEquals("c7", sServer.getCollection("jobs/" + job.path("id").asText() + "/clusters").get(0).path("id").asText());
    }

    @Test
    public void statusPrintsTheLatestStatus() throws Exception {
        String id = runningJob();
        assertTrue(run(mDir, "status", "-j", id).contains("Job " + id + ": Status - Executing"));
        sServer.completeJob(id);
        String out = run(mDir, "status", "-j", id, "--server-load", "2");
        assertTrue(out, out.contains("Job " + id + ": Status - Completed (SUCCESS)"));
        assertTrue(out, out.contains("\"cpu\""));
    }

    @Test
    public void stopEndsTheJob() throws Exception {
        String id = runningJob();
        assertTrue(run(mDir, "stop", "-j", id).contains("Stop requested"));
        assertTrue(run(mDir, "status", "-j", id).contains("Completed (USER_TERMINATED)"));
    }

    @Test
    public void deleteRemovesTheJob() throws Exception {
        String id = runningJob();
        assertTrue(run(mDir, "delete", "-j", id).contains("Job " + id + ": Deleted"));
        assertFalse(sServer.getCollection("jobs").stream().anyMatch(j -> j.path("id").asText().equals(id)));
        assertEquals("Not found.", userMessage(mDir, "status", "-j", id));
    }

    @Test
    public void listInfoPrintsCoreTypesAndAnalyses() throws Exception {
        Path dir = mTemp.getRoot().toPath();
        JsonNode coreTypes = json(run(dir, "list-info", "-c"));
        assertEquals("emerald", coreTypes.at("/coreTypes/0/code").asText());
        assertFalse(coreTypes.has("analyses"));
        JsonNode all = json(run(dir, "list-info"));
        assertEquals(4, all.path("coreTypes").size());
        assertEquals("openfoam", all.at("/analyses/0/code").asText());
    }

    @Test
    public void listFilesPrintsTheLiveFiles() throws Exception {
        String id = runningJob();
        JsonNode files = json(run(mDir, "list-files", "-j", id));
        assertEquals(2, files.size());
        assertEquals("data.txt", files.at("/0/filePath").asText());
        assertEquals("process_output.log", files.at("/1/filePath").asText());
    }

    @Test
    public void downloadFileFetchesALiveFileOrTheOutputs() throws Exception {
        String id = runningJob();
        Path here = mTemp.newFolder().toPath();
        assertTrue(run(here, "download-file", "-j", id, "--file-path", "data.txt").contains(here.resolve("data.txt").toString()));
        assertEquals("input data", Files.readString(here.resolve("data.txt")));
        sServer.completeJob(id);
        Path out = here.resolve("out");
        assertEquals(1, json(run(mDir, "download-file", "-j", id, "-o", out.toString(), "-s", "process")).size());
        assertEquals("cat data.txt\n", Files.readString(out.resolve("process_output.log")));
    }

    @Test
    public void desktopPrintsTheDesktopAndItsConnection() throws Exception {
        JsonNode out = json(run(mTemp.getRoot().toPath(), "desktop", "--core-type", "onyx", "--hours", "2"));
        assertEquals("RUNNING", out.at("/desktop/status").asText());
        assertEquals("127.0.0.1", out.at("/connectionDetails/host").asText());
        JsonNode saved = sServer.getCollection("desktops").get(0);
        assertEquals(out.at("/desktop/id").asText(), saved.path("id").asText());
        assertEquals("onyx", saved.path("coreType").asText());
        assertEquals(2, saved.path("hours").asInt());
    }

    @Test
    public void scriptParsingRules() throws Exception {
        JsonNode ja = submit("#!/bin/sh", "#RESCALE_ANALYSIS=custom", "echo a", "echo b").at("/jobAnalysisSet/0");
        assertEquals("user_included", ja.at("/analysis/code").asText());
        // the default: the primary, non-deprecated core type of the lowest display order
        assertEquals("emerald", ja.at("/hardware/coreType").asText());
        assertEquals(1, ja.at("/hardware/coresPerSlot").asInt());
        assertEquals("echo a\necho b", ja.path("command").asText());
        int jobs = sServer.getCollection("jobs").size();
        Files.write(mDir.resolve("job.sh"), Arrays.asList("#RESCALE_ANALYSIS=blender", "#RESCALE_CORES=quartz", "x"));
        assertTrue(userMessage(mDir, "submit", "-i", mDir.resolve("job.sh").toString()).contains("Unknown core type: quartz"));
        Files.write(mDir.resolve("job.sh"), Arrays.asList("#RESCALE_ANALYSIS=nastran", "x"));
        assertEquals("Could not find coretype", userMessage(mDir, "submit", "-i", mDir.resolve("job.sh").toString()));
        assertEquals(jobs, sServer.getCollection("jobs").size());
    }

    @Test
    public void listFilesRunIdRules() throws Exception {
        String id = runningJob();
        assertEquals("Not found.", userMessage(mDir, "list-files", "-j", id, "-r", "2"));
        sServer.completeJob(id);
        assertEquals(String.format("Job %s has no active run, so it has no live files to list.", id),
                userMessage(mDir, "list-files", "-j", id));
        assertEquals(0, json(run(mDir, "list-files", "-j", id, "-r", "1")).size());
        assertEquals("Job (nojob) not found", userMessage(mDir, "list-files", "-j", "nojob"));
    }

    @Test
    public void missingCredentials() throws Exception {
        Map<String, String> env = environment();
        env.remove("RESCALE_API_KEY");
        assertEquals(new MetadataCredentialsNotFoundException().getUserMessage(),
                userMessage(env, mTemp.getRoot().toPath(), "status", "-j", "x"));
    }
}
