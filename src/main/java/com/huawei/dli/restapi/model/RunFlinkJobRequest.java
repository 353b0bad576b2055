/*
 * Carries the ids of the Flink jobs to start in one request.
 */
package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * Flink jobs to run.
 */
public class RunFlinkJobRequest {
    private List<Long> jobIds;

    public void setJobIds(List<Long> jobIds) {
        this.jobIds = jobIds;
    }
}
