package com.intel.common;

/**
 * Failure reported to a Callback's onFail: a code telling what went wrong and a message for the
 * caller. It is handed on, never thrown.
 */
public class Error {

    /**
     * Kinds of failure the SDK reports.
     */
    public enum Code {
        INTERNAL_ERROR,
        INVALID_METHOD_SEQUENCES,
        INVALID_PARAMETER,
        NO_TOKEN,
        SERVICE_UNAVAILABLE,
        USER_CANCELED
    }

    /**
     * Both fields are final, so an Error never changes after it is built.
     */
    private final Code code;
    private final String message;

    /**
     * A failure with no more specific kind is an INTERNAL_ERROR.
     */
    public Error(String message) {
        this(Code.INTERNAL_ERROR, message);
    }

    public Error(Code code, String message) {
        this.code = code;
        this.message = message;
    }

    public Code getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Gives, for example, "NO_TOKEN: <message>"; a null message prints as "null".
        return code + ": " + message;
    }
}
