/*
 * Gathers a job's details from either a single-job status response (StatusResult) or a job-list
 * entry (JobListInfo) into one holder, with fields set only in the constructors and read through
 * getters. Each constructor copies the fields its source model offers, converting the status text
 * through JobStatus.fromName and the job type text through JobType.valueOf. Fields a source does
 * not supply stay null: endTime and withColumnHeader for a status result, isSuccess for a list
 * entry.
 */
package com.huawei.dli.sdk.common;

import com.huawei.dli.restapi.model.JobListInfo;
import com.huawei.dli.restapi.model.StatusResult;

/**
 * Job result information built from REST API job status or job list models.
 *
 *
 */
public class JobResultInfo {
    private JobStatus jobStatus;
    private String detail;
    private String statement;
    private Long duration;
    private Long startTime;
    private Long endTime;
    private Long inputSize;
    private Long resultCount;
    private String databaseName;
    private String tableName;
    private String queueName;
    private Boolean withColumnHeader;
    private String owner;
    private JobType jobType;
    private String message;
    private String jobId;
    private Boolean isSuccess;

    /**
     * Copies every field except endTime and withColumnHeader, which are not read from a status
     * result and so stay null; callers of getEndTime or getWithColumnHeader on such an object get
     * null.
     */
    public JobResultInfo(StatusResult statusResult) {
        this.jobStatus = JobStatus.fromName(statusResult.getStatus());
        this.detail = statusResult.getDetail();
        this.statement = statusResult.getStatement();
        this.duration = statusResult.getDuration();
        this.startTime = statusResult.getStartTime();
        this.inputSize = statusResult.getInputSize();
        this.resultCount = statusResult.getResultCount();
        this.databaseName = statusResult.getDatabaseName();
        this.tableName = statusResult.getTableName();
        this.queueName = statusResult.getQueueName();
        this.owner = statusResult.getOwner();
        // Enum valueOf needs the exact constant name: "QUERY" maps to QUERY, while "query" throws
        // IllegalArgumentException and a null type throws NullPointerException, so construction
        // fails instead of leaving jobType null.
        this.jobType = JobType.valueOf(statusResult.getJobType());
        this.message = statusResult.getMessage();
        this.jobId = statusResult.getJobId();
        this.isSuccess = statusResult.getIsSuccess();
    }

    /**
     * Copies every field except isSuccess, which a list entry does not supply, so getSuccess
     * returns null for objects built here.
     */
    public JobResultInfo(JobListInfo jobListInfo) {
        this.jobStatus = JobStatus.fromName(jobListInfo.getStatus());
        this.detail = jobListInfo.getDetail();
        this.statement = jobListInfo.getStatement();
        this.duration = jobListInfo.getDuration();
        this.startTime = jobListInfo.getStartTime();
        this.endTime = jobListInfo.getEndTime();
        this.inputSize = jobListInfo.getInputSize();
        this.resultCount = jobListInfo.getResultCount();
        this.databaseName = jobListInfo.getDatabaseName();
        this.tableName = jobListInfo.getTableName();
        this.queueName = jobListInfo.getQueueName();
        this.withColumnHeader = jobListInfo.getWithColumnHeader();
        this.owner = jobListInfo.getOwner();
        this.jobType = JobType.valueOf(jobListInfo.getJobType());
        this.message = jobListInfo.getMessage();
        this.jobId = jobListInfo.getJobId();
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }

    public String getDetail() {
        return detail;
    }

    public String getStatement() {
        return statement;
    }

    public Long getDuration() {
        return duration;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public Long getInputSize() {
        return inputSize;
    }

    public Long getResultCount() {
        return resultCount;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getQueueName() {
        return queueName;
    }

    public Boolean getWithColumnHeader() {
        return withColumnHeader;
    }

    public String getOwner() {
        return owner;
    }

    public JobType getJobType() {
        return jobType;
    }

    public String getMessage() {
        return message;
    }

    public String getJobId() {
        return jobId;
    }

    /**
     * Returns the boxed flag as copied, so it can be null; unboxing it into a boolean without a
     * null check throws NullPointerException.
     */
    public Boolean getSuccess() {
        return isSuccess;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and null fields print as the text null, so an
        // object built from a status result shows endTime=null.
        return "JobResultInfo{" + "jobStatus=" + jobStatus + ", detail='" + detail + '\''
                + ", statement='" + statement + '\'' + ", duration=" + duration + ", startTime="
                + startTime + ", endTime=" + endTime + ", inputSize=" + inputSize + ", resultCount="
                + resultCount + ", databaseName='" + databaseName + '\'' + ", tableName='" + tableName
                + '\'' + ", queueName='" + queueName + '\'' + ", withColumnHeader=" + withColumnHeader
                + ", owner='" + owner + '\'' + ", jobType=" + jobType + ", message='" + message + '\''
                + ", jobId='" + jobId + '\'' + ", isSuccess=" + isSuccess + '}';
    }
}
