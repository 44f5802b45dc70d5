/*
 * Checked exception holding an error code and a message in its own fields.
 */
package com.intel.exception;

/**
 * Exception that represents an error returned by a REST service.
 */
public class RestException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 when a constructor without a code is used.
     */
    private int errorCode;
    private String message;

    public RestException(String message) {
        this.message = message;
    }

    public RestException(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public RestException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.message = detailMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        return "Error: " + message;
    }

    @Override
    public String toString() {
        // With code 404 and message "Not found" this gives "Error 404: Not found", while
        // getMessage gives "Error: Not found".
        return "Error " + errorCode + ": " + message;
    }

}
