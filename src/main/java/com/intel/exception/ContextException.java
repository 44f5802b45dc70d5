/*
 * Checked exception for failures in context operations; its four constructors pass the message and
 * cause straight to Exception.
 */
package com.intel.exception;

/**
 * Exception class to report errors executing contexts operations.
 */
public class ContextException extends Exception {

    private static final long serialVersionUID = 1L;

    public ContextException() {
        super();
    }

    public ContextException(String detailMessage) {
        super(detailMessage);
    }

    public ContextException(Throwable throwable) {
        super(throwable);
    }

    public ContextException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
