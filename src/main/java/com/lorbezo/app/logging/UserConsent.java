/*
 * Decides whether the user agrees to send error reports, either from command-line flags or by
 * asking once on the given input stream. hasConsent checks the flags first. If none of them
 * suppresses the prompt, it prints the question, reads one line and keeps the answer, so later
 * calls never ask again. The method is synchronized, so concurrent callers share one prompt and
 * one answer.
 */
package com.lorbezo.app.logging;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import net.sourceforge.argparse4j.inf.Namespace;

import org.apache.commons.io.IOUtils;

public class UserConsent {
    private static final List<String> NO_PROMPT_ARGS = Arrays.asList("no-prompt", "quiet");
    private static final String AUTO_CONSENT_ARG = "enable-error-tracking";
    private static final String CONSENT_PROMPT = "Would you like to send an error report to Rescale to help improve this client? " +
            "Type 'y' or 'yes' to agree. Type anything else to skip this.";

    private final Namespace mProgramArgs;
    private final InputStream mInput;
    private final PrintStream mOutput;
    /**
     * Null until the first prompt; after that it holds the raw line the user typed.
     */
    private String mStoredAnswer;

    public UserConsent(Namespace programArgs, InputStream input, PrintStream output) {
        mProgramArgs = programArgs;
        mInput = input;
        mOutput = output;
    }

    synchronized public boolean hasConsent() {
        if (shouldNotPrompt()) {
            return isAutoConsent();
        }

        if (mStoredAnswer == null) {
            mStoredAnswer = getUserAnswer();
        }
        String normalized = mStoredAnswer.trim().toLowerCase();
        return normalized.equals("y") || normalized.equals("yes");
    }

    private boolean shouldNotPrompt() {
        // Any value for the tracking flag, true or false, counts as a decision already made, so no
        // prompt is shown.
        if (mProgramArgs.getBoolean(AUTO_CONSENT_ARG) != null) {
           return true;
        }
        for (String arg : NO_PROMPT_ARGS) {
            if (mProgramArgs.getBoolean(arg)) {
                return true;
            }
        }
        return false;
    }

    private String getUserAnswer() {
        Scanner scanner = null;
        try {
            scanner = new Scanner(mInput);
            mOutput.println(CONSENT_PROMPT);
            String answer = scanner.hasNextLine() ? scanner.nextLine() : null;
            // End of input counts as the answer "NO", which is not a yes.
            return answer == null ? "NO" : answer;
        } finally {
            // The input stream is closed after this single read; the stored answer keeps the
            // method from running a second time.
            IOUtils.closeQuietly(mInput);
            IOUtils.closeQuietly(scanner);
        }
    }

    private boolean isAutoConsent() {
        final Boolean autoConsent = mProgramArgs.getBoolean(AUTO_CONSENT_ARG);
        return autoConsent == null ? false : autoConsent;
    }
}
