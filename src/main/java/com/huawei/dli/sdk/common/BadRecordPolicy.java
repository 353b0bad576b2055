package com.huawei.dli.sdk.common;

/**
 * DownloadJobParam uses this to choose how bad records are handled.
 */
public enum BadRecordPolicy {
    /**
     * When the record is bad, DLI throws an exception message and stops running.
     */
    EXCEPTION,
    /**
     * When the record is bad, DLI sets the field to NULL and continues running.
     */
    SET_NULL
}
