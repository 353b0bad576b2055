package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * Flink jobs whose metrics are asked for.
 */
public class GetFlinkJobsMetricsBody {
    private List<Long> jobIds;

    public void setJobIds(List<Long> jobIds) {
        this.jobIds = jobIds;
    }
}
