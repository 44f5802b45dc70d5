package com.intel.exception;

/**
 * Exception class to report a page or row index outside the valid range.
 */
public class InvalidRangeParameter extends Exception {

    /**
     * Extends Exception, so it is checked and callers must catch or declare it.
     */
    private static final long serialVersionUID = 1L;

    public InvalidRangeParameter(String detailMessage) {
        super(detailMessage);
    }

    public InvalidRangeParameter(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
