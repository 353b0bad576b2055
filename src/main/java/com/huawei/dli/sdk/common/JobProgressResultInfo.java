/*
 * Final holder for a job's overall progress. Its values are whatever the caller passes to the
 * constructor, and nothing is checked or derived here.
 */
package com.huawei.dli.sdk.common;

import java.util.List;

/**
 * Progress of a SQL job: its status, the sub-job running now, the share done (0 to 1) and every
 * sub-job.
 */
public class JobProgressResultInfo {
    /**
     * A boxed Boolean, so null is possible and differs from false. The getter keeps the
     * "getIsSuccess" form.
     */
    private final Boolean isSuccess;

    private final String status;

    private final Integer subJobId;

    private final Double progress;

    private final List<JobProgressInfo> subJobs;

    public JobProgressResultInfo(Boolean isSuccess, String status, Integer subJobId, Double progress,
        List<JobProgressInfo> subJobs) {
        this.isSuccess = isSuccess;
        this.status = status;
        this.subJobId = subJobId;
        this.progress = progress;
        // The list is stored by reference, so later changes the caller makes to it show through
        // getSubJobs.
        this.subJobs = subJobs;
    }

    public Boolean getIsSuccess() {
        return isSuccess;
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

    public List<JobProgressInfo> getSubJobs() {
        return subJobs;
    }
}
