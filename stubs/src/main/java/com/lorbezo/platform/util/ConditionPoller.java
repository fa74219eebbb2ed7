// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Tries a supplier at once, then after each interval, until it is done or the timeout passes. */
public class ConditionPoller {
    private static final Logger CONSOLE_LOG = LoggerFactory.getLogger("consoleLogger");
    private static final long INTERVAL_MILLIS = 2000L;
    private static final long TIMEOUT_MILLIS = 15L * 60L * 1000L;

    /** What to log while waiting and when the wait times out. */
    public static final class LoggingMessages {
        private final String mWaitingMessage;
        private final String mTimeoutMessage;

        private LoggingMessages(String waitingMessage, String timeoutMessage) {
            mWaitingMessage = waitingMessage;
            mTimeoutMessage = timeoutMessage;
        }
    }

    public LoggingMessages baseLoggingMessages() {
        return new LoggingMessages("Waiting for the operation to finish...",
                String.format("The operation did not finish within %d seconds.", TIMEOUT_MILLIS / 1000));
    }

    /** Elapsed time is the larger of the time slept and the wall-clock time. */
    public <T> T waitForResult(InterruptibleSupplier<PollingResult<T>> supplier, LoggingMessages messages)
            throws InterruptedException {
        long start = System.currentTimeMillis();
        long slept = 0;
        while (true) {
            PollingResult<T> result = supplier.get();
            if (result.isDone()) {
                return result.getResult();
            }
            long elapsed = Math.max(slept, System.currentTimeMillis() - start);
            if (elapsed + INTERVAL_MILLIS > TIMEOUT_MILLIS) {
                throw new TimeoutException(messages.mTimeoutMessage);
            }
            if (slept == 0) {
                CONSOLE_LOG.info(messages.mWaitingMessage);
            }
            Thread.sleep(INTERVAL_MILLIS);
            slept += INTERVAL_MILLIS;
        }
    }
}
