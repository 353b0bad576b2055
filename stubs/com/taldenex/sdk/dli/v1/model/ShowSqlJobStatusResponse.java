/* Stand-in for the vendor's v3 DLI client model (com.taldenex.sdk.dli.v1): called members only. */
package com.taldenex.sdk.dli.v1.model;

import lombok.Getter;

/** The status of a SQL job; {@code status} is LAUNCHING, RUNNING, FINISHED, FAILED or CANCELLED. */
@Getter
public class ShowSqlJobStatusResponse {
    private Boolean isSuccess;
    private String message;
    private String status;
    private Long resultCount;
    private String resultPath;
    private String detail;
}
