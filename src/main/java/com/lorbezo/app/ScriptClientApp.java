/*
 * Reads a job script into the platform's job-creation model and prints the id of the saved job.
 * parseJobToJson reads the whole input file and sorts each line. A matching directive line becomes
 * a setting keyed by the text after the prefix. Any other line becomes part of the command. The
 * settings then fill one analysis on a single slot, and the command is the joined remaining lines.
 * The analysis is matched against AnalysisSearchTerm, while the core type needs a read from the
 * metadata client each time a job is parsed.
 */
package com.lorbezo.app;

import com.lorbezo.app.util.JobResultsFetcher;
import com.lorbezo.platform.api.model.HardwareSettings;
import com.lorbezo.platform.client.AuthenticatedMetadataClient;
import com.lorbezo.platform.client.api.model.Analysis;
import com.lorbezo.platform.client.api.model.CoreType;
import com.lorbezo.platform.client.api.model.JobPostModel;
import com.lorbezo.platform.client.api.model.UnsavedJobAnalysis;
import com.lorbezo.platform.client.requests.ReadRequest;
import com.lorbezo.platform.transfer.StorageClient;
import com.lorbezo.platform.transfer.models.UploadSettings;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Submits a job described by a shell script: "#RESCALE_KEY=value" lines set the job's settings and
 * the other lines (but a first "#!" line) are its command.
 */
public class ScriptClientApp extends ClientApp {
    /**
     * Group 1 is the key, made only of capitals and underscores, so it ends at the first '='.
     * Group 2 is everything after that '='. For example, "#RESCALE_CORES_PER_SLOT=4" gives key
     * "CORES_PER_SLOT" and value "4". A lowercase key does not match, so that line becomes part of
     * the command.
     */
    private static final Pattern DIRECTIVE = Pattern.compile("^#RESCALE_([A-Z_]+)=(.*)$");

    /**
     * Receives only the job id from saveJobId.
     */
    private final PrintStream mOutput;

    public ScriptClientApp(AuthenticatedMetadataClient client, Path inputFile, ClientAppSettings settings,
                           StorageClient storageClient, UploadSettings storageSettings, PrintStream output) {
        super(client, new JobResultsFetcher(client), inputFile, settings, storageClient, storageSettings);
        mOutput = output;
    }

    @Override
    protected void saveJobId(String jobId) {
        // Prints the bare id with nothing around it, one per line.
        mOutput.println(jobId);
    }

    @Override
    public JobPostModel parseJobToJson() {
        List<String> lines;
        try {
            // The whole file is held in memory with line endings removed. Bytes that are not valid
            // UTF-8 fail here as an IOException.
            lines = Files.readAllLines(getInputFile(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RescaleClientApplicationException(e.toString(), "Could not read the job script " + getInputFile());
        }
        // Keys are kept as upper-case text; a key given twice keeps the value from its later line.
        Map<String, String> settings = new HashMap<>();
        List<String> command = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // The line is matched after trimming, so an indented directive still counts. Its value
            // is trimmed again before it is stored.
            Matcher directive = DIRECTIVE.matcher(line.trim());
            if (directive.matches()) {
                settings.put(directive.group(1), directive.group(2).trim());
            } else if (i > 0 || !line.startsWith("#!")) {
                command.add(line);
            }
        }

        // ANALYSIS_VERSION is passed through as given and is null when the script has no such
        // line.
        Analysis analysis = new Analysis()
                .withCode(findAnalysis(settings.get("ANALYSIS")).getCode())
                .withVersion(settings.get("ANALYSIS_VERSION"));

        // The hardware is fixed at one slot (min and max 1). Cores per slot default to 1, and an
        // empty CORES setting selects the default core type.
        HardwareSettings hardware = new HardwareSettings()
                .withCoreType(findCoreType(settings.get("CORES")).getCode())
                .withCoresPerSlot(intSetting(settings, "CORES_PER_SLOT", 1))
                .withMinSlots(1)
                .withMaxSlots(1);
        // Walltime is set only when the key is present. An empty value such as
        // "#RESCALE_WALLTIME=" still sets it, to 0, through intSetting's default.
        if (settings.containsKey("WALLTIME")) {
            hardware.withWalltime(intSetting(settings, "WALLTIME", 0));
        }

        // The kept lines are joined with "\n" and the result is trimmed, so blank lines at the
        // start or end disappear. Directive lines leave no gap because they were never added.
        UnsavedJobAnalysis jobAnalysis = new UnsavedJobAnalysis()
                .withCommand(String.join("\n", command).trim())
                .withAnalysis(analysis)
                .withHardware(hardware);
        // A missing or empty NAME falls back to the script's file name; for example,
        // "/work/run.sh" is named "run.sh".
        String name = settings.get("NAME");
        return new JobPostModel()
                .withName(name == null || name.isEmpty() ? getInputFile().getFileName().toString() : name)
                .withJobAnalysisSet(Arrays.asList(jobAnalysis));
    }

    /** Matches a search term (each term's code is one of them); an unknown one fails with the enum's own error. */
    static AnalysisSearchTerm findAnalysis(String value) {
        // Terms are tried in enum order and each search term is compared ignoring case, so the
        // first match wins. A null value matches no search term, because equalsIgnoreCase(null) is
        // false.
        for (AnalysisSearchTerm term : AnalysisSearchTerm.values()) {
            for (String searchTerm : term.getSearchTerms()) {
                if (searchTerm.equalsIgnoreCase(value)) {
                    return term;
                }
            }
        }
        return AnalysisSearchTerm.fromCode(value);
    }

    private CoreType findCoreType(String nameOrCode) {
        // The core-type list is read from the platform before the empty check, so each call costs
        // one API read, even when the default is used.
        CoreTypes coreTypes = new CoreTypes(getClient().get(ReadRequest.forCoreTypes()));
        if (nameOrCode == null || nameOrCode.isEmpty()) {
            return coreTypes.getDefault();
        }
        // Only a null result counts as unknown; it is reported with a hint to run list-info.
        CoreType coreType = coreTypes.get(nameOrCode);
        if (coreType == null) {
            throw new RescaleClientApplicationException("Unknown core type " + nameOrCode,
                    String.format("Unknown core type: %s. 'list-info --core-types' lists the core types.", nameOrCode));
        }
        return coreType;
    }

    /**
     * Turns a setting into an int. A missing or empty value gives defaultValue. Otherwise
     * Integer.parseInt applies, so "-3" and "+4" are accepted. "4.5", "four" or a value above
     * Integer.MAX_VALUE fails with a message that names the directive and its value.
     */
    private static int intSetting(Map<String, String> settings, String key, int defaultValue) {
        String value = settings.get(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new RescaleClientApplicationException(e.getMessage(),
                    String.format("#RESCALE_%s=%s in the job script is not a whole number.", key, value));
        }
    }
}
