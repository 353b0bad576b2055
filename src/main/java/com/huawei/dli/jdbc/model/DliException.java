package com.huawei.dli.jdbc.model;

import java.sql.SQLException;

/**
 * Error raised by the driver. The code (a {@link com.huawei.dli.jdbc.utils.ErrorCode} name) is
 * the SQLState.
 */
public class DliException extends SQLException {
    public DliException(String message) {
        super(message);
    }

    public DliException(String message, String errorCode) {
        super(message, errorCode);
    }

    public DliException(String message, String errorCode, Throwable cause) {
        super(message, errorCode, cause);
    }
}
