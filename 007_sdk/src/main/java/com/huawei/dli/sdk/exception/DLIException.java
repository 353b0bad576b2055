package com.huawei.dli.sdk.exception;

public class DLIException extends Exception {

  /**
   * This stays 0 when the exception is built without a status code.
   */
  private int statusCode;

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

  public int getStatusCode() {
    return statusCode;
  }
}
