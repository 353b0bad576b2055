package com.huawei.dli.restapi;

/**
 * A call that failed: a non-2xx answer (code and body of the answer) or a transport error (code 0).
 */
public class ApiException extends Exception {
    private int code;

    private String responseBody;

    public ApiException(Throwable cause) {
        super(cause);
    }

    public ApiException(String message, int code, String responseBody) {
        super(message);
        this.code = code;
        this.responseBody = responseBody;
    }

    public int getCode() {
        return code;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
