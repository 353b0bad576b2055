/*
 * Lists the Flink jobs to stop and whether to trigger a savepoint.
 */
package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * Flink jobs to stop.
 */
public class StopFlinkJobRequest {
    private List<Long> jobIds;
    /**
     * Boxed, so leaving it unset keeps null rather than false.
     */
    private Boolean triggerSavepoint;

    public void setJobIds(List<Long> jobIds) {
        this.jobIds = jobIds;
    }

    public void setTriggerSavepoint(Boolean triggerSavepoint) {
        this.triggerSavepoint = triggerSavepoint;
    }
}
