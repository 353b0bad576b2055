/* Stand-in for the vendor's v3 DLI client model (com.taldenex.sdk.dli.v1): called members only. */
package com.taldenex.sdk.dli.v1.model;

import lombok.Getter;

import java.util.List;

/** The status of a SQL job; {@code status} is LAUNCHING, RUNNING, FINISHED, FAILED or CANCELLED. */
@Getter
public class ShowSqlJobStatusResponse {
    private Boolean isSuccess;
    private String message;
    private String jobId;
    private String status;
    private String jobType;
    private String statement;
    private String databaseName;
    private String queueName;
    private String owner;
    private Long startTime;
    private Long duration;
    private Long resultCount;
    private String resultPath;
    private String detail;
    private List<Tag> tags;
}
