package com.huawei.dli.sdk.exception;

public class DLIException extends Exception {

  /**
   * This stays 0 when the exception is built without a status code.
   */
  private int statusCode;

  private String responseBody;

  public DLIException(String message) {
    super(message);
  }

  public DLIException(int statusCode, String message) {
    super(message);
    this.statusCode = statusCode;
  }

  public DLIException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * A failed REST call: the HTTP status code (the same value as getStatusCode) and the answer's body.
   */
  public DLIException(String message, int code, String responseBody) {
    super(message);
    this.statusCode = code;
    this.responseBody = responseBody;
  }

  public DLIException(Throwable cause) {
    super(cause);
  }

  public int getStatusCode() {
    return statusCode;
  }

  public int getCode() {
    return statusCode;
  }

  public String getResponseBody() {
    return responseBody;
  }
}
