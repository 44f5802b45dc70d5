package com.intel.exception;

/**
 * Exception class to report errors executing recommendation and feedback operations.
 */
public class RecommendationException extends Exception {

    private static final long serialVersionUID = 1L;

    public RecommendationException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Keeps the given message; the underlying failure stays reachable through getCause.
     */
    public RecommendationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
