/*
 * Stand-in for Facebook Audience Network's AdError (com.facebook.ads): an error code and message.
 */
package com.facebook.ads;

public class AdError {

    public static final AdError NO_FILL = new AdError(1001, "No fill");
    public static final AdError INTERNAL_ERROR = new AdError(2001, "Internal error");
    public static final AdError INVALID_PLACEMENT = new AdError(1011, "Empty placement id");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
