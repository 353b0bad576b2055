package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * The execution graph of a Flink job: one node per operator.
 */
public class FlinkJobExecutePlanResponse extends GlobalResponse {
    private Long jobId;
    private List<String> nodes;

    public Long getJobId() {
        return jobId;
    }

    public List<String> getNodes() {
        return nodes;
    }
}
