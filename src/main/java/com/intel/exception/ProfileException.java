/*
 * Checked exception for failed profile operations; it can carry a message, a cause or both, and
 * callers must catch or declare it.
 */
package com.intel.exception;

/**
 * Exception class to report errors executing profile operations.
 */
public class ProfileException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProfileException(String detailMessage) {
        super(detailMessage);
    }

    public ProfileException(Throwable throwable) {
        super(throwable);
    }

    public ProfileException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
