package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * The API-gateway sinks of a Flink SQL job.
 */
public class FlinkJobApigSinksResponse extends GlobalResponse {
    private Long jobId;
    private List<String> sinks;

    public Long getJobId() {
        return jobId;
    }

    public List<String> getSinks() {
        return sinks;
    }
}
