// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Tries a supplier at once, then after each interval, until it is done or the timeout passes. */
public class ConditionPoller {
    private static final Logger CONSOLE_LOG = LoggerFactory.getLogger("consoleLogger");

    private final Sleeper mSleeper;
    private final long mIntervalMillis;
    private final long mTimeoutMillis;

    /** What to log while waiting and when the wait times out. */
    public static final class LoggingMessages {
        private final String mWaitingMessage;
        private final String mTimeoutMessage;

        public LoggingMessages(String waitingMessage, String timeoutMessage) {
            mWaitingMessage = waitingMessage;
            mTimeoutMessage = timeoutMessage;
        }

        public String getWaitingMessage() {
            return mWaitingMessage;
        }

        public String getTimeoutMessage() {
            return mTimeoutMessage;
        }
    }

    public ConditionPoller() {
        this(Thread::sleep, 2000L, 15L * 60L * 1000L);
    }

    public ConditionPoller(Sleeper sleeper, long intervalMillis, long timeoutMillis) {
        mSleeper = sleeper;
        mIntervalMillis = intervalMillis;
        mTimeoutMillis = timeoutMillis;
    }

    public LoggingMessages baseLoggingMessages() {
        return new LoggingMessages("Waiting for the operation to finish...",
                String.format("The operation did not finish within %d seconds.", mTimeoutMillis / 1000));
    }

    /** Elapsed time is the larger of the time slept and the wall-clock time, so a fake sleeper still times out. */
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
            if (elapsed + mIntervalMillis > mTimeoutMillis) {
                throw new TimeoutException(messages.getTimeoutMessage());
            }
            if (slept == 0) {
                CONSOLE_LOG.info(messages.getWaitingMessage());
            }
            mSleeper.sleep(mIntervalMillis);
            slept += mIntervalMillis;
        }
    }
}
