/*
 * Shared base for the rsm-* commands. It wraps the output stream in an AnsysRSMLogger and keeps an
 * environment map and a working directory, which subclasses read job details from. The
 * two-argument constructor fills these from the running process, and the four-argument one takes
 * them from the caller.
 */
package com.lorbezo.app.ansys.commands;

import com.lorbezo.app.commands.CredentialedCommand;
import com.lorbezo.app.logging.AnsysRSMLogger;
import com.lorbezo.app.util.Authenticator;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Map;

import net.sourceforge.argparse4j.inf.ArgumentParser;

public abstract class AnsysCommand extends CredentialedCommand {
    protected final AnsysRSMLogger mAnsysLogger;
    protected final Map<String, String> mEnvironment;
    protected final Path mWorkingDir;

    public AnsysCommand(Authenticator authenticator, PrintStream output) {
        // The working directory is the relative path ".", not resolved to an absolute path.
        this(authenticator, output, System.getenv(), new File(".").toPath());
    }

    public AnsysCommand(Authenticator authenticator, PrintStream output, Map<String, String> environment,
                        Path workingDir) {
        super(authenticator);
        mAnsysLogger = new AnsysRSMLogger(output);
        mEnvironment = environment;
        mWorkingDir = workingDir;
    }

    @Override
    protected void doConfigureParser(ArgumentParser parser) {
        //Nothing by default. Subclasses can implement
    }
}
