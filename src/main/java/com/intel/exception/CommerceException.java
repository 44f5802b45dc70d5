/*
 * Checked exception for failed commerce operations; it can carry a message, a cause or both, and
 * callers must catch or declare it.
 */
package com.intel.exception;

/**
 * Exception class to report errors executing commerce operations.
 */
public class CommerceException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommerceException(String detailMessage) {
        super(detailMessage);
    }

    public CommerceException(Throwable throwable) {
        super(throwable);
    }

    public CommerceException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
