// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.transfer;

public class TransferException extends RuntimeException {
    public TransferException(String message) { super(message); }

    public TransferException(String message, Throwable cause) { super(message, cause); }
}
