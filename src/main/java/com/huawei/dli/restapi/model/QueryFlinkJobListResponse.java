package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * Flink jobs of a listing.
 */
public class QueryFlinkJobListResponse extends GlobalResponse {
    private List<FlinkJobInfo> jobs;

    public List<FlinkJobInfo> getJobs() {
        return jobs;
    }
}
