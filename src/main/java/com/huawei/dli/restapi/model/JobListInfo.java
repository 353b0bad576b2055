/*
 * Holds one SQL job entry of a listing: where it ran, who owns it, its statement and outcome, its
 * timings, sizes and tags. StatusResult extends this class to report one job's status, so any
 * field added here also appears there.
 */
package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * One SQL job of a listing.
 */
public class JobListInfo {
    private String jobId;
    private String jobType;
    private String queueName;
    private String owner;
    private String status;
    private String statement;
    private String databaseName;
    private String tableName;
    private String detail;
    private String message;
    /**
     * Times are boxed Longs: null when never set, so check them before unboxing or subtracting.
     */
    private Long startTime;
    private Long endTime;
    /**
     * duration is kept as given, not computed here from startTime and endTime.
     */
    private Long duration;
    private Long inputSize;
    private Long resultCount;
    /**
     * Boxed Boolean: null is a third state besides true and false.
     */
    private Boolean withColumnHeader;
    private List<JobTagEntityInfo> tags;

    public String getJobId() {
        return jobId;
    }

    public String getJobType() {
        return jobType;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getOwner() {
        return owner;
    }

    public String getStatus() {
        return status;
    }

    public String getStatement() {
        return statement;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getDetail() {
        return detail;
    }

    public String getMessage() {
        return message;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public Long getDuration() {
        return duration;
    }

    public Long getInputSize() {
        return inputSize;
    }

    public Long getResultCount() {
        return resultCount;
    }

    public Boolean getWithColumnHeader() {
        return withColumnHeader;
    }

    public List<JobTagEntityInfo> getTags() {
        return tags;
    }
}
