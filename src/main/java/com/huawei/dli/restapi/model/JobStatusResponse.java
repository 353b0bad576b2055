package com.huawei.dli.restapi.model;

/**
 * Reply of a Flink job creation: the new job's id and status.
 */
public class JobStatusResponse extends GlobalResponse {
    private Job job;

    public Job getJob() {
        return job;
    }

    /**
     * Id and status of a created job.
     */
    public static class Job {
        private Long jobId;
        private String statusName;

        public Long getJobId() {
            return jobId;
        }

        public String getStatusName() {
            return statusName;
        }
    }
}
