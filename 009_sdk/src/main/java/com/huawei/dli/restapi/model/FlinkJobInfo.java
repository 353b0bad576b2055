package com.huawei.dli.restapi.model;

/**
 * A Flink job.
 */
public class FlinkJobInfo {
    private Long jobId;
    private String name;
    private String jobType;
    private String status;
    private String queueName;
    private String sqlBody;
    private String entrypoint;
    private String mainClass;

    public Long getJobId() {
        return jobId;
    }

    public String getName() {
        return name;
    }

    public String getJobType() {
        return jobType;
    }

    public String getStatus() {
        return status;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getSqlBody() {
        return sqlBody;
    }

    public String getEntrypoint() {
        return entrypoint;
    }

    public String getMainClass() {
        return mainClass;
    }
}
