/*
 * Renders upload and download progress as a text bar with a size label, written through the given
 * logger. The factory methods log a heading and return a listener. Each progressChanged call
 * writes one line, ending with a carriage return while in progress so the next update overwrites
 * it, and with a newline once done. Nothing is written when the JVM has no console.
 */
package com.lorbezo.app.logging;

import com.lorbezo.app.util.FileSizeUtils;
import com.lorbezo.platform.transfer.ProgressListener;
import com.lorbezo.platform.transfer.models.TransferStatus;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public final class TransferProgressListener implements ProgressListener {

    /**
     * The bar is 30 characters plus a closing "|", and the size label is padded to 19 characters,
     * so every line has the same width.
     */
    private static final int BAR_WIDTH = 30;
    private static final int AMOUNT_WIDTH = 19;

    private final Logger mProgressLogger;

    public static TransferProgressListener uploadListener(Logger progressLogger, String name) {
        if (System.console() != null) {
            progressLogger.info("Uploading {}:\n", name);
        }
        return new TransferProgressListener(progressLogger);
    }

    public static TransferProgressListener downloadListener(Logger progressLogger, String name) {
        if (System.console() != null) {
            progressLogger.info("Downloading {}:\n", name);
        }
        return new TransferProgressListener(progressLogger);
    }

    private TransferProgressListener(Logger logger) {
        mProgressLogger = logger;
    }

    @Override
    public void progressChanged(TransferStatus status) {
        if (System.console() != null) {
            logTransferred(status.getBytesTransferred(), status.getTotalBytes(), status.isDone());
        }
    }

    private void logTransferred(long transferred, long total, boolean isDone) {
        final String suffix = isDone ? "\n" : "\r";
        mProgressLogger.info(StringUtils.join(Arrays.asList(
                progressBar(transferred, total),
                transferAmount(transferred, total),
                suffix
        ), " "));
    }

    private String progressBar(long transferred, long total) {
        int blocksFilled = BAR_WIDTH;
        // Unknown or zero sizes draw an empty bar, and a finished transfer draws a full one. For
        // example, 1 MB of 4 MB gives (int)(30 * 0.25) = 7 filled blocks and 23 empty ones.
        if (transferred > 0 && total > 0) {
            if (transferred != total) {
                double pctComplete = (double)transferred/(double)total;
                blocksFilled = Math.min(BAR_WIDTH, (int)(BAR_WIDTH * pctComplete));
            }
        } else {
            blocksFilled = 0;
        }
        final int blocksEmpty = BAR_WIDTH - blocksFilled;
        return StringUtils.repeat("#", blocksFilled) + StringUtils.repeat(" ", blocksEmpty) + "|";
    }

    private String transferAmount(long transferred, long total) {
        String amountLabel = "";
        // A negative count leaves the label empty, but it is still padded so the line keeps its
        // width.
        if (transferred >= 0 && total >= 0) {
            amountLabel = String.format("%s / %s",
                    FileSizeUtils.byteCountToDisplaySize(transferred),
                    FileSizeUtils.byteCountToDisplaySize(total)
            );
        }
        return StringUtils.rightPad(amountLabel, AMOUNT_WIDTH);
    }
}
