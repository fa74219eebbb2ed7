/*
 * Adds the job-id and file-selection options that several commands share to an argparse4j parser,
 * so every command uses the same flags, destination names and defaults. Each helper returns the
 * Argument, so a caller can keep configuring it, for example to make it required.
 */
package com.lorbezo.app;

import com.lorbezo.platform.client.requests.UrlExcludeParam;
import com.lorbezo.platform.client.requests.UrlSearchParam;

import java.util.Arrays;

import net.sourceforge.argparse4j.inf.Argument;
import net.sourceforge.argparse4j.inf.ArgumentParser;

public final class CommonArguments {

    private CommonArguments() {}

    public static Argument jobId(ArgumentParser parser) {
        return parser.addArgument("-j", "--job-id")
                     .dest("job-id")
                     .help("The job id");
    }

    public static Argument fileFilter(ArgumentParser parser) {
        // nargs("+") collects one or more globs into a list under "globs". The default of a single
        // "*" selects every file when the flag is not given.
        return parser.addArgument("-f", "--file-matcher")
                     .nargs("+")
                     .dest("globs")
                     .setDefault(Arrays.asList("*"))
                     .help("A glob pattern, eg. *.png, that a downloaded file name must match");
    }

    public static Argument fileExclude(ArgumentParser parser) {
        return parser.addArgument("--exclude")
                     .dest("excludeSearchTerm")
                     .type(UrlExcludeParam.class)
                     .setDefault(UrlExcludeParam.EMPTY)
                     .help("A search term to exclude files, eg. \"png\". This does not support globs. Multiple terms can be used by joining with ','");
    }

    public static Argument fileSearch(ArgumentParser parser) {
        return parser.addArgument("-s", "--search")
                     .dest("search")
                     .type(UrlSearchParam.class)
                     .setDefault(UrlSearchParam.EMPTY)
                     .help("A search term to filter files, e.g. \"png\". This does not support globs. For " +
                             "jobs with a large number of files, prefer this to -f/--file-matcher. Multiple " +
                             "terms can by used by joining with ','.");
    }
}
