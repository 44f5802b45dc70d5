/*
 * Checked exception for failed catalog operations; it can carry a message, a cause or both, and
 * callers must catch or declare it.
 */
package com.intel.exception;

/**
 * Exception class to report errors executing catalog operations.
 */
public class CatalogException extends Exception {

    private static final long serialVersionUID = 1L;

    public CatalogException(String detailMessage) {
        super(detailMessage);
    }

    public CatalogException(Throwable throwable) {
        super(throwable);
    }

    public CatalogException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
