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
     * Metrics of one job: its status and how long it has run (ms) since its last start.
     */
    public static class JobMetrics {
        private Long jobId;
        private String status;
        private Long runningTime;

        public Long getJobId() {
            return jobId;
        }

        public String getStatus() {
            return status;
        }

        public Long getRunningTime() {
            return runningTime;
        }
    }
}
