/*
 * Carries the ids of the Flink jobs to delete in one request.
 */
package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * Flink jobs to delete.
 */
public class DeleteJobInBatchRequest {
    private List<Long> jobIds;

    public void setJobIds(List<Long> jobIds) {
        this.jobIds = jobIds;
    }
}
