/*
 * Checked exception for failed curation operations; it can carry a message, a cause or both, and
 * callers must catch or declare it.
 */
package com.intel.exception;

/**
 * Exception class to report errors executing curation operations.
 */
public class CurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public CurationException(String detailMessage) {
        super(detailMessage);
    }

    public CurationException(Throwable throwable) {
        super(throwable);
    }

    public CurationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
