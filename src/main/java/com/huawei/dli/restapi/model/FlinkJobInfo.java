/*
 * Describes one Flink job by id, name and status; the boxed id stays null when absent.
 */
package com.huawei.dli.restapi.model;

/**
 * A Flink job.
 */
public class FlinkJobInfo {
    private Long jobId;
    private String name;
    private String status;

    public Long getJobId() {
        return jobId;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }
}
