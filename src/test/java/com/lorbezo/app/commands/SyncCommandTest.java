package com.lorbezo.app.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorbezo.app.StandInTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

public class SyncCommandTest extends StandInTestBase {

    private Path jobFolder() throws Exception {
        Path dir = mTemp.newFolder().toPath();
        Files.writeString(dir.resolve("run.sh"), "#RESCALE_ANALYSIS=user_included\n#RESCALE_ANALYSIS_VERSION=0\necho hi\n");
        Files.writeString(dir.resolve("in.csv"), "data");
        return dir;
    }

    // Its outputs are in.csv and process_output.log.
    private String submit(Path dir) throws Exception {
        run(dir, "submit", "-i", dir.resolve("run.sh").toString());
        return sServer.getCollection("jobs").get(0).get("id").asText();
    }

    @Test
    public void syncDownloadsPickedOutputsOncePerFilter() throws Exception {
        String id = submit(jobFolder());
        sServer.completeJob(id);
        Path work = mTemp.newFolder().toPath(), out = work.resolve("rescale_job_" + id);
        run(work, "sync", "-j", id, "-f", "*.csv");
        assertEquals("data", Files.readString(out.resolve("in.csv")));
        assertFalse(Files.exists(out.resolve("process_output.log")));
        assertTrue(Files.readString(out.resolve(".rescale")).matches("complete, \\d+, FileFilter\\{.*WildcardFileFilter\\(\\*\\.csv\\)\\}"));

        Files.delete(out.resolve("in.csv"));
        String again = run(work, "sync", "-j", id, "-f", "*.csv");
        assertTrue(again.contains("Job " + id + " is already synced"));
        assertFalse(again.contains("Downloading") || Files.exists(out.resolve("in.csv")));

        run(work, "sync", "-j", id, "-s", "log");
        assertTrue(Files.exists(out.resolve("process_output.log")));
        List<String> lines = Files.readAllLines(out.resolve(".rescale"));
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).startsWith("complete, ") && lines.get(1).contains("mSearchParam=search=log"));
    }

    @Test
    public void syncSkipsRunningJobsAndSyncsNewerJobsEachIntoItsFolder() throws Exception {
        Path job = jobFolder();
        String older = submit(job), first = submit(job), newer = submit(job), running = submit(job);
        for (String id : List.of(older, first, newer)) {
            sServer.completeJob(id);
        }
        Path out = mTemp.newFolder().toPath();
        run(out, "sync", "-j", newer, "-o", out.toString(), "--exclude", "log");
        assertTrue(Files.exists(out.resolve("in.csv")) && Files.exists(out.resolve(".rescale")));
        assertFalse(Files.exists(out.resolve("process_output.log")));

        Path work = mTemp.newFolder().toPath();
        String console = run(work, "sync", "-n", first, "-s", "log");
        assertTrue(console.contains("Job " + running + " has not completed"));
        assertFalse(Files.exists(work.resolve("rescale_job_" + running)));
        for (String id : List.of(first, newer)) {
            assertTrue(Files.exists(work.resolve("rescale_job_" + id + "/process_output.log")));
            assertFalse(Files.exists(work.resolve("rescale_job_" + id + "/in.csv")));
        }
        assertFalse(Files.exists(work.resolve("rescale_job_" + older)));
    }
}
