/* Stand-in for the vendor's v3 SDK core (com.taldenex.sdk.core): the unchecked base of the SDK's errors. */
package com.taldenex.sdk.core.exception;

public class SdkException extends RuntimeException {
    public SdkException(String message) {
        super(message);
    }

    public SdkException(Throwable cause) {
        super(cause);
    }

    public SdkException(String message, Throwable cause) {
        super(message, cause);
    }
}
