/*
 * Stand-in for the OBS client library's ObsException (the vendor's jar is not used): unchecked, with the HTTP
 * response code OBS would answer (404 for a missing bucket or object).
 */
package com.obs.services.exception;

public class ObsException extends RuntimeException {
    private final int responseCode;

    public ObsException(String message, int responseCode) {
        this(message, responseCode, null);
    }

    public ObsException(String message, int responseCode, Throwable cause) {
        super(message, cause);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
