/*
 * Stand-in for the OBS client library's ObsException (the vendor's jar is not used): unchecked, with the HTTP
 * response code OBS would answer (404 for a missing bucket or object).
 */
package com.obs.services.exception;

public class ObsException extends RuntimeException {
    private final int responseCode;
    private final String errorCode;

    public ObsException(String message, int responseCode, String errorCode) {
        this(message, responseCode, errorCode, null);
    }

    public ObsException(String message, int responseCode, String errorCode, Throwable cause) {
        super(message, cause);
        this.responseCode = responseCode;
        this.errorCode = errorCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
