package com.huawei.dli.restapi.model;

/**
 * Reply of a SQL submission or check.
 */
public class ResponseJobInfo extends GlobalResponse {
    private String jobId;

    public String getJobId() {
        return jobId;
    }
}
