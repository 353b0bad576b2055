/*
 * Turns either a single job's status, from StatusResult, or one entry of a job list, from
 * JobListInfo, into one read-only view. Both constructors copy the scalar fields and map the
 * status through JobStatus.fromName. The job type name is mapped to a JobType, and unmatched names
 * fall back to UNKNOWN. Tag entities are flattened into a key-to-value map. Each source fills a
 * slightly different set of fields, so a maintainer must expect some getters to return null
 * depending on which constructor built the object.
 */
package com.huawei.dli.sdk.common;

import com.huawei.dli.restapi.model.JobListInfo;
import com.huawei.dli.restapi.model.JobTagEntityInfo;
import com.huawei.dli.restapi.model.StatusResult;

import java.util.HashMap;
import java.util.Map;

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

    /**
     * Filled only from JobListInfo, so it is null for objects built from a StatusResult.
     */
    private Boolean withColumnHeader;

    private String owner;

    private JobType jobType;

    private String message;

    private String jobId;

    /**
     * Filled only from StatusResult, so it is null for list entries.
     */
    private Boolean isSuccess;

    /**
     * Null when the source has no tag list, and empty when the list is empty.
     */
    private Map<String, String> tags;

    /**
     * Construct from statusResult class
     * 
     * @param statusResult status result info class
     */
    public JobResultInfo(StatusResult statusResult) {
        this.jobStatus = JobStatus.fromName(statusResult.getStatus());
        this.detail = statusResult.getDetail();
        this.statement = statusResult.getStatement();
        this.duration = statusResult.getDuration();
        // The StatusResult path sets no endTime, so getEndTime stays null for these objects.
        this.startTime = statusResult.getStartTime();
        this.inputSize = statusResult.getInputSize();
        this.resultCount = statusResult.getResultCount();
        this.databaseName = statusResult.getDatabaseName();
        this.tableName = statusResult.getTableName();
        this.queueName = statusResult.getQueueName();
        this.owner = statusResult.getOwner();
        try {
            // Enum.valueOf matches only a constant's exact, case-sensitive name. Any other name,
            // for which valueOf throws IllegalArgumentException, is recorded as UNKNOWN.
            this.jobType = JobType.valueOf(statusResult.getJobType());
        } catch (IllegalArgumentException e) {
            this.jobType = JobType.UNKNOWN;
        }
        this.message = statusResult.getMessage();
        this.jobId = statusResult.getJobId();
        this.isSuccess = statusResult.getIsSuccess();
        if (statusResult.getTags() != null) {
            this.tags = new HashMap<>();
            // Keys are not checked for repeats: with tags ("k", "a") then ("k", "b"), the map ends
            // with k = "b".
            for (JobTagEntityInfo tagEntityInfo : statusResult.getTags()) {
                this.tags.put(tagEntityInfo.getKey(), tagEntityInfo.getValue());
            }
        }
    }

    /**
     * Builds the view from one job-list entry. Unlike the StatusResult path, it fills endTime and
     * withColumnHeader but not isSuccess.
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
        try {
            // Same fallback as the other constructor: an unmatched type name becomes UNKNOWN.
            this.jobType = JobType.valueOf(jobListInfo.getJobType());
        } catch (IllegalArgumentException e) {
            this.jobType = JobType.UNKNOWN;
        }
        this.message = jobListInfo.getMessage();
        this.jobId = jobListInfo.getJobId();
        if (jobListInfo.getTags() != null) {
            this.tags = new HashMap<>();
            for (JobTagEntityInfo tagEntityInfo : jobListInfo.getTags()) {
                this.tags.put(tagEntityInfo.getKey(), tagEntityInfo.getValue());
            }
        }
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
     * This may return null. Unboxing the result into a boolean then throws NullPointerException.
     */
    public Boolean getSuccess() {
        return isSuccess;
    }

    /**
     * Returns the stored map itself, not a copy, so any change a caller makes is seen by everyone
     * holding this object.
     */
    public Map<String, String> getTags() {
        return tags;
    }

    @Override
    public String toString() {
        // Tags are not included in this text.
        return "JobResultInfo{" + "jobStatus=" + jobStatus + ", detail='" + detail + '\'' + ", statement='" + statement
            + '\'' + ", duration=" + duration + ", startTime=" + startTime + ", endTime=" + endTime + ", inputSize="
            + inputSize + ", resultCount=" + resultCount + ", databaseName='" + databaseName + '\'' + ", tableName='"
            + tableName + '\'' + ", queueName='" + queueName + '\'' + ", withColumnHeader=" + withColumnHeader
            + ", owner='" + owner + '\'' + ", jobType=" + jobType + ", message='" + message + '\'' + ", jobId='" + jobId
            + '\'' + ", isSuccess=" + isSuccess + '}';
    }
}
