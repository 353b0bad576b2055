package com.huawei.dli.restapi.model;

/**
 * Reply of a queue action.
 */
public class QueueActionResponse extends GlobalResponse {
    private String jobId;

    public String getJobId() {
        return jobId;
    }
}
