/*
 * Implements the "sync" command, which copies job output files into a local directory, either for
 * one job or for every job newer than a given one. The parser setup requires exactly one of the
 * two job selectors and adds the interval, output directory and shared file filter arguments.
 * doExecute reads those values back by their dest names, so a dest renamed in one method must be
 * renamed in the other. With a positive interval the sync repeats until the process stops,
 * sleeping between passes; otherwise it runs once.
 */
package com.lorbezo.app.commands;

import com.google.common.base.Strings;
import com.lorbezo.app.ClientApp;
import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.ClientAppUtil;
import com.lorbezo.app.CommonArguments;
import com.lorbezo.app.logging.ConsoleLog;
import com.lorbezo.app.util.Authenticator;
import com.lorbezo.app.util.FileFilter;

import java.io.IOException;
import java.nio.file.Path;

import net.sourceforge.argparse4j.ext.java7.PathArgumentType;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.MutuallyExclusiveGroup;
import net.sourceforge.argparse4j.inf.Namespace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncCommand extends CredentialedCommand {
    private static final Logger CONSOLE_LOG = LoggerFactory.getLogger(ConsoleLog.NAME);

    public SyncCommand(Authenticator authenticator) {
        super(authenticator);
    }

    @Override
    public void doExecute(ClientAppSettings config, Namespace namespace, Authenticator.Clients clients) throws IOException, InterruptedException {
        // The app is built once and reused for every pass of the loop below.
        ClientApp app = initializeApp(config, clients);

        String jobId = namespace.getString("job-id");
        Integer syncInterval = namespace.getInt("delta");
        String newerThan = namespace.getString("newer-than-job-id");
        // Null when -o is not given; the value is passed unchanged to the sync helpers.
        Path outputDir = namespace.get("output");
        FileFilter fileNameFilter = fileFilter(namespace);

        // The parser makes the two selectors mutually exclusive and requires one, so only one of
        // the two branches below runs on each pass.
        while (true) {
            if (!Strings.isNullOrEmpty(jobId)) {
                ClientAppUtil.syncJobOutput(app, jobId, fileNameFilter, outputDir);
            }

            if (!Strings.isNullOrEmpty(newerThan)) {
                ClientAppUtil.syncAllJobOutputNewerThanJob(app, newerThan, fileNameFilter, outputDir);
            }

            // A missing or non-positive interval means a single pass: -d 0 exits after the first
            // sync, while -d 60 sleeps 60 * 1000 = 60000 ms and then syncs again.
            if (syncInterval == null || syncInterval.intValue() <= 0) {
                break;
            }
            CONSOLE_LOG.info("Syncing again in {} seconds", syncInterval);
            Thread.sleep(syncInterval.intValue() * 1000);
        }
    }


    @Override
    public String getName() {
        return "sync";
    }


    @Override
    protected void doConfigureParser(ArgumentParser parser) {
        // required(true) makes parsing fail unless one of --job-id or --newer-than-job-id is
        // given, and giving both is rejected too.
        MutuallyExclusiveGroup jobIdGroup = parser.addMutuallyExclusiveGroup().required(true);
        jobIdGroup.addArgument("-j", "--job-id")
                .dest("job-id")
                .help("The job id");
        jobIdGroup.addArgument("-n", "--newer-than-job-id")
                .dest("newer-than-job-id")
                .help("Sync all files newer than this job including the specified job");

        parser.addArgument("-d", "--sync-interval")
                .dest("delta")
                .type(Integer.class)
                .help("The interval to sync files in seconds");

        parser.addArgument("-o", "--output")
                .dest("output")
                .type(new PathArgumentType().verifyExists().verifyIsDirectory().verifyCanWriteParent())
                .help("The job files output directory");

        // These shared filter arguments are read back by fileFilter(namespace) in doExecute.
        CommonArguments.fileFilter(parser);
        CommonArguments.fileExclude(parser);
        CommonArguments.fileSearch(parser);
    }
}
