package com.lorbezo.app;

import com.lorbezo.app.commands.Command;
import com.lorbezo.app.util.Authenticator;
import com.lorbezo.platform.standin.PlatformServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.argparse4j.inf.Namespace;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Starts the stand-in platform for a test class and runs the program's commands against it, as the program joins them. */
public abstract class StandInTestBase {
    protected static final String KEY = "test-key";
    protected static PlatformServer sServer;

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // Jobs run for a minute unless a test completes them with sServer.completeJob(id).
        sServer = PlatformServer.start(0, KEY, 60);
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    /** The environment of a run: the API key, and no profile file. */
    protected Map<String, String> environment() {
        Map<String, String> env = new HashMap<>();
        env.put("RESCALE_API_KEY", KEY);
        env.put("RESCALE_CONFIG_FILE", mTemp.getRoot().toPath().resolve("no-apiconfig").toString());
        return env;
    }

    protected String run(Path workingDir, String... args) throws Exception {
        return run(environment(), workingDir, args);
    }

    /** Parses the arguments with the program's own parser, runs the command in workingDir, returns what it printed. */
    protected String run(Map<String, String> env, Path workingDir, String... args) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("-X", sServer.getBaseUrl(), "--no-prompt"));
        all.addAll(Arrays.asList(args));
        RescaleClientApp app = new RescaleClientApp(env, all);
        RescaleClientProfile profile = RescaleClientProfile.readProfile(env, "default");
        PrintStream console = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true));
        try {
            Namespace ns = app.createCommandParser(new Authenticator(env, profile)).parseArgs(all.toArray(new String[0]));
            ((Command) ns.get("command")).execute(app.buildSettings(profile, ns).withWorkingDir(workingDir), ns);
        } finally {
            System.setOut(console);
        }
        return output.toString();
    }
}
