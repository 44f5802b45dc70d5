package com.intel.exception;

/**
 * Exception class to report that the server could not be reached.
 */
public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Message only; a cause can be attached afterwards with initCause.
     */
    public ConnectionException(String detailMessage) {
        super(detailMessage);
    }

}
