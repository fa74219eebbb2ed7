// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.cli;

import java.util.Date;

public class TransferResult extends TimedCliResult {
    public TransferResult(boolean success, Date startTime, Date endTime) { super(success, startTime, endTime); }
}
