/*
 * Turns either a single job's status response or one entry of a job list into a read-only result
 * object with getters for the same fields. The two constructors copy overlapping sets of fields.
 * The status path fills isSuccess but leaves endTime and withColumnHeader null, while the list
 * path fills endTime and withColumnHeader but leaves isSuccess null. Both map the status text
 * through JobStatus.fromName and the job type text onto JobType, falling back to UNKNOWN for
 * unrecognised type names.
 */
package com.huawei.dli.sdk.common;

import com.huawei.dli.restapi.model.JobListInfo;
import com.huawei.dli.restapi.model.StatusResult;

public class JobResultInfo {

    /**
     * Parsed from the response's status text by JobStatus.fromName.
     */
    private JobStatus jobStatus;

    /**
     * 状态细节
     */
    private String detail;

    /**
     * 执行语句
     */
    private String statement;

    /**
     * 执行耗时
     */
    private Long duration;

    /**
     * 开始时间,时间戳
     */
    private Long startTime;

    /**
     * 结束时间，时间戳
     */
    private Long endTime;

    /**
     * 扫描字节数
     */
    private Long inputSize;

    /**
     * 返回条目数
     */
    private Long resultCount;

    /**
     * 数据库名称
     */
    private String databaseName;

    /**
     * 表名
     */
    private String tableName;

    /**
     * 队列名称
     */
    private String queueName;

    /**
     * 是否显示schema
     */
    private Boolean withColumnHeader;

    /**
     * 任务所有者
     */
    private String owner;

    /**
     * 任务类型
     */
    private JobType jobType;

    /**
     * 执行信息
     */
    private String message;

    /**
     * 任务id
     */
    private String jobId;

    /**
     * 任务是否执行成功
     */
    private Boolean isSuccess;



    /**
     * Builds the result from a single job's status; endTime and withColumnHeader are not read here
     * and stay null.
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
        try{
            // Enum.valueOf needs the exact constant name, so any other text becomes UNKNOWN
            // through the catch. A null type text is not caught, because valueOf throws
            // NullPointerException for null.
            this.jobType = JobType.valueOf(statusResult.getJobType());
        }catch (IllegalArgumentException e){
            this.jobType = JobType.UNKNOWN;
        }
        this.message = statusResult.getMessage();
        this.jobId = statusResult.getJobId();
        this.isSuccess = statusResult.getIsSuccess();
    }

    /**
     * Builds the result from a job list entry; isSuccess is not read here, so getSuccess returns
     * null for objects made this way.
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
        try{
            // Same fallback to UNKNOWN as in the status constructor for type names JobType does
            // not declare.
            this.jobType = JobType.valueOf(jobListInfo.getJobType());
        }catch (IllegalArgumentException e){
            this.jobType = JobType.UNKNOWN;
        }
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
     * Returns null when the object was built from a job list entry.
     */
    public Boolean getSuccess() {
        return isSuccess;
    }



    /**
     * Prints every field, including those the chosen constructor left null, which show as null.
     */
    @Override
    public String toString() {
        return "JobResultInfo{" +
                "jobStatus=" + jobStatus +
                ", detail='" + detail + '\'' +
                ", statement='" + statement + '\'' +
                ", duration=" + duration +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", inputSize=" + inputSize +
                ", resultCount=" + resultCount +
                ", databaseName='" + databaseName + '\'' +
                ", tableName='" + tableName + '\'' +
                ", queueName='" + queueName + '\'' +
                ", withColumnHeader=" + withColumnHeader +
                ", owner='" + owner + '\'' +
                ", jobType=" + jobType +
                ", message='" + message + '\'' +
                ", jobId='" + jobId + '\'' +
                ", isSuccess=" + isSuccess +
                '}';
    }
}
