/*
 * Reports a SQL job's overall status and progress, with one JobProgressListInfo per stage, on top
 * of the inherited success flag and message.
 */
package com.huawei.dli.restapi.model;

import java.util.List;

/**
 * Progress of a SQL job.
 */
public class JobProgressResult extends GlobalResponse {
    private String jobId;
    private String status;
    /**
     * subJobId and progress are boxed, so each is null when unset and throws if unboxed.
     */
    private Integer subJobId;
    private Double progress;
    private List<JobProgressListInfo> subJobs;

    public String getJobId() {
        return jobId;
    }

    public String getStatus() {
        return status;
    }

    public Integer getSubJobId() {
        return subJobId;
    }

    public Double getProgress() {
        return progress;
    }

    public List<JobProgressListInfo> getSubJobs() {
        return subJobs;
    }
}
