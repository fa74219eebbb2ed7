/*
 * Command-line entry point: it parses arguments in two passes, runs the chosen subcommand and
 * always ends the process with an exit code. A lenient first pass reads generic options such as
 * the profile name; that profile builds the Authenticator, which every command needs before the
 * full parser can be built. The strict second pass picks a Command stored in the namespace, then
 * settings, logging and the optional FIPS encryption provider are set up before the command
 * executes. Errors inside that phase are logged and turned into a failure exit code rather than
 * propagating.
 */
package com.lorbezo.app;

import ch.qos.logback.classic.Level;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.lorbezo.app.ansys.commands.CancelCommand;
import com.lorbezo.app.ansys.commands.CleanupCommand;
import com.lorbezo.app.ansys.commands.TransferCommand;
import com.lorbezo.app.commands.CheckForUpdateCommand;
import com.lorbezo.app.commands.Command;
import com.lorbezo.app.commands.DeleteCommand;
import com.lorbezo.app.commands.DesktopCommand;
import com.lorbezo.app.commands.DownloadFileCommand;
import com.lorbezo.app.commands.ListFilesCommand;
import com.lorbezo.app.commands.ListStaticInfoCommand;
import com.lorbezo.app.commands.StatusCommand;
import com.lorbezo.app.commands.StopCommand;
import com.lorbezo.app.commands.SubmitCommand;
import com.lorbezo.app.commands.SyncCommand;
import com.lorbezo.app.commands.UploadCommand;
import com.lorbezo.app.logging.UserConsent;
import com.lorbezo.app.logging.UserConsentFilter;
import com.lorbezo.app.spub.commands.SPubCommand;
import com.lorbezo.app.util.Authenticator;
import com.lorbezo.app.util.CliProperties;
import com.lorbezo.app.util.ClientAppValidationUtil;
import com.lorbezo.platform.api.model.ExitCode;
import com.lorbezo.platform.client.auth.MetadataCredentials;
import com.lorbezo.platform.logging.SentryLogConfiguration;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.FeatureControl;
import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;
import net.sourceforge.argparse4j.inf.Subparsers;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class RescaleClientApp {

    /**
     * User-facing console output; the quiet option turns this logger off in configureLogging.
     */
    private static final Logger CONSOLE_LOG = LoggerFactory.getLogger("consoleLogger");
    /**
     * Diagnostic logger for details such as stack traces that are kept off the console.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RescaleClientApp.class);

    private final ImmutableMap<String, String> mEnvironment;
    private final ImmutableList<String> mCommandLineArguments;

    @VisibleForTesting
    RescaleClientApp(Map<String, String> environment, List<String> args) {
        // Guava copies the environment and arguments into immutable collections, so later changes
        // by the caller cannot alter parsing or credential lookup.
        this.mEnvironment = ImmutableMap.copyOf(environment);
        this.mCommandLineArguments = ImmutableList.copyOf(args);
    }

    /**
     * Builds one instance of every subcommand, sharing the same Authenticator and output stream,
     * and splits them into listed and hidden groups.
     */
    private static final class CommandSet {
        private final ImmutableList<Command> mVisibleCommands;
        private final ImmutableList<Command> mHiddenCommands;

        private CommandSet(Authenticator authenticator, PrintStream output) {
            Objects.requireNonNull(authenticator);
            Objects.requireNonNull(output);

            mVisibleCommands = ImmutableList.of(
                    new StatusCommand(authenticator, output),
                    new StopCommand(authenticator),
                    new DeleteCommand(authenticator),
                    new SubmitCommand(authenticator, output),
                    new SyncCommand(authenticator),
                    new UploadCommand(authenticator, output),
                    new ListStaticInfoCommand(authenticator, output),
                    new ListFilesCommand(authenticator, output),
                    new DownloadFileCommand(authenticator, output),
                    new CheckForUpdateCommand(output),
                    new SPubCommand(authenticator, output));

            // These commands are still registered as subparsers and run normally, but are left out
            // of the command list shown in help.
            mHiddenCommands = ImmutableList.of(
                    new DesktopCommand(authenticator, output),
                    new com.lorbezo.app.ansys.commands.SubmitCommand(authenticator, output),
                    new TransferCommand(authenticator, output),
                    new com.lorbezo.app.ansys.commands.StatusCommand(authenticator, output),
                    new CancelCommand(authenticator, output),
                    new CleanupCommand(authenticator, output));
        }

        public Iterable<Command> getVisibleCommands() {
            return mVisibleCommands;
        }

        public Iterable<Command> getAllCommands() {
            // Visible commands come first, then hidden ones; this is the order in which subparsers
            // are registered.
            return Iterables.concat(mVisibleCommands, mHiddenCommands);
        }
    }

    /**
     * Options shared by every command; run also uses this parser on its own to read the profile
     * name before the commands exist.
     */
    private static ArgumentParser createGenericParser() {
        // Built-in help is off so that -h is stored as a plain boolean and run decides when to
        // print the full help.
        final ArgumentParser parser = ArgumentParsers.newFor("Rescale Client App")
                .addHelp(false)
                .build();

        parser.version(Version.displayVersion());
        parser.description("Client app for running jobs on Rescale");

        parser.addArgument("-h", "--help")
                .required(false)
                .dest("help")
                .type(Boolean.class)
                .action(Arguments.storeTrue())
                .help("Prints this message.");

        parser.addArgument("-X", "--api-base-url")
                .dest("api-base-url")
                .help("The Rescale platform url. Eg: https://platform.lorbezo.com or https://itar.lorbezo.com");

        // Defaults to "default", so readProfile always receives a non-null profile name.
        parser.addArgument("--profile")
                .dest("api-profile")
                .setDefault("default")
                .help("The name of the CLI configuration profile to use.");

        parser.addArgument("--no-prompt")
                .dest("no-prompt")
                .action(Arguments.storeTrue())
                .help("Never open an interactive prompt (implied by --quiet)");

        // Hidden on/off switch for error tracking.
        parser.addArgument("--enableErrorTracking")
                .dest("enable-error-tracking")
                .type(Boolean.class)
                .help(FeatureControl.SUPPRESS);

        parser.addArgument("-q", "--quiet")
                .dest("quiet")
                .action(Arguments.storeTrue())
                .help("Suppress informational logging output");

        parser.addArgument("--no-ssl-verify")
                .dest("no-ssl-verify")
                .action(Arguments.storeTrue())
                .help(FeatureControl.SUPPRESS);

        // The version action prints Version.displayVersion() and exits during parsing.
        parser.addArgument("-v", "--version")
                .action(Arguments.version());

        return parser;
    }

    @VisibleForTesting
    ArgumentParser createCommandParser(Authenticator authenticator) {
        // Commands are constructed with System.out as their output stream, so creating a parser
        // also creates every command object.
        final CommandSet commands = new CommandSet(authenticator, System.out);

        final ArgumentParser parser = createGenericParser();

        final List<String> cmdNames = new ArrayList<String>();
        for (Command c: commands.getVisibleCommands()) {
            cmdNames.add(c.getName());
        }
        // For visible commands named status and stop this gives "status,stop", shown below as
        // "{status,stop}".
        final String displayedCommands = Joiner.on(",").join(cmdNames);

        final Subparsers subparsers = parser.addSubparsers();
        subparsers.metavar("{" + displayedCommands + "}");

        // Each subparser stores its Command under "command", which is how run finds the command to
        // execute after parsing.
        for (Command c : commands.getAllCommands()) {
            final Subparser subparser = subparsers.addParser(c.getName())
                    .setDefault("command", c);
            c.configureParser(subparser);
        }

        return parser;
    }

    private Namespace parseArgs(ArgumentParser parser, boolean ignoreUnknownArgs) {
        final String[] argArray = mCommandLineArguments.toArray(new String[mCommandLineArguments.size()]);
        try {
            // The lenient mode ignores unknown arguments, letting the generic parser skip
            // subcommand names and their options.
            return ignoreUnknownArgs ?
                    parser.parseKnownArgs(argArray, null) :
                    parser.parseArgs(argArray);
        } catch (final ArgumentParserException e) {
            // Prints the parse error and usage, then exits with the clean-failure code instead of
            // returning a namespace.
            parser.handleError(e);
            System.exit(ExitCode.FAILED_CLEANLY.toInt());
            throw new Error(); // Compiler doesn't recognize that System.exit doesn't return
        }
    }

    public static void main(String[] args) throws IOException {
        // A random id per invocation is put into the logging context so every log line from this
        // run can be correlated.
        MDC.put("cliId", UUID.randomUUID().toString());
        new RescaleClientApp(System.getenv(), ImmutableList.copyOf(args)).run();
    }

    public void run() throws IOException {
        final ArgumentParser genericArgParser = createGenericParser();
        // Lenient first pass: only the generic options are known here, yet the profile name is
        // needed before any command can be built.
        final Namespace genericArgs = parseArgs(genericArgParser, true);

        final String apiProfileKey = genericArgs.get("api-profile");
        // Returns a profile that yields no values when the config file is missing or unreadable,
        // so this step does not fail for those cases.
        final RescaleClientProfile profile = RescaleClientProfile.readProfile(mEnvironment, apiProfileKey);
        final Authenticator authenticator = new Authenticator(mEnvironment, profile);

        final ArgumentParser fullCommandParser = createCommandParser(authenticator);
        // Help is true only if -h or --help appeared, so the argument list is non-empty here; full
        // help is printed only when that flag comes first.
        if (genericArgs.getBoolean("help") && (mCommandLineArguments.get(0).equalsIgnoreCase("-h") || mCommandLineArguments.get(0).equalsIgnoreCase("--help"))) {
            fullCommandParser.printHelp();
            System.exit(ExitCode.SUCCESSFUL.toInt());
        }

        // Strict second pass: unknown options or a missing or unknown subcommand end the process
        // through parseArgs.
        final Namespace cmdArgs = parseArgs(fullCommandParser, false);

        // Stays the failure code unless the command's execute returns normally.
        ExitCode exitCode = ExitCode.FAILED_CLEANLY;
        try {
            final ClientAppSettings settings = buildSettings(profile, cmdArgs);
            // Runs before any command output, so error reporting and the quiet level already apply
            // when the command logs.
            configureLogging(settings, cmdArgs, authenticator);

            logProperties();

            // A missing or invalid value in the properties file falls back to the property's
            // declared default after a console warning.
            final boolean useFipsEncryption = CliProperties.getInstance().getBoolean(CliProperties.Prop.USE_FIPS_COMPLIANT_ENCRYPTION)
                    .orElseGet(() -> {
                        CONSOLE_LOG.warn("Failed to get an appropriate value for {} from the cli.properties file, using its default value: {}",
                                CliProperties.Prop.USE_FIPS_COMPLIANT_ENCRYPTION.getKey(),
                                CliProperties.Prop.USE_FIPS_COMPLIANT_ENCRYPTION.getDefault().toString());
                        return (Boolean) CliProperties.Prop.USE_FIPS_COMPLIANT_ENCRYPTION.getDefault();
                    });

            if (useFipsEncryption) {
                // The FIPS provider's PKCS12 key store needs a password, which the JDK's default trust store is loaded without.
                if (System.getProperty("javax.net.ssl.trustStoreProvider") == null) {
                    // Only set when unset, so a trust store provider chosen explicitly by the user
                    // is kept.
                    System.setProperty("javax.net.ssl.trustStoreProvider", "SUN");
                }
                Security.insertProviderAt(new BouncyCastleFipsProvider("C:HYBRID;ENABLE{All};"), 1); // Insert at highest priority to ensure it's used
                LOG.debug("FIPS validated encryption provider: ENABLED.");
                CONSOLE_LOG.info("This version of the Rescale CLI is equipped with an encryption provider that is FIPS 140-2 validated, but may have reduced overall transfer performance.");
            } else {
                LOG.debug("FIPS validated encryption provider: NOT ENABLED.");
            }

            // The Command object placed here by the subparser's default in createCommandParser.
            final Command c = cmdArgs.get("command");
            c.execute(settings, cmdArgs);
            exitCode = ExitCode.SUCCESSFUL;
        } catch (RescaleClientApplicationException e) {
            // user facing message
            CONSOLE_LOG.error(e.getUserMessage());

            // The full stack trace goes only to the diagnostic log; the console gets just the user
            // message.
            LOG.error("An unhandled error occurred.", e);
        } catch (Throwable t) {
            // Unexpected errors get no user message, so the console shows the throwable itself.
            CONSOLE_LOG.error("An unhandled error occurred: ", t);
            LOG.error(t.getMessage(), t);
        }

        // Always reached after the try block, so the process ends even if non-daemon threads are
        // still running.
        System.exit(exitCode.toInt());
    }

    /**
     * A base URL given with -X wins over the profile's apibaseurl; an empty -X value counts as not
     * given.
     */
    @VisibleForTesting
    ClientAppSettings buildSettings(RescaleClientProfile profile, Namespace cmdArgs) {
        final String baseUrl = cmdArgs.getString("api-base-url");
        if (Strings.isNullOrEmpty(baseUrl)) {
            // Process credentials file option
            if (profile.getBaseUrl().isPresent()) {
                return new ClientAppSettings(profile.getBaseUrl().get());
            } else {
                // With neither source present, settings are built with a null base URL.
                return new ClientAppSettings((String)null);
            }
        } else {
            // For example, -X given with a platform URL is normalized before use, and the profile
            // value is never read.
            return new ClientAppSettings(ClientAppValidationUtil.normalizeUrl(baseUrl));
        }
    }

    private static void logProperties() {
        // The property dump is built only when debug is enabled, avoiding the cost otherwise;
        // quiet mode has already turned this logger off.
        if (CONSOLE_LOG.isDebugEnabled()) {
            CONSOLE_LOG.debug("CLI version:\n{}", Version.userAgent());
            CONSOLE_LOG.debug("System Properties:\n{}", writePropertiesToString(System.getProperties()));
        }
    }

    private void configureLogging(ClientAppSettings settings, Namespace namespace, Authenticator authenticator) {
        // Credentials come from the authenticator's chosen provider, using the fully parsed
        // arguments and the stored environment.
        final MetadataCredentials credentials = authenticator.credentialsProvider().get(namespace, mEnvironment);

        // Without credentials, remote error reporting is never started; the quiet handling below
        // still applies.
        if (credentials != null) {
            final UserConsent userConsent = new UserConsent(namespace, System.in, System.out);
            // Reports go to the platform API with the given credentials; the apikey and
            // clusterapikey context values are filtered out, and a consent filter gates each
            // report.
            SentryLogConfiguration.toRescaleApi(settings.getBaseUrl(), credentials)
                    .withFilteredMdcKey("apikey")
                    .withFilteredMdcKey("clusterapikey")
                    .withFilter(new UserConsentFilter(userConsent))
                    .start();
        }

        if (namespace.getBoolean("quiet")) {
            // The cast requires logback as the SLF4J backend; the progress bar logger is silenced
            // too, so quiet mode prints neither.
            final ch.qos.logback.classic.Logger consoleLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("consoleLogger");
            consoleLogger.setLevel(Level.OFF);

            final ch.qos.logback.classic.Logger progressLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("progressBarLogger");
            progressLogger.setLevel(Level.OFF);
        }
    }

    /**
     * Properties.list writes through the PrintWriter, which must be flushed before the buffer
     * holds the full text.
     */
    private static String writePropertiesToString(Properties props) {
        final StringWriter writer = new StringWriter();
        final PrintWriter pwriter = new PrintWriter(writer);
        props.list(pwriter);
        pwriter.flush();
        return writer.toString();
    }
}
