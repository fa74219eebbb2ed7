/*
 * Exercises the RSM-facing transfer, submit, status and cancel commands in-process against the
 * platform server. rsm() builds a command through a Maker constructor reference and gives it the
 * API-key environment plus RSM_* variables. It parses the arguments with a fresh parser and
 * returns the captured output. submitted() uploads and submits from one folder, which leaves
 * rescalejob.properties there. folderOf() copies only that file, so later transfers run in an
 * otherwise empty folder that still names the job. Tests then check the server's jobs collection
 * and the files that come down.
 */
package com.lorbezo.app.ansys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.RescaleClientProfile;
import com.lorbezo.app.StandInTestBase;
import com.lorbezo.app.ansys.commands.AnsysCommand;
import com.lorbezo.app.ansys.commands.CancelCommand;
import com.lorbezo.app.ansys.commands.StatusCommand;
import com.lorbezo.app.ansys.commands.SubmitCommand;
import com.lorbezo.app.ansys.commands.TransferCommand;
import com.lorbezo.app.util.Authenticator;
import com.lorbezo.app.util.ZipBuilder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.inf.ArgumentParser;

import org.junit.Test;

public class AnsysCommandsTest extends StandInTestBase {
    /**
     * Files under node1/ or work_abc/node1/ in the input tree, which match the tail of this
     * staging path, come back at the top of a download folder, as the transfer test shows.
     */
    private static final String STAGING = "/home/u/work_abc/node1";
    /**
     * One submit's variables: type and version 182 select the analysis, which reads back as code
     * and 18.2, with 4 cores of coretype emerald. Only RSM_CLIENT_ENV_LM_LICENSE ends up in the
     * job's envVars.
     */
    private static final Map<String, String> SUBMIT = vars("RSM_HPC_JOBTYPE", "Workbench_FLUENT", "RSM_HPC_VERSION", "182",
            "RSM_HPC_COMMAND", "fluent -g", "RSM_HPC_STAGING", STAGING, "RSM_HPC_CORES", "4", "RSM_HPC_PROTOCOL_OPTION1", "emerald",
            "RSM_HPC_JOBNAME", "rsmjob", "RSM_CLIENT_ENV_LM_LICENSE", "1055@lic.example.com", "RSM_CLIENT_ENV_OWN", "a.internal.lorbezo.com");

    /**
     * Output of the latest rsm() call; each call replaces it, so assertions read it before the
     * next call.
     */
    private ByteArrayOutputStream mOut;

    interface Maker {
        AnsysCommand make(Authenticator authenticator, PrintStream output, Map<String, String> environment, Path workingDir);
    }

    private static Map<String, String> vars(String... pairs) {
        Map<String, String> vars = new HashMap<>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            vars.put(pairs[i], pairs[i + 1]);
        }
        return vars;
    }

    private String rsm(Maker maker, Path dir, Map<String, String> vars, String... args) throws Exception {
        Map<String, String> env = environment();
        env.putAll(vars);
        mOut = new ByteArrayOutputStream();
        // One env map feeds the authenticator, the command's environment and the profile lookup,
        // so credentials and RSM variables come from the same place.
        AnsysCommand command = maker.make(new Authenticator(env, RescaleClientProfile.readProfile(env, "default")), new PrintStream(mOut, true), env, dir);
        ArgumentParser parser = ArgumentParsers.newFor("rsm").build();
        command.configureParser(parser);
        command.execute(new ClientAppSettings(sServer.getBaseUrl()).withWorkingDir(dir), parser.parseArgs(args));
        return mOut.toString().trim();
    }

    private String transfer(Path dir, String direction, String context, String list, String exclude) throws Exception {
        return rsm(TransferCommand::new, dir, vars("RSM_HPC_FILEDIRECTION", direction, "RSM_HPC_FILECONTEXT", context,
                "RSM_HPC_FILELIST", list, "RSM_HPC_FILEEXCLUDE", exclude, "RSM_HPC_STAGING", STAGING));
    }

    private String status(Path dir, String jobId) throws Exception {
        return rsm(StatusCommand::new, dir, vars("RSM_HPC_JOBID", jobId));
    }

    private static void write(Path dir, String name, String text) throws Exception {
        Files.createDirectories(dir.resolve(name).getParent());
        Files.writeString(dir.resolve(name), text);
    }

    // A folder with a submitted job; its inputs are model.dat, sub/s.dat and two files under the staging folder.
    private Path submitted() throws Exception {
        Path dir = mTemp.newFolder().toPath();
        for (String name : new String[] {"model.dat", "control.txt", "sub/s.dat", "skip.tmp", "node1/n.dat", "work_abc/node1/w.dat"}) {
            write(dir, name, name);
        }
        // Filter trace: *.txt picks control.txt but the exclude drops it, and skip.tmp matches no
        // pattern, so only the .dat files are uploaded.
        transfer(dir, "UPLOAD", "INPUTS", "**.dat;*.txt;sub/*", "control.txt");
        rsm(SubmitCommand::new, dir, SUBMIT, "-c", "4");
        return dir;
    }

    private Path folderOf(Path jobDir) throws Exception {
        Path dir = mTemp.newFolder().toPath();
        Files.copy(jobDir.resolve("rescalejob.properties"), dir.resolve("rescalejob.properties"));
        return dir;
    }

    @Test
    public void inputsAreUploadedAndTheJobIsBuiltFromRsmVariables() throws Exception {
        Path dir = submitted();
        JobProperties properties = new JobProperties(dir);
        String id = properties.getJobId();
        assertEquals("Job <" + id + "> has been sucessfully submitted.", mOut.toString().trim());
        JsonNode job = sServer.getCollection("jobs").stream().filter(j -> j.get("id").asText().equals(id)).findFirst().get();
        JsonNode analysis = job.at("/jobAnalysisSet/0");
        assertEquals("rsmjob", job.get("name").asText());
        assertEquals("ansys_fluent 18.2", analysis.at("/analysis/code").asText() + " " + analysis.at("/analysis/version").asText());
        assertEquals("emerald 4", analysis.at("/hardware/coreType").asText() + " " + analysis.at("/hardware/coresPerSlot").asText());
        assertEquals(properties.getInputFileId(), analysis.at("/inputFiles/0/id").asText());
        assertEquals("[{\"name\":\"LM_LICENSE\",\"value\":\"1055@lic.example.com\"}]", analysis.get("envVars").toString());
        assertFalse(analysis.get("useRescaleLicense").asBoolean());
        // The job command changes into the staging folder, runs the RSM command and returns with
        // popd.
        assertTrue(analysis.get("command").asText().contains("cd \"" + STAGING + "\"\nfluent -g\npopd"));
        assertEquals("STATUS\nRUN", status(dir, id));
    }

    @Test
    public void transfersFetchLiveFilesSendFilesToTheClusterAndFetchOutputs() throws Exception {
        Path job = submitted(), live = folderOf(job);
        String id = new JobProperties(job).getJobId();
        // An INQUIRE download of ** into a folder holding only the properties file fetches the
        // job's live inputs, minus any *.log files.
        transfer(live, "DOWNLOAD", "INQUIRE", "**", "*.log");
        assertEquals("model.dat", Files.readString(live.resolve("model.dat")));
        assertEquals("sub/s.dat", Files.readString(live.resolve("sub/s.dat")));
        assertEquals("node1/n.dat", Files.readString(live.resolve("n.dat")));
        assertEquals("work_abc/node1/w.dat", Files.readString(live.resolve("w.dat")));
        // control.txt and skip.tmp were never uploaded, and the *.log exclude drops
        // process_output.log.
        for (String absent : new String[] {"control.txt", "skip.tmp", "process_output.log"}) {
            assertFalse(absent, Files.exists(live.resolve(absent)));
        }

        write(live, "extra.inp", "new");
        transfer(live, "UPLOAD", "CANCEL", "*.inp", "");
        assertTrue(mOut.toString().contains("reached a terminal state. Status: COMPLETED"));

        // Once the job is completed, status reports DONE and the OUTPUTS download can run.
        sServer.completeJob(id);
        assertEquals("STATUS\nDONE", status(job, id));
        Path outputs = folderOf(job);
        // extra.inp comes back under node1/, sub/s.dat stays in sub, and the model.dat exclude
        // wins over *.dat.
        transfer(outputs, "DOWNLOAD", "OUTPUTS", "**.inp;sub/*;*.dat", "model.dat");
        assertEquals("new", Files.readString(outputs.resolve("node1/extra.inp")));
        assertEquals("sub/s.dat", Files.readString(outputs.resolve("sub/s.dat")));
        assertFalse(Files.exists(outputs.resolve("model.dat")));
    }

    @Test
    public void cancelStopsTheJob() throws Exception {
        Path dir = submitted();
        String id = new JobProperties(dir).getJobId();
        rsm(CancelCommand::new, dir, vars("RSM_HPC_JOBID", id));
        assertEquals("STATUS\nEXIT", status(dir, id));
    }

    @Test
    public void zipBuilderLeavesOutItsAbsoluteOutputFileInARelativeFolder() throws Exception {
        Path dir = mTemp.newFolder().toPath();
        write(dir, "a.dat", "a");
        // The builder gets a folder path relative to the current directory while in.zip is written
        // inside that folder; the archive must list only a.dat.
        new ZipBuilder(Paths.get("").toAbsolutePath().relativize(dir)).build(dir.resolve("in.zip").toFile());
        try (ZipFile zip = new ZipFile(dir.resolve("in.zip").toFile())) {
            assertEquals(List.of("a.dat"), zip.stream().map(ZipEntry::getName).collect(Collectors.toList()));
        }
    }

    @Test
    public void submitRejectsAnotherCoreCountAndAnUnknownAnalysis() throws Exception {
        Path dir = mTemp.newFolder().toPath();
        try {
            rsm(SubmitCommand::new, dir, SUBMIT, "-c", "8");
            fail();
        } catch (IllegalArgumentException e) {
            // Asking for 8 cores when RSM_HPC_CORES is 4 throws, and the same message is printed
            // with an RSM_HPC_ERROR= prefix.
            assertEquals("The number of cores must be set to 8, was 4", e.getMessage());
            assertEquals("RSM_HPC_ERROR=" + e.getMessage(), mOut.toString().trim());
        }
        Map<String, String> unknown = new HashMap<>(SUBMIT);
        // Version 999 makes the type|version lookup miss, and the message names the key,
        // Workbench_FLUENT|999.
        unknown.put("RSM_HPC_VERSION", "999");
        try {
            rsm(SubmitCommand::new, dir, unknown);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Unknown analysis: Workbench_FLUENT|999", e.getMessage());
        }
    }
}
