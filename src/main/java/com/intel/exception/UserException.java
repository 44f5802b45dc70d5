package com.intel.exception;

/**
 * Exception class to report errors executing user operations.
 */
public class UserException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, not a RuntimeException, so every caller must handle it.
     */
    public UserException(String detailMessage) {
        super(detailMessage);
    }

    public UserException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
