package com.intel.exception;

/**
 * Exception class to report a bad range of dates or pages.
 */
public class RangeException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Message only; a cause can be attached afterwards with initCause.
     */
    public RangeException(String detailMessage) {
        super(detailMessage);
    }

}
