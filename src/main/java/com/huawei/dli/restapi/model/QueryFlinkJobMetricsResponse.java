package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * Metrics of Flink jobs, one entry per job asked for.
 */
public class QueryFlinkJobMetricsResponse extends GlobalResponse {
    private List<JobMetrics> metrics;

    public List<JobMetrics> getMetrics() {
        return metrics;
    }

    /**
     * Metrics of one job: its id and status.
     */
    public static class JobMetrics {
        private Long jobId;
        private String status;

        public Long getJobId() {
            return jobId;
        }

        public String getStatus() {
            return status;
        }
    }
}
